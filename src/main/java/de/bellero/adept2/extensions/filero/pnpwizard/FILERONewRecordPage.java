/*
 * Edits the configuration of a process activity that creates a FILERO record. It covers four
 * settings: the record's class, its archive node, its parent record and what happens on a unique
 * conflict. Each of the first three can be a constant, stored as a string in the activity
 * configuration, or a READ parameter of the process model, and radio buttons choose which.
 * loadData turns whatever configuration and parameters already exist into radio, checkbox and text
 * states, and saveData writes the chosen form back while removing the other form. This keeps
 * loadData's priority order unambiguous on the next load. createControl must build the widgets
 * before loadData, saveData or updatePageComplete touch the widget fields.
 */
package de.bellero.adept2.extensions.filero.pnpwizard;

import de.bellero.adept2.model.common.ChangeableActivityConfiguration;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.ui.processediting.wizards.pnp.ExecutableComponentWizardPage;
import de.bellero.adept2.ui.statushandling.StatusTools;
import de.bellero.adept2.ui.util.RadioGroupManager;
import de.bellero.filero.datasource.FileroCatalog;

import java.util.Arrays;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class FILERONewRecordPage extends ExecutableComponentWizardPage {

	/**
	 * Affects only the page title and the label and layout of the default archive node radio
	 * button.
	 */
	private boolean transientRecord;
	private Button btnClassParameter;
	private Button btnClassConstant;
	private Text txtClassConstant;
	private RadioGroupManager classGroup;
	private Button btnArchiveDefault;
	private Button btnArchiveParameter;
	private Button cbArchiveParameterUseID;
	private Button btnArchiveConstant;
	private Text txtArchiveConstant;
	private RadioGroupManager archiveGroup;
	private Button btnParentParameter;
	private Button btnParentConstant;
	private Text txtParentConstant;
	private Button btnParentUseSearch;
	private RadioGroupManager parentGroup;
	private ComboViewer comboUniqueConflictHandling;

	/**
	 * The same page id is used for both variants; only the title differs, chosen by the transient
	 * flag.
	 */
	public FILERONewRecordPage(FILEROWizard ecWizard, boolean transientRecord) {
		super(ecWizard, "fileroNewRecordPage");
		this.transientRecord = transientRecord;
		if (transientRecord) {
			setTitle("Create new transient record");
		} else {
			setTitle("Create new record");
		}
		setDescription("Specify the class and location for the new FILERO record.");
	}

	@Override
	public void createControl(Composite parent) {
		// main
		// ============================================================================================================
		Composite container = new Composite(parent, SWT.NONE);
		setControl(container);
		container.setLayout(new GridLayout(1, false));

		// group: class
		// ===========================================================================================================
		Group grpClass = new Group(container, SWT.NONE);
		grpClass.setText("FILERO Class of the new Record");
		grpClass.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Three columns per group; empty labels pad rows so that each radio button starts a new
		// row.
		grpClass.setLayout(new GridLayout(3, false));

		btnClassParameter = new Button(grpClass, SWT.RADIO);
		btnClassParameter.setText("From Parameter");
		btnClassParameter.addSelectionListener(getAutoCommitSelectionListener());
		// Two empty labels fill the rest of the parameter row, so the constant radio, text field
		// and Search button share the next row.
		new Label(grpClass, SWT.NONE);
		new Label(grpClass, SWT.NONE);
		btnClassConstant = new Button(grpClass, SWT.RADIO);
		btnClassConstant.setText("Constant Class");
		btnClassConstant.addSelectionListener(getAutoCommitSelectionListener());

		txtClassConstant = new Text(grpClass, SWT.BORDER);
		txtClassConstant.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		txtClassConstant.addModifyListener(getAutoCommitModifyListener());

		Button btnSelectClass = new Button(grpClass, SWT.NONE);
		btnSelectClass.setText("Search...");
		btnSelectClass.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					FileroCatalog catalog = getECWizard().getCatalog();
					// The dialog is filled from the wizard's catalog; on OK the chosen class name
					// replaces the text, which fires the modify listener registered above.
					ClassSelectionDialog d = new ClassSelectionDialog(txtClassConstant.getShell(),
							catalog.getClasses());
					if (d.open() == IDialogConstants.OK_ID) {
						txtClassConstant.setText(d.getSelectedClassDefinition().getName());
					}
				} catch (Exception ex) {
					String msg = "Could not load the list of available class from FILERO.";
					StatusTools.handleErrorStatus("de.bellero.adept2.extensions.filero", msg, ex);
				}
			}
		});

		classGroup = new RadioGroupManager(grpClass);
		// Links the text field and Search button to the constant radio button; loadData later
		// selects buttons through this manager rather than directly.
		classGroup.add(btnClassConstant, new Control[] { txtClassConstant, btnSelectClass });

		// group: archive node
		// ===================================================================================================
		Group grpArchiveNode = new Group(container, SWT.NONE);
		grpArchiveNode.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		grpArchiveNode.setText("Archive Node");
		grpArchiveNode.setLayout(new GridLayout(3, false));

		btnArchiveDefault = new Button(grpArchiveNode, SWT.RADIO);
		// Both branches fill a full three-column row: one cell plus two padding labels, or a
		// single button spanning three columns with the longer warning text.
		if (!transientRecord) {
			btnArchiveDefault.setText("Default Node");
			new Label(grpArchiveNode, SWT.NONE);
			new Label(grpArchiveNode, SWT.NONE);
		} else {
			btnArchiveDefault.setLayoutData(GridDataFactory.fillDefaults().span(3, 1).create());
			btnArchiveDefault.setText("Default Node (Don't choose this if the parent record is still transient!)");
		}
		btnArchiveDefault.addSelectionListener(getAutoCommitSelectionListener());
		btnArchiveParameter = new Button(grpArchiveNode, SWT.RADIO);
		btnArchiveParameter.setText("From Parameter");
		btnArchiveParameter.addSelectionListener(getAutoCommitSelectionListener());
		// The checkbox sits beside the parameter radio button; saveData reads it to choose between
		// the integer ArchiveNode parameter and the string ArchiveName parameter.
		cbArchiveParameterUseID = new Button(grpArchiveNode, SWT.CHECK);
		cbArchiveParameterUseID.setText("Use ID");
		cbArchiveParameterUseID.addSelectionListener(getAutoCommitSelectionListener());
		new Label(grpArchiveNode, SWT.NONE);
		btnArchiveConstant = new Button(grpArchiveNode, SWT.RADIO);
		btnArchiveConstant.setText("Constant ID / Path");
		btnArchiveConstant.addSelectionListener(getAutoCommitSelectionListener());

		txtArchiveConstant = new Text(grpArchiveNode, SWT.BORDER);
		txtArchiveConstant.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		txtArchiveConstant.addModifyListener(getAutoCommitModifyListener());

		Button btnSelectArchive = new Button(grpArchiveNode, SWT.NONE);
		btnSelectArchive.setText("Search...");
		btnSelectArchive.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					FileroCatalog catalog = getECWizard().getCatalog();
					ArchiveSelectionDialog d = new ArchiveSelectionDialog(txtArchiveConstant.getShell(), catalog);
					if (d.open() == IDialogConstants.OK_ID) {
						// A path is preferred; only when it is null is the numeric node id written
						// as decimal text. saveData later tells the two apart with Long.parseLong,
						// so a path that parses as a long would be stored as a node id.
						String path = d.getSelectedArchiveNodePath();
						if (path != null) {
							txtArchiveConstant.setText(path);
						} else {
							txtArchiveConstant.setText(Long.toString(d.getSelectedArchiveNodeID()));
						}
					}
				} catch (Exception ex) {
					String msg = "Could not load the catalog from FILERO.";
					StatusTools.handleErrorStatus("de.bellero.adept2.extensions.filero", msg, ex);
				}
			}
		});

		archiveGroup = new RadioGroupManager(grpArchiveNode);
		archiveGroup.add(btnArchiveConstant, new Control[] { txtArchiveConstant, btnSelectArchive });

		// group: parent record
		// ===========================================================================================
		Group grpParentRecord = new Group(container, SWT.NONE);
		grpParentRecord.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		grpParentRecord.setText("Parent Record");
		grpParentRecord.setLayout(new GridLayout(3, false));

		btnParentParameter = new Button(grpParentRecord, SWT.RADIO);
		btnParentParameter.setText("From Parameter");
		btnParentParameter.addSelectionListener(getAutoCommitSelectionListener());
		new Label(grpParentRecord, SWT.NONE);
		new Label(grpParentRecord, SWT.NONE);
		btnParentConstant = new Button(grpParentRecord, SWT.RADIO);
		btnParentConstant.setText("Constant Value");
		btnParentConstant.addSelectionListener(getAutoCommitSelectionListener());

		txtParentConstant = new Text(grpParentRecord, SWT.BORDER);
		txtParentConstant.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		txtParentConstant.addModifyListener(getAutoCommitModifyListener());

		Button btnTest = new Button(grpParentRecord, SWT.NONE);
		btnTest.setText("Test...");
		btnTest.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					// for convenience: use id instead of search expression
					String searchExp;
					// With the search checkbox ticked, the text is sent as is; otherwise it must
					// parse as a long and is wrapped, so 4711 becomes FID(4711). Text such as 12a
					// shows a warning and returns without searching.
					if (btnParentUseSearch.getSelection()) {
						searchExp = txtParentConstant.getText();
					} else {
						try {
							Long.parseLong(txtParentConstant.getText());
							searchExp = "FID(" + txtParentConstant.getText() + ")";
						} catch (NumberFormatException e1) {
							String msg = "The entered text is not a FILERO ID.";
							MessageDialog.openWarning(txtParentConstant.getShell(), null, msg);
							return;
						}
					}

					// The map returned by the wizard's search is shown unchanged in a
					// SearchResultDialog; its result is not read back into the page.
					Map<Long, String> searchResult = getECWizard().search(searchExp);
					SearchResultDialog d = new SearchResultDialog(btnParentUseSearch.getShell(), searchResult);
					d.open();

				} catch (Exception ex) {
					String msg = "The search attempt has failed.";
					StatusTools.handleErrorStatus("de.bellero.adept2.extensions.filero", msg, ex);
				}
			}
		});

		// The label takes column one, the checkbox column two, and an empty label fills column
		// three.
		Label label = new Label(grpParentRecord, SWT.NONE);
		label.setText("Use Search");
		btnParentUseSearch = new Button(grpParentRecord, SWT.CHECK);
		btnParentUseSearch.setText("Parameter / Value is a Search Expression");
		btnParentUseSearch.addSelectionListener(getAutoCommitSelectionListener());
		new Label(grpParentRecord, SWT.NONE);

		parentGroup = new RadioGroupManager(grpParentRecord);
		// After the group manager, three more cells form one row in which the hint about exactly
		// one result appears in the middle column, under the text field.
		parentGroup.add(btnParentConstant, new Control[] { txtParentConstant, btnTest });
		new Label(grpParentRecord, SWT.NONE);
		Label lblTheSearchExpression = new Label(grpParentRecord, SWT.NONE);
		lblTheSearchExpression.setText("The Search Expression must return exactly one result.");
		new Label(grpParentRecord, SWT.NONE);

		// group: unique conflict handling
		Group grpUniqueConflictHandling = new Group(container, SWT.NONE);
		grpUniqueConflictHandling.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		grpUniqueConflictHandling.setText("Unique Conflict Handling");
		grpUniqueConflictHandling.setLayout(new GridLayout(2, false));

		new Label(grpUniqueConflictHandling, SWT.NONE).setText("If the record already exists, then ");
		comboUniqueConflictHandling = new ComboViewer(grpUniqueConflictHandling, SWT.READ_ONLY);
		comboUniqueConflictHandling.setContentProvider(new ArrayContentProvider());
		// Maps the two stored values to their display text; any other element gets a null label.
		comboUniqueConflictHandling.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				if ("fail".equals(element)) {
					return "fail step";
				} else if ("ignore".equals(element)) {
					return "ignore and continue";
				}
				return null;
			}
		});
		comboUniqueConflictHandling
				.setInput(Arrays.asList("fail", "ignore"));
		// Preselects fail, so the combo has a selection even when loadData finds no stored value.
		comboUniqueConflictHandling.setSelection(new StructuredSelection("fail"));
		comboUniqueConflictHandling.addSelectionChangedListener(getAutoCommitSelectionChangedListener());

		// Called once after all widgets and listeners exist.
		refresh();
	}

	@Override
	protected FILEROWizard getECWizard() {
		// Narrows the wizard type so that getCatalog, search and createParam can be called without
		// casts elsewhere.
		return (FILEROWizard) super.getECWizard();
	}

	@Override
	protected void loadData() {
		ChangeableActivityConfiguration conf = getData().getConfiguration();

		// check class selection
		String className = conf.getString("ClassName");
		ProcessModelParameter classParam = getData().getParameter("ClassName",
				AccessType.READ);
		// The constant takes precedence over a parameter of the same name. If neither exists, no
		// class radio is selected, and updatePageComplete reports the Class message.
		if (className != null) {
			classGroup.select(btnClassConstant);
			txtClassConstant.setText(className);
		} else if (classParam != null) {
			classGroup.select(btnClassParameter);
		}

		// check archive node
		String archiveName = conf.getString("ArchiveName");
		ProcessModelParameter archiveNodeParam = getData().getParameter("ArchiveName",
				AccessType.READ);
		String archiveNodeId = conf.getString("ArchiveNode");
		ProcessModelParameter archiveNodeIdParam = getData().getParameter("ArchiveNode",
				AccessType.READ);
		// Checked in order: ArchiveName constant, ArchiveName parameter, ArchiveNode constant,
		// ArchiveNode parameter, then the default. For example, a configuration holding only
		// ArchiveNode 123 selects the constant radio with text 123. The Use ID checkbox records
		// which parameter was found.
		if (archiveName != null) {
			archiveGroup.select(btnArchiveConstant);
			txtArchiveConstant.setText(archiveName);
		} else if (archiveNodeParam != null) {
			archiveGroup.select(btnArchiveParameter);
			cbArchiveParameterUseID.setSelection(false);
		} else if (archiveNodeId != null) {
			archiveGroup.select(btnArchiveConstant);
			txtArchiveConstant.setText(archiveNodeId);
		} else if (archiveNodeIdParam != null) {
			archiveGroup.select(btnArchiveParameter);
			cbArchiveParameterUseID.setSelection(true);
		} else {
			archiveGroup.select(btnArchiveDefault);
		}

		// check parent selection
		boolean done = false;
		String fileroId = conf.getString("ParentID");
		if (fileroId != null) {
			btnParentUseSearch.setSelection(false);
			parentGroup.select(btnParentConstant);
			txtParentConstant.setText(fileroId);
			done = true;
		}
		if (!done) {
			ProcessModelParameter fileroIdParam = getData().getParameter("ParentID",
					AccessType.READ);
			if (fileroIdParam != null) {
				btnParentUseSearch.setSelection(false);
				parentGroup.select(btnParentParameter);
				done = true;
			}
		}
		if (!done) {
			String searchExp = conf.getString("SearchExpression");
			if (searchExp != null) {
				btnParentUseSearch.setSelection(true);
				parentGroup.select(btnParentConstant);
				txtParentConstant.setText(searchExp);
				done = true;
			}
		}
		if (!done) {
			ProcessModelParameter searchExpParam = getData().getParameter("SearchExpression",
					AccessType.READ);
			if (searchExpParam != null) {
				btnParentUseSearch.setSelection(true);
				parentGroup.select(btnParentParameter);
				done = true;
			}
		}

		// unique conflict handling
		String uch = conf.getString("UniqueConflictHandling");
		if (uch != null) {
			comboUniqueConflictHandling.setSelection(new StructuredSelection(uch));
		}
	}

	@Override
	protected void saveData() {
		ChangeableActivityConfiguration conf = getData().getConfiguration();

		// save class selection
		if (btnClassConstant.getSelection()) {
			if (getData().getParameter("ClassName", AccessType.READ) != null) {
				getData().removeParameter("ClassName", AccessType.READ);
			}
			conf.setString("ClassName", txtClassConstant.getText());
		} else if (btnClassParameter.getSelection()) {
			conf.remove("ClassName");
			// A STRING parameter named ClassName is built; if one already exists it is replaced in
			// place with changeParameter instead of being added a second time.
			ProcessModelParameter param = getECWizard().createParam("ClassName", null,
					AdeptDataType.STRING, null, null, false, null, null, null);

			// Add or change parameter
			ProcessModelParameter oldParam = getData().getParameter("ClassName",
					AccessType.READ);
			if (oldParam == null) {
				getData().addParameter(param, AccessType.READ);
			} else {
				getData().changeParameter(oldParam, param, AccessType.READ);
			}
		}

		// save archive node selection
		if (btnArchiveConstant.getSelection()) {
			if (getData().getParameter("ArchiveName", AccessType.READ) != null) {
				getData().removeParameter("ArchiveName", AccessType.READ);
			}
			if (getData().getParameter("ArchiveNode", AccessType.READ) != null) {
				getData().removeParameter("ArchiveNode", AccessType.READ);
			}
			String value = txtArchiveConstant.getText();
			try {
				conf.remove("ArchiveName");
				Long.parseLong(value);
				conf.setString("ArchiveNode", value);
			} catch (NumberFormatException e) {
				conf.remove("ArchiveNode");
				conf.setString("ArchiveName", value);
			}
		} else if (btnArchiveParameter.getSelection()) {
			// Both constants are cleared and both candidate parameters are built, but only the one
			// matching the Use ID checkbox is added or changed; the other parameter is removed.
			conf.remove("ArchiveName");
			conf.remove("ArchiveNode");
			ProcessModelParameter nodeNameParam = getECWizard().createParam("ArchiveName",
					null, AdeptDataType.STRING, null, null, false, null, null, null);
			ProcessModelParameter nodeIdParam = getECWizard().createParam("ArchiveNode", null,
					AdeptDataType.INTEGER, null, null, false, null, null, null);

			if (cbArchiveParameterUseID.getSelection()) {
				if (getData().getParameter("ArchiveName", AccessType.READ) != null) {
					getData().removeParameter("ArchiveName", AccessType.READ);
				}
				ProcessModelParameter oldParam = getData().getParameter("ArchiveNode",
						AccessType.READ);
				if (oldParam == null) {
					getData().addParameter(nodeIdParam, AccessType.READ);
				} else {
					getData().changeParameter(oldParam, nodeIdParam, AccessType.READ);
				}
			} else {
				if (getData().getParameter("ArchiveNode", AccessType.READ) != null) {
					getData().removeParameter("ArchiveNode", AccessType.READ);
				}
				ProcessModelParameter oldParam = getData().getParameter("ArchiveName",
						AccessType.READ);
				if (oldParam == null) {
					getData().addParameter(nodeNameParam, AccessType.READ);
				} else {
					getData().changeParameter(oldParam, nodeNameParam, AccessType.READ);
				}
			}
		} else if (btnArchiveDefault.getSelection()) {
			// The default node means nothing is stored at all, which is exactly the state that
			// sends loadData to its default branch.
			if (getData().getParameter("ArchiveName", AccessType.READ) != null) {
				getData().removeParameter("ArchiveName", AccessType.READ);
			}
			if (getData().getParameter("ArchiveNode", AccessType.READ) != null) {
				getData().removeParameter("ArchiveNode", AccessType.READ);
			}
			conf.remove("ArchiveName");
			conf.remove("ArchiveNode");
		}

		// save parent selection
		if (btnParentUseSearch.getSelection()) {
			// remove eventually previous parent ID setting
			conf.remove("ParentID");
			if (getData().getParameter("ParentID", AccessType.READ) != null) {
				getData().removeParameter("ParentID", AccessType.READ);
			}

			// If neither parent radio button is selected, only the clearing above happens and
			// nothing new is written.
			if (btnParentParameter.getSelection()) {
				conf.remove("SearchExpression");
				ProcessModelParameter param = getECWizard().createParam("SearchExpression", null,
						AdeptDataType.STRING, null, null, false, null, null, null);

				// Add or change parameter
				ProcessModelParameter oldParam = getData()
						.getParameter("SearchExpression", AccessType.READ);
				if (oldParam == null) {
					getData().addParameter(param, AccessType.READ);
				} else {
					getData().changeParameter(oldParam, param, AccessType.READ);
				}
			} else if (btnParentConstant.getSelection()) {
				if (getData().getParameter("SearchExpression",
						AccessType.READ) != null) {
					getData().removeParameter("SearchExpression", AccessType.READ);
				}
				conf.setString("SearchExpression", txtParentConstant.getText());
			}
		} else {
			// remove search expression setting
			conf.remove("SearchExpression");
			if (getData().getParameter("SearchExpression",
					AccessType.READ) != null) {
				getData().removeParameter("SearchExpression", AccessType.READ);
			}

			if (btnParentParameter.getSelection()) {
				conf.remove("ParentID");
				ProcessModelParameter param = getECWizard().createParam("ParentID", null,
						AdeptDataType.INTEGER, null, null, false, null, null, null);

				// Add or change parameter
				ProcessModelParameter oldParam = getData().getParameter("ParentID",
						AccessType.READ);
				if (oldParam == null) {
					getData().addParameter(param, AccessType.READ);
				} else {
					getData().changeParameter(oldParam, param, AccessType.READ);
				}
			} else if (btnParentConstant.getSelection()) {
				if (getData().getParameter("ParentID", AccessType.READ) != null) {
					getData().removeParameter("ParentID", AccessType.READ);
				}
				// The text is stored without a numeric check here; updatePageComplete is what
				// rejects a non-numeric ID.
				conf.setString("ParentID", txtParentConstant.getText());
			}
		}

		// unique conflict handling
		IStructuredSelection selection = (IStructuredSelection) comboUniqueConflictHandling.getSelection();
		conf.setString("UniqueConflictHandling", selection.getFirstElement().toString());
	}

	@Override
	protected void updatePageComplete() {
		// Each check adds or removes its own keyed message, so a message from an earlier call
		// disappears once its condition is fixed; any failed check leaves the page incomplete.
		boolean complete = true;

		// check class selection
		if (!btnClassParameter.getSelection() && !btnClassConstant.getSelection()) {
			String msg = "Please specify the FILERO class of the new record.";
			addMessage("Class", IMessageProvider.ERROR, msg);
			complete = false;
		} else {
			removeMessage("Class");
		}
		// The text is trimmed for this check only, so whitespace-only input such as two spaces
		// counts as empty.
		if (btnClassConstant.getSelection() && txtClassConstant.getText().trim().length() == 0) {
			String msg = "Please enter or select a FILERO class.";
			addMessage("ClassConstant", IMessageProvider.ERROR, msg);
			complete = false;
		} else {
			removeMessage("ClassConstant");
		}

		// check archive node selection
		if (!btnArchiveDefault.getSelection() && !btnArchiveParameter.getSelection()
				&& !btnArchiveConstant.getSelection()) {
			String msg = "Please specify the FILERO archive node for the new record.";
			addMessage("Archive", IMessageProvider.ERROR, msg);
			complete = false;
		} else {
			removeMessage("Archive");
		}
		// Same empty check as for the class, applied to the constant archive node.
		if (btnArchiveConstant.getSelection() && txtArchiveConstant.getText().trim().length() == 0) {
			String msg = "Please enter or select a FILERO archive node.";
			addMessage("ArchiveConstant", IMessageProvider.ERROR, msg);
			complete = false;
		} else {
			removeMessage("ArchiveConstant");
		}

		// check parent record selection
		if (!btnParentParameter.getSelection() && !btnParentConstant.getSelection()) {
			String msg = "Please specify to which parent the new record should be added.";
			addMessage("IDSource", IMessageProvider.ERROR, msg);
			complete = false;
		} else {
			removeMessage("IDSource");
		}
		// Without search, the constant must parse as a long, so 12 passes and 12a fails. With
		// search ticked, or with the parameter radio selected, the text is not checked at all, and
		// an empty search expression passes.
		if (btnParentConstant.getSelection() && !btnParentUseSearch.getSelection()) {
			try {
				Long.parseLong(txtParentConstant.getText());
				removeMessage("Parent");
			} catch (NumberFormatException e) {
				String msg = "The specified parent value is not a valid FILERO ID. If it is a search expression please tick the appropriate check box.";
				addMessage("Parent", IMessageProvider.ERROR, msg);
				complete = false;
			}
		} else {
			removeMessage("Parent");
		}

		// Called once after all checks, so a single failed check is enough to block completion.
		setPageComplete(complete);
	}

}
