/*
 * Builds and drives a wizard page where the user says how an activity finds the FILERO record it
 * updates: by numeric ID or by search expression, each given as a constant or read from an input
 * parameter. The page also takes an optional archive node, an optional parent record and the
 * record's class name. loadData turns the activity configuration strings and READ parameters into
 * radio and checkbox states. saveData writes the chosen form back and clears the other forms of
 * the same setting. updatePageComplete checks only the record section. The transientRecord flag,
 * fixed at construction, disables the search, archive and parent choices in createControl.
 */
package de.bellero.adept2.extensions.filero.pnpwizard;

import de.bellero.adept2.model.common.ChangeableActivityConfiguration;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.ui.processediting.wizards.pnp.ExecutableComponentWizardPage;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.PnPWizardChangeListener;
import de.bellero.adept2.ui.statushandling.StatusTools;
import de.bellero.adept2.ui.util.RadioGroupManager;
import de.bellero.filero.datasource.FileroCatalog;
import de.bellero.filero.datasource.FileroClass;

import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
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

/**
 * Page state is split between widgets and the activity data: each setting lives either as a
 * configuration string or as a READ parameter of the same key. Each branch of saveData removes the
 * forms not chosen, and loadData reads them back in a fixed priority order.
 */
@SuppressWarnings("restriction")
public class FILEROSetRecordPage extends ExecutableComponentWizardPage {

	/** Whether the record is updated transiently (written to the data flow only) */
	private boolean transientRecord;

	/** Data object class */
	private Text txtClassConstant;
	/**
	 * Set by every modification of the class text, including programmatic setText calls, and
	 * cleared by loadClass. Focus changes therefore query FILERO only after the text has actually
	 * changed.
	 */
	private boolean classConstantDirty;

	/** ID input controls */
	private Button btnRecordParameter;
	/**
	 * Selected when the record key comes from an input parameter; saveData then creates a READ
	 * parameter instead of a constant.
	 */
	private Button btnRecordConstant;
	/**
	 * Holds either a numeric record ID or a search expression, depending on btnUseSearch.
	 */
	private Text txtRecordConstant;
	/**
	 * Only the constant radio is registered here, with the text field and Test button as its
	 * dependent controls; the parameter radio has none.
	 */
	private RadioGroupManager recordGroup;
	/**
	 * Decides how both the record radio choice and the constant text are stored: checked means key
	 * SearchExpression, unchecked means key FileroID.
	 */
	private Button btnUseSearch;

	/** Archive input controls */
	private Button btnArchiveDontChange;
	/**
	 * Selecting it makes saveData drop both archive keys, in configuration and as parameters.
	 */
	private Button btnArchiveParameter;
	/**
	 * Picks the parameter type for the archive: checked creates the INTEGER parameter ArchiveNode,
	 * unchecked the STRING parameter ArchiveName.
	 */
	private Button cbArchiveParameterUseID;
	private Button btnArchiveConstant;
	/**
	 * Accepts a path or a numeric node ID; saveData tells them apart by trying to parse a long.
	 */
	private Text txtArchiveConstant;
	private RadioGroupManager archiveGroup;

	/** Parent input controls */
	private Button btnParentDontChange;
	/**
	 * Like the record radios, with the parent keys ParentID and ParentSearchExpression.
	 */
	private Button btnParentParameter;
	private Button btnParentConstant;
	private Text txtParentConstant;
	/**
	 * Counterpart of btnUseSearch for the parent record; only consulted when "Don't change" is not
	 * selected.
	 */
	private Button btnParentUseSearch;
	private RadioGroupManager parentGroup;

	/**
	 * Constructor for a new FILERO (get/set record) page for specifying the operations for creating and updating
	 * records.
	 * 
	 * @param ecWizard
	 *            the instance of the FILERO wizard
	 * @param transientRecord
	 *            indicates whether the changes to the record should be made transient or not
	 */
	public FILEROSetRecordPage(FILEROWizard ecWizard, boolean transientRecord) {
		// The transient flag is only read while building the controls, so it must be set before
		// createControl runs.
		super(ecWizard, "fileroGetSetRecordPage");
		this.transientRecord = transientRecord;
	}

