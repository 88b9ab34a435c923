package de.bellero.adept2.ui.dialogues;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.processmanager.TemplateManager;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginData;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.ui.components.TemplateReferenceListUIComponent;
import de.bellero.adept2.util.UUIDTools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Selection dialogue for process templates.
 */
public class SelectTemplateDialogue extends Dialog {

	// The selected template reference.
	TemplateReference templateReference;

	private static final String NONE_NAME = "<none>";

	// The template manager.
	final TemplateManager templateManager;

	// The ID of the selected template
	UUID templateID;

	// Enable the "<none>" entry ?
	private boolean enableNoneEntry;

	/**
	 * When null, the shell gets the default title "Select process template".
	 */
	private final String title;

	/**
	 * When null, no description label is created above the table.
	 */
	private final String description;

	// The log in session.
	final SessionToken session;

	// The current filter.
	private final Filter filter;

	// The status filter.
	private final Filter statusFilter;

	// The activity manager plug-in ID
	String pluginID;

	/**
	 * The constructor only stores its arguments. Templates are queried later, each time the dialog
	 * area is created.
	 */
	public SelectTemplateDialogue(SessionToken session, Shell parentShell, String pluginID,
			TemplateManager templateManager, String title, String description, UUID templateID,
			boolean enableNoneEntry, Filter filter, Filter statusFilter) {
		super(parentShell);
		this.title = title;
		this.description = description;
		setShellStyle(this.getShellStyle() | SWT.RESIZE);
		this.session = session;
		this.pluginID = pluginID;
		this.templateManager = templateManager;
		this.templateID = templateID;
		this.enableNoneEntry = enableNoneEntry;
		this.filter = filter;
		this.statusFilter = statusFilter;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		// This is the initial size, and the shell stays resizable through SWT.RESIZE.
		newShell.setSize(600, 400);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// A null title falls back to the default text.
		String dialogueTitle = this.title != null ? this.title : "Select process template";
		getShell().setText(dialogueTitle);

		final List<TemplateReference> templates = new ArrayList<>(
				this.templateManager.findTemplates(this.session, this.filter, this.statusFilter));

		FormToolkit toolkit = new FormToolkit(parent.getDisplay());
		Composite container = toolkit.createComposite(parent, SWT.BORDER);
		GridLayout containerLayout = new GridLayout(1, false);
		containerLayout.marginWidth = 15;
		containerLayout.marginHeight = 15;
		containerLayout.horizontalSpacing = 10;
		containerLayout.verticalSpacing = 7;
		container.setLayout(containerLayout);

		GridData layout = new GridData(SWT.FILL, SWT.FILL, true, true);
		container.setLayoutData(layout);

		// Add optional description text
		if (this.description != null) {
			Label label = toolkit.createLabel(container, this.description, SWT.WRAP);
			label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		}

		final TemplateReferenceListUIComponent viewer = new TemplateReferenceListUIComponent(container, SWT.NONE);
		viewer.initColumns(null, new String[] { "id" }, "name", true);
		final Table columnControl = (Table) viewer.getColumnControl();
		columnControl.setLinesVisible(true);
		columnControl.setHeaderVisible(true);

		// Add entry for "<none>", if required
		if (this.enableNoneEntry) {
			// This placeholder answers false to every capability check and returns empty strings,
			// sets and maps, and its setters do nothing.
			templates.add(new TemplateReference() {

				@Override
				public boolean areInstancesChangeable(boolean subprocessScope) {
					return false;
				}

				@Override
				public boolean areInstancesMigratableTo(boolean subprocessScope) {
					return false;
				}

				@Override
				public ProcessConstants.TemplateBuildtimeState getBuildtimeState() {
					return null;
				}

				@Override
				public String getDescription() {
					return "";
				}

				@Override
				public UUID getID() {
					// A new random UUID comes back on each call. The entry's ID therefore cannot
					// serve for matching, which is why the name is used instead.
					return UUIDTools.createRandomUUID();
				}

				@Override
				public Set<ProcessModelParameter> getInputParameters() {
					return Collections.emptySet();
				}

				@Override
				public String getName() {
					return NONE_NAME;
				}

				@Override
				public Set<ProcessModelParameter> getOutputParameters() {
					return Collections.emptySet();
				}

				@Override
				public String getProcessType() {
					return "";
				}

				@Override
				public QualifiedAgent getSupervisorAgent() {
					return QualifiedAgent.create(0, NONE_NAME, 0, NONE_NAME);
				}

				@Override
				public ProcessConstants.TemplateUsage getUsageAsSubprocess() {
					return ProcessConstants.TemplateUsage.NO_SUBPROCESS;
				}

				@Override
				public String getVersion() {
					return "";
				}

				@Override
				public boolean isDerivable() {
					return false;
				}

				@Override
				public boolean isInstantiable(boolean subprocessScope) {
					return false;
				}

				@Override
				public boolean isOutdated(boolean subprocessScope) {
					return false;
				}

				@Override
				public boolean isTopLevelUsable() {
					return false;
				}

				@Override
				public String getUserAttributeValue(String attributeName) {
					return "";
				}

				@Override
				public Map<String, String> getUserAttributes() {
					return Collections.emptyMap();
				}

				@Override
				public void removeUserAttributeValue(String attributeName) {
				}

				@Override
				public void setUserAttributeValue(String attributeName, String attributeValue) {
				}

				@Override
				public PluginData getPluginData(String pluginID) {
					// A new DefaultPluginData for the requested ID is created on every call, and
					// nothing is stored.
					return new DefaultPluginData(pluginID);
				}

				@Override
				public Map<String, PluginData> getPluginDatas() {
					return Collections.emptyMap();
				}

				@Override
				public Map<String, Set<String>> getSupportedPlugins() {
					return Collections.emptyMap();
				}
			});
		}

		// The templates list also stays referenced by the asyncExec runnable below, which walks
		// the same entries to preselect one.
		viewer.setInput(templates);

		layout = new GridData(SWT.FILL, SWT.FILL, true, true);
		layout.widthHint = 500;
		layout.heightHint = 300;
		viewer.getControl().setLayoutData(layout);

		// Packing happens after setInput so the column widths fit the loaded entries.
		packTableColumns(columnControl);

		viewer.getColumnViewer().addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				StructuredSelection sel = (StructuredSelection) event.getSelection();

				// An empty selection only disables OK, and templateReference keeps its last value.
				if (!sel.isEmpty()) {
					SelectTemplateDialogue.this.templateReference = (TemplateReference) sel.getFirstElement();
					// enable OK button
					SelectTemplateDialogue.this.enableButton(IDialogConstants.OK_ID, true);
				} else {
					// disable ok button
					SelectTemplateDialogue.this.enableButton(IDialogConstants.OK_ID, false);
				}
			}
		});

		viewer.getColumnViewer().addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				StructuredSelection sel = (StructuredSelection) event.getSelection();
				// A double click accepts the entry directly, setting the OK return code and
				// closing the dialog.
				SelectTemplateDialogue.this.templateReference = (TemplateReference) sel.getFirstElement();
				// The return code has to be set before close(), because open() returns it to the
				// caller.
				SelectTemplateDialogue.this.setReturnCode(IDialogConstants.OK_ID);
				SelectTemplateDialogue.this.close();
			}
		});

		// Select the template with the given ID, or the "<none>" entry if no ID is given.
		parent.getDisplay().asyncExec(new Runnable() {

			@Override
			public void run() {
				// This runs after createDialogArea returns, when the button bar exists. Setting
				// the selection here fires the listener above, which calls enableButton and would
				// find no button if this ran during createDialogArea.
				for (TemplateReference templateRef : templates) {
					if (templateRef.getName().equals(NONE_NAME) && SelectTemplateDialogue.this.templateID == null
							|| templateRef.getID().equals(SelectTemplateDialogue.this.templateID)) {
						viewer.getColumnViewer().setSelection(new StructuredSelection(templateRef));
					}
				}
			}
		});

		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// false means OK is not the default button, so pressing Enter does not accept an
		// unselected dialog.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, false);
		// OK starts disabled and is enabled only once the selection listener sees a non-empty
		// selection. This call must follow createButton, since getButton returns null before that.
		enableButton(IDialogConstants.OK_ID, false);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	/**
	 * Disables/Enables the button with the given <code>buttonID</code> depending
	 * on the value of <code>enable</code>.
	 * 
	 * @param enable
	 */
	public void enableButton(int buttonID, boolean enable) {

		// getButton returns null until createButton has run for this ID, so calling this earlier
		// throws a NullPointerException.
		Button btn = getButton(buttonID);
		btn.setEnabled(enable);
	}

	/**
	 * Returns the selected template or <code>null</code> if none or the
	 * "&lt;none&gt;" entry is selected.
	 */
	public TemplateReference getTemplateReference() {
		if (this.templateReference == null || this.templateReference.getName().equals(NONE_NAME)) {
			return null;
		} else {
			return this.templateReference;
		}
	}

	/**
	 * Pack the columns of the given table.
	 * 
	 * @param table
	 */
	void packTableColumns(Table table) {
		for (int i = 0; i < table.getColumnCount(); i++) {
			table.getColumn(i).pack();
		}
	}
}
