package de.bellero.adept2.extensions.testexecutionenvironment;

import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

/**
 * The GeneratedForm class creates the user interface for the
 * TestExecutionEnvironment. It can handle various data types to specify a form
 * which offers some listeners and enablers which can be registered,
 * unregistered and altered via given fabric methods.
 * 
 */
public class GeneratedForm extends Composite {

	/**
	 * This SWT system color constant restores the type label's background once a row is valid
	 * again.
	 */
	final int GROUP_BACKGROUND_COLOR = SWT.COLOR_WHITE;

	/**
	 * This class subsumes all visual elements that may be created within
	 * the form.
	 */
	protected class GraphicalParameter {
		/**
		 * name, type and nullValue are set for every row. Which value fields are set depends on
		 * the row: Boolean rows use only buttonValue, text rows only textValue, and URI and UDT
		 * rows both, for the text field and its ^ button.
		 */
		protected Label name;
		protected Label type;
		protected Button nullValue;
		protected Button buttonValue;
		protected Text textValue;
	}

	protected ScrolledForm form;
	protected FormToolkit formToolkit;
	protected Composite sectionComposite;
	protected Composite inputSectionClient;
	protected Composite outputSectionClient;
	protected Composite buttonComposite;
	final protected List<Button> controlledButtons;
	protected Map<String, GraphicalParameter> controlledOutputParameters;
	protected Map<String, GraphicalParameter> controlledInputParameters;
	/**
	 * When false, value fields are never editable or enabled, and the null checkbox of an editable
	 * mandatory parameter that is not null stays locked.
	 */
	final public boolean testEnvironment;

	public GeneratedForm(Composite composite, String name, String description,
			boolean testEnvironment) {
		super(composite, SWT.NONE);
		this.testEnvironment = testEnvironment;
		controlledOutputParameters = new HashMap<String, GraphicalParameter>(
				10);
		controlledInputParameters = new HashMap<String, GraphicalParameter>(10);
		controlledButtons = new ArrayList<Button>(5);

		formToolkit = new FormToolkit(getDisplay());
		// syncExec blocks until Initialise has run on the UI thread. The form body,
		// sectionComposite and buttonComposite therefore exist before the constructor returns and
		// before any add method runs. The toolkit and the maps are created first because
		// Initialise and the later runnables use them.
		getDisplay().syncExec(new Initialise(name, description));
	}

	/*
	 * 
	 * Appearance
	 */
	/**
	 * Initialise is responsible for creating the standard visual elements
	 * that are supposed to be created during every instantiation of a new
	 * {@link GeneratedForm}.
	 */
	protected class Initialise implements java.lang.Runnable {
		protected final String name;
		protected final String description;

		protected Initialise(String name, String description) {
			this.name = name;
			this.description = description;
		}

		@Override
		public void run() {
			// Fill Layout
			GeneratedForm.this.setLayout(new FillLayout(SWT.VERTICAL));

			// Create the ScrolledForm
			form = formToolkit.createScrolledForm(GeneratedForm.this);
			Composite composite = form.getBody();
			composite.setFont(JFaceResources.getDefaultFont());

			// Grid Layout
			GridLayout gridLayout = new GridLayout();
			gridLayout.numColumns = 1;
			gridLayout.horizontalSpacing = 0;
			gridLayout.verticalSpacing = 0;
			gridLayout.marginTop = 0;
			gridLayout.marginBottom = 0;
			composite.setLayout(gridLayout);

			// With both expand flags set, the body stretches to fill the viewport whenever the
			// viewport is larger than the minimum size.
			form.setMinSize(400, 400);
			form.setExpandHorizontal(true);
			form.setExpandVertical(true);
			composite.setVisible(true);

			// Build parent composite of the form
			createTitleArea(composite);
			sectionComposite = createDialogArea(composite);
			buttonComposite = createButtonBar(composite);

			// Recomputing the minimum size from the body's preferred size on every resize keeps
			// the scroll bars in step with the content. The 400x400 minimum only holds until the
			// first resize.
			addControlListener(new ControlAdapter() {
				public void controlResized(ControlEvent e) {
					form.setMinSize(composite.computeSize(SWT.DEFAULT,
							SWT.DEFAULT));

				}
			});
		}

		/**
		 * 
		 * Creates the title area of the form, in which the name of the form
		 * and its description text is placed.
		 * 
		 * @param parent
		 *            The parent composition into which the title area is
		 *            placed.
		 * @return Returns the Composition of the title area.
		 */
		private Composite createTitleArea(Composite parent) {
			// Create the title area which will contain
			// a title and a description.
			Composite titleArea = formToolkit.createComposite(parent,
					getStyle());
			GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
			gridData.minimumHeight = 50;
			titleArea.setLayoutData(gridData);
			titleArea.setLayout(new GridLayout(2, false));

			// Title
			Label title = formToolkit.createLabel(titleArea, name, SWT.WRAP);
			title.setFont(JFaceResources.getBannerFont());

			gridData = new GridData();
			gridData.widthHint = 600;
			gridData.horizontalSpan = 2;
			title.setLayoutData(gridData);

			// Description
			Label sep = formToolkit.createLabel(titleArea, "", SWT.NONE); //$NON-NLS-1$
			gridData = new GridData();
			// This narrow empty label indents the description in the second column, under the
			// title that spans both columns.
			gridData.widthHint = 5;
			sep.setLayoutData(gridData);

			// A null description shows as an empty label.
			Label desc = formToolkit.createLabel(titleArea,
					description == null ? "" : description,
					SWT.WRAP);
			gridData = new GridData();
			gridData.widthHint = 600;
			desc.setLayoutData(gridData);

			// Separator below the title area
			Label titleBarSeparator = formToolkit.createSeparator(parent,
					SWT.HORIZONTAL);
			titleBarSeparator.setLayoutData(new GridData(
					GridData.FILL_HORIZONTAL));

			return titleArea;
		}

		/**
		 * 
		 * Creates the Composite which contains the input and output section.
		 * 
		 * @param parent
		 *            The parent composition into which the dialog area is
		 *            placed.
		 * @return Returns the Composition of the dialog area.
		 */
		private Composite createDialogArea(Composite parent) {
			Composite groupComposite = formToolkit.createComposite(parent,
					getStyle());

			GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
			groupComposite.setLayoutData(gridData);

			GridLayout groupCompositeGridLayout = new GridLayout();
			groupCompositeGridLayout.numColumns = 1;
			groupComposite.setLayout(groupCompositeGridLayout);

			return groupComposite;
		}

		/**
		 * 
		 * Creates the button bar, in which the buttons of the form are placed.
		 * 
		 * @param parent
		 *            The parent composition into which the button bar is
		 *            placed.
		 * @return Returns the Composition of the button bar.
		 */
		private Composite createButtonBar(Composite parent) {
			Label controlBarSeparator = formToolkit.createSeparator(parent,
					SWT.HORIZONTAL);
			controlBarSeparator.setLayoutData(new GridData(
					GridData.FILL_HORIZONTAL));
			Composite buttonComposite = formToolkit.createComposite(parent,
					getStyle());
			GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
			buttonComposite.setLayoutData(gridData);
			GridLayout layout = new GridLayout(3, false);
			buttonComposite.setLayout(layout);

			return buttonComposite;
		}

	}

