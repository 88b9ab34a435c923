/*
 * Runs a four-page JFace wizard that creates a new parameter template or edits an existing one,
 * letting most properties be either an own value or one inherited from elsewhere. All pages share
 * the single ParameterTemplate held by the wizard. Widget changes are not copied back at once;
 * instead each page writes its widget state into the template in getNextPage, which the dialog
 * calls on Next and performFinish calls for every page on Finish. To show an inherited value
 * beside an own one, page setup briefly removes the own value, reads what the template then
 * reports, and puts the own value back. A null branch makes every page read-only, and the result
 * is read back through getParameterTemplate.
 */
package de.bellero.adept2.app.activityrepositoryeditor.wizards;

import de.bellero.adept2.app.activityrepositoryeditor.editors.IdentifierEditor;
import de.bellero.adept2.app.activityrepositoryeditor.editors.RepositoryEditor;
import de.bellero.adept2.app.activityrepositoryeditor.editors.widgets.AdeptValueWidget;
import de.bellero.adept2.app.activityrepositoryeditor.editors.widgets.BooleanInheritedWidget;
import de.bellero.adept2.app.activityrepositoryeditor.editors.widgets.ConfigurationDescriptionSection;
import de.bellero.adept2.app.activityrepositoryeditor.editors.widgets.ConfigurationDescriptionWidget;
import de.bellero.adept2.app.activityrepositoryeditor.editors.widgets.ConfigurationSection;
import de.bellero.adept2.app.activityrepositoryeditor.editors.widgets.DropDownInheritedEnumWidget;
import de.bellero.adept2.app.activityrepositoryeditor.editors.widgets.DropDownInheritedWidget;
import de.bellero.adept2.app.activityrepositoryeditor.editors.widgets.TextInheritedWidget;
import de.bellero.adept2.app.activityrepositoryeditor.tools.GridDataFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.ActivityRepository;
import de.bellero.adept2.core.activityrepository.IdentifierManager;
import de.bellero.adept2.model.activitymodel.ActivityModelFactory;
import de.bellero.adept2.model.activitymodel.Identifier;
import de.bellero.adept2.model.activitymodel.InheritedConfiguration;
import de.bellero.adept2.model.activitymodel.InheritedConfigurationDescription;
import de.bellero.adept2.model.activitymodel.ParameterTemplate;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.util.types.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.events.IExpansionListener;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class ParameterTemplateWizard extends Wizard {

	/**
	 * Shared by all pages: each page's getNextPage writes its own group of properties into this
	 * object, so it is changed in place and holds the wizard's result.
	 */
	protected final ParameterTemplate parameterTemplate;
	/**
	 * Names already taken by other parameters. They are checked only when creating a template, and
	 * Set.contains makes the match exact and case-sensitive.
	 */
	protected final Set<String> otherParameters;
	/**
	 * True when an existing template is edited; the creating constructor sets it false after
	 * delegating. While true, the template name field is locked and the duplicate-name check is
	 * skipped.
	 */
	protected boolean edit;
	/**
	 * When true, pages build widgets that can switch between an own value and the inherited one,
	 * provided an inherited value can be found.
	 */
	final boolean inheritable;
	protected final SessionToken session;
	/**
	 * Null means read-only: editing is disabled on the pages shown here and the identifier
	 * selection dialog is never opened. Otherwise it is passed to every identifier lookup.
	 */
	protected final Long branch;
	/**
	 * Passed to identifier representation lookups; the creating constructor supplies -1.
	 */
	private final long revision;
	private final ActivityModelFactory amf;
	protected final FilterFactory ff;
	protected final ActivityRepository ar;
	/**
	 * Builds every widget on the pages, and its background colour is also applied to the dialog.
	 */
	private final FormToolkit toolkit;

	/**
	 * Starts a new template named "New template name" with every other factory argument null.
	 * Because branch arrives as a primitive long and is boxed, it is never null here, so a new
	 * template always opens editable.
	 */
	public ParameterTemplateWizard(SessionToken session, Set<String> otherParameter, boolean inheritable, long branch, ActivityModelFactory amf, FilterFactory ff, ActivityRepository ar,
			FormToolkit toolkit) {
		this(session, amf.createParameterTemplate("New template name", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null), otherParameter, inheritable, branch,
				-1, amf, ff, ar, toolkit);
		// Has to follow the delegating call, because the other constructor sets edit to true.
		this.edit = false;
	}

	/**
	 * Edits the given template in place; a null branch opens it read-only.
	 */
	public ParameterTemplateWizard(SessionToken session, ParameterTemplate parameterTemplate, Set<String> otherParameter, boolean inheritable, Long branch, long revision, ActivityModelFactory amf,
			FilterFactory ff, ActivityRepository ar, FormToolkit toolkit) {
		this.inheritable = inheritable;
		this.parameterTemplate = parameterTemplate;
		this.otherParameters = otherParameter;
		this.session = session;
		this.branch = branch;
		this.revision = revision;
		this.amf = amf;
		this.ff = ff;
		this.ar = ar;
		this.toolkit = toolkit;
		this.edit = true;
	}

	/**
	 * Returns the same object the pages modify, so it holds whatever the last getNextPage calls
	 * wrote into it.
	 */
	public ParameterTemplate getParameterTemplate() {
		return this.parameterTemplate;
	}

	@Override
	public void addPages() {
		this.addPage(new GeneralPage());
		this.addPage(new DataTypePage());
		this.addPage(new ConfigurationPage());
		this.addPage(new UserAttributePage(this.parameterTemplate, this.branch == null, toolkit));
	}

	@Override
	public void createPageControls(Composite pageContainer) {
		// Colours the dialog area around the page container to match the form toolkit's
		// background.
		Color bgColor = toolkit.getColors().getBackground();
		pageContainer.getParent().setBackground(bgColor);
		this.setWindowTitle("Parameter Template Wizard");
	}

	@Override
	public boolean canFinish() {
		return super.canFinish();
	}

	@Override
	public boolean performFinish() {
		for (IWizardPage page : this.getPages()) {
			page.getNextPage();
		}
		return true;
	}

	@Override
	public boolean performCancel() {
		return super.performCancel();
	}

	/**
	 * Edits the template name, name, both descriptions and the access direction. It is the only
	 * page that checks the template name.
	 */
	class GeneralPage extends WizardPage implements ModifyListener, SelectionListener {

		/**
		 * A plain text field rather than an inherited widget, because the template name has no
		 * inherited form here.
		 */
		Text txtTemplateName;
		TextInheritedWidget txtDescription;
		TextInheritedWidget txtTemplateDescription;
		TextInheritedWidget txtName;
		DropDownInheritedWidget<ActivityConstants.AccessType> accessTypes;
		/**
		 * Stays false until createControl finishes, so getNextPage never reads widgets that do not
		 * exist yet.
		 */
		private boolean initialised;

		protected GeneralPage() {
			super("general");
			this.setTitle("General Information");
			this.setDescription("Enter the general information for the parameter template.");
			this.initialised = false;
		}

		@Override
		public boolean canFlipToNextPage() {
			return this.checkValid();
		}

		@Override
		public boolean isPageComplete() {
			if (super.isPageComplete() && this.checkValid()) {
				return true;
			}
			return false;
		}

		@Override
		public IWizardPage getNextPage() {
			if (this.initialised) {
				ParameterTemplateWizard.this.parameterTemplate.setTemplateName(this.txtTemplateName.getText());

				if (this.txtDescription.isInherited()) {
					ParameterTemplateWizard.this.parameterTemplate.removeOwnDescription();
				} else {
					ParameterTemplateWizard.this.parameterTemplate.setDescription(this.txtDescription.getValue());
				}

				if (this.txtTemplateDescription.isInherited()) {
					ParameterTemplateWizard.this.parameterTemplate.removeOwnTemplateDescription();
				} else {
					ParameterTemplateWizard.this.parameterTemplate.setTemplateDescription(this.txtTemplateDescription.getValue());
				}

				if (this.txtName.isInherited()) {
					ParameterTemplateWizard.this.parameterTemplate.removeOwnName();
				} else {
					ParameterTemplateWizard.this.parameterTemplate.setName(this.txtName.getValue());
				}

				if (this.accessTypes.isInherited()) {
					ParameterTemplateWizard.this.parameterTemplate.removeOwnAccessType();
				} else {
					ParameterTemplateWizard.this.parameterTemplate.setAccessType(this.accessTypes.getSelectedData());
				}

				// On an editable branch, while the template still carries the universal
				// identifier, searches the development identifiers for one whose name equals the
				// template name ignoring case. For example, a template named "Amount" takes the ID
				// of an identifier named "amount". With several matches the last one wins; with
				// none the ID is left as it is.
				if (ParameterTemplateWizard.this.branch != null && ProcessConstants.UNIVERSAL_IDENTIFIER_ID.equals(ParameterTemplateWizard.this.parameterTemplate.getIdentifierID())) {
					IdentifierManager idMan = ParameterTemplateWizard.this.ar.getIdentifierManager();
					Collection<Identifier> identifiers;
					identifiers = idMan.getDevelopmentIdentifiers(ParameterTemplateWizard.this.session, ParameterTemplateWizard.this.branch);
					for (Identifier identifier : identifiers) {
						if (identifier.getName().toLowerCase().equals(this.txtTemplateName.getText().toLowerCase())) {
							ParameterTemplateWizard.this.parameterTemplate.setIdentifierID(identifier.getID());
						}
					}
				}
			}
			return super.getNextPage();
		}

		@Override
		public void createControl(Composite parent) {
			final boolean readOnly = ParameterTemplateWizard.this.branch == null;
			ParameterTemplateWizard.this.toolkit.adapt(parent);
			Composite container = ParameterTemplateWizard.this.toolkit.createComposite(parent);
			GridLayout layout = new GridLayout(2, false);
			container.setLayout(layout);

			Label label = ParameterTemplateWizard.this.toolkit.createLabel(container, "Template name");
			label.setLayoutData(GridDataFactory.lc());
			this.txtTemplateName = ParameterTemplateWizard.this.toolkit.createText(container, ParameterTemplateWizard.this.parameterTemplate.getTemplateName(), SWT.SINGLE);
			this.txtTemplateName.setLayoutData(GridDataFactory.gc());
			this.txtTemplateName.addModifyListener(this);
			// The template name can be typed only for a new template on an editable branch; an
			// edited template keeps its name.
			RepositoryEditor.setChangeable(this.txtTemplateName, !readOnly && !ParameterTemplateWizard.this.edit);
			// Selecting the initial text lets the first keystroke replace "New template name".
			this.txtTemplateName.selectAll();

			label = ParameterTemplateWizard.this.toolkit.createLabel(container, "Template description");
			label.setLayoutData(GridDataFactory.lt());
			int style = SWT.MULTI | SWT.WRAP | SWT.V_SCROLL;
			boolean inherited = ParameterTemplateWizard.this.parameterTemplate.isTemplateDescriptionInherited();
			String inheritedValue, initValue;
			initValue = ParameterTemplateWizard.this.parameterTemplate.getTemplateDescription();
			if (ParameterTemplateWizard.this.inheritable) {
				if (inherited) {
					inheritedValue = initValue;
				} else {
					// Removing the own value makes the getter report the inherited one. The own
					// value is set back right afterwards, so the template is unchanged once this
					// block ends.
					ParameterTemplateWizard.this.parameterTemplate.removeOwnTemplateDescription();
					inheritedValue = ParameterTemplateWizard.this.parameterTemplate.getTemplateDescription();
					ParameterTemplateWizard.this.parameterTemplate.setTemplateDescription(initValue);
				}
				// A null inherited value means there is nothing to inherit, so the simpler widget
				// below is used instead.
				if (inheritedValue != null) {
					this.txtTemplateDescription = new TextInheritedWidget(container, style, initValue, inheritedValue, inherited, readOnly, ParameterTemplateWizard.this.toolkit);
				}
			}
			// Reached when the wizard is not inheritable or nothing is inherited. The widget then
			// starts in the inherited state only when the template has no value.
			if (this.txtTemplateDescription == null) {
				this.txtTemplateDescription = new TextInheritedWidget(container, style, initValue, initValue == null, readOnly, ParameterTemplateWizard.this.toolkit);
			}
			GridData gd = GridDataFactory.gt();
			gd.heightHint = 60;
			this.txtTemplateDescription.setLayoutData(gd);

			label = ParameterTemplateWizard.this.toolkit.createLabel(container, "Name");
			label.setLayoutData(GridDataFactory.lc());
			style = SWT.SINGLE;
			inherited = ParameterTemplateWizard.this.parameterTemplate.isNameInherited();
			initValue = ParameterTemplateWizard.this.parameterTemplate.getName();
			if (ParameterTemplateWizard.this.inheritable) {
				if (inherited) {
					inheritedValue = initValue;
				} else {
					// Same remove-read-restore step, here for the name.
					ParameterTemplateWizard.this.parameterTemplate.removeOwnName();
					inheritedValue = ParameterTemplateWizard.this.parameterTemplate.getName();
					ParameterTemplateWizard.this.parameterTemplate.setName(initValue);
				}
				if (inheritedValue != null) {
					this.txtName = new TextInheritedWidget(container, style, initValue, inheritedValue, inherited, readOnly, ParameterTemplateWizard.this.toolkit);
				}
			}
			if (this.txtName == null) {
				this.txtName = new TextInheritedWidget(container, style, initValue, initValue == null, readOnly, ParameterTemplateWizard.this.toolkit);
			}
			this.txtName.setLayoutData(GridDataFactory.gc());

			label = ParameterTemplateWizard.this.toolkit.createLabel(container, "Description");
			label.setLayoutData(GridDataFactory.lt());
			style = SWT.MULTI | SWT.WRAP | SWT.V_SCROLL;
			inherited = ParameterTemplateWizard.this.parameterTemplate.isDescriptionInherited();
			initValue = ParameterTemplateWizard.this.parameterTemplate.getDescription();
			if (ParameterTemplateWizard.this.inheritable) {
				if (inherited) {
					inheritedValue = initValue;
				} else {
					// Same remove-read-restore step for the description.
					ParameterTemplateWizard.this.parameterTemplate.removeOwnDescription();
					inheritedValue = ParameterTemplateWizard.this.parameterTemplate.getDescription();
					ParameterTemplateWizard.this.parameterTemplate.setDescription(initValue);
				}
				if (inheritedValue != null) {
					this.txtDescription = new TextInheritedWidget(container, style, initValue, inheritedValue, inherited, readOnly, ParameterTemplateWizard.this.toolkit);
				}
			}
			if (this.txtDescription == null) {
				this.txtDescription = new TextInheritedWidget(container, style, initValue, initValue == null, readOnly, ParameterTemplateWizard.this.toolkit);
			}
			gd = GridDataFactory.gt();
			gd.heightHint = 60;
			this.txtDescription.setLayoutData(gd);
			// Of the text widgets, only this one and the template name register a modify listener,
			// so only they revalidate while the user types.
			this.txtDescription.addModifyListener(this);

			label = ParameterTemplateWizard.this.toolkit.createLabel(container, "Directions");
			label.setLayoutData(GridDataFactory.lc());

			// The drop-down offers two directions, shown as Input and Output and stored as the
			// READ and WRITE access types.
			List<Pair<String, ? extends ActivityConstants.AccessType>> values = new ArrayList<Pair<String, ? extends ActivityConstants.AccessType>>(2);
			values.add(Pair.pair("Input", ActivityConstants.AccessType.READ));
			values.add(Pair.pair("Output", ActivityConstants.AccessType.WRITE));
			style = SWT.NONE;
			inherited = ParameterTemplateWizard.this.parameterTemplate.isAccessTypeInherited();
			ActivityConstants.AccessType inheritedAt, initAt = ParameterTemplateWizard.this.parameterTemplate.getAccessType();
			if (ParameterTemplateWizard.this.inheritable) {
				if (inherited) {
					inheritedAt = initAt;
				} else {
					// Same remove-read-restore step for the access type; a null inherited access
					// type falls back to the plain drop-down.
					ParameterTemplateWizard.this.parameterTemplate.removeOwnAccessType();
					inheritedAt = ParameterTemplateWizard.this.parameterTemplate.getAccessType();
					ParameterTemplateWizard.this.parameterTemplate.setAccessType(initAt);
				}
				if (inheritedAt != null) {
					this.accessTypes = new DropDownInheritedWidget<ActivityConstants.AccessType>(container, style, values, initAt, inheritedAt, inherited, readOnly, ParameterTemplateWizard.this.toolkit);
				}
			}
			if (this.accessTypes == null) {
				this.accessTypes = new DropDownInheritedWidget<ActivityConstants.AccessType>(container, style, values, initAt, initAt == null, readOnly, ParameterTemplateWizard.this.toolkit);
			}
			this.accessTypes.addSelectionListener(this);
			this.accessTypes.setLayoutData(GridDataFactory.lc());
			ParameterTemplateWizard.this.toolkit.paintBordersFor(container);
			this.setControl(container);
			// Runs before initialised is set, so the first error message and button state appear
			// as soon as the page is built.
			this.validate();
			this.initialised = true;
		}

		@Override
		public void modifyText(ModifyEvent e) {
			if (e.widget == this.txtTemplateName || e.widget == this.txtDescription) {
				this.validate();
			}
		}

		/**
		 * Refreshes the dialog buttons after every check so Next and Finish follow the page state;
		 * the result is returned, but the callers here ignore it.
		 */
		public boolean validate() {
			boolean valid = this.checkValid();
			this.getWizard().getContainer().updateButtons();
			return valid;
		}

		/**
		 * Expects createControl to have run, because it reads the template-name field. If both
		 * checks fail, the duplicate message is the one shown, because it is set last. The error
		 * is cleared only when the name passes.
		 */
		public boolean checkValid() {
			boolean valid = true;
			if (this.txtTemplateName.getText().length() <= 0) {
				this.setErrorMessage("The name of the parameter template cannot be empty.");
				valid = false;
			}
			// The duplicate check applies only when creating a template.
			if (ParameterTemplateWizard.this.otherParameters.contains(this.txtTemplateName.getText()) && !ParameterTemplateWizard.this.edit) {
				this.setErrorMessage("The given name already exists");
				valid = false;
			}
			if (valid) {
				this.setErrorMessage(null);
			}
			return valid;
		}

		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
			this.validate();
		}

		@Override
		public void widgetSelected(SelectionEvent e) {
			this.validate();
		}

	}

	/**
	 * Edits the data type, the user-defined type name, the default value and the identifier. It
	 * keeps the default value widget's type in step with the chosen data type.
	 */
	class DataTypePage extends WizardPage implements SelectionListener, ModifyListener {

		DropDownInheritedEnumWidget<ProcessConstants.AdeptDataType> cmbDataType;
		TextInheritedWidget txtUDTName;
		TextInheritedWidget txtIdentifier;
		AdeptValueWidget txtDefaultValue;
		/**
		 * The default value widget's inherited state as last seen, used to detect when the user
		 * toggles it.
		 */
		private boolean lastInheritedStateDefaultValue;
		Button btnSelectIdentifier;
		/**
		 * The identifier ID and its display text as they were when the page was built. An
		 * untouched identifier field stays valid as long as it still shows this text.
		 */
		UUID initialIdentifierId;
		String initialIdentifierString;
		/**
		 * The identifier picked through the Select dialog. It is null until one is chosen, and is
		 * reset to null when the identifier is switched from inherited to own.
		 */
		Identifier currentIdentifier;
		/**
		 * The identifier widget's inherited state as last seen, used to detect a switch from
		 * inherited to own.
		 */
		private boolean lastInheritedStateIdentifier;
		boolean initialised;
		/**
		 * The UDT name the template had when its data type was inherited at build time. It is
		 * shown again when the user switches the type back to inherited; in every other case it is
		 * null.
		 */
		private String inheritedUdtName;

		public DataTypePage() {
			super("datatype");
			this.setTitle("Data Type Information");
			this.setDescription("Select the data type and the identifier of the parameter.");
			this.initialised = false;
		}

		@Override
		public boolean canFlipToNextPage() {
			return this.checkValid();
		}

		@Override
		public IWizardPage getNextPage() {
			if (this.initialised) {

				// An inherited data type also drops the own UDT name, so both come from the
				// inherited source.
				if (this.cmbDataType.isInherited()) {
					ParameterTemplateWizard.this.parameterTemplate.removeOwnDataType();
					ParameterTemplateWizard.this.parameterTemplate.removeOwnUDTName();
				} else {
					String udtName = null;
					// A UDT name is kept only for the USERDEFINED type and only when it is
					// non-empty; in every other case the own UDT name is removed.
					if (ProcessConstants.AdeptDataType.USERDEFINED == this.cmbDataType.getSelectedData()) {
						udtName = this.txtUDTName.getValue();
						if (udtName.length() <= 0) {
							udtName = null;
						}
					}

					ParameterTemplateWizard.this.parameterTemplate.setDataType(this.cmbDataType.getSelectedData());
					if (udtName == null) {
						ParameterTemplateWizard.this.parameterTemplate.removeOwnUDTName();
					} else {
						ParameterTemplateWizard.this.parameterTemplate.setUDTName(udtName);
					}
				}

				// An inherited default value drops the own one; otherwise the widget's value
				// becomes the own default value.
				if (this.txtDefaultValue.isInherited()) {
					ParameterTemplateWizard.this.parameterTemplate.removeOwnDefaultValue();
				} else {
					ParameterTemplateWizard.this.parameterTemplate.setDefaultValue(this.txtDefaultValue.getValue());
				}

				if (this.txtIdentifier.isInherited()) {
					ParameterTemplateWizard.this.parameterTemplate.removeOwnIdentifierID();
				} else {
					// Without a newly selected identifier, the template keeps the ID it already
					// has. That may be the initial ID restored when the widget was switched to
					// own.
					if (this.currentIdentifier != null) {
						ParameterTemplateWizard.this.parameterTemplate.setIdentifierID(this.currentIdentifier.getID());
					}
				}
			}
			return super.getNextPage();
		}

		@Override
		public void createControl(Composite parent) {
			boolean readOnly = ParameterTemplateWizard.this.branch == null;
			Composite container = ParameterTemplateWizard.this.toolkit.createComposite(parent);
			GridLayout layout = new GridLayout(2, false);
			container.setLayout(layout);

			Label label = ParameterTemplateWizard.this.toolkit.createLabel(container, "Data Type");
			label.setLayoutData(GridDataFactory.lc());
			int style = SWT.NONE;
			boolean inherited = ParameterTemplateWizard.this.parameterTemplate.isDataTypeInherited();
			ProcessConstants.AdeptDataType inheritedType = null, initType = ParameterTemplateWizard.this.parameterTemplate.getDataType();
			final String udtName = ParameterTemplateWizard.this.parameterTemplate.getUDTName();
			if (ParameterTemplateWizard.this.inheritable) {
				boolean typeRo = readOnly;
				// An inherited data type is shown read-only even on an editable branch, and its
				// UDT name is remembered for switching back.
				if (inherited) {
					typeRo = true;
					inheritedType = initType;
					this.inheritedUdtName = udtName;
				} else {
					// Only the own data type is removed to read the inherited one. The UDT name is
					// left alone, so inheritedUdtName stays null on this path.
					ParameterTemplateWizard.this.parameterTemplate.removeOwnDataType();
					inheritedType = ParameterTemplateWizard.this.parameterTemplate.getDataType();
					ParameterTemplateWizard.this.parameterTemplate.setDataType(initType);
				}
				if (inheritedType != null) {
					this.cmbDataType = new DropDownInheritedEnumWidget<ProcessConstants.AdeptDataType>(container, style, ProcessConstants.AdeptDataType.values(), initType, inheritedType, inherited, typeRo, ParameterTemplateWizard.this.toolkit);
				}
			}
			if (this.cmbDataType == null) {
				// A plain widget has no inherited UDT name to fall back to.
				this.inheritedUdtName = null;
				this.cmbDataType = new DropDownInheritedEnumWidget<ProcessConstants.AdeptDataType>(container, style, ProcessConstants.AdeptDataType.values(), initType, initType == null, readOnly, ParameterTemplateWizard.this.toolkit);
			}
			this.cmbDataType.setLayoutData(GridDataFactory.gc());
			this.cmbDataType.addSelectionListener(this);

			// An empty cell in the label column, so the UDT row sits under the data type
			// drop-down.
			ParameterTemplateWizard.this.toolkit.createLabel(container, "");

			Composite udtContainer = ParameterTemplateWizard.this.toolkit.createComposite(container);
			udtContainer.setLayoutData(GridDataFactory.ffg());
			udtContainer.setLayout(new GridLayout(2, false));
			label = ParameterTemplateWizard.this.toolkit.createLabel(udtContainer, "User defined Data Type");
			label.setLayoutData(GridDataFactory.lc());
			this.txtUDTName = new TextInheritedWidget(udtContainer, style, udtName, readOnly, ParameterTemplateWizard.this.toolkit);
			this.txtUDTName.setLayoutData(GridDataFactory.gc());
			this.txtUDTName.addModifyListener(this);
			// The UDT name is editable only for an own USERDEFINED type; widgetSelected keeps this
			// in step when the type changes.
			this.txtUDTName.setEnabled(!this.cmbDataType.isInherited() && ProcessConstants.AdeptDataType.USERDEFINED == this.cmbDataType.getSelectedData());

			label = ParameterTemplateWizard.this.toolkit.createLabel(container, "Default value");
			label.setLayoutData(GridDataFactory.lc());
			inherited = ParameterTemplateWizard.this.parameterTemplate.isDefaultValueInherited();
			String inheritedValue, initValue = ParameterTemplateWizard.this.parameterTemplate.getDefaultValue();
			if (ParameterTemplateWizard.this.inheritable) {
				if (inherited) {
					inheritedValue = initValue;
				} else {
					ParameterTemplateWizard.this.parameterTemplate.removeOwnDefaultValue();
					inheritedValue = ParameterTemplateWizard.this.parameterTemplate.getDefaultValue();
					ParameterTemplateWizard.this.parameterTemplate.setDefaultValue(initValue);
				}
				if (inheritedValue != null) {
					// Both the own and the inherited data type are passed with the two values. The
					// tracked state starts from the template's inherited flag.
					this.txtDefaultValue = new AdeptValueWidget(container, style, initType, initValue, inheritedType, inheritedValue, inherited, readOnly, ParameterTemplateWizard.this.toolkit);
					this.lastInheritedStateDefaultValue = inherited;
				}
			}
			if (this.txtDefaultValue == null) {
				this.txtDefaultValue = new AdeptValueWidget(container, style, initType, initValue, initValue == null, readOnly, ParameterTemplateWizard.this.toolkit);
				// Without an inherited value, the widget starts inherited exactly when there is no
				// default value, and the tracked state matches that.
				this.lastInheritedStateDefaultValue = initValue == null;
			}
			this.txtDefaultValue.setLayoutData(GridDataFactory.gc());
			this.txtDefaultValue.addSelectionListener(this);
			this.txtDefaultValue.addModifyListener(this);

			label = ParameterTemplateWizard.this.toolkit.createLabel(container, "Identifier");
			label.setLayoutData(GridDataFactory.lc());
			style = SWT.READ_ONLY;
			Composite idContainer = ParameterTemplateWizard.this.toolkit.createComposite(container);
			idContainer.setLayoutData(GridDataFactory.gc());
			idContainer.setLayout(new GridLayout(2, false));

			inherited = ParameterTemplateWizard.this.parameterTemplate.isIdentifierIDInherited();
			this.initialIdentifierId = ParameterTemplateWizard.this.parameterTemplate.getIdentifierID();
			// The ID is turned into display text through the identifier manager for this branch
			// and revision. checkValid later compares the field text with this string.
			this.initialIdentifierString = IdentifierEditor.getIdentifierRepresentation(ParameterTemplateWizard.this.session, this.initialIdentifierId, null, ParameterTemplateWizard.this.branch, ParameterTemplateWizard.this.revision, ParameterTemplateWizard.this.ar.getIdentifierManager());
			initValue = this.initialIdentifierString;
			if (ParameterTemplateWizard.this.inheritable) {
				boolean identRo = readOnly;
				if (inherited) {
					// An inherited identifier is locked unless its ID equals the not-set marker.
					identRo = !ProcessConstants.IDENTIFIER_NOT_SET.equals(this.initialIdentifierId);
					inheritedValue = initValue;
				} else {
					ParameterTemplateWizard.this.parameterTemplate.removeOwnIdentifierID();
					// Same remove-read-restore step, except that the inherited ID is converted to
					// display text before the own ID is set back.
					inheritedValue = IdentifierEditor.getIdentifierRepresentation(ParameterTemplateWizard.this.session, ParameterTemplateWizard.this.parameterTemplate.getIdentifierID(), null, ParameterTemplateWizard.this.branch, ParameterTemplateWizard.this.revision, ParameterTemplateWizard.this.ar.getIdentifierManager());
					ParameterTemplateWizard.this.parameterTemplate.setIdentifierID(this.initialIdentifierId);
				}
				if (inheritedValue != null) {
					this.txtIdentifier = new TextInheritedWidget(idContainer, style, initValue, inheritedValue, inherited, identRo, ParameterTemplateWizard.this.toolkit);
					this.lastInheritedStateIdentifier = inherited;
				}
			}
			if (this.txtIdentifier == null) {
				this.txtIdentifier = new TextInheritedWidget(idContainer, style, initValue, initValue == null, readOnly, ParameterTemplateWizard.this.toolkit);
				this.lastInheritedStateIdentifier = initValue == null;
			}
			this.txtIdentifier.setLayoutData(GridDataFactory.gc());
			this.txtIdentifier.addSelectionListener(this);
			this.txtIdentifier.addModifyListener(this);

			// The ampersand makes S the button's keyboard mnemonic.
			this.btnSelectIdentifier = ParameterTemplateWizard.this.toolkit.createButton(idContainer, "&Select", style);
			this.btnSelectIdentifier.setLayoutData(GridDataFactory.lt());
			this.btnSelectIdentifier.addSelectionListener(this);
			// Selecting an identifier is possible only on an editable branch and only while the
			// identifier is own.
			this.btnSelectIdentifier.setEnabled(!readOnly && !this.txtIdentifier.isInherited());

			ParameterTemplateWizard.this.toolkit.paintBordersFor(container);
			this.setControl(container);
			this.validate();
			this.initialised = true;
		}

		@Override
		public void modifyText(ModifyEvent e) {
			this.validate();
		}

		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
		}

		@Override
		public void widgetSelected(SelectionEvent e) {
			// A data type change enables or disables the UDT field and moves the default value
			// widget between inherited and own.
			if (e.widget == this.cmbDataType) {
				this.txtUDTName.setEnabled(ProcessConstants.AdeptDataType.USERDEFINED == this.cmbDataType.getSelectedData() && !this.cmbDataType.isInherited());
				// Switching the type to inherited forces the default value to inherited and locks
				// it. The UDT field then shows the remembered inherited name, or null.
				if (this.cmbDataType.isInherited()) {
					this.txtUDTName.setValue(this.inheritedUdtName);
					this.txtDefaultValue.setInherited(true);
					this.txtDefaultValue.setEnabled(false);
				} else if (!this.cmbDataType.isInherited() && this.cmbDataType.getSelectedData() != null) {
					if (!this.lastInheritedStateDefaultValue) {
						this.txtDefaultValue.setDatatype(this.cmbDataType.getSelectedData());
					}
					this.txtDefaultValue.setInherited(this.lastInheritedStateDefaultValue);
					this.txtDefaultValue.setEnabled(true);
				}
				this.validate();
			} else {
				if (this.txtDefaultValue == e.widget) {
					// Toggling the default value to own retypes it to the currently selected data
					// type; toggling it to inherited only records the new state.
					if (this.txtDefaultValue.isInherited() && !this.lastInheritedStateDefaultValue) {
						this.lastInheritedStateDefaultValue = true;
					} else if (!this.txtDefaultValue.isInherited() && this.lastInheritedStateDefaultValue) {
						this.txtDefaultValue.setDatatype(this.cmbDataType.getSelectedData());
						this.lastInheritedStateDefaultValue = false;
					}
				} else if (e.widget == this.txtIdentifier) {
					// Switching the identifier from inherited to own stores the ID read when the
					// page was built as the template's own ID and forgets any selection. For an
					// initially inherited identifier, that is the inherited ID.
					if (this.lastInheritedStateIdentifier && !this.txtIdentifier.isInherited() && this.initialIdentifierId != null) {
						ParameterTemplateWizard.this.parameterTemplate.setIdentifierID(this.initialIdentifierId);
						this.currentIdentifier = null;
					}
					this.lastInheritedStateIdentifier = this.txtIdentifier.isInherited();
					// The Select button follows the identifier's own or inherited state.
					this.btnSelectIdentifier.setEnabled(!this.lastInheritedStateIdentifier);
				} else if (e.widget == this.btnSelectIdentifier) {
					// The selection dialog opens only on an editable branch. The name it suggests
					// for a new identifier is the template's name, falling back to "New
					// Identifier".
					if (ParameterTemplateWizard.this.branch != null) {
						String defaultNameIdentifier = "New Identifier";
						if (ParameterTemplateWizard.this.parameterTemplate.getName() != null) {
							defaultNameIdentifier = ParameterTemplateWizard.this.parameterTemplate.getName();
						}
						Identifier id = IdentifierEditor.selectIdentifier(ParameterTemplateWizard.this.session, this.getShell(), ParameterTemplateWizard.this.parameterTemplate
								.getIdentifierID(), defaultNameIdentifier, ParameterTemplateWizard.this.branch,
								ParameterTemplateWizard.this.amf, ParameterTemplateWizard.this.ff, ParameterTemplateWizard.this.ar.getIdentifierManager(), ParameterTemplateWizard.this.toolkit);
						// A null result keeps the earlier selection. The field then shows the
						// selected identifier's name, or null if nothing has been selected.
						if (id != null) {
							this.currentIdentifier = id;
						}
						this.txtIdentifier.setValue(this.currentIdentifier != null ? this.currentIdentifier.getName() : null);
					}
				}
			}
			this.validate();
		}

		public boolean validate() {
			boolean valid = this.checkValid();
			this.getWizard().getContainer().updateButtons();
			return valid;
		}

		public boolean checkValid() {
			// Returns false until the page is built. Since isPageComplete uses this check, Finish
			// stays disabled until this page has been shown.
			if (!this.initialised) {
				return false;
			}
			boolean valid = true;
			// The identifier is acceptable when it is inherited, when the field shows the selected
			// identifier's name, or, with nothing selected, when the field still shows the initial
			// text. For example, after the user picks "Customer", the field reads "Customer" and
			// matches.
			if (this.txtIdentifier.isInherited() || (this.currentIdentifier != null && this.currentIdentifier.getName().equals(this.txtIdentifier.getValue()))
					|| (this.currentIdentifier == null && this.initialIdentifierString != null && this.initialIdentifierString.equals(this.txtIdentifier.getValue()))) {
				// An inherited default value is not checked; an own one must pass the widget's
				// check.
				if (!this.txtDefaultValue.isInherited()) {
					valid = this.txtDefaultValue.isValid();
					if (!valid) {
						this.setErrorMessage("The default value is not valid for the selected data type!");
					}
				}
			} else {
				this.setErrorMessage("Please select a valid identifier.");
				valid = false;
			}
			if (valid) {
				this.setErrorMessage(null);
			}
			return valid;
		}

		@Override
		public boolean isPageComplete() {
			if (super.isPageComplete() && this.checkValid()) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Edits the optional, virtual and failure flags, plus the configuration description and the
	 * configuration. It has no validation of its own, so its completion follows the JFace default.
	 */
	class ConfigurationPage extends WizardPage implements ConfigurationDescriptionWidget.ConfigurationDescriptionChangedListener, IExpansionListener {

		BooleanInheritedWidget btnOptional;
		BooleanInheritedWidget btnVirtual;
		BooleanInheritedWidget btnFailure;
		ConfigurationSection<InheritedConfiguration> sectionConfiguration;
		ConfigurationDescriptionSection sectionConfigurationDescription;
		private boolean initialised;

		public ConfigurationPage() {
			super("configuration");
			this.setTitle("Configuration");
			this.setDescription("Enter the configuration information for the parameter template.");
			this.initialised = false;
		}

		@Override
		public void createControl(Composite parent) {
			boolean readOnly = ParameterTemplateWizard.this.branch == null;
			Composite container = ParameterTemplateWizard.this.toolkit.createComposite(parent);
			GridLayout layout = new GridLayout(2, false);
			container.setLayout(layout);

			Label label = ParameterTemplateWizard.this.toolkit.createLabel(container, "Optional");
			label.setLayoutData(GridDataFactory.lc());
			int style = SWT.NONE;
			boolean inherited;
			Boolean inheritedValue;
			inherited = ParameterTemplateWizard.this.parameterTemplate.isOptionalInherited();
			Boolean initValue = ParameterTemplateWizard.this.parameterTemplate.isOptional();
			// Same remove-read-restore pattern, here with Boolean values. The two-value widget
			// unboxes both values, so the own value must be non-null whenever an inherited one
			// exists.
			if (ParameterTemplateWizard.this.inheritable) {
				if (inherited) {
					inheritedValue = initValue;
				} else {
					ParameterTemplateWizard.this.parameterTemplate.removeOwnOptional();
					inheritedValue = ParameterTemplateWizard.this.parameterTemplate.isOptional();
					ParameterTemplateWizard.this.parameterTemplate.setOptional(initValue);
				}
				if (inheritedValue != null) {
					this.btnOptional = new BooleanInheritedWidget(container, style, initValue.booleanValue(), inheritedValue.booleanValue(), inherited, readOnly, ParameterTemplateWizard.this.toolkit);
				}
			}
			if (this.btnOptional == null) {
				// The fallback receives the Boolean itself and starts inherited when the template
				// has no value.
				this.btnOptional = new BooleanInheritedWidget(container, style, initValue, initValue == null, readOnly, ParameterTemplateWizard.this.toolkit);
			}
			this.btnOptional.setLayoutData(GridDataFactory.lc());

			label = ParameterTemplateWizard.this.toolkit.createLabel(container, "Virtual");
			label.setLayoutData(GridDataFactory.lc());
			inherited = ParameterTemplateWizard.this.parameterTemplate.isVirtualInherited();
			initValue = ParameterTemplateWizard.this.parameterTemplate.isVirtual();
			if (ParameterTemplateWizard.this.inheritable) {
				boolean virtualRo = readOnly;
				if (inherited) {
					// Unlike the optional flag, an inherited virtual flag is shown read-only; the
					// failure flag below does the same.
					virtualRo = true;
					inheritedValue = initValue;
				} else {
					ParameterTemplateWizard.this.parameterTemplate.removeOwnVirtual();
					inheritedValue = ParameterTemplateWizard.this.parameterTemplate.isVirtual();
					ParameterTemplateWizard.this.parameterTemplate.setVirtual(initValue);
				}
				if (inheritedValue != null) {
					this.btnVirtual = new BooleanInheritedWidget(container, style, initValue.booleanValue(), inheritedValue.booleanValue(), inherited, virtualRo, ParameterTemplateWizard.this.toolkit);
				}
			}
			if (this.btnVirtual == null) {
				this.btnVirtual = new BooleanInheritedWidget(container, style, initValue, initValue == null, readOnly, ParameterTemplateWizard.this.toolkit);
			}
			this.btnVirtual.setLayoutData(GridDataFactory.lc());

			label = ParameterTemplateWizard.this.toolkit.createLabel(container, "Failure");
			label.setLayoutData(GridDataFactory.lc());
			inherited = ParameterTemplateWizard.this.parameterTemplate.isFailureInherited();
			initValue = ParameterTemplateWizard.this.parameterTemplate.isFailure();
			if (ParameterTemplateWizard.this.inheritable) {
				boolean failureRo = readOnly;
				if (inherited) {
					failureRo = true;
					inheritedValue = initValue;
				} else {
					ParameterTemplateWizard.this.parameterTemplate.removeOwnFailure();
					inheritedValue = ParameterTemplateWizard.this.parameterTemplate.isFailure();
					ParameterTemplateWizard.this.parameterTemplate.setFailure(initValue);
				}
				if (inheritedValue != null) {
					this.btnFailure = new BooleanInheritedWidget(container, style, initValue.booleanValue(), inheritedValue.booleanValue(), inherited, failureRo, ParameterTemplateWizard.this.toolkit);
				}
			}
			if (this.btnFailure == null) {
				this.btnFailure = new BooleanInheritedWidget(container, style, initValue, initValue == null, readOnly, ParameterTemplateWizard.this.toolkit);
			}
			this.btnFailure.setLayoutData(GridDataFactory.lc());

			InheritedConfigurationDescription confDesc = ParameterTemplateWizard.this.parameterTemplate.getConfigurationDescription();
			// The description section gets the same description object that the configuration
			// section below is built from. Later edits reach the configuration section through
			// configurationDescriptionChanged.
			this.sectionConfigurationDescription = new ConfigurationDescriptionSection(container, style, "Parameter configuration description", "Edit the configuration description of the parameter here",
					confDesc, ParameterTemplateWizard.this.inheritable, readOnly, ParameterTemplateWizard.this.amf, ParameterTemplateWizard.this.toolkit);
			GridData gd = GridDataFactory.gt();
			gd.horizontalSpan = 2;
			this.sectionConfigurationDescription.setLayoutData(gd);
			this.sectionConfigurationDescription.addChangeListener(this);
			this.sectionConfigurationDescription.addExpansionListener(this);

			// Built from the current description and the template's own configuration.
			this.sectionConfiguration = new ConfigurationSection<InheritedConfiguration>(container, style, "Parameter configuration", "Edit the configuration of the parameter here", confDesc,
					ParameterTemplateWizard.this.parameterTemplate.getConfiguration(), false, ParameterTemplateWizard.this.inheritable, readOnly, ParameterTemplateWizard.this.toolkit);
			gd = GridDataFactory.gt();
			gd.horizontalSpan = 2;
			this.sectionConfiguration.setLayoutData(gd);
			this.sectionConfiguration.addExpansionListener(this);

			ParameterTemplateWizard.this.toolkit.paintBordersFor(container);
			this.setControl(container);
			this.initialised = true;
		}

		@Override
		public IWizardPage getNextPage() {
			// Copies the three flags the same way as the other pages do. It then stores the
			// description and configuration the two sections currently hold, replacing the
			// template's.
			if (this.initialised) {
				if (this.btnOptional.isInherited()) {
					ParameterTemplateWizard.this.parameterTemplate.removeOwnOptional();
				} else {
					ParameterTemplateWizard.this.parameterTemplate.setOptional(this.btnOptional.getValue());
				}
				if (this.btnVirtual.isInherited()) {
					ParameterTemplateWizard.this.parameterTemplate.removeOwnVirtual();
				} else {
					ParameterTemplateWizard.this.parameterTemplate.setVirtual(this.btnVirtual.getValue());
				}
				if (this.btnFailure.isInherited()) {
					ParameterTemplateWizard.this.parameterTemplate.removeOwnFailure();
				} else {
					ParameterTemplateWizard.this.parameterTemplate.setFailure(this.btnFailure.getValue());
				}
				ParameterTemplateWizard.this.parameterTemplate.setConfigurationDescription(this.sectionConfigurationDescription.getConfigurationDescription());
				ParameterTemplateWizard.this.parameterTemplate.setConfiguration(this.sectionConfiguration.getConfiguration());
			}
			return super.getNextPage();
		}

		@Override
		public void configurationDescriptionChanged(ConfigurationDescriptionWidget widget) {
			// Keeps the configuration editor in step with the edited description.
			this.sectionConfiguration.setConfigurationDescription(widget.getConfigurationDescription());
		}

		@Override
		public void expansionStateChanged(ExpansionEvent e) {
			// Expanding or collapsing a section changes the page's size, so the dialog resizes to
			// fit when the container is a WizardDialog; other containers are left alone.
			if (this.getContainer() instanceof WizardDialog) {
				((WizardDialog) this.getContainer()).updateSize();
			}
		}

		@Override
		public void expansionStateChanging(ExpansionEvent e) {
		}

	}

}
