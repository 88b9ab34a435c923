/*
 * Extends the JFace wizard with named sections. Sections are first registered by id, and pages are
 * then added into one of them, which records a link from page to section that can be looked up
 * later. The section map keeps insertion order, so iterating it gives the sections in the order
 * they were added. Pages added with the plain addPage have no section.
 */
package de.bellero.adept2.ui.util.wizard;

import de.bellero.adept2.util.ArgChecks;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;

/**
 * A {@link Wizard} whose pages can be grouped into titled sections. The
 * {@link OverviewWizardDialogue} shows the sections in its overview.
 */
public abstract class ExtendedWizard extends Wizard
{
	/**
	 * A titled group of consecutive wizard pages.
	 */
	public static class Section
	{
		private final String id;
		private final String title;
		private final String tooltip;

		public Section(String id, String title, String tooltip)
		{
			this.id = id;
			this.title = title;
			this.tooltip = tooltip;
		}

		public String getId()
		{
			return id;
		}

		public String getTitle()
		{
			return title;
		}

		public String getTooltip()
		{
			return tooltip;
		}
	}

	/** The sections by their id, in the order they were added. */
	private final Map<String, Section> sections = new LinkedHashMap<>();

	/** The section of each page that belongs to one. */
	private final Map<IWizardPage, Section> pageSections = new HashMap<>();

	/**
	 * Adds a section to which pages can be added by {@link #addPage(IWizardPage, String)}.
	 *
	 * @param id
	 *        the id of the section, unique in this wizard
	 * @param title
	 *        the title shown for the section
	 * @param tooltip
	 *        the tool tip of the section, may be null
	 */
	public void addSection(String id, String title, String tooltip)
	{
		ArgChecks.notNull(id, "id");
		// A second section with an existing id is rejected rather than replacing the first one.
		if (sections.containsKey(id))
		{
			throw new IllegalArgumentException(String.format("A section with the id '%s' already exists.", id));
		}
		sections.put(id, new Section(id, title, tooltip));
	}

	/**
	 * Adds the page to this wizard and to the given section.
	 *
	 * @param sectionId
	 *        the id of a section added before
	 */
	public void addPage(IWizardPage page, String sectionId)
	{
		// An unknown or null id finds no section and throws before the page is added, so a failed
		// call leaves the wizard unchanged.
		Section section = sections.get(sectionId);
		if (section == null)
		{
			throw new IllegalArgumentException(String.format("There is no section with the id '%s'.", sectionId));
		}
		addPage(page);
		// Adding the same page again under another section replaces its earlier mapping.
		pageSections.put(page, section);
	}

	/**
	 * @return the section of the page or null if the page belongs to no section
	 */
	public Section getSectionFor(IWizardPage page)
	{
		return pageSections.get(page);
	}
}