	/*
	 * 
	 * adding values
	 */
	/**
	 * This class is the parent class for all classes which are responsible
	 * for creating the necessary visual elements for displaying a parameter
	 * within the form.
	 */
	protected abstract class AddOutputParameter implements
			java.lang.Runnable {
		protected final int INPUT_FIELD_WIDTH = 250;
		protected final String parameterName;
		protected final String type;
		protected final boolean mandatory;
		protected final boolean valid;
		protected final boolean editable;
		/**
		 * isNull is the null flag of the stored value and drives enablement. isValueNull checks
		 * the display value and only decides whether the field is prefilled.
		 */
		protected final boolean isNull;
		protected final OutputParameterController controller;

		protected AddOutputParameter(String name, String type, boolean isNull,
				OutputParameterController controller, boolean mandatory,
				boolean valid, boolean editable) {
			parameterName = name;
			this.type = type;
			this.isNull = isNull;
			this.controller = controller;
			this.mandatory = mandatory;
			this.valid = valid;
			this.editable = editable;
		}

		/**
		 * Returns the {@link Composite} in which the parameter should be
		 * placed.
		 * 
		 * @return {@link Composite} for placing the new parameter.
		 */
		protected Composite createGroup() {
			// The output section is created on the first output parameter. Sections are appended
			// to sectionComposite, so whichever kind of parameter is added first gets the upper
			// section.
			if (outputSectionClient == null)
				outputSectionClient = createOutputSection();

			return outputSectionClient;

		}

		@Override
		public void run() {
			// createDefaultLayout must run first. It creates the section lazily through
			// createGroup, and the createValueField implementations write straight into
			// inputSectionClient or outputSectionClient, which are only set after that.
			GraphicalParameter graphicalParameter = createDefaultLayout();
			createValueField(graphicalParameter);
		}

		/**
		 * Should be overwritten by every class to generate the necessary
		 * visual elements for that specific parameter.
		 * 
		 * @param graphicalParameter
		 */
		public abstract void createValueField(
				GraphicalParameter graphicalParameter);

		/**
		 * This method creates those elements which are generated for every
		 * parameter within the form.
		 * 
		 * @return {@link GraphicalParameter} of the created layout.
		 */
		protected GraphicalParameter createDefaultLayout() {
			// Each row adds name, type and null checkbox in this order, and createValueField adds
			// exactly one more control (URI and UDT rows wrap text and button in one composite).
			// Together they fill the four columns under the section headers. A value field that
			// adds more or fewer controls shifts every following row.
			Composite group = createGroup();
			GraphicalParameter graphicalParameter = new GraphicalParameter();
			graphicalParameter.name = createNameField(group);
			graphicalParameter.type = createTypeField(group);
			graphicalParameter.nullValue = createNullValueField(group);
			return graphicalParameter;
		}

		/**
		 * Creates the checkbox for being able to enter the {@code null}
		 * value.
		 * 
		 * @param group
		 *            {@link Composite} in which the checkbox is to be
		 *            placed.
		 * @return {@link Button} nullValue
		 */
		protected Button createNullValueField(Composite group) {
			final Button nullValue = formToolkit.createButton(group, "",
					SWT.CHECK);
			nullValue.setSelection(isNull);
			// The null checkbox is usable only on editable parameters. Even then, the parameter
			// must be optional, currently null, or shown in the test environment.
			nullValue
					.setEnabled(editable
							&& (!mandatory || (mandatory && isNull) || testEnvironment));
			nullValue.setLayoutData(new GridData(
					GridData.HORIZONTAL_ALIGN_CENTER
							| GridData.VERTICAL_ALIGN_BEGINNING));
			if (mandatory) {
				nullValue.setToolTipText("Mandatory parameter may not be null.");
			}
			nullValue.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent e) {
					widgetSelected(e);
				}

				public void widgetSelected(SelectionEvent e) {
					Button valueButton = (Button) e.widget;
					// Set the value of the parameter
					controller.setNull(parameterName,
							valueButton.getSelection());
					// After the controller has been told, enablement is recomputed from the new
					// selection instead of the initial isNull. Outside the test environment,
					// unticking the box of an editable mandatory parameter therefore disables the
					// box, and it cannot be ticked back to null.
					nullValue
							.setEnabled(editable
									&& (!mandatory
											|| (mandatory && valueButton
													.getSelection()) || testEnvironment));
				}
			});
			return nullValue;
		}

		/**
		 * Creates the label for showing the type of the parameter.
		 * 
		 * @param group
		 *            {@link Composite} in which the label is placed.
		 * @return {@link Label} typeLabel.
		 */
		protected Label createTypeField(Composite group) {
			Label typeLabel = formToolkit.createLabel(group, type, SWT.NONE);
			typeLabel.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
			return typeLabel;
		}

		/**
		 * Creates the label for showing the name of the parameter.
		 * 
		 * @param group
		 *            {@link Composite} in which the label is placed.
		 * @return {@link Label} nameLabel.
		 */
		protected Label createNameField(Composite group) {
			Label nameLabel = formToolkit.createLabel(group, parameterName,
					SWT.NONE);
			nameLabel.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
			if (mandatory)
				nameLabel.setText(nameLabel.getText().concat("*"));
			return nameLabel;
		}

		/**
		 * Should be overwritten by every class to return whether the current
		 * value is null or not.
		 * 
		 * @return True if the value is null.
		 */
		protected abstract boolean isValueNull();

	}

	/**
	 * This class provides with an easy adding possibility of byte array
	 * values. The displayed text within the form is a click on the ^ button,
	 * a file chooser opens in which the file, whose contents are to be
	 * transfered to the byte array, can be chosen. After the successfull read
	 * of the file, the size of the array is then displayed in bytes, kilobytes
	 * or megabytes within the text field.
	 */
	protected final class UDTSelectionDialog implements SelectionListener {

		private final GraphicalParameter parameter;
		private final Shell parentShell;
		private final OutputParameterController controller;
		private final String parameterName;

		protected UDTSelectionDialog(Shell shell, String parameterName,
				GraphicalParameter parameter,
				OutputParameterController controller) {
			this.parameterName = parameterName;
			this.parameter = parameter;
			this.controller = controller;
			this.parentShell = shell;
		}

		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
			widgetSelected(e);

		}

		@Override
		public void widgetSelected(SelectionEvent e) {

			// Each click starts in the working directory. The chosen directory is held in a local
			// variable and not kept between clicks.
			String initialPath = System.getProperty("user.dir");
			FileDialog dialog = new FileDialog(parentShell, SWT.OPEN);
			dialog.setText("Open file");
			if (initialPath != null) {
				dialog.setFilterPath(initialPath);
			}
			if (dialog.open() != null) {
				// get the file selected...
				String fileName = dialog.getFileName();
				initialPath = dialog.getFilterPath();
				File file = new File(initialPath + File.separator + fileName);
				try {
					BufferedInputStream reader = new BufferedInputStream(
							new FileInputStream(file));
					// The array is sized from the file length. A single read may return fewer
					// bytes than requested, so the loop keeps reading from offset until the array
					// is full.
					byte bytes[] = new byte[(int) file.length()];
					int offset = 0;
					do {
						int bytesRead = reader.read(bytes, offset, bytes.length
								- offset);
						offset += bytesRead;
					} while (offset < bytes.length);
					reader.close();
					// The controller gets the bytes before the text shows their size.
					controller.setUDTValue(parameterName, bytes);
					parameter.textValue.setText(getUDTText(bytes));
				} catch (IOException ex) {
					// On a read failure the controller and the text field keep their previous
					// values, and the exception message appears as the dialog's detail.
					String msg = "An error occurred while trying to read the UDT value from the file!";
					IStatus status = new Status(IStatus.ERROR,
							"TestExecutionEnvironment", 0, ex.getMessage(), ex);
					ErrorDialog.openError(getShell(),
							"Error while trying to load UDT from file!", msg,
							status);
				}
			}
		}
	}

	/**
	 * This class provides with an easy adding possibility of string values.
	 * The displayed text within the form is a click on the ^ button, a file
	 * chooser opens in which a file can be chosen. After a file has been
	 * chosen, its URI is written into the text field, where it can be
	 * verified afterwards.
	 */
	protected class OpenDialogSelectionAdapter extends SelectionAdapter {

		public String choosenFile = "";
		/**
		 * Kept per adapter instance, so each URI row reopens its dialog in the directory last
		 * chosen for that row.
		 */
		protected String initialPath = System.getProperty("user.dir");
		private Shell parent;
		private Text text;

		public OpenDialogSelectionAdapter(Shell p, Text t) {
			parent = p;
			text = t;
		}

		public void widgetSelected(SelectionEvent e) {
			FileDialog dialog = new FileDialog(parent, SWT.OPEN);
			dialog.setText("Open file");
			if (initialPath != null) {
				dialog.setFilterPath(initialPath);
			}
			if (dialog.open() != null) {
				// get the file selected...
				String fileName = dialog.getFileName();
				initialPath = dialog.getFilterPath(); // Save path for later
														// use
				File f = new File(initialPath + File.separator + fileName);
				// Setting the text fires the field's modify listener, which passes the URI string
				// on to the controller.
				text.setText(f.toURI().toString());
			}
		}
	}

	/**
	 * This class is responsible for creating the necessary visual elements
	 * for creating the possibility of input-parameters.
	 */
	protected abstract class AddInputParameter extends AddOutputParameter {

		protected AddInputParameter(String parameterName, String type,
				boolean isNull, InputParameterController controller,
				boolean mandatory, boolean editable, boolean valid) {
			super(parameterName, type, isNull, controller, mandatory, valid,
					editable);
		}

		@Override
		protected Composite createGroup() {
			// The input section is created on the first input parameter.
			if (inputSectionClient == null)
				inputSectionClient = createInputSection();
			return inputSectionClient;
		}
	}

	/**
	 * The constructor takes the name of input-parameter which is created, the
	 * display text and various boolean parameters which can provide with the
	 * input-parameter being enabled, mandatory, editable or simple displayed.
	 */
	protected class AddBooleanInputParameter extends
			AddInputParameter {
		protected final Boolean parameterValue;

		protected AddBooleanInputParameter(String parameterName,
				Boolean parameterValue, boolean isNull,
				InputParameterController controller, boolean mandatory,
				boolean editable, boolean valid) {
			super(parameterName, AdeptDataType.BOOLEAN.toString(), isNull,
					controller, mandatory, editable, valid);
			// Repeats the invalid-to-FALSE mapping, so the checkbox shows FALSE for invalid values
			// whatever the caller passes.
			this.parameterValue = valid ? parameterValue : Boolean.FALSE;
		}

		@Override
		public void createValueField(GraphicalParameter graphicalParameter) {
			graphicalParameter.buttonValue = formToolkit.createButton(
					inputSectionClient, "True", SWT.CHECK);

			// Guards the auto-unboxing in setSelection against a null Boolean.
			if (!isValueNull())
				graphicalParameter.buttonValue.setSelection(parameterValue);

			graphicalParameter.buttonValue
					.addSelectionListener(new SelectionListener() {
						public void widgetDefaultSelected(SelectionEvent e) {
							widgetSelected(e);
						}

						public void widgetSelected(SelectionEvent e) {
							Button valueButton = (Button) e.widget;
							// Set the value of the parameter
							controller.setBooleanValue(parameterName,
									Boolean.valueOf(valueButton.getSelection()));
						}
					});
			graphicalParameter.buttonValue.setEnabled(editable && !isNull
					&& testEnvironment);

			// The map entry must exist before setInputParameterValid runs, since that method looks
			// the name up and ignores unknown names. A second parameter with the same name
			// replaces the first entry, so the older row stays on screen but is no longer reached
			// by the set and disable methods.
			controlledInputParameters.put(parameterName, graphicalParameter);
			// Parameters that cannot be edited are never marked invalid. Because run executes on
			// the UI thread, the nested syncExec runs its runnable immediately.
			setInputParameterValid(parameterName, valid || !editable);
		}

		@Override
		protected boolean isValueNull() {
			if (parameterValue == null)
				return true;
			else
				return false;
		}
	}

	/**
	 * Adds a {@link Boolean} parameter to the input parameter section. This
	 * method takes as display-value for the created input-parameter the given
	 * {@link Boolean} value.
	 * 
	 * @param parameterName
	 *            Name of the parameter that is added.
	 * @param parameterValue
	 *            parameterValue of the parameter that is added.
	 * @param controller
	 *            {@link InputParameterController} used to interact with the
	 *            entered parameterValue.
	 * @param valid
	 *            True if the parameterValue is valid.
	 * @param mandatory
	 *            True if the parameterValue is mandatory.
	 * @param editable
	 *            True if the parameterValue of the parameter can be altered.
	 */
	public void addBooleanInputParameter(String parameterName,
			ParameterValue parameterValue,
			InputParameterController controller, boolean valid, boolean mandatory,
			boolean editable) {
		Boolean displayValue;
		if (valid) {
			// When valid, the value must be a Boolean or null, or the cast throws
			// ClassCastException. A null value leaves the checkbox unticked. When invalid, FALSE
			// is shown whatever the stored value is.
			displayValue = (Boolean) parameterValue.value;
		} else {
			displayValue = Boolean.FALSE;
		}
		// Each public add method builds its row through syncExec, so it can be called from a
		// non-UI thread and returns only after the row exists.
		getDisplay()
				.syncExec(
						new AddBooleanInputParameter(parameterName,
								displayValue, parameterValue.isNull, controller,
								mandatory, editable, valid));
	}

	/**
	 * This class is responsible for creating the necessary visual elements
	 * for creating the possibility of input-parameters.
	 */
	protected class AddInputParameterText extends AddInputParameter {
		protected final String value;

		protected AddInputParameterText(String parameterName, String type,
				String displayValue, boolean isNull,
				InputParameterController controller, boolean mandatory,
				boolean editable, boolean valid) {
			super(parameterName, type, isNull, controller, mandatory, editable,
					valid);
			this.value = displayValue;
		}

		@Override
		public void createValueField(GraphicalParameter graphicalParameter) {
			GridData gridData = new GridData();
			gridData.widthHint = INPUT_FIELD_WIDTH;

			graphicalParameter.textValue = formToolkit.createText(
					inputSectionClient, "", SWT.MULTI | SWT.BORDER | SWT.WRAP);

			// Goodbye Multiline-Tabbing, nice to meet you Non-Multiline-Tabbing
			preventMultiLineTabbing(graphicalParameter.textValue);
			// The prefill happens before the modify listener is added, so the initial value is not
			// sent back to the controller.
			if (!isValueNull())
				graphicalParameter.textValue.setText(value);
			graphicalParameter.textValue.setLayoutData(gridData);

			if (editable && controller != null) {
				graphicalParameter.textValue.addModifyListener(new ModifyListener() {
					public void modifyText(ModifyEvent e) {
						Text valueText = (Text) e.widget;
						// Get the value of the Parameter
						String parameterValue = valueText.getText();
						// Set the value of the Parameter
						controller.setParameterValue(parameterName,
								parameterValue);
					}
				});
			}
			// Input text stays enabled but read-only when it is not editable, is null, or is
			// outside the test environment. The output text row disables the widget instead.
			graphicalParameter.textValue.setEditable(editable && !isNull
					&& testEnvironment);
			controlledInputParameters
					.put(parameterName, graphicalParameter);
			setInputParameterValid(parameterName, valid || !editable);
		}

		@Override
		protected boolean isValueNull() {
			if (value == null)
				return true;
			else
				return false;
		}

	}

	/**
	 * This class is responsible for creating the necessary visual elements
	 * for creating the possibility of input-parameters.
	 */
	protected class AddInputParameterURI extends AddInputParameter {

		protected final String currentValue;

		protected AddInputParameterURI(String parameterName, String type,
				String displayValue, boolean isNull,
				InputParameterController controller, boolean mandatory,
				boolean editable, boolean valid) {
			super(parameterName, type, isNull, controller, mandatory, editable,
					valid);
			this.currentValue = displayValue;

		}

		@Override
		public void createValueField(GraphicalParameter graphicalParameter) {
			Composite textGroup = formToolkit.createComposite(
					inputSectionClient, SWT.NONE);

			GridLayout gridLayout = new GridLayout();
			gridLayout.numColumns = 2;
			gridLayout.horizontalSpacing = 0;
			gridLayout.verticalSpacing = 0;
			gridLayout.marginBottom = 0;
			gridLayout.marginHeight = 0;
			gridLayout.marginLeft = 0;
			gridLayout.marginRight = 0;
			gridLayout.marginTop = 0;
			gridLayout.marginWidth = 0;
			textGroup.setLayout(gridLayout);

			GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
			gridData.widthHint = INPUT_FIELD_WIDTH;
			// Text field
			Text text = formToolkit.createText(textGroup, "", SWT.SINGLE
					| SWT.BORDER);
			// Location Button
			Button choosingDialog = formToolkit.createButton(textGroup, "^",
					SWT.NONE);
			// Tab moves from the text field to the ^ button inside the pair.
			textGroup.setTabList(new Control[] { text, choosingDialog });

			choosingDialog.addSelectionListener(new OpenDialogSelectionAdapter(
					textGroup.getShell(), text));
			graphicalParameter.textValue = text;
			graphicalParameter.buttonValue = choosingDialog;

			GridData textGridData = new GridData();
			// The 215-pixel text plus the 30-pixel button stay within the 250 of INPUT_FIELD_WIDTH
			// used by plain text rows.
			textGridData.widthHint = 215;
			graphicalParameter.textValue.setLayoutData(textGridData);

			GridData buttonGridData = new GridData();
			buttonGridData.widthHint = 30;
			choosingDialog.setLayoutData(buttonGridData);

			graphicalParameter.buttonValue.setEnabled(editable && !isNull
					&& testEnvironment);
			graphicalParameter.textValue.setEditable(editable && !isNull
					&& testEnvironment);
			// The prefill happens before the modify listener is added, so the initial value is not
			// sent back to the controller.
			if (!isValueNull())
				graphicalParameter.textValue.setText(currentValue);

			graphicalParameter.textValue.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					Text valueText = (Text) e.widget;
					// Get the value of the Parameter
					String parameterValue = valueText.getText();
					// Set the value of the Parameter
					controller.setParameterValue(parameterName, parameterValue);
				}
			});
			if (mandatory)
				graphicalParameter.textValue
						.setToolTipText("Mandatory parameter may not be null.");

			controlledInputParameters.put(parameterName, graphicalParameter);
			setInputParameterValid(parameterName, valid || !editable);
		}

		@Override
		protected boolean isValueNull() {
			if (currentValue == null || currentValue.equals(""))
				return true;
			else
				return false;
		}

	}

	/**
	 * This class is responsible for creating the necessary visual elements
	 * for creating the possibility of input-parameters.
	 */
	protected class AddInputParameterUDT extends AddInputParameter {

		protected final String currentValue;

		protected AddInputParameterUDT(String parameterName, String type,
				String displayValue, boolean isNull,
				InputParameterController controller, boolean mandatory,
				boolean editable, boolean valid) {
			super(parameterName, type, isNull, controller, mandatory, editable,
					valid);
			this.currentValue = displayValue;

		}

		@Override
		public void createValueField(GraphicalParameter graphicalParameter) {
			Composite textGroup = formToolkit.createComposite(
					inputSectionClient, SWT.NONE);

			GridLayout gridLayout = new GridLayout();
			gridLayout.numColumns = 2;
			gridLayout.horizontalSpacing = 0;
			gridLayout.verticalSpacing = 0;
			gridLayout.marginBottom = 0;
			gridLayout.marginHeight = 0;
			gridLayout.marginLeft = 0;
			gridLayout.marginRight = 0;
			gridLayout.marginTop = 0;
			gridLayout.marginWidth = 0;
			textGroup.setLayout(gridLayout);

			GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
			gridData.widthHint = INPUT_FIELD_WIDTH;
			// Text field
			Text text = formToolkit.createText(textGroup, "", SWT.SINGLE
					| SWT.BORDER);
			// Location Button
			Button choosingDialog = formToolkit.createButton(textGroup, "^",
					SWT.NONE);
			choosingDialog.setText("^");
			textGroup.setTabList(new Control[] { text, choosingDialog });

			choosingDialog.addSelectionListener(new UDTSelectionDialog(
					textGroup.getShell(), parameterName, graphicalParameter, controller));
			graphicalParameter.textValue = text;
			graphicalParameter.buttonValue = choosingDialog;

			GridData textGridData = new GridData();
			textGridData.widthHint = 210;
			graphicalParameter.textValue.setLayoutData(textGridData);

			GridData buttonGridData = new GridData();
			buttonGridData.widthHint = 30;
			choosingDialog.setLayoutData(buttonGridData);
			if (!isValueNull())
				graphicalParameter.textValue.setText(currentValue);

			// The text is never typed into. Its value only changes through the file dialog on the
			// ^ button.
			graphicalParameter.textValue.setEditable(false);

			graphicalParameter.buttonValue.setEnabled(editable && !isNull
					&& testEnvironment);

			if (mandatory)
				graphicalParameter.textValue
						.setToolTipText("Mandatory parameter may not be null.");

			// This input row is stored in controlledInputParameters, so setInputParameterValid
			// and setInputParameterNull reach it. Its validity is shown as given, without the
			// editable override used by the other input rows.
			controlledInputParameters.put(parameterName, graphicalParameter);
			setInputParameterValid(parameterName, valid);
		}

		@Override
		protected boolean isValueNull() {
			if (currentValue == null || currentValue.equals(""))
				return true;
			else
				return false;
		}

	}

	/**
	 * Adds an {@link Integer} parameter to the input parameter section.
	 */
	public void addIntegerInputParameter(String parameterName,
			ParameterValue parameterValue,
			InputParameterController controller, boolean valid, boolean mandatory,
			boolean editable) {
		String displayValue = parameterValue.value != null ? parameterValue.value
				.toString() : "";
		getDisplay()
				.syncExec(
						new AddInputParameterText(parameterName, AdeptDataType.INTEGER
								.toString(), displayValue, parameterValue.isNull,
								controller, mandatory, editable, valid));
	}

	/**
	 * Adds a {@link Date} parameter to the input parameter section. This
	 * method takes as display-value for the created parameter the given
	 * {@link Long} value, which represents the time that is formatted into a
	 * {@link String}.
	 * 
	 * @param parameterName
	 *            Name of the parameter that is added.
	 * @param parameterValue
	 *            parameterValue of the parameter that is added.
	 * @param controller
	 *            {@link InputParameterController} used to interact with the
	 *            entered parameterValue.
	 * @param valid
	 *            True if the parameterValue is valid.
	 * @param mandatory
	 *            True if the parameterValue is mandatory.
	 * @param editable
	 *            True if the parameterValue of the parameter can be
	 *            altered.
	 */
	public void addDateInputParameter(String parameterName,
			ParameterValue parameterValue,
			InputParameterController controller, boolean valid, boolean mandatory,
			boolean editable) {
		// The value must be a Long holding milliseconds since the epoch. It is formatted with the
		// default locale's date-time format and the default time zone. A null value becomes "",
		// which the text row treats as no value.
		String displayValue = parameterValue.value != null ? DateFormat
				.getDateTimeInstance().format(
						new Date((Long) parameterValue.value)) : "";
		getDisplay()
				.syncExec(
						new AddInputParameterText(parameterName, AdeptDataType.DATE
								.toString(), displayValue, parameterValue.isNull,
								controller, mandatory, editable, valid));
	}

	/**
	 * Adds a {@link Float} parameter to the input parameter section.
	 */
	public void addFloatInputParameter(String parameterName,
			ParameterValue parameterValue, InputParameterController controller,
			boolean valid, boolean mandatory, boolean editable) {
		String displayValue = parameterValue.value != null ? parameterValue.value
				.toString() : "";
		getDisplay()
				.syncExec(
						new AddInputParameterText(parameterName, AdeptDataType.FLOAT
								.toString(), displayValue, parameterValue.isNull,
								controller, mandatory, editable, valid));
	}

	/**
	 * Adds a {@link String} parameter to the input parameter section.
	 */
	public void addStringInputParameter(String parameterName,
			ParameterValue parameterValue,
			InputParameterController controller, boolean valid, boolean mandatory,
			boolean editable) {
		String displayValue = parameterValue.value != null ? parameterValue.value
				.toString() : "";
		getDisplay()
				.syncExec(
						new AddInputParameterText(parameterName, AdeptDataType.STRING
								.toString(), displayValue, parameterValue.isNull,
								controller, mandatory, editable, valid));
	}

	/**
	 * Adds a URI parameter to the input parameter section.
	 */
	public void addURIInputParameter(String parameterName,
			ParameterValue parameterValue, InputParameterController controller,
			boolean valid, boolean mandatory, boolean editable) {
		String displayValue = parameterValue.value != null ? parameterValue.value
				.toString() : "";
		getDisplay()
				.syncExec(
						new AddInputParameterURI(parameterName, AdeptDataType.URI
								.toString(), displayValue, parameterValue.isNull,
								controller, mandatory, editable, valid));
	}

	/**
	 * Adds a user defined parameter to the input parameter section. This
	 * method takes as display-value for the created parameter the size of
	 * the given byte array.
	 * 
	 * @param parameterName
	 *            Name of the parameter that is added.
	 * @param parameterValue
	 *            parameterValue of the parameter that is added.
	 * @param controller
	 *            {@link InputParameterController} used to interact with the
	 *            entered parameterValue.
	 * @param valid
	 *            True if the parameterValue is valid.
	 * @param mandatory
	 *            True if the parameterValue is mandatory.
	 * @param editable
	 *            True if the parameterValue of the parameter can be
	 *            altered.
	 */
	public void addUDTInputParameter(String parameterName,
			ParameterValue parameterValue, InputParameterController controller,
			boolean valid, boolean mandatory, boolean editable) {

		String displayValue = "";
		// Anything other than a byte array, including null, leaves the field empty, and
		// isValueNull reads that as no value.
		if (parameterValue.value instanceof byte[]) {
			displayValue = getUDTText((byte[]) parameterValue.value);
		}

		getDisplay()
				.syncExec(
						new AddInputParameterUDT(parameterName,
								AdeptDataType.USERDEFINED.toString(), displayValue,
								parameterValue.isNull, controller, mandatory,
								editable, valid));

	}

	/**
	 * Formats a byte count for the UDT text field using integer division, switching units at 2048.
	 * For example, 1000 bytes give "1000 Byte of Data" and 5000 bytes give 5000/1024 = "4 KB of
	 * Data". 3000000 bytes give 2929 KB, which is at least 2048, so the result is 2929/1024 = "2
	 * MB of Data". Fractions are dropped. The else-if test divides size in place, so the MB branch
	 * divides a second time on the already reduced value. udt must not be null.
	 */
	protected String getUDTText(byte udt[]) {
		int size = udt.length;
		if (size < 2048) {
			return size + " Byte of Data";
		} else if (((size /= 1024) < 2048)) {
			return size + " KB of Data";
		} else {
			size /= 1024;
			return size + " MB of Data";
		}
	}

	/*
	 * 
	 * getting values
	 */
	/**
	 * This class is responsible for creating the necessary visual elements
	 * for creating the possibility of output-parameters.
	 */
	protected class AddBooleanOutputParameter extends AddOutputParameter {

		protected final Boolean currentValue;

		protected AddBooleanOutputParameter(String parameterName,
				Boolean currentValue, boolean isNull,
				OutputParameterController controller, boolean mandatory,
				boolean valid, boolean editable) {
			super(parameterName, AdeptDataType.BOOLEAN.toString(), isNull,
					controller, mandatory, valid, editable);
			this.currentValue = currentValue;
		}

		@Override
		public void createValueField(GraphicalParameter graphicalParameter) {
			graphicalParameter.buttonValue = formToolkit.createButton(
					outputSectionClient, "True", SWT.CHECK);
			graphicalParameter.buttonValue.setEnabled(mandatory
					|| !isValueNull());
			// Guards the auto-unboxing in setSelection against a null Boolean.
			if (!isValueNull())
				graphicalParameter.buttonValue.setSelection(currentValue);
			graphicalParameter.buttonValue.setEnabled(editable && !isNull
					&& testEnvironment);
			graphicalParameter.buttonValue
					.addSelectionListener(new SelectionListener() {
						public void widgetDefaultSelected(SelectionEvent e) {
							widgetSelected(e);
						}

						public void widgetSelected(SelectionEvent e) {
							Button valueButton = (Button) e.widget;
							// Set the value of the parameter
							controller.setBooleanValue(parameterName,
									Boolean.valueOf(valueButton.getSelection()));
						}
					});

			controlledOutputParameters.put(parameterName, graphicalParameter);
			setOutputParameterValid(parameterName, valid);
		}

		@Override
		protected boolean isValueNull() {
			if (currentValue == null)
				return true;
			else
				return false;
		}
	}

	/**
	 * The constructor takes the name of output-parameter which is created,
	 * the display text and various boolean parameters which can provide with
	 * the output-parameter being enabled, mandatory, editable or simple
	 * displayed.
	 */
	public void addBooleanOutputParameter(String parameterName,
			ParameterValue parameterValue,
			OutputParameterController controller, boolean valid,
			boolean mandatory, boolean editable) {
		Boolean displayValue;
		if (valid) {
			displayValue = (Boolean) parameterValue.value;

		} else {
			displayValue = Boolean.FALSE;
		}
		getDisplay()
				.syncExec(
						new AddBooleanOutputParameter(parameterName,
								displayValue, parameterValue.isNull, controller,
								mandatory, valid, editable));
	}

	/**
	 * This class is responsible for creating the necessary visual elements
	 * for creating the possibility of output-parameters.
	 */
	protected class AddOutputParameterText extends AddOutputParameter {
		protected final String currentValue;

		protected AddOutputParameterText(String name, String type,
				String currentValue, boolean isNull,
				OutputParameterController controller, boolean mandatory,
				boolean valid, boolean editable) {
			super(name, type, isNull, controller, mandatory, valid, editable);
			this.currentValue = currentValue;
		}

		@Override
		public void createValueField(GraphicalParameter graphicalParameter) {
			graphicalParameter.textValue = formToolkit.createText(
					outputSectionClient, "", SWT.MULTI | SWT.BORDER | SWT.WRAP);
			// Goodbye Multiline-Tabbing, nice to meet you Non-Multiline-Tabbing
			preventMultiLineTabbing(graphicalParameter.textValue);
			graphicalParameter.textValue.addListener(SWT.Traverse,
					new Listener() {
						public void handleEvent(Event e) {
							switch (e.detail) {
							case SWT.TRAVERSE_TAB_PREVIOUS:
							case SWT.TRAVERSE_TAB_NEXT:
								e.doit = true;
							}
						}
					});
			
			GridData gridData = new GridData();
			gridData.widthHint = INPUT_FIELD_WIDTH;
			graphicalParameter.textValue.setLayoutData(gridData);

			// The prefill happens before the modify listener is added, so the initial value is not
			// sent back to the controller.
			if (!isValueNull())
				graphicalParameter.textValue.setText(currentValue);

			if (editable && controller != null) {
				graphicalParameter.textValue.addModifyListener(new ModifyListener() {
					public void modifyText(ModifyEvent e) {
						Text valueText = (Text) e.widget;
						// Get the value of the Parameter
						String parameterValue = valueText.getText();
						// Set the value of the Parameter
						controller.setParameterValue(parameterName,
								parameterValue);
					}
				});
			}
			// Output text is disabled, not just made read-only, when it is not editable, is null,
			// or is outside the test environment.
			graphicalParameter.textValue.setEnabled(editable && !isNull
					&& testEnvironment);
			if (mandatory)
				graphicalParameter.textValue
						.setToolTipText("Mandatory parameter may not be null.");

			controlledOutputParameters.put(parameterName, graphicalParameter);
			setOutputParameterValid(parameterName, valid);
		}

		@Override
		protected boolean isValueNull() {
			if (currentValue == null || currentValue.equals(""))
				return true;
			else
				return false;
		}
	}

	/**
	 * 
	 * This class is responsible for creating the necessary visual elements
	 * for creating the possibility of output-parameters.
	 */
	protected class AddOutputParameterUDT extends AddOutputParameter {

		protected final String currentValue;

		protected AddOutputParameterUDT(String name, String type,
				String currentValue, boolean isNull,
				OutputParameterController controller, boolean mandatory,
				boolean valid, boolean editable) {
			super(name, type, isNull, controller, mandatory, valid, editable);
			this.currentValue = currentValue;
		}

		@Override
		public void createValueField(GraphicalParameter graphicalParameter) {
			Composite textGroup = formToolkit.createComposite(
					outputSectionClient, SWT.NONE);

			GridLayout gridLayout = new GridLayout();
			gridLayout.numColumns = 2;
			gridLayout.horizontalSpacing = 0;
			gridLayout.verticalSpacing = 0;
			gridLayout.marginBottom = 0;
			gridLayout.marginHeight = 0;
			gridLayout.marginLeft = 0;
			gridLayout.marginRight = 0;
			gridLayout.marginTop = 0;
			gridLayout.marginWidth = 0;
			textGroup.setLayout(gridLayout);

			GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
			gridData.widthHint = INPUT_FIELD_WIDTH;
			textGroup.setLayoutData(gridData);
			// Text field
			Text text = formToolkit.createText(textGroup, "", SWT.SINGLE
					| SWT.BORDER);
			// Location Button
			Button choosingDialog = formToolkit.createButton(textGroup, "^",
					SWT.NONE);
			textGroup.setTabList(new Control[] { text, choosingDialog });

			choosingDialog.addSelectionListener(new UDTSelectionDialog(
					textGroup.getShell(), parameterName, graphicalParameter, controller));
			graphicalParameter.textValue = text;
			graphicalParameter.buttonValue = choosingDialog;

			GridData textGridData = new GridData();
			textGridData.widthHint = 205;
			graphicalParameter.textValue.setLayoutData(textGridData);

			GridData buttonGridData = new GridData();
			buttonGridData.widthHint = 30;
			choosingDialog.setLayoutData(buttonGridData);
			if (!isValueNull())
				graphicalParameter.textValue.setText(currentValue);

			// The text is never typed into. Its value only changes through the file dialog on the
			// ^ button.
			graphicalParameter.textValue.setEditable(false);

			graphicalParameter.buttonValue.setEnabled(editable && !isNull
					&& testEnvironment);

			if (mandatory)
				graphicalParameter.textValue
						.setToolTipText("Mandatory parameter may not be null.");

			controlledOutputParameters.put(parameterName, graphicalParameter);
			setOutputParameterValid(parameterName, valid);
		}

		@Override
		protected boolean isValueNull() {
			if (currentValue == null || currentValue.equals(""))
				return true;
			else
				return false;
		}
	}

	/**
	 * Adds a {@link Integer} parameter to the output parameter section. This
	 * method takes as display-value for the created parameter the given
	 * {@link Integer} value.
	 * 
	 * @param parameterName
	 *            Name of the parameter that is added.
	 * @param parameterValue
	 *            parameterValue of the parameter that is added.
	 * @param controller
	 *            {@link OutputParameterController} used to interact with the
	 *            entered parameterValue.
	 * @param valid
	 *            True if the parameterValue is valid.
	 * @param mandatory
	 *            True if the parameterValue is mandatory.
	 * @param editable
	 *            True if the parameterValue of the parameter can be
	 *            altered.
	 */
	public void addIntegerOutputParameter(String parameterName,
			ParameterValue parameterValue,
			OutputParameterController controller, boolean valid,
			boolean mandatory, boolean editable) {
		String displayValue = parameterValue.value != null ? parameterValue.value
				.toString() : "";

		getDisplay()
				.syncExec(
						new AddOutputParameterText(parameterName, AdeptDataType.INTEGER
								.toString(), displayValue, parameterValue.isNull,
								controller, mandatory, valid, editable));
	}

	/**
	 * Adds a {@link Date} parameter to the output parameter section. This
	 * method takes as display-value for the created parameter the given
	 * {@link Long} value, which represents the time that is parsed and
	 * displayed into {@link String}.
	 * 
	 * @param parameterName
	 *            Name of the parameter that is added.
	 * @param parameterValue
	 *            parameterValue of the parameter that is added.
	 * @param controller
	 *            {@link OutputParameterController} used to interact with the
	 *            entered parameterValue.
	 * @param valid
	 *            True if the parameterValue is valid.
	 * @param mandatory
	 *            True if the parameterValue is mandatory.
	 * @param editable
	 *            True if the parameterValue of the parameter can be
	 *            altered.
	 */
	public void addDateOutputParameter(String parameterName,
			ParameterValue parameterValue,
			OutputParameterController controller, boolean valid,
			boolean mandatory, boolean editable) {
		// The value must be a Long holding milliseconds since the epoch. It is formatted with the
		// default locale's date-time format and the default time zone. A null value becomes "",
		// which the text row treats as no value.
		String displayValue = parameterValue.value != null ? DateFormat
				.getDateTimeInstance().format(
						new Date((Long) parameterValue.value)) : "";
		getDisplay()
				.syncExec(
						new AddOutputParameterText(parameterName, AdeptDataType.DATE
								.toString(), displayValue, parameterValue.isNull,
								controller, mandatory, valid, editable));
	}

	/**
	 * Adds a {@link Float} parameter to the output parameter section. This
	 * method takes as display-value for the created parameter the given
	 * {@link Float} value.
	 * 
	 * @param parameterName
	 *            Name of the parameter that is added.
	 * @param parameterValue
	 *            parameterValue of the parameter that is added.
	 * @param controller
	 *            {@link OutputParameterController} used to interact with the
	 *            entered parameterValue.
	 * @param valid
	 *            True if the parameterValue is valid.
	 * @param mandatory
	 *            True if the parameterValue is mandatory.
	 * @param editable
	 *            True if the parameterValue of the parameter can be
	 *            altered.
	 */
	public void addFloatOutputParameter(String parameterName,
			ParameterValue parameterValue,
			OutputParameterController controller, boolean valid,
			boolean mandatory, boolean editable) {
		String displayValue = parameterValue.value != null ? parameterValue.value
				.toString() : "";
		getDisplay()
				.syncExec(
						new AddOutputParameterText(parameterName, AdeptDataType.FLOAT
								.toString(), displayValue, parameterValue.isNull,
								controller, mandatory, valid, editable));
	}

	/**
	 * Adds a {@link String} parameter to the output parameter section. This
	 * method takes as display-value for the created parameter the given
	 * {@link String} value.
	 * 
	 * @param parameterName
	 *            Name of the parameter that is added.
	 * @param parameterValue
	 *            parameterValue of the parameter that is added.
	 * @param controller
	 *            {@link OutputParameterController} used to interact with the
	 *            entered parameterValue.
	 * @param valid
	 *            True if the parameterValue is valid.
	 * @param mandatory
	 *            True if the parameterValue is mandatory.
	 * @param editable
	 *            True if the parameterValue of the parameter can be
	 *            altered.
	 */
	public void addStringOutputParameter(String parameterName,
			ParameterValue parameterValue,
			OutputParameterController controller, boolean valid,
			boolean mandatory, boolean editable) {
		String displayValue = parameterValue.value != null ? parameterValue.value
				.toString() : "";
		getDisplay()
				.syncExec(
						new AddOutputParameterText(parameterName, AdeptDataType.STRING
								.toString(), displayValue, parameterValue.isNull,
								controller, mandatory, valid, editable));
	}

	/**
	 * Adds a URI parameter to the output parameter section. This method takes
	 * as display-value for the created parameter the string form of the
	 * given value.
	 * 
	 * @param parameterName
	 *            Name of the parameter that is added.
	 * @param parameterValue
	 *            parameterValue of the parameter that is added.
	 * @param controller
	 *            {@link OutputParameterController} used to interact with the
	 *            entered parameterValue.
	 * @param valid
	 *            True if the parameterValue is valid.
	 * @param mandatory
	 *            True if the parameterValue is mandatory.
	 * @param editable
	 *            True if the parameterValue of the parameter can be
	 *            altered.
	 */
	public void addURIOutputParameter(String parameterName,
			ParameterValue parameterValue,
			OutputParameterController controller, boolean valid,
			boolean mandatory, boolean editable) {
		String displayValue = parameterValue.value != null ? parameterValue.value
				.toString() : "";

		getDisplay()
				.syncExec(
						new AddOutputParameterURI(parameterName, AdeptDataType.URI
								.toString(), displayValue, parameterValue.isNull,
								controller, mandatory, valid, editable));
	}

	/**
	 * Adds a user defined parameter to the output parameter section. This
	 * method takes as display-value the number of bytes of the given byte
	 * array.
	 */
	public void addUDTOutputParameter(String parameterName,
			ParameterValue parameterValue,
			OutputParameterController controller, boolean valid,
			boolean mandatory, boolean editable) {
		String displayValue = "";
		if (parameterValue.value instanceof byte[]) {
			// Output UDT rows start with a plain count, for example "5000 Bytes". After a file is
			// loaded through the ^ button, the same field switches to the getUDTText format, for
			// example "4 KB of Data" for 5000 bytes.
			displayValue = ((byte[]) parameterValue.value).length + " Bytes";
		}
		getDisplay()
				.syncExec(
						new AddOutputParameterUDT(parameterName,
								AdeptDataType.USERDEFINED.toString(), displayValue,
								parameterValue.isNull, controller, mandatory,
								valid, editable));
	}

	/**
	 * This class is responsible for creating the necessary visual elements
	 * for creating the possibility of output-parameters.
	 */
	protected class AddOutputParameterURI extends AddOutputParameter {
		protected final String currentValue;

		protected AddOutputParameterURI(String name, String type,
				String currentValue, boolean isNull,
				OutputParameterController controller, boolean mandatory,
				boolean valid, boolean editable) {
			super(name, type, isNull, controller, mandatory, valid, editable);
			this.currentValue = currentValue;
		}

		@Override
		public void createValueField(GraphicalParameter graphicalParameter) {
			Composite textGroup = formToolkit.createComposite(
					outputSectionClient, SWT.NONE);

			GridLayout gridLayout = new GridLayout();
			gridLayout.numColumns = 2;
			gridLayout.horizontalSpacing = 0;
			gridLayout.verticalSpacing = 0;
			gridLayout.marginBottom = 0;
			gridLayout.marginHeight = 0;
			gridLayout.marginLeft = 0;
			gridLayout.marginRight = 0;
			gridLayout.marginTop = 0;
			gridLayout.marginWidth = 0;
			textGroup.setLayout(gridLayout);

			GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
			gridData.widthHint = INPUT_FIELD_WIDTH;
			// Text field
			Text text = formToolkit.createText(textGroup, "", SWT.SINGLE
					| SWT.BORDER);
			// Location Button
			Button choosingDialog = formToolkit.createButton(textGroup, "^",
					SWT.NONE);
			textGroup.setTabList(new Control[] { text, choosingDialog });

			choosingDialog.addSelectionListener(new OpenDialogSelectionAdapter(
					textGroup.getShell(), text));
			graphicalParameter.textValue = text;
			graphicalParameter.buttonValue = choosingDialog;

			GridData textGridData = new GridData();
			textGridData.widthHint = 215;
			graphicalParameter.textValue.setLayoutData(textGridData);

			GridData buttonGridData = new GridData();
			buttonGridData.widthHint = 30;
			choosingDialog.setLayoutData(buttonGridData);

			// The prefill happens before the modify listener is added, so the initial value is not
			// sent back to the controller.
			if (!isValueNull())
				graphicalParameter.textValue.setText(currentValue);
			graphicalParameter.buttonValue.setEnabled(editable && !isNull
					&& testEnvironment);

			graphicalParameter.textValue.setEnabled(editable && !isNull
					&& testEnvironment);
			graphicalParameter.textValue.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					Text valueText = (Text) e.widget;
					// Get the value of the Parameter
					String parameterValue = valueText.getText();
					// Set the value of the Parameter
					controller.setParameterValue(parameterName, parameterValue);
				}
			});

			if (mandatory)
				graphicalParameter.textValue
						.setToolTipText("Mandatory parameter may not be null.");

			controlledOutputParameters.put(parameterName, graphicalParameter);
			setOutputParameterValid(parameterName, valid);
		}

		@Override
		protected boolean isValueNull() {
			if (currentValue == null || currentValue.equals(""))
				return true;
			else
				return false;
		}
	}

	/**
	 * Adds a button to the button bar of this form.
	 * 
	 */
	protected class AddAction implements Runnable {
		protected final SelectionListener selectListener;
		protected final boolean enabled;
		protected final String text;
		protected final String toolTip;
		protected Button button;

		protected AddAction(String text, String toolTip,
				SelectionListener selectListener, boolean enabled) {
			this.text = text;
			this.toolTip = toolTip;
			this.selectListener = selectListener;
			this.enabled = enabled;
		}

		@Override
		public void run() {
			// The button bar grid has three columns, so a fourth button starts a new row.
			button = formToolkit.createButton(buttonComposite, text, SWT.NONE);
			button.setToolTipText(toolTip);
			button.addSelectionListener(selectListener);
			button.setEnabled(enabled);

			GridData gridData = new GridData();
			gridData.widthHint = 100;
			gridData.horizontalAlignment = SWT.FILL;
			gridData.grabExcessHorizontalSpace = false;
			button.setLayoutData(gridData);
		}

	}

	/**
	 * Register the button to this form, the button can be enabled/disable
	 * over fabric methods
	 * 
	 */
	protected class AddControlledAction extends AddAction {

		protected AddControlledAction(String text, String toolTip,
				SelectionListener selectListener, boolean enabled) {
			super(text, toolTip, selectListener, enabled);
		}

		@Override
		public void run() {
			super.run();
			// Registration must follow super.run(), because button is only assigned there. Once
			// registered, the button follows setInputParameterConsistent and
			// setOutputParameterConsistent.
			controlledButtons.add(button);
		}

	}

	/**
	 * This action embed on the passed button the event listener which will
	 * close the form.
	 * 
	 * @param selectListener
	 * @param enabled
	 * @param readOnly
	 */
	public void addCloseAction(SelectionListener selectListener,
			boolean enabled, boolean readOnly) {
		// readOnly only selects the label and tooltip. Both variants are controlled buttons.
		if (readOnly)
			getDisplay().syncExec(
					new AddControlledAction("Close",
							"Closes the form.",
							selectListener, enabled));
		else
			getDisplay().syncExec(
					new AddControlledAction("Confirm",
							"Closes the Form and save its values",
							selectListener, enabled));
	}

	/**
	 * This action embed on the passed button the event listener which will
	 * close the form.
	 * 
	 * @param selectListener
	 * @param enabled
	 */
	public void addExecuteAction(SelectionListener selectListener,
			boolean enabled) {
		getDisplay()
				.syncExec(
						new AddControlledAction("Execute",
								"Closes the Form and Executes the Application",
								selectListener, enabled));
	}

	/**
	 * This action embed on the passed button the event listener which will
	 * close the form.
	 * 
	 * @param selectListener
	 * @param enabled
	 */
	public void addExecuteTestAction(SelectionListener selectListener,
			boolean enabled) {
		getDisplay()
				.syncExec(
						new AddControlledAction("Execute in Test Mode",
								"Closes the Form and Executes the Application in COMPONENT_TEST Mode",
								selectListener, enabled));

	}

	/**
	 * This action embed on the passed button the event listener which will
	 * close the form.
	 * 
	 * @param selectionListener
	 * @param enabled
	 */
	public void addSkipAction(SelectionListener selectionListener,
			boolean enabled) {
		getDisplay()
				.syncExec(
						new AddAction(
								"Skip",
								"Skip the Execution of the Application an proceed to the Output Parameters",
								selectionListener, enabled));
	}

	/**
	 * This action embed on the passed button the event listener which will
	 * close the form.
	 * 
	 * @param selectionListener
	 * @param enabled
	 */
	public void addSuspendAction(SelectionListener selectionListener,
			boolean enabled) {
		getDisplay()
				.syncExec(
						new AddAction("Suspend",
								"Suspend the Execution of the Application",
								selectionListener, enabled));
	}

	/**
	 * This action embed on the passed button the event listener which will
	 * close the form.
	 * 
	 * @param selectListener
	 * @param enabled
	 */
	public void addFailAction(SelectionListener selectListener, boolean enabled) {
		getDisplay().syncExec(
				new AddAction("Fail and Discard",
						"Fail and Discard the Application", selectListener,
						enabled));
	}

	/*
	 * 
	 * Realtime manipulation
	 */
	/*
	 * Simple UI style elements
	 */
	/**
	 * This class allows the dynamic setting of an valid-value during the
	 * form being displayed.
	 */
	protected class SetParameterValid implements
			java.lang.Runnable {
		protected final GraphicalParameter parameterUI;
		protected final boolean valid;

		protected SetParameterValid(GraphicalParameter parameterUI,
				boolean valid) {
			this.parameterUI = parameterUI;
			this.valid = valid;
		}

		@Override
		public void run() {
			// An invalid row gets a red type label with a tooltip. A valid row gets the white
			// background back and loses the tooltip.
			if (valid) {
				parameterUI.type.setBackground(getDisplay().getSystemColor(
						GROUP_BACKGROUND_COLOR));
				parameterUI.type.setToolTipText(null);
			} else {
				parameterUI.type.setBackground(getDisplay().getSystemColor(
						SWT.COLOR_RED));
				parameterUI.type.setToolTipText("Value is invalid!");
			}
			// Repaints the label now instead of at the next paint cycle.
			parameterUI.type.update();
		}
	}

	/**
	 * This class allows the dynamic setting of an null-value during the form
	 * being displayed.
	 */
	protected class SetParameterIsNull implements
			java.lang.Runnable {
		protected final GraphicalParameter parameterUI;
		protected final boolean isNull;

		protected SetParameterIsNull(GraphicalParameter parameterUI,
				boolean isNull) {
			this.parameterUI = parameterUI;
			this.isNull = isNull;
		}

		@Override
		public void run() {
			parameterUI.nullValue.setSelection(isNull);
			// Value widgets follow the null flag only while the null checkbox is enabled. For a
			// locked checkbox only the tick mark changes. Boolean rows have no textValue and text
			// rows no buttonValue, hence the null checks.
			if (parameterUI.nullValue.isEnabled()) {
				if (parameterUI.textValue != null)
					parameterUI.textValue.setEnabled(!isNull);
				if (parameterUI.buttonValue != null)
					parameterUI.buttonValue.setEnabled(!isNull);
			}
		}
	}

	/**
	 * This allows the possibility of setting a output parameter name valid
	 * from outside the form.
	 * 
	 * @param parameterName
	 * @param valid
	 */
	public void setOutputParameterValid(String parameterName,
			boolean valid) {
		// Names that were never added are ignored.
		GraphicalParameter parameterUI = controlledOutputParameters
				.get(parameterName);
		if (parameterUI != null) {
			getDisplay()
					.syncExec(new SetParameterValid(parameterUI, valid));
		}
	}

	/**
	 * This allows the possibility of setting a output parameter name null
	 * from outside the form.
	 * 
	 * @param parameterName
	 * @param isNull
	 */
	public void setOutputParameterNull(String parameterName,
			boolean isNull) {
		GraphicalParameter parameterUI = controlledOutputParameters
				.get(parameterName);
		if (parameterUI != null) {
			getDisplay().syncExec(
					new SetParameterIsNull(parameterUI, isNull));
		}
	}

	/**
	 * This allows the possibility of setting a input parameter name valid
	 * from outside the form.
	 * 
	 * @param parameterName
	 * @param valid
	 */
	public void setInputParameterValid(String parameterName,
			boolean valid) {
		GraphicalParameter parameterUI = controlledInputParameters
				.get(parameterName);
		if (parameterUI != null) {
			getDisplay()
					.syncExec(new SetParameterValid(parameterUI, valid));

		}
	}

	/**
	 * Holds a parameter and a null flag; running it has no effect.
	 */
	protected class SetParameterNull implements
			java.lang.Runnable {
		protected final GraphicalParameter parameterUI;
		protected final boolean isNull;

		protected SetParameterNull(GraphicalParameter parameterUI,
				boolean isNull) {
			this.parameterUI = parameterUI;
			this.isNull = isNull;
		}

		@Override
		public void run() {
		}
	}

	/**
	 * This allows the possibility of setting a input parameter name null
	 * from outside the form.
	 * 
	 * @param parameterName
	 * @param isNull
	 */
	public void setInputParameterNull(String parameterName,
			boolean isNull) {
		GraphicalParameter parameterUI = controlledInputParameters
				.get(parameterName);
		if (parameterUI != null) {
			getDisplay().syncExec(
					new SetParameterIsNull(parameterUI, isNull));
		}
	}

	/*
	 * Global parameter style elements
	 */
	/**
	 * This class is responsible for setting all Buttons within
	 * {@link GeneratedForm#controlledButtons} to the same state within the
	 * context of the form.
	 */
	protected class SetParameterConsistent implements
			java.lang.Runnable {
		protected final boolean consistent;

		protected SetParameterConsistent(boolean consistent) {
			this.consistent = consistent;

		}

		@Override
		public void run() {
			// Iterates over a copy, so buttons added to controlledButtons during the loop are left
			// alone. The list only holds buttons from AddControlledAction. Skip, Suspend and Fail
			// keep their own state.
			List<Button> buttons = new ArrayList<Button>(
					controlledButtons);
			for (Button button : buttons) {
				button.setEnabled(consistent);
			}

		}
	}

	/**
	 * Set the output parameters to enable/disable all buttons.
	 */
	public void setOutputParameterConsistent(boolean consistent) {
		getDisplay().syncExec(new SetParameterConsistent(consistent));
	}

	/**
	 * Set the input parameters to enable/disable all buttons.
	 */
	public void setInputParameterConsistent(boolean consistent) {
		getDisplay().syncExec(new SetParameterConsistent(consistent));
	}

	/*
	 * Enabling / Disabling
	 */
	protected class SetEnabled implements java.lang.Runnable {

		protected Control control;
		protected boolean enabled;

		protected SetEnabled(Control control, boolean enabled) {
			this.control = control;
			this.enabled = enabled;
		}

		@Override
		public void run() {
			control.setEnabled(this.enabled);
		}
	}

	/**
	 * Disables the null checkbox and the value widgets of every registered row, one syncExec per
	 * widget. Action buttons are not touched, and nothing here enables the widgets again.
	 */
	public void disableParameters() {
		for (GraphicalParameter parameter : controlledOutputParameters.values()) {
			if (parameter.nullValue != null)
				getDisplay().syncExec(
						new SetEnabled(parameter.nullValue, false));
			if (parameter.buttonValue != null) {
				getDisplay().syncExec(
						new SetEnabled(parameter.buttonValue, false));
			}
			if (parameter.textValue != null) {
				getDisplay()
						.syncExec(new SetEnabled(parameter.textValue, false));

			}
		}
		for (GraphicalParameter parameter : controlledInputParameters.values()) {
			if (parameter.nullValue != null)
				getDisplay().syncExec(
						new SetEnabled(parameter.nullValue, false));
			if (parameter.buttonValue != null) {
				getDisplay().syncExec(
						new SetEnabled(parameter.buttonValue, false));
			}
			if (parameter.textValue != null) {
				getDisplay()
						.syncExec(new SetEnabled(parameter.textValue, false));

			}
		}
	}

	/*
	 * 
	 * Generativ Methods
	 */
	Composite createOutputSection() {
		int style = Section.DESCRIPTION | Section.TITLE_BAR
				| Section.TWISTIE | Section.EXPANDED;
		Section outputSection = formToolkit.createSection(sectionComposite,
				style);
		outputSection.setText("Output data");
		outputSection.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		outputSection.addExpansionListener(new ExpansionAdapter() {
			public void expansionStateChanged(ExpansionEvent e) {
				// Reflow recomputes the scroll extents after the section collapses or expands.
				form.reflow(true);
			}
		});

		// Sets the field directly. createGroup also assigns the returned composite, which is the
		// same object.
		outputSectionClient = formToolkit.createComposite(outputSection);
		GridLayout grid = new GridLayout(4, false);
		grid.horizontalSpacing = 10;
		outputSectionClient.setLayout(grid);

		// These four header labels match the four controls of every parameter row.
		formToolkit
				.createLabel(outputSectionClient, "Output parameter", SWT.NONE);
		formToolkit.createLabel(outputSectionClient, "Type", SWT.NONE);
		Label clmnHeading3 = formToolkit.createLabel(outputSectionClient,
				"Null", SWT.NONE);
		clmnHeading3.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
		formToolkit.createLabel(outputSectionClient, "Value", SWT.NONE);

		outputSection.setClient(outputSectionClient);
		outputSection.setVisible(true);

		return outputSectionClient;
	}

	Composite createInputSection() {
		int style = Section.DESCRIPTION | Section.TITLE_BAR
				| Section.TWISTIE | Section.EXPANDED;
		Section inputSection = formToolkit.createSection(sectionComposite,
				style);
		inputSection.setText("Input data");
		inputSection.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		inputSection.addExpansionListener(new ExpansionAdapter() {
			public void expansionStateChanged(ExpansionEvent e) {
				// Reflow recomputes the scroll extents after the section collapses or expands.
				form.reflow(true);
			}
		});
		inputSectionClient = formToolkit.createComposite(inputSection);
		GridLayout grid = new GridLayout(4, false);
		grid.horizontalSpacing = 10;
		inputSectionClient.setLayout(grid);

		// These four header labels match the four controls of every parameter row.
		formToolkit
				.createLabel(inputSectionClient, "Input parameter", SWT.NONE);
		formToolkit.createLabel(inputSectionClient, "Type", SWT.NONE);
		Label clmnHeading3 = formToolkit.createLabel(inputSectionClient,
				"Null", SWT.NONE);
		clmnHeading3.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
		formToolkit.createLabel(inputSectionClient, "Value", SWT.NONE);

		inputSection.setClient(inputSectionClient);
		inputSection.setVisible(true);

		return inputSectionClient;
	}

	/*
	 * 
	 * UI style sugar support
	 */
	/**
	 * Method prevents the tab for multiline elements.
	 */
	void preventMultiLineTabbing(Text outputText) {
		// SWT lets a multi-line Text consume Tab as input. Setting doit makes Tab and Shift+Tab
		// move focus to the next or previous control instead.
		outputText.addListener(SWT.Traverse, new Listener() {
			public void handleEvent(Event e) {
				switch (e.detail) {
				case SWT.TRAVERSE_TAB_PREVIOUS:
				case SWT.TRAVERSE_TAB_NEXT:
					e.doit = true;
				}
			}
		});
	}

}
