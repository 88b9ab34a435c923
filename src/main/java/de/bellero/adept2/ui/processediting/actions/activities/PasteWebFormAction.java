package de.bellero.adept2.ui.processediting.actions.activities;

import de.bellero.adept2.base.configuration.GlobalProperties;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.changeoperations.UpdateExecutableBusinessProcess;
import de.bellero.adept2.model.common.ChangeableActivityConfiguration;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.ui.processediting.Activator;
import de.bellero.adept2.ui.processediting.actions.AbstractProcessEditAction;
import de.bellero.adept2.ui.processvisualisation.parts.DataElementEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.DefaultNodeEditPart;
import de.bellero.adept2.util.Base64;
import de.bellero.adept2.util.xml.XMLFormatException;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.IOException;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.TransferData;
import org.w3c.dom.Document;

/**
 * Pastes an XML form string from the clipboard as the configuration's XML form (Base64 encoded)
 * to the activity.
 */
public class PasteWebFormAction extends AbstractProcessEditAction {

	/**
	 * Regex to check for a valid XML prolog of a valid Adept2 form.
	 */
	protected static final Pattern XML_FORM_PROLOG_REGEX = Pattern.compile("<\\?xml [^\\?]*(version=\"[^\"]*\" [^\\?]*encoding=\"[^\"]*\"|encoding=\"[^\"]*\" [^\\?]*version=\"[^\"]*\")[^\\?]*\\?>\\s*<Form [^>]*version="); //$NON-NLS-1$

	/**
	 * Constructor.
	 */
	public PasteWebFormAction() {
		super(null, null);
	}

