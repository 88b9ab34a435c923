/*
 * Wraps a UserAttributesWidget in a titled, described form section that fills this composite. The
 * constructor that takes an editor reads the read-only flag from that editor and lets the inner
 * widget mark it dirty. The other constructor takes the flag directly and has no editor. Edits go
 * to the inner widget's own copy of the map, which getUserAttributes returns.
 */
package de.bellero.adept2.app.activityrepositoryeditor.editors.widgets;

import de.bellero.adept2.app.activityrepositoryeditor.editors.RepositoryEditor;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public class UserAttributeSection extends Composite
{

	protected final Map<String, String> userAttributes;

	protected final UserAttributesWidget attributeWidget;

	public UserAttributeSection(Composite parent, int style, String sectionTitle, String sectionDescription,
								Map<String, String> userAttributes, RepositoryEditor< ? > editor, FormToolkit toolkit)
	{
		this(parent, style, sectionTitle, sectionDescription, userAttributes, editor.isReadOnly(), editor, toolkit);
	}

	public UserAttributeSection(Composite parent, int style, String sectionTitle, String sectionDescription,
								Map<String, String> userAttributes, boolean readOnly, FormToolkit toolkit)
	{
		this(parent, style, sectionTitle, sectionDescription, userAttributes, readOnly, null, toolkit);
	}

	private UserAttributeSection(Composite parent, int style, String sectionTitle, String sectionDescription,
									Map<String, String> userAttributes, boolean readOnly, RepositoryEditor< ? > editor,
									FormToolkit toolkit)
	{
		super(parent, SWT.NONE);
		this.userAttributes = userAttributes;

		this.setLayout(new FillLayout());

		// Two fixed style bits are always added to the caller's style, and one more when no editor
		// is given; the result goes unchanged to createSection.
		int usedStyle = style | 0x100 | 0x80;

		if(editor == null)
			usedStyle |= 2;
		
		Section section = toolkit.createSection(this, usedStyle);
		section.setText(sectionTitle);
		section.setDescription(sectionDescription);

		Composite client = toolkit.createComposite(section);
		client.setLayout(new FillLayout());

		this.attributeWidget = new UserAttributesWidget(client, SWT.NONE, userAttributes, readOnly, editor, toolkit);

		section.setClient(client);
	}

	/**
	 * Returns the inner widget's map, which holds the edits, rather than the map passed in; the
	 * stored original is used only when there is no inner widget.
	 */
	public Map<String, String> getUserAttributes()
	{
		Map<String, String> ret;

		if(this.attributeWidget == null)
			ret = this.userAttributes;
		else
			ret = this.attributeWidget.getUserAttributes();

		return ret;
	}

}
