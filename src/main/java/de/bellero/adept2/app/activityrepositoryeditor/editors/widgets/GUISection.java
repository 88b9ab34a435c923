package de.bellero.adept2.app.activityrepositoryeditor.editors.widgets;

import de.bellero.adept2.app.activityrepositoryeditor.editors.RepositoryEditor;
import de.bellero.adept2.app.activityrepositoryeditor.tools.GridDataFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * A section for selecting the GUI context.
 */
public class GUISection extends Composite implements SelectionListener, ModifyListener {

	/**
	 * Serves both as a drop-down entry and as a marker. When it is selected, the real GUI context
	 * ID comes from the text field, not from the drop-down.
	 */
	protected static final String												USERDEFINED_GUI_CONTEXT	= "Userdefined";

	protected final UUID														iconID;
	protected final boolean														iconInherited;

	/**
	 * Holds the own ID only when it is not one of the predefined contexts, otherwise null. The
	 * text field shows it while the own value is active.
	 */
	protected final String														initialUdValue;
	protected final String														inheritedUdValue;

	protected final DropDownInheritedStringWidget								guiContextIDWidget;

	/**
	 * Remembers the previous inheritance state so the text field is refilled only when that state
	 * changes, not on every selection.
	 */
	protected boolean															lastInheritedState;

	protected final RepositoryEditor<?>											editor;

	/*
	 * GUI elements
	 */
	private final Text															txtUserdefinedGUIContext;

	/**
	 * All parameters have own values.
	 * 
	 * @param parent
	 * @param style
	 * @param sectionTitle
	 * @param sectionDescription
	 * @param guiContextId
	 * @param iconId
	 * @param editor
	 * @param toolkit
	 * 
	 */
	public GUISection(Composite parent, int style, String sectionTitle, String sectionDescription, String guiContextId, UUID iconId, RepositoryEditor<?> editor, FormToolkit toolkit) {
		// This form cannot inherit: there is no inherited GUI context, the context is not
		// inherited and the icon counts as an own value.
		this(parent, style, sectionTitle, sectionDescription, guiContextId, null, false, false, iconId, null, false, editor, toolkit);
	}

	/**
	 * The constructor sets the display variables.
	 * 
	 * @param parent
	 * @param style
	 * @param sectionTitle
	 * @param sectionDescription
	 * @param guiContextId
	 *            Const specific string or inherited one dependent on flag
	 *            <i>guiContextInherited</i>
	 * @param inheritedGuiContexdId
	 * @param guiContextInherited
	 * @param iconId
	 * @param inheritedIconId
	 * @param iconIdInherited
	 * @param editor
	 * @param toolkit
	 */
	public GUISection(Composite parent, int style, String sectionTitle, String sectionDescription, String guiContextId, String inheritedGuiContexdId, boolean guiContextInherited, UUID iconId, UUID inheritedIconId, boolean iconIdInherited, RepositoryEditor<?> editor, FormToolkit toolkit) {
		// Same as the private constructor with the GUI context marked inheritable.
		this(parent, style, sectionTitle, sectionDescription, guiContextId, inheritedGuiContexdId, guiContextInherited, true, iconId, inheritedIconId, iconIdInherited, editor, toolkit);
	}