	@Override
	protected Object selectionChanged(IAction action, Object selection, Template template, ChangeableInstance instance) {
		action.setEnabled(false);
		// Find the XML form string in clipboard
		String xmlForm = getFormStringFromClipboard();
		// lookingAt only requires the prolog pattern at the start of the string, not a match of
		// the whole string. It is a cheap test before the full parse. The pattern needs an XML
		// declaration with both version and encoding, in either order, directly followed by a Form
		// element with a version attribute.
		if (xmlForm != null && XML_FORM_PROLOG_REGEX.matcher(xmlForm).lookingAt()) {
			// If it starts with a valid XML form, check its root tag
			Document document = null;
			// A parse failure is only logged. The document stays null and the action stays
			// disabled.
			try {
				document = XMLHelperTools.getDocumentFromString(xmlForm, null);
			} catch (XMLFormatException e) {
				logger.log(Level.INFO, "Clipboard did not contain a valid XML string.", e);
			} catch (IOException e) {
				logger.log(Level.WARNING, "IO Exception while reading clipboard.", e);
			}
			if (document != null) {
				String nodeName = document.getDocumentElement().getNodeName();
				// A well-formed document with a matching prolog can still have a different root
				// element, so the root name is checked as well.
				// Only a form root element is accepted, and only for a node that is not a data
				// element
				if (nodeName.equals("Form") && selection instanceof DefaultNodeEditPart //$NON-NLS-1$
						&& !(selection instanceof DataElementEditPart)) {
					DefaultNodeEditPart nodeEditPart = (DefaultNodeEditPart) selection;
					Node node = (Node) nodeEditPart.getModel();
					// A node without an activity (a sub-process) holds no form
					if (!(node.getExecutableBusinessProcess() instanceof Activity)) {
						return null;
					}
					// Enabling depends on whether the activity configuration may be changed, in
					// the instance if there is one and in the template otherwise.
					if (instance != null) {
						if (UpdateExecutableBusinessProcess.isPossible(instance, node.getID(), node.getExecutableBusinessProcess(),
							ProcessConstants.ExecutableBusinessProcessProperty.CONFIGURATION)) {
							action.setEnabled(true);
							return selection;
						}
					} else {
						if (UpdateExecutableBusinessProcess.isPossible(template, node.getID(), node.getExecutableBusinessProcess(),
							ProcessConstants.ExecutableBusinessProcessProperty.CONFIGURATION)) {
							action.setEnabled(true);
							return selection;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Tries to find the XML form string on the clipboard. Returns null if there is no string.
	 * 
	 * @return The XML form string on the clipboard or null, if none.
	 */
	private String getFormStringFromClipboard() {
		// Check the clipboard for valid XML form
		Clipboard cp = new Clipboard(editor.getEditorSite().getShell().getDisplay());
		TransferData[] availableTypes = cp.getAvailableTypes();
		TextTransfer textTransfer = TextTransfer.getInstance();
		String xmlForm = null;
		// Any supported text type is enough. Each hit reads the same TextTransfer contents, so the
		// result is either that text or null.
		for (int i = 0; i < availableTypes.length; i++) {
			if (textTransfer.isSupportedType(availableTypes[i])) {
				xmlForm = (String) cp.getContents(textTransfer);
			}
		}
		// Each Clipboard created here holds a native resource and must be disposed after reading.
		cp.dispose();
		return xmlForm;

	}

	@Override
	protected String performOperation(Object selection, ChangeableTemplate template, ChangeableInstance instance, SessionToken session) {
		// Replace the form of the given node
		String xmlForm = getFormStringFromClipboard();
		DefaultNodeEditPart nodeEditPart = (DefaultNodeEditPart) selection;
		Node node = (Node) nodeEditPart.getModel();
		Activity activity = (Activity) node.getExecutableBusinessProcess();
		// Create configuration
		ProcessModelFactory pmf = Activator.getDefault().getModellingClientService().getProcessModelFactory();
		// The new configuration starts as a copy of the current one, so all settings other than
		// the form are kept.
		ChangeableActivityConfiguration configuration = pmf.createConfiguration(activity.getConfiguration());
		// Base64 encode the XML form string
		try {
			// The form is stored as Base64 of its UTF-8 bytes, which CopyWebFormAction decodes
			// back with UTF-8.
			xmlForm = Base64.encodeBytes(xmlForm.getBytes(GlobalProperties.getUtf8Charset()), 2);
		} catch (IOException ioe) {
			String msg = "Cannot encode XML form to Base64: %s."; //$NON-NLS-1$
			msg = String.format(msg, xmlForm);
			throw new RuntimeException(msg, ioe);
		}
		// Insert XML form into configuration
		configuration.setString("xmlForm", xmlForm);

		// Create the new activity
		ExecutableBusinessProcess newActivity = pmf.createActivity(activity.getID(), activity.getExecutableComponentName(),
				activity.getOperationName(), activity.getConfigurationName(), activity.getActivityName(), activity.getDescription(),
				activity.getImplementationClass(), activity.getSeparatedClassPaths(), activity.getClassLoaderUsage(),
				activity.getSystemComponent(), activity.getGUIContextID(), activity.getExecutionControlProperties(),
				activity.supportsViewOnly(), activity.supportsTestExecution(), activity.getIconID(), activity.getAttributeOrigins(), configuration,
				activity.getTestConfiguration(), activity.getParameterChangePolicy(), activity.getParameters(ActivityConstants.AccessType.READ),
				activity.getParameters(ActivityConstants.AccessType.WRITE), null, null);

		// and replace the old activity
		if (instance != null) {
			// Permission is checked with the fully built activity before the user is asked. If the
			// change is not possible, no dialog appears and nothing is changed.
			if (UpdateExecutableBusinessProcess.isPossible(instance, node.getID(), newActivity, ProcessConstants.ExecutableBusinessProcessProperty.CONFIGURATION)) {
				// The replacement only happens after the user confirms it.
				boolean doit = MessageDialog.openConfirm(editor.getEditorSite().getShell(), "Replace form?",
						"Replace the form of the selected node with the form from the clipboard?");
				if (doit) {
					UpdateExecutableBusinessProcess.performOperation(instance, node.getID(), newActivity, updateManager,
							ProcessConstants.ExecutableBusinessProcessProperty.CONFIGURATION);
				}
			}
		} else {// no instance
			if (UpdateExecutableBusinessProcess.isPossible(template, node.getID(), newActivity, ProcessConstants.ExecutableBusinessProcessProperty.CONFIGURATION)) {
				boolean doit = MessageDialog.openConfirm(editor.getEditorSite().getShell(), "Replace form?",
						"Replace the form of the selected node with the form from the clipboard?");
				if (doit) {
					UpdateExecutableBusinessProcess.performOperation(template, node.getID(), newActivity, updateManager,
							ProcessConstants.ExecutableBusinessProcessProperty.CONFIGURATION);

				}
			}
		}
		return "Replace form";
	}
}
