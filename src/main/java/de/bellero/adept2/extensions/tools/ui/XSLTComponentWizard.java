/*
 * Configures an XSL transformation activity through a single wizard page: the user picks where the
 * stylesheet comes from (a URL or an embedded file) and the data types of the XML input and output
 * parameters. createControl builds the widgets and then calls refresh and commit. loadData copies
 * the activity configuration and the "inputXML"/"outputXML" parameters into the widgets, and
 * saveData writes them back. An embedded stylesheet is stored under "Stylesheet" as soon as a file
 * is picked, while the URL is stored under "StylesheetURI" only in saveData, which also removes
 * the key of the unselected source.
 */
package de.bellero.adept2.extensions.tools.ui;

import de.bellero.adept2.model.common.ChangeableActivityConfiguration;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.ui.processediting.wizards.pnp.ExecutableComponentWizard;
import de.bellero.adept2.ui.processediting.wizards.pnp.ExecutableComponentWizardPage;
import de.bellero.adept2.ui.statushandling.StatusTools;
import de.bellero.adept2.ui.util.RadioGroupManager;
import de.bellero.adept2.util.Base64;
import de.bellero.adept2.util.FileTools;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.LayoutConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class XSLTComponentWizard extends ExecutableComponentWizard {

	/**
	 * Passed as the page name to the superclass constructor of the only page.
	 */
	public static final String	PAGE_NAME	= "de.bellero.xml.XSLT#transform";

	public XSLTComponentWizard() {
		// The wizard holds exactly one page, added here.
		addPage(new XSLTWizardPage(this));
	}

	private static class XSLTWizardPage extends ExecutableComponentWizardPage {

		/**
		 * Each RadioGroupManager is given radio buttons together with the controls listed beside
		 * them in its add calls, and is used through select to switch the choice in code.
		 */
		RadioGroupManager						stylesheetSourceRadioGroup;

		Button									stylesheetEmbedded;

		Button									stylesheetDynamic;

		private Text							stylesheetDynamicUrl;

		private RadioGroupManager				xmlInputDataTypeRadioGroup;

		private Button							xmlInputDataTypeString;

		private Button							xmlInputDataTypeUserdefined;

		/**
		 * Read by saveData only while the userdefined radio of the same group is selected.
		 */
		private Text							xmlInputDataTypeUserdefinedUdtName;

		private RadioGroupManager				xmlOutputDataTypeRadioGroup;

		private Button							xmlOutputDataTypeString;

		private Button							xmlOutputDataTypeUserdefined;

		private Text							xmlOutputDataTypeUserdefinedUdtName;

		public XSLTWizardPage(XSLTComponentWizard pageSet) {
			super(pageSet, PAGE_NAME);
			setTitle("Transformation");
			setDescription("Performs an XSL Transformation.");
		}

		@Override
		public void createControl(Composite parent) {
			Composite composite = new Composite(parent, SWT.NONE);
			GridLayoutFactory.fillDefaults().margins(LayoutConstants.getSpacing()).applyTo(composite);

			Group stylesheetGroup = new Group(composite, SWT.NONE);
			GridLayoutFactory.fillDefaults().numColumns(2).margins(LayoutConstants.getSpacing()).applyTo(stylesheetGroup);
			GridDataFactory.fillDefaults().grab(true, false).applyTo(stylesheetGroup);
			stylesheetGroup.setText("XSL Stylesheet");

			Label stylesheetSourceLabel = new Label(stylesheetGroup, SWT.NONE);
			GridDataFactory.fillDefaults().grab(true, false).span(2, 1).applyTo(stylesheetSourceLabel);
			stylesheetSourceLabel.setText("Stylesheet Source:");

			stylesheetDynamic = new Button(stylesheetGroup, SWT.RADIO);
			stylesheetDynamic.setText("dynamic from URL");
			stylesheetDynamicUrl = new Text(stylesheetGroup, SWT.BORDER);
			GridDataFactory.fillDefaults().grab(true, false).applyTo(stylesheetDynamicUrl);
			// Edits to the URL go through the base page's auto-commit listener, so the page is
			// updated while typing rather than only on finish.
			stylesheetDynamicUrl.addModifyListener(getAutoCommitModifyListener());

			stylesheetEmbedded = new Button(stylesheetGroup, SWT.RADIO);
			stylesheetEmbedded.setText("embedded");
			stylesheetEmbedded.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// SWT fires widgetSelected on a radio button both when it becomes selected and
					// when it is deselected, so the file dialog opens only for the newly selected
					// state.
					if (stylesheetEmbedded.getSelection()) {
						boolean choosen = embedStylesheet();
						if (!choosen) {
							// A cancelled dialog or a failed read switches the choice back to the
							// URL source; asyncExec defers the switch until the current selection
							// event has been handled.
							stylesheetEmbedded.getDisplay().asyncExec(new Runnable() {
								@Override
								public void run() {
									stylesheetSourceRadioGroup.select(stylesheetDynamic);
								}
							});
						}
					}
				}
			});
			Button stylesheetEmbeddedLoad = new Button(stylesheetGroup, SWT.NONE);
			stylesheetEmbeddedLoad.setText("Load...");
			GridDataFactory.fillDefaults().align(SWT.END, SWT.FILL).applyTo(stylesheetEmbeddedLoad);
			stylesheetEmbeddedLoad.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// The result is ignored here: cancelling a reload keeps whatever stylesheet
					// was embedded before.
					embedStylesheet();
				}
			});

			// Created only after both radio buttons and their companion controls exist, since add
			// takes them as arguments.
			stylesheetSourceRadioGroup = new RadioGroupManager(stylesheetGroup);
			stylesheetSourceRadioGroup.add(stylesheetDynamic, new Control[]{stylesheetDynamicUrl});
			stylesheetSourceRadioGroup.add(stylesheetEmbedded, new Control[]{stylesheetEmbeddedLoad});

			Group xmlInputGroup = new Group(composite, SWT.NONE);
			GridLayoutFactory.fillDefaults().numColumns(3).margins(LayoutConstants.getSpacing()).applyTo(xmlInputGroup);
			GridDataFactory.fillDefaults().grab(true, false).applyTo(xmlInputGroup);
			xmlInputGroup.setText("XML Input");

			Label xmlInputDataTypeLabel = new Label(xmlInputGroup, SWT.NONE);
			xmlInputDataTypeLabel.setText("Parameter data type:");
			GridDataFactory.fillDefaults().span(3, 1).applyTo(xmlInputDataTypeLabel);

			xmlInputDataTypeString = new Button(xmlInputGroup, SWT.RADIO);
			GridDataFactory.fillDefaults().span(3, 1).applyTo(xmlInputDataTypeString);
			xmlInputDataTypeString.setText(AdeptDataType.STRING.toString());
			xmlInputDataTypeString.addSelectionListener(getAutoCommitSelectionListener());

			xmlInputDataTypeUserdefined = new Button(xmlInputGroup, SWT.RADIO);
			xmlInputDataTypeUserdefined.setText(AdeptDataType.USERDEFINED.toString());
			xmlInputDataTypeUserdefined.addSelectionListener(getAutoCommitSelectionListener());

			Label xmlInputDataTypeUserdefinedUdtNameLabel = new Label(xmlInputGroup, SWT.NONE);
			xmlInputDataTypeUserdefinedUdtNameLabel.setText("UDT name:");

			xmlInputDataTypeUserdefinedUdtName = new Text(xmlInputGroup, SWT.BORDER);
			GridDataFactory.fillDefaults().grab(true, false).applyTo(xmlInputDataTypeUserdefinedUdtName);
			xmlInputDataTypeUserdefinedUdtName.addModifyListener(getAutoCommitModifyListener());

			xmlInputDataTypeRadioGroup = new RadioGroupManager(xmlInputGroup);
			xmlInputDataTypeRadioGroup.add(xmlInputDataTypeUserdefined, new Control[]{xmlInputDataTypeUserdefinedUdtNameLabel, xmlInputDataTypeUserdefinedUdtName});
			// Starts with userdefined selected; if loadData finds no "inputXML" parameter this
			// default stays.
			xmlInputDataTypeRadioGroup.select(xmlInputDataTypeUserdefined);

			Group xmlOutputGroup = new Group(composite, SWT.NONE);
			xmlOutputGroup.setText("XML Output");
			GridLayoutFactory.fillDefaults().numColumns(3).margins(LayoutConstants.getSpacing()).applyTo(xmlOutputGroup);
			GridDataFactory.fillDefaults().grab(true, false).applyTo(xmlOutputGroup);

			Label xmlOutputDataTypeLabel = new Label(xmlOutputGroup, SWT.NONE);
			GridDataFactory.fillDefaults().span(3, 1).applyTo(xmlOutputDataTypeLabel);
			xmlOutputDataTypeLabel.setText("Parameter data type:");

			xmlOutputDataTypeString = new Button(xmlOutputGroup, SWT.RADIO);
			GridDataFactory.fillDefaults().span(3, 1).applyTo(xmlOutputDataTypeString);
			xmlOutputDataTypeString.setText(AdeptDataType.STRING.toString());
			xmlOutputDataTypeString.addSelectionListener(getAutoCommitSelectionListener());

			xmlOutputDataTypeUserdefined = new Button(xmlOutputGroup, SWT.RADIO);
			xmlOutputDataTypeUserdefined.setText(AdeptDataType.USERDEFINED.toString());
			xmlOutputDataTypeUserdefined.addSelectionListener(getAutoCommitSelectionListener());

			Label xmlOutputDataTypeUserdefinedUdtNameLabel = new Label(xmlOutputGroup, SWT.NONE);
			xmlOutputDataTypeUserdefinedUdtNameLabel.setText("UDT name:");

			xmlOutputDataTypeUserdefinedUdtName = new Text(xmlOutputGroup, SWT.BORDER);
			GridDataFactory.fillDefaults().grab(true, false).applyTo(xmlOutputDataTypeUserdefinedUdtName);
			xmlOutputDataTypeUserdefinedUdtName.addModifyListener(getAutoCommitModifyListener());

			xmlOutputDataTypeRadioGroup = new RadioGroupManager(xmlOutputGroup);
			xmlOutputDataTypeRadioGroup.add(xmlOutputDataTypeUserdefined, new Control[]{xmlOutputDataTypeUserdefinedUdtNameLabel, xmlOutputDataTypeUserdefinedUdtName});
			xmlOutputDataTypeRadioGroup.select(xmlOutputDataTypeUserdefined);

			setControl(composite);

			// Runs only after every widget field has been assigned, because the listeners and the
			// load/save methods use those fields.
			refresh();
			commit();

		}

		/**
		 * Returns true only when a file was chosen, read and stored; false when the dialog is
		 * cancelled (open returns null) or the read throws IOException, which is reported through
		 * StatusTools instead of being rethrown.
		 */
		boolean embedStylesheet() {
			FileDialog fidi = new FileDialog(getShell(), SWT.OPEN);
			fidi.setFilterExtensions(new String[]{"*.xsl"});
			fidi.setFilterNames(new String[]{"XSL Stylesheet"});
			String filePath = fidi.open();
			if (filePath != null) {
				File xslFile = new File(filePath);
				try {
					byte[] xslBytes = FileTools.toByteArray(xslFile);
					// The whole file is read into memory and stored as Base64 text, so the
					// configuration carries the stylesheet content itself, not its path.
					String xslString = Base64.encodeBytes(xslBytes, 2);
					getData().getConfiguration().setString("Stylesheet", xslString);
					// Committed immediately because saveData never writes "Stylesheet"; this is
					// the only place the embedded content enters the configuration.
					commit();
					return true;
				}
				catch (IOException ex) {
					String msg = "Could not read the XSL stylesheet file!";
					StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, ex);
					return false;
				}
			}
			return false;
		}

		@Override
		protected void updatePageComplete() {
			boolean complete = true;
			// Only the URL source can make the page incomplete; the embedded choice always counts
			// as complete.
			if (stylesheetDynamic.getSelection()) {
				String stylesheetUrl = stylesheetDynamicUrl.getText();
				// Only the length is checked: "" blocks completion, while "  " (length 2) passes.
				if (stylesheetUrl.length() == 0) {
					complete = false;
				}
			}
			setPageComplete(complete);
		}

		@Override
		protected void loadData() {
			ChangeableActivityConfiguration conf = getData().getConfiguration();
			String stylesheet = conf.getString("Stylesheet");
			String stylesheetUri = conf.getString("StylesheetURI");
			// "Stylesheet" takes precedence: if both keys are present, embedded is selected and
			// the URI is not shown.
			if (stylesheet != null) {
				stylesheetSourceRadioGroup.select(stylesheetEmbedded);
			}
			else {
				stylesheetSourceRadioGroup.select(stylesheetDynamic);
				if (stylesheetUri != null) {
					stylesheetDynamicUrl.setText(stylesheetUri);
				}
				else {
					// Clears the field so a URL left from an earlier load does not remain when the
					// configuration has none.
					stylesheetDynamicUrl.setText("");
				}
			}

			// input
			ProcessModelParameter xmlInputParam = getData().getParameter("inputXML", AccessType.READ);
			// A missing parameter leaves the radio default set in createControl.
			if (xmlInputParam != null) {
				AdeptDataType dataType = xmlInputParam.getDataType();
				// Any data type other than STRING is shown as userdefined together with its UDT
				// name.
				if (dataType == AdeptDataType.STRING) {
					xmlInputDataTypeRadioGroup.select(xmlInputDataTypeString);
				}
				else {
					xmlInputDataTypeRadioGroup.select(xmlInputDataTypeUserdefined);
					String udtName = xmlInputParam.getUDTName();
					// Text.setText rejects null in SWT, so a missing UDT name is shown as an empty
					// field.
					if (udtName == null) {
						udtName = "";
					}
					xmlInputDataTypeUserdefinedUdtName.setText(udtName);
				}
			}

			// output
			ProcessModelParameter xmlOutputParam = getData().getParameter("outputXML", AccessType.WRITE);
			if (xmlOutputParam != null) {
				AdeptDataType dataType = xmlOutputParam.getDataType();
				if (dataType == AdeptDataType.STRING) {
					xmlOutputDataTypeRadioGroup.select(xmlOutputDataTypeString);
				}
				else {
					xmlOutputDataTypeRadioGroup.select(xmlOutputDataTypeUserdefined);
					String udtName = xmlOutputParam.getUDTName();
					if (udtName == null) {
						udtName = "";
					}
					xmlOutputDataTypeUserdefinedUdtName.setText(udtName);
				}
			}

		}

		@Override
		protected void saveData() {
			// configuration
			ChangeableActivityConfiguration conf = getData().getConfiguration();
			// After this block exactly one of "StylesheetURI" and "Stylesheet" is touched as kept,
			// and the key of the other source is removed.
			if (stylesheetDynamic.getSelection()) {
				conf.setString("StylesheetURI", stylesheetDynamicUrl.getText());
				conf.remove("Stylesheet");
			}
			else {
				// The embedded branch keeps the "Stylesheet" value written earlier by
				// embedStylesheet.
				conf.remove("StylesheetURI");
				// Stylesheet was set by embedStylesheet(), nothing to do here
			}

			// parameters

			// input
			final ProcessModelParameter oldXmlInputParam = getData().getParameter("inputXML", AccessType.READ);
			// A fresh parameter object is built on every save from the current widget state and
			// then either added or swapped in for the old one.
			final String description = "input parameter for the XML document to be transformed";
			final AdeptDataType dataType;
			final String udtName;
			// The UDT name is taken only for USERDEFINED; STRING passes null, so a name typed
			// earlier is dropped once STRING is chosen.
			if (xmlInputDataTypeUserdefined.getSelection()) {
				dataType = AdeptDataType.USERDEFINED;
				udtName = xmlInputDataTypeUserdefinedUdtName.getText();
			}
			else {
				dataType = AdeptDataType.STRING;
				udtName = null;
			}
			// Both parameters use the same universal identifier constant.
			final UUID identifierID = ProcessConstants.UNIVERSAL_IDENTIFIER_ID;
			final ProcessModelParameter newXmlInputParam = Activator.getDefault().getActivityManagerService().getProcessModelFactory()
					.createProcessModelParameter("inputXML", description, dataType, udtName, identifierID, false, false, false, null, null, null, null);
			// addParameter for a first save, changeParameter when "inputXML" already exists with
			// READ access, so repeated saves replace the existing parameter instead of adding a
			// second one.
			if (oldXmlInputParam == null) {
				getData().addParameter(newXmlInputParam, AccessType.READ);
			}
			else {
				getData().changeParameter(oldXmlInputParam, newXmlInputParam, AccessType.READ);
			}

			// output
			final ProcessModelParameter oldXmlOutputParam = getData().getParameter("outputXML", AccessType.WRITE);
			// Mirrors the input block with the name "outputXML", its own radio group and WRITE
			// access.
			final String description1 = "output parameter for the transformed XML document";
			final AdeptDataType dataType1;
			final String udtName1;
			if (xmlOutputDataTypeUserdefined.getSelection()) {
				dataType1 = AdeptDataType.USERDEFINED;
				udtName1 = xmlOutputDataTypeUserdefinedUdtName.getText();
			}
			else {
				dataType1 = AdeptDataType.STRING;
				udtName1 = null;
			}
			final UUID identifierID1 = ProcessConstants.UNIVERSAL_IDENTIFIER_ID;
			final ProcessModelParameter newXmlOutputParam = Activator.getDefault().getActivityManagerService().getProcessModelFactory()
					.createProcessModelParameter("outputXML", description1, dataType1, udtName1, identifierID1, false, false, false, null, null, null, null);
			// Same add-or-replace rule as the input parameter, keyed on "outputXML" with WRITE
			// access.
			if (oldXmlOutputParam == null) {
				getData().addParameter(newXmlOutputParam, AccessType.WRITE);
			}
			else {
				getData().changeParameter(oldXmlOutputParam, newXmlOutputParam, AccessType.WRITE);
			}
		}
	}
}