	@Override
	public void createControl(Composite parent) {
		// Title and description depend on the transient mode; the transient text says stream
		// attributes and node moves are unavailable, matching the controls disabled below.
		if (transientRecord) {
			setTitle("Update record transiently");
			setDescription("Specify the FILERO record to be updated and map input parameters to its fields. The new data will be written to the data flow and must be persisted in a separate process step. FILERO stream attributes are not supported. Moving nodes is not possible.");
		} else {
			setTitle("Update record");
			setDescription("Specify the FILERO record to be updated and map input parameters to its fields. The changes are persisted immediately.");
		}

		Composite container = new Composite(parent, SWT.NONE);
		setControl(container);
		// One column, so the four groups stack vertically; the class group alone grabs extra
		// vertical space.
		container.setLayout(new GridLayout(1, false));

		/* FILERO record ID */
		{
			Group grpFileroId = new Group(container, SWT.NONE);
			grpFileroId.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
			grpFileroId.setText("FILERO ID");
			// Three columns per row; the empty Labels below pad rows so each radio button starts
			// in the first column.
			grpFileroId.setLayout(new GridLayout(3, false));

			btnRecordParameter = new Button(grpFileroId, SWT.RADIO);
			btnRecordParameter.setText("From Parameter");
			btnRecordParameter.addSelectionListener(getAutoCommitSelectionListener());

			// Two fillers finish the row of the parameter radio, pushing the constant radio to the
			// next row.
			new Label(grpFileroId, SWT.NONE);
			new Label(grpFileroId, SWT.NONE);

			btnRecordConstant = new Button(grpFileroId, SWT.RADIO);
			btnRecordConstant.setText("Constant Value");
			btnRecordConstant.addSelectionListener(getAutoCommitSelectionListener());

			txtRecordConstant = new Text(grpFileroId, SWT.BORDER);
			txtRecordConstant.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			txtRecordConstant.addModifyListener(getAutoCommitModifyListener());

			Button btnTest = new Button(grpFileroId, SWT.NONE);
			btnTest.setText("Test...");
			// Test button: builds a search expression from the constant text and shows what FILERO
			// returns, without touching the configuration.
			btnTest.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					try {
						String searchExp;
						// With the checkbox ticked the raw text is used unchanged; otherwise it
						// must be a long and is wrapped, e.g. "4711" becomes "FID(4711)".
						if (btnUseSearch.getSelection()) {
							/* Enter search exp */
							searchExp = txtRecordConstant.getText();
						} else {
							/* Enter ID */
							try {
								// The parse is only a check; the original text, not the parsed
								// value, goes into the expression.
								Long.parseLong(txtRecordConstant.getText());
								searchExp = "FID(" + txtRecordConstant.getText() + ")";
							} catch (NumberFormatException e1) {
								String msg = "The entered text is not a FILERO ID.";
								MessageDialog.openWarning(txtRecordConstant.getShell(), null, msg);
								// A non-numeric ID shows a warning and returns before any search
								// is made.
								return;
							}
						}

						// The result maps record IDs to strings and is shown as is. Any exception
						// from the search or the dialog is routed to StatusTools instead of
						// escaping the listener.
						Map<Long, String> searchResult = getECWizard().search(searchExp);
						SearchResultDialog d = new SearchResultDialog(btnUseSearch.getShell(), searchResult);
						d.open();
					} catch (Exception ex) {
						String msg = "The search attempt has failed.";
						StatusTools.handleErrorStatus("de.bellero.adept2.extensions.filero", msg, ex);
					}
				}
			});

			Label lblType = new Label(grpFileroId, SWT.NONE);
			lblType.setText("Use Search");

			btnUseSearch = new Button(grpFileroId, SWT.CHECK);
			btnUseSearch.setText("Parameter / Value is a Search Expression");
			btnUseSearch.addSelectionListener(getAutoCommitSelectionListener());
			// Search expressions are not offered for transient updates; only a plain ID, constant
			// or from a parameter, can be set.
			if (transientRecord) {
				btnUseSearch.setEnabled(false);
			}

			new Label(grpFileroId, SWT.NONE);

			recordGroup = new RadioGroupManager(grpFileroId);
			// The text field and Test button are tied to the constant radio through this manager.
			recordGroup.add(btnRecordConstant, new Control[] { txtRecordConstant, btnTest });

			new Label(grpFileroId, SWT.NONE);
			Label lblSearchHint = new Label(grpFileroId, SWT.NONE);
			lblSearchHint.setText("The Search Expression must return exactly one result.");
			new Label(grpFileroId, SWT.NONE);
		}

		/* Archive Name / Node ID */
		{
			Group grpArchiveNode = new Group(container, SWT.NONE);
			// Unlike the ID group, this group does not grab horizontal space.
			grpArchiveNode.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
			grpArchiveNode.setText("Archive Node");
			grpArchiveNode.setLayout(new GridLayout(3, false));

			btnArchiveDontChange = new Button(grpArchiveNode, SWT.RADIO);
			btnArchiveDontChange.setText("Don't change");
			btnArchiveDontChange.addSelectionListener(getAutoCommitSelectionListener());

			new Label(grpArchiveNode, SWT.NONE);
			new Label(grpArchiveNode, SWT.NONE);

			btnArchiveParameter = new Button(grpArchiveNode, SWT.RADIO);
			btnArchiveParameter.setText("From Parameter");
			btnArchiveParameter.addSelectionListener(getAutoCommitSelectionListener());
			// In transient mode both archive radios are disabled, leaving "Don't change" as the
			// only choice, in line with the description that nodes cannot be moved.
			if (transientRecord) {
				btnArchiveParameter.setEnabled(false);
			}

			cbArchiveParameterUseID = new Button(grpArchiveNode, SWT.CHECK);
			cbArchiveParameterUseID.setText("Use ID");
			cbArchiveParameterUseID.addSelectionListener(getAutoCommitSelectionListener());

			new Label(grpArchiveNode, SWT.NONE);

			btnArchiveConstant = new Button(grpArchiveNode, SWT.RADIO);
			btnArchiveConstant.setText("Constant Archive Node Path / ID");
			btnArchiveConstant.addSelectionListener(getAutoCommitSelectionListener());
			if (transientRecord) {
				btnArchiveConstant.setEnabled(false);
			}

			txtArchiveConstant = new Text(grpArchiveNode, SWT.BORDER);
			txtArchiveConstant.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			txtArchiveConstant.addModifyListener(getAutoCommitModifyListener());

			Button btnSelectArchive = new Button(grpArchiveNode, SWT.NONE);
			btnSelectArchive.setText("Search...");
			// Search opens a catalog browser and writes the choice into the constant field.
			btnSelectArchive.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					try {
						FileroCatalog catalog = getECWizard().getCatalog();

						ArchiveSelectionDialog d = new ArchiveSelectionDialog(txtArchiveConstant.getShell(), catalog);
						// A chosen node without a path is stored by its numeric ID instead.
						// Because saveData parses the text, a numeric ID lands in ArchiveNode and
						// a path in ArchiveName.
						if (d.open() == Dialog.OK) {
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
			// The Use ID checkbox is a dependent control of the parameter radio; the text field
			// and Search button depend on the constant radio.
			archiveGroup.add(btnArchiveParameter, new Control[] { cbArchiveParameterUseID });
			archiveGroup.add(btnArchiveConstant, new Control[] { txtArchiveConstant, btnSelectArchive });
		}

		/* Parent record ID */
		{
			Group grpParentRecord = new Group(container, SWT.NONE);
			grpParentRecord.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
			grpParentRecord.setText("Parent Record");
			grpParentRecord.setLayout(new GridLayout(3, false));

			btnParentDontChange = new Button(grpParentRecord, SWT.RADIO);
			btnParentDontChange.setText("Don't change");
			btnParentDontChange.addSelectionListener(getAutoCommitSelectionListener());

			new Label(grpParentRecord, SWT.NONE);
			new Label(grpParentRecord, SWT.NONE);

			btnParentParameter = new Button(grpParentRecord, SWT.RADIO);
			btnParentParameter.setText("From Parameter");
			btnParentParameter.addSelectionListener(getAutoCommitSelectionListener());
			// Every parent choice except "Don't change", including the search checkbox, is
			// disabled for transient updates.
			if (transientRecord) {
				btnParentParameter.setEnabled(false);
			}

			new Label(grpParentRecord, SWT.NONE);
			new Label(grpParentRecord, SWT.NONE);

			btnParentConstant = new Button(grpParentRecord, SWT.RADIO);
			btnParentConstant.setText("Constant Value");
			btnParentConstant.addSelectionListener(getAutoCommitSelectionListener());
			if (transientRecord) {
				btnParentConstant.setEnabled(false);
			}

			txtParentConstant = new Text(grpParentRecord, SWT.BORDER);
			txtParentConstant.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			txtParentConstant.addModifyListener(getAutoCommitModifyListener());

			Button btnParentTest = new Button(grpParentRecord, SWT.NONE);
			btnParentTest.setText("Test...");
			// Same logic as the record Test button, reading the parent text field and the parent
			// checkbox.
			btnParentTest.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					try {
						String searchExp;
						if (btnParentUseSearch.getSelection()) {
							/* Enter search exp */
							searchExp = txtParentConstant.getText();
						} else {
							/* Enter ID */
							try {
								Long.parseLong(txtParentConstant.getText());
								searchExp = "FID(" + txtParentConstant.getText() + ")";
							} catch (NumberFormatException e1) {
								String msg = "The entered text is not a FILERO ID.";
								MessageDialog.openWarning(txtParentConstant.getShell(), null, msg);
								return;
							}
						}

						Map<Long, String> searchResult = getECWizard().search(searchExp);
						SearchResultDialog d = new SearchResultDialog(btnParentUseSearch.getShell(), searchResult);
						d.open();
					} catch (Exception ex) {
						String msg = "The search attempt has failed.";
						StatusTools.handleErrorStatus("de.bellero.adept2.extensions.filero", msg, ex);
					}
				}
			});

			Label lblParentUseSearch = new Label(grpParentRecord, SWT.NONE);
			lblParentUseSearch.setText("Use Search");

			btnParentUseSearch = new Button(grpParentRecord, SWT.CHECK);
			btnParentUseSearch.setText("Parameter / Value is a Search Expression");
			btnParentUseSearch.addSelectionListener(getAutoCommitSelectionListener());
			if (transientRecord) {
				btnParentUseSearch.setEnabled(false);
			}

			new Label(grpParentRecord, SWT.NONE);

			parentGroup = new RadioGroupManager(grpParentRecord);
			// Like recordGroup, only the constant radio gets dependent controls.
			parentGroup.add(btnParentConstant, new Control[] { txtParentConstant, btnParentTest });

			new Label(grpParentRecord, SWT.NONE);
			Label lblTheSearchExpression = new Label(grpParentRecord, SWT.NONE);
			lblTheSearchExpression.setText("The Search Expression must return exactly one result.");
			new Label(grpParentRecord, SWT.NONE);
		}

		/* FILERO class of the record */
		{
			Group grpParameters = new Group(container, SWT.NONE);
			grpParameters.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true, 1, 1));
			grpParameters.setText("FILERO Class");
			grpParameters.setLayout(new GridLayout(3, false));

			Label lblClassConstant = new Label(grpParameters, SWT.NONE);
			lblClassConstant.setText("Class of the Record");

			txtClassConstant = new Text(grpParameters, SWT.BORDER);
			txtClassConstant.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			txtClassConstant.addModifyListener(getAutoCommitModifyListener());
			// A second modify listener in addition to the base-class one; it only marks the class
			// as dirty.
			txtClassConstant.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent e) {
					classConstantDirty = true;
				}
			});
			// The class is fetched when the field loses focus rather than on each keystroke, so
			// typing a name makes one request, not one per character.
			txtClassConstant.addFocusListener(new FocusAdapter() {
				@Override
				public void focusLost(FocusEvent e) {
					loadClass();
				}
			});

			Button btnSelectClass = new Button(grpParameters, SWT.NONE);
			btnSelectClass.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
			btnSelectClass.setText("Search...");
			btnSelectClass.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					try {
						// The class list comes from the catalog of the wizard's live connection;
						// any failure is reported through StatusTools.
						List<FileroClass> classes = getECWizard().getConnection().getCatalog().getClasses();

						ClassSelectionDialog d = new ClassSelectionDialog(txtClassConstant.getShell(), classes);
						if (d.open() == Dialog.OK) {
							// setText fires the modify listeners and sets the dirty flag, so the
							// direct loadClass call that follows actually queries FILERO.
							txtClassConstant.setText(d.getSelectedClassDefinition().getName());
							loadClass();
						}
					} catch (Exception ex) {
						String msg = "Could not load the list of available class from FILERO.";
						StatusTools.handleErrorStatus("de.bellero.adept2.extensions.filero", msg, ex);
					}
				}
			});

			Label lblNote = new Label(grpParameters, SWT.NONE);
			lblNote.setText("The class is used to load the list of attributes for the following wizard page.");
			lblNote.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		}

		// Runs only after every widget field has been assigned, because the listeners and data
		// methods dereference them without null checks.
		refresh();
	}

	/**
	 * Checks the configured class against FILERO and reports problems as warnings under the
	 * message key "Parameters"; it does nothing unless the class text changed since the last call.
	 */
	private void loadClass() {
		if (!classConstantDirty) {
			return;
		}
		// The flag is cleared before the lookup, so a failing class is not retried on the next
		// focus loss unless the text changes again.
		classConstantDirty = false;

		// Reads the class name from the configuration, not from the text field, so it sees an edit
		// only after saveData has stored it.
		String className = getData().getConfiguration().getString("ClassName");
		if (className != null && className.length() > 0) {
			try {
				// The returned class is not used here; only a thrown exception matters, and it
				// becomes a warning rather than an error.
				getECWizard().getFileroClass(className);
			} catch (Exception e) {
				String msg = "The Class '%s' could not be retrieved from FILERO. You may manually create and remove parameters for fields.";
				msg = String.format(msg, className);
				addMessage("Parameters", IMessageProvider.WARNING, msg);
			}
		} else {
			// A null or empty configured class name gives a warning, not a blocking error.
			String msg = "No FILERO Class has beed specified. The table is only showing currently defined input parameters.";
			addMessage("Parameters", IMessageProvider.WARNING, msg);
		}
	}

	@Override
	protected FILEROWizard getECWizard() {
		// The constructor only accepts a FILEROWizard, so this narrowing cast matches the object
		// passed to the base class.
		return (FILEROWizard) super.getECWizard();
	}

	/**
	 * Configuration strings take priority over parameters, and IDs over search expressions. If
	 * FileroID is set as a constant and as a parameter, the constant wins and the checkbox is
	 * cleared.
	 */
	protected void loadData() {
		ChangeableActivityConfiguration conf = getData().getConfiguration();

		/* FILERO ID / Search Expression */
		boolean done = false;
		String fileroId = conf.getString("FileroID");
		if (fileroId != null) {
			btnUseSearch.setSelection(false);
			recordGroup.select(btnRecordConstant);
			txtRecordConstant.setText(fileroId);
			done = true;
		}
		// Each later check runs only if no earlier one matched. When none matches, the record
		// radios keep their current state, unlike the archive and parent sections, which fall back
		// to "Don't change".
		if (!done) {
			ProcessModelParameter fileroIdParam = getData().getParameter("FileroID", AccessType.READ);
			if (fileroIdParam != null) {
				btnUseSearch.setSelection(false);
				recordGroup.select(btnRecordParameter);
				done = true;
			}
		}
		if (!done) {
			String searchExp = conf.getString("SearchExpression");
			if (searchExp != null) {
				btnUseSearch.setSelection(true);
				recordGroup.select(btnRecordConstant);
				txtRecordConstant.setText(searchExp);
				done = true;
			}
		}
		if (!done) {
			ProcessModelParameter searchExpParam = getData().getParameter("SearchExpression", AccessType.READ);
			if (searchExpParam != null) {
				btnUseSearch.setSelection(true);
				recordGroup.select(btnRecordParameter);
				done = true;
			}
		}

		/* Archive node */
		String archiveName = conf.getString("ArchiveName");
		// All four archive sources are read first and then tested in the order name constant, name
		// parameter, node constant, node parameter.
		ProcessModelParameter archiveNodeParam = getData().getParameter("ArchiveName", AccessType.READ);

		String archiveNodeId = conf.getString("ArchiveNode");
		ProcessModelParameter archiveNodeIdParam = getData().getParameter("ArchiveNode", AccessType.READ);

		if (archiveName != null) {
			archiveGroup.select(btnArchiveConstant);
			txtArchiveConstant.setText(archiveName);
		} else if (archiveNodeParam != null) {
			archiveGroup.select(btnArchiveParameter);
			// A name parameter means Use ID is unchecked; an ArchiveNode parameter, checked below,
			// means it is checked.
			cbArchiveParameterUseID.setSelection(false);
		} else if (archiveNodeId != null) {
			archiveGroup.select(btnArchiveConstant);
			txtArchiveConstant.setText(archiveNodeId);
		} else if (archiveNodeIdParam != null) {
			archiveGroup.select(btnArchiveParameter);
			cbArchiveParameterUseID.setSelection(true);
		} else {
			archiveGroup.select(btnArchiveDontChange);
		}

		/* Parent ID / Search Expression */
		boolean parentDone = false;
		// Same four-step priority as for the record, with the parent keys.
		String parentId = conf.getString("ParentID");
		if (parentId != null) {
			btnParentUseSearch.setSelection(false);
			parentGroup.select(btnParentConstant);
			txtParentConstant.setText(parentId);
			parentDone = true;
		}
		if (!parentDone) {
			ProcessModelParameter fileroIdParam = getData().getParameter("ParentID", AccessType.READ);
			if (fileroIdParam != null) {
				btnParentUseSearch.setSelection(false);
				parentGroup.select(btnParentParameter);
				parentDone = true;
			}
		}
		if (!parentDone) {
			String searchExp = conf.getString("ParentSearchExpression");
			if (searchExp != null) {
				btnParentUseSearch.setSelection(true);
				parentGroup.select(btnParentConstant);
				txtParentConstant.setText(searchExp);
				parentDone = true;
			}
		}
		if (!parentDone) {
			ProcessModelParameter searchExpParam = getData().getParameter("ParentSearchExpression", AccessType.READ);
			if (searchExpParam != null) {
				btnParentUseSearch.setSelection(true);
				parentGroup.select(btnParentParameter);
				parentDone = true;
			}
		}
		// With no parent setting found, the page shows "Don't change" and clears the search
		// checkbox.
		if (!parentDone) {
			btnParentUseSearch.setSelection(false);
			parentGroup.select(btnParentDontChange);
		}

		/* Class name / parameters */
		String className = conf.getString("ClassName");
		// When the class name is not null, setText marks it dirty, so the loadClass call below
		// queries FILERO; without a configured name the dirty flag stays as it was.
		if (className != null) {
			txtClassConstant.setText(className);
		}

		loadClass();
	}

	@Override
	protected void saveData() {
		ChangeableActivityConfiguration conf = getData().getConfiguration();

		/* FILERO ID / Search Expression */
		if (btnUseSearch.getSelection()) {
			/* Use Search */
			conf.remove("FileroID");
			if (getData().getParameter("FileroID", AccessType.READ) != null) {
				getData().removeParameter("FileroID", AccessType.READ);
			}

			// If neither radio is selected, the search expression key is left untouched and only
			// the FileroID forms are removed.
			if (btnRecordParameter.getSelection()) {
				/* Parameter */
				conf.remove("SearchExpression");
				// Builds a STRING READ parameter named SearchExpression. An existing one is
				// replaced through changeParameter rather than added a second time.
				ProcessModelParameter param = getECWizard().createParam("SearchExpression", null,
						ProcessConstants.AdeptDataType.STRING, null, null, false, null, null, null);
				ProcessModelParameter oldParam = getData().getParameter("SearchExpression", AccessType.READ);
				if (oldParam == null) {
					getData().addParameter(param, AccessType.READ);
				} else {
					getData().changeParameter(oldParam, param, AccessType.READ);
				}
			} else if (btnRecordConstant.getSelection()) {
				/* Constant */
				if (getData().getParameter("SearchExpression", AccessType.READ) != null) {
					getData().removeParameter("SearchExpression", AccessType.READ);
				}
				conf.setString("SearchExpression", txtRecordConstant.getText());
			}
		} else {
			/* Use Record ID */
			conf.remove("SearchExpression");
			if (getData().getParameter("SearchExpression", AccessType.READ) != null) {
				getData().removeParameter("SearchExpression", AccessType.READ);
			}

			// Mirror of the search branch: SearchExpression forms are removed and FileroID is
			// stored as an INTEGER parameter or a constant string.
			if (btnRecordParameter.getSelection()) {
				/* Parameter */
				conf.remove("FileroID");
				ProcessModelParameter param = getECWizard().createParam("FileroID", null,
						ProcessConstants.AdeptDataType.INTEGER, null, null, false, null, null, null);
				ProcessModelParameter oldParam = getData().getParameter("FileroID", AccessType.READ);
				if (oldParam == null) {
					getData().addParameter(param, AccessType.READ);
				} else {
					getData().changeParameter(oldParam, param, AccessType.READ);
				}
			} else if (btnRecordConstant.getSelection()) {
				/* Constant */
				if (getData().getParameter("FileroID", AccessType.READ) != null) {
					getData().removeParameter("FileroID", AccessType.READ);
				}
				// The constant is stored as typed; whether it is numeric is checked in
				// updatePageComplete, not here.
				conf.setString("FileroID", txtRecordConstant.getText());
			}
		}

		/* Archive node ID and name */
		if (btnArchiveConstant.getSelection()) {
			// A constant archive replaces any archive parameters of either name.
			if (getData().getParameter("ArchiveName", AccessType.READ) != null) {
				getData().removeParameter("ArchiveName", AccessType.READ);
			}
			if (getData().getParameter("ArchiveNode", AccessType.READ) != null) {
				getData().removeParameter("ArchiveNode", AccessType.READ);
			}

			String value = txtArchiveConstant.getText();
			try {
				// ArchiveName is removed before the parse, so numeric text such as "12345" leaves
				// only ArchiveNode. Non-numeric text such as a path falls into the catch, which
				// removes ArchiveNode and stores ArchiveName.
				conf.remove("ArchiveName");
				Long.parseLong(value);
				conf.setString("ArchiveNode", value);
			} catch (NumberFormatException e) {
				conf.remove("ArchiveNode");
				conf.setString("ArchiveName", value);
			}
		} else if (btnArchiveParameter.getSelection()) {
			conf.remove("ArchiveName");
			conf.remove("ArchiveNode");

			// Both parameter objects are built up front, but only the one matching the Use ID
			// checkbox is added, and the other key's parameter is removed.
			ProcessModelParameter nodeNameParam = getECWizard().createParam("ArchiveName", null,
					ProcessConstants.AdeptDataType.STRING, null, null, false, null, null, null);
			ProcessModelParameter nodeIdParam = getECWizard().createParam("ArchiveNode", null,
					ProcessConstants.AdeptDataType.INTEGER, null, null, false, null, null, null);
			if (cbArchiveParameterUseID.getSelection()) {
				if (getData().getParameter("ArchiveName", AccessType.READ) != null) {
					getData().removeParameter("ArchiveName", AccessType.READ);
				}

				ProcessModelParameter oldParam = getData().getParameter("ArchiveNode", AccessType.READ);
				if (oldParam == null) {
					getData().addParameter(nodeIdParam, AccessType.READ);
				} else {
					getData().changeParameter(oldParam, nodeIdParam, AccessType.READ);
				}
			} else {
				if (getData().getParameter("ArchiveNode", AccessType.READ) != null) {
					getData().removeParameter("ArchiveNode", AccessType.READ);
				}

				ProcessModelParameter oldParam = getData().getParameter("ArchiveName", AccessType.READ);
				if (oldParam == null) {
					getData().addParameter(nodeNameParam, AccessType.READ);
				} else {
					getData().changeParameter(oldParam, nodeNameParam, AccessType.READ);
				}
			}
		} else if (btnArchiveDontChange.getSelection()) {
			if (getData().getParameter("ArchiveName", AccessType.READ) != null) {
				getData().removeParameter("ArchiveName", AccessType.READ);
			}
			if (getData().getParameter("ArchiveNode", AccessType.READ) != null) {
				getData().removeParameter("ArchiveNode", AccessType.READ);
			}

			conf.remove("ArchiveName");
			conf.remove("ArchiveNode");
		}

		/* Parent ID / Search Expression */
		if (btnParentDontChange.getSelection()) {
			conf.remove("ParentID");
			if (getData().getParameter("ParentID", AccessType.READ) != null) {
				getData().removeParameter("ParentID", AccessType.READ);
			}
			conf.remove("ParentSearchExpression");
			if (getData().getParameter("ParentSearchExpression", AccessType.READ) != null) {
				getData().removeParameter("ParentSearchExpression", AccessType.READ);
			}
		} else if (btnParentUseSearch.getSelection()) {
			/* Use Search */
			conf.remove("ParentID");
			if (getData().getParameter("ParentID", AccessType.READ) != null) {
				getData().removeParameter("ParentID", AccessType.READ);
			}

			// Same pattern as the record search branch, with STRING parameter
			// ParentSearchExpression.
			if (btnParentParameter.getSelection()) {
				/* Parameter */
				conf.remove("ParentSearchExpression");
				ProcessModelParameter param = getECWizard().createParam("ParentSearchExpression", null,
						ProcessConstants.AdeptDataType.STRING, null, null, false, null, null, null);
				ProcessModelParameter oldParam = getData()
						.getParameter("ParentSearchExpression", AccessType.READ);
				if (oldParam == null) {
					getData().addParameter(param, AccessType.READ);
				} else {
					getData().changeParameter(oldParam, param, AccessType.READ);
				}
			} else if (btnParentConstant.getSelection()) {
				/* Constant */
				if (getData().getParameter("ParentSearchExpression", AccessType.READ) != null) {
					getData().removeParameter("ParentSearchExpression", AccessType.READ);
				}
				conf.setString("ParentSearchExpression", txtParentConstant.getText());
			}
		} else {
			/* Use Record ID */
			conf.remove("ParentSearchExpression");
			if (getData().getParameter("ParentSearchExpression", AccessType.READ) != null) {
				getData().removeParameter("ParentSearchExpression", AccessType.READ);
			}

			// Same pattern as the record ID branch, with INTEGER parameter ParentID.
			if (btnParentParameter.getSelection()) {
				/* Parameter */
				conf.remove("ParentID");
				ProcessModelParameter param = getECWizard().createParam("ParentID", null,
						ProcessConstants.AdeptDataType.INTEGER, null, null, false, null, null, null);
				ProcessModelParameter oldParam = getData().getParameter("ParentID", AccessType.READ);
				if (oldParam == null) {
					getData().addParameter(param, AccessType.READ);
				} else {
					getData().changeParameter(oldParam, param, AccessType.READ);
				}
			} else if (btnParentConstant.getSelection()) {
				/* Constant */
				if (getData().getParameter("ParentID", AccessType.READ) != null) {
					getData().removeParameter("ParentID", AccessType.READ);
				}
				conf.setString("ParentID", txtParentConstant.getText());
			}
		}

		/* class name */
		if (getData().getParameter("ClassName", AccessType.READ) != null) {
			getData().removeParameter("ClassName", AccessType.READ);
		}
		conf.setString("ClassName", txtClassConstant.getText());
	}

	@Override
	protected void updatePageComplete() {
		boolean complete = true;

		/* Record */
		if (btnRecordParameter.getSelection() || btnRecordConstant.getSelection()) {
			removeMessage("IDSource");
		} else {
			// The error text depends on the Operation configuration value: "getRecord" asks for
			// the record to retrieve, anything else, including null, for the record to update.
			String operation = getData().getConfiguration().getString("Operation");
			String msg;
			if ("getRecord".equals(operation)) {
				msg = "Please specify the FILERO record that should be retrieved.";
			} else {
				msg = "Please specify the FILERO record that should be updated.";
			}
			addMessage("IDSource", IMessageProvider.ERROR, msg);
			complete = false;
		}

		/* Constant record ID / search expression */
		removeMessage("Parent");
		if (btnRecordConstant.getSelection()) {
			if (!btnUseSearch.getSelection()) {
				/* Not search => must be long */
				try {
					// A non-search constant must parse as a long; "12a" fails and blocks the page
					// with a hint to tick the search checkbox.
					Long.parseLong(txtRecordConstant.getText());
				} catch (NumberFormatException e) {
					String msg = "The specified value is not a valid FILERO ID. If it is a Search Expression please tick the appropriate check box.";
					addMessage("Parent", IMessageProvider.ERROR, msg);
					complete = false;
				}
			} else {
				// A search expression only has to be non-empty; its syntax and hit count are not
				// checked.
				if (txtRecordConstant.getText().length() == 0) {
					String msg = "Please enter a search expression.";
					addMessage("Parent", IMessageProvider.ERROR, msg);
					complete = false;
				}
			}
		}

		setPageComplete(complete);
	}

	@Override
	public void changeNotify(PnPWizardChangeListener.PnPWizardChangeType type, Object affectedObject) {
		// Any READ or WRITE parameter add, remove or change triggers refresh, so the page follows
		// parameter edits made elsewhere in the wizard; every other change type is ignored.
		switch (type) {
		case READ_PARAMETER_ADDED:
		case READ_PARAMETER_REMOVED:
		case READ_PARAMETER_CHANGED:
		case WRITE_PARAMETER_ADDED:
		case WRITE_PARAMETER_REMOVED:
		case WRITE_PARAMETER_CHANGED:
			refresh();
			break;
		default:
			break;
		}
	}

}