	private GUISection(Composite parent, int style, String sectionTitle, String sectionDescription, String guiContextId, String inheritedGuiContextId, boolean guiContextInherited, boolean guiContextInheritable, UUID iconId, UUID inheritedIconId, boolean iconInherited, RepositoryEditor<?> editor, FormToolkit toolkit) {
		// The caller's style goes onto the inner Section, not onto this composite.
		super(parent, SWT.NONE);

		this.editor = editor;
		this.iconID = iconId;
		this.iconInherited = iconInherited;
		this.lastInheritedState = guiContextInherited;

		setLayout(new FillLayout());
		int usedStyle = style | Section.TITLE_BAR | Section.DESCRIPTION;
		Section section = toolkit.createSection(this, usedStyle);
		section.setText(sectionTitle);
		section.setDescription(sectionDescription);
		Composite client = toolkit.createComposite(section);
		GridLayout clientLayout = new GridLayout(2, false);
		client.setLayout(clientLayout);
		// collect GUI contexts
		List<String> contextIds = new ArrayList<>();
		// NullContext, EventContext
		contextIds.add("NullContext");
		contextIds.add("EventContext");
		// <!-- SWTContext -->
		contextIds.add("SWTContext");
		// <!-- AWTContext -->
		contextIds.add("AWTContext");
		// <!-- SWTContext for eclipse -->
		contextIds.add("EclipseAwareSWTContext");
		// <!-- AWTContext for eclipse -->
		contextIds.add("EclipseAwareAWTContext");
		// <!-- HTMLContext -->
		contextIds.add("HTMLContext");
		// <!-- SWTBrowserContext -->
		contextIds.add("SWTBrowserContext");
		// <!-- URLContext -->
		contextIds.add("URLContext");
		// This entry must stay in the list. Unknown IDs are mapped to it, so the drop-down always
		// has a valid selection.
		contextIds.add(USERDEFINED_GUI_CONTEXT);

		String initialValue;

		// test if the own value is one defined above

		if (contextIds.contains(guiContextId) && !USERDEFINED_GUI_CONTEXT.equals(guiContextId)) {
			initialValue = guiContextId;
			this.initialUdValue = null;
		} else {
			initialValue = USERDEFINED_GUI_CONTEXT;

			if (guiContextId == null) {
				this.initialUdValue = null;
			} else {
				this.initialUdValue = guiContextId;
			}
		}

		// test if the inherited value is one defined above
		String inheritedValue;

		// The inherited ID follows the same mapping, so a null inherited ID selects "Userdefined"
		// with an empty text.
		if (contextIds.contains(inheritedGuiContextId) && !USERDEFINED_GUI_CONTEXT.equals(inheritedGuiContextId)) {
			inheritedValue = inheritedGuiContextId;
			this.inheritedUdValue = null;
		} else {
			inheritedValue = USERDEFINED_GUI_CONTEXT;

			if (inheritedGuiContextId == null) {
				this.inheritedUdValue = null;
			} else {
				this.inheritedUdValue = inheritedGuiContextId;
			}
		}

		String[] contextArrays = contextIds.toArray(new String[contextIds.size()]);

		if (guiContextInheritable) {
			guiContextIDWidget = new DropDownInheritedStringWidget(client, SWT.NONE, contextArrays, initialValue, inheritedValue, guiContextInherited, editor, toolkit);
		} else {
			guiContextIDWidget = new DropDownInheritedStringWidget(client, SWT.NONE, contextArrays, initialValue, editor, toolkit);
		}

		guiContextIDWidget.addSelectionListener(this);
		guiContextIDWidget.setLayoutData(GridDataFactory.lc());

		// The text field starts with the user-defined value that matches the current inheritance
		// state.
		if (guiContextInherited) {
			txtUserdefinedGUIContext = toolkit.createText(client, ((this.inheritedUdValue == null) ? "" : this.inheritedUdValue), SWT.BORDER);
		} else {
			txtUserdefinedGUIContext = toolkit.createText(client, ((this.initialUdValue == null) ? "" : this.initialUdValue), SWT.BORDER);
		}

		// The listener is added after the text is created, so the initial text does not mark the
		// editor dirty.
		txtUserdefinedGUIContext.addModifyListener(this);
		txtUserdefinedGUIContext.setLayoutData(GridDataFactory.gc());

		section.setClient(client);

		// set correct editable/enabled status
		guiContextIDWidget.setEnabled(!editor.isReadOnly());
		// This must run after setEnabled, because it reads isEnabled. The text is changeable only
		// if the drop-down is enabled and holds an own value.
		RepositoryEditor.setChangeable(txtUserdefinedGUIContext, guiContextIDWidget.isEnabled() && !guiContextIDWidget.isInherited());

		// The text field is visible only while "Userdefined" is selected.
		txtUserdefinedGUIContext.setVisible(USERDEFINED_GUI_CONTEXT.equals(guiContextIDWidget.getSelectedData()));
	}

	/**
	 * @return the selected/entered GUI context ID parameter.
	 */
	public String getGUIContextID() {
		// If "Userdefined" is selected and nothing was typed, the result is an empty string, not
		// null.
		if (guiContextIDWidget.getSelectedData().equals(USERDEFINED_GUI_CONTEXT)) {
			return txtUserdefinedGUIContext.getText();
		} else {
			return guiContextIDWidget.getSelectedData();
		}
	}

	/**
	 * @return the selected icon parameter.
	 */
	public UUID getIconID() {
		return iconID;
	}

	/**
	 * @return true if own value saved, false if inherited
	 */
	public boolean hasGUIContextIDOwnValue() {
		if (guiContextIDWidget != null && !guiContextIDWidget.isInherited()) {
			return true;
		}
		return false;
	}

	/**
	 * @return true if own value saved, false if inherited
	 */
	public boolean hasIconIDOwnValue() {
		return !iconInherited;
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
		// not of interest
	}

	// search for widget which changed --> fill the text field with the userdefined
	// value or none
	@Override
	public void widgetSelected(SelectionEvent e) {
		// Only events from the drop-down update the text field, but every selection event marks
		// the editor dirty.
		if (this.guiContextIDWidget == e.widget) {

			boolean newInheritedState = this.guiContextIDWidget.isInherited();

			RepositoryEditor.setChangeable(this.txtUserdefinedGUIContext, (this.guiContextIDWidget.isEnabled() && !newInheritedState));
			this.txtUserdefinedGUIContext.setVisible(USERDEFINED_GUI_CONTEXT.equals(this.guiContextIDWidget.getSelectedData()));

			// This reacts only when the inherited flag flips. Changing the selection while the
			// state stays the same keeps what the user typed.
			if (this.lastInheritedState ^ newInheritedState) {

				if (newInheritedState) {
					this.txtUserdefinedGUIContext.setText((this.inheritedUdValue == null) ? "" : this.inheritedUdValue);
				} else {
					this.txtUserdefinedGUIContext.setText((this.initialUdValue == null) ? "" : this.initialUdValue);
				}

				this.lastInheritedState = newInheritedState;
			}
		}

		if (this.editor != null) {
			this.editor.setDirty(true);
		}
	}

	@Override
	public void modifyText(ModifyEvent e) {
		/*
		 * any modification of any field can cause a flagging of the editor as dirty
		 */

		if (this.editor != null) {
			// setText in widgetSelected also raises a modify event, so switching the inheritance
			// marks the editor dirty here as well.
			this.editor.setDirty(true);
		}
	}
}
