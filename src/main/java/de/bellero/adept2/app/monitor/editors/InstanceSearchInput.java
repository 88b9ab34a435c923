/*
 * Carries an ordered set of process templates, keyed by their IDs, into an instance search editor.
 * It answers name and version lookups by template ID and shrinks as templates are deleted. The
 * no-argument constructor leaves the template map null, which every accessor treats as having no
 * templates.
 */
package de.bellero.adept2.app.monitor.editors;

import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.util.ArgChecks;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPersistableElement;

/**
 * Input object for the {@link InstanceSearchEditor}.
 */
public class InstanceSearchInput implements IEditorInput, IPersistableElement {

	/**
	 * Keeps insertion order, so getTemplateIDs returns the IDs in the order of the constructor's
	 * list.
	 */
	private Map<UUID, TemplateReference> templates;

	public InstanceSearchInput() {
	}

	/**
	 * A null list leaves the map null. If the same ID appears twice, the later reference replaces
	 * the earlier one but keeps the earlier position.
	 */
	public InstanceSearchInput(List<TemplateReference> templates) {
		if (templates != null) {
			ArgChecks.noNulls(templates, "templates");
			this.templates = new LinkedHashMap<UUID, TemplateReference>();
			for (TemplateReference ref : templates) {
				this.templates.put(ref.getID(), ref);
			}
		}
	}

	@Override
	public Object getAdapter(Class adapter) {
		return null;
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	@Override
	public String getName() {
		return "Instance Search";
	}

	@Override
	public IPersistableElement getPersistable() {
		return null;
	}

	@Override
	public String getToolTipText() {
		return getName();
	}

	@Override
	public boolean exists() {
		return false;
	}

	UUID[] getTemplateIDs() {
		// Returns null, not an empty array, when the input was built without templates.
		return templates == null ? null : templates.keySet().toArray(new UUID[templates.size()]);
	}

	String getTemplateName(UUID templateID) {
		ArgChecks.notNull(templateID, "templateID");
		// When templates exist, templateID must be one of its keys; an unknown ID makes get return
		// null and the getName call fails.
		return templates == null ? null : templates.get(templateID).getName();
	}

	String getTemplateVersion(UUID templateID) {
		ArgChecks.notNull(templateID, "templateID");
		return templates == null ? null : templates.get(templateID).getVersion();
	}

	@Override
	public String getFactoryId() {
		return InstanceSearchInputFactory.ID;
	}

	@Override
	public void saveState(IMemento memento) {
		InstanceSearchInputFactory.saveState(memento, this);
	}

	/**
	 * Returns true only when this removal empties the map. For example, with two templates the
	 * first deletion returns false and the second returns true. An unknown ID, or a null map,
	 * returns false.
	 */
	public boolean lastTemplateDeleted(UUID templateID) {
		boolean ret = false;

		if (templates != null && templates.containsKey(templateID)) {
			templates.remove(templateID);
			ret = (templates.size() == 0);
		}

		return ret;
	}
}
