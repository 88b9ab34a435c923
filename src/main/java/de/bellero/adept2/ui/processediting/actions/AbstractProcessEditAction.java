package de.bellero.adept2.ui.processediting.actions;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.changeoperations.EndTransaction;
import de.bellero.adept2.core.changeoperations.StartTransaction;
import de.bellero.adept2.core.client.ModellingClientService;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.ui.processediting.Activator;
import de.bellero.adept2.ui.processediting.Editor;
import de.bellero.adept2.ui.processediting.editorinputs.InstanceInput;
import de.bellero.adept2.ui.processediting.editorinputs.TemplateInput;
import de.bellero.adept2.util.LoggerTools;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IWorkbenchPart;

/**
 * An abstract base class for all change operation actions. The operation is
 * performed within a transaction on the changeable template or, for ad-hoc
 * changes, on the changeable instance of the editor. If the operation fails,
 * the editor is reset to a clone taken before the operation.
 *
 */
public abstract class AbstractProcessEditAction extends AbstractEditAction<Editor> {

	protected final Logger logger = LoggerTools.getLogger(this);

	protected AbstractProcessEditAction(String enabledImage, String disabledImage) {
		super(enabledImage, disabledImage);
	}

	protected AbstractProcessEditAction() {
		super(null, null);
	}

	@Override
	protected Editor castPart(IWorkbenchPart targetPart) {
		Editor ret = null;

		if (targetPart instanceof Editor) {
			ret = (Editor) targetPart;

			Instance instance = ret.getInstance();
			Template template = ret.getTemplate();

			// only editors with a changeable instance or a changeable template are accepted
			if (!(instance instanceof ChangeableInstance) && ((instance != null) || !(template instanceof ChangeableTemplate))) {
				ret = null;
			}
		}

		return ret;
	}


	@Override
	protected Object selectionChanged(IAction action, Object selection, Template template, Instance instance) {
		// The cast depends on castPart admitting only editors whose instance is null or a
		// ChangeableInstance.
		return selectionChanged(action, selection, template, (ChangeableInstance) instance);
	}

	/**
	 * Validates the selection for the given {@link Template} or if
	 * {@link #isAdhoc(Editor)} returns {@link true} for the ad-hoc bias of the
	 * {@link Instance}.
	 *
	 * @param action
	 *            The calling action.
	 * @param selection
	 *            The current selection.
	 * @param template
	 *            The currently active {@link Template}.
	 * @param instance
	 *            The currently active {@link ChangeableInstance} used if the
	 *            {@link Instance} is an ad-hoc {@link Instance}.
	 *
	 * @return the validated selection object or {@link null}.
	 */
	protected abstract Object selectionChanged(IAction action, Object selection, Template template,
		ChangeableInstance instance);


	@Override
	public void run(IAction action) {
		if (selectedForRun != null) {
			ModellingClientService mcService = Activator.getDefault().getModellingClientService();
			ProcessModelFactory pmf = mcService.getProcessModelFactory();
			// The clones below are made with this factory, and the instance clone is cast to
			// ChangeableInstance, so this must be set before cloning.
			pmf.setCreateChangeable(true);

			ChangeableTemplate template = null;
			Template clonedTemplate = null;
			TemplateStatus templateStatus = null;
			// Uses the same rule as castPart: the template is edited only when there is no
			// instance.
			if ((editor.getInstance() == null) && (editor.getTemplate() instanceof ChangeableTemplate)) {
				template = (ChangeableTemplate) editor.getTemplate();
				// The clone is taken before StartTransaction so it holds the state to restore if
				// the operation throws.
				clonedTemplate = ProcessModelTools.cloneTemplate(template, pmf);
				templateStatus = editor.getTemplateStatus();
			}

			ChangeableInstance clonedInstance = null;
			ChangeableInstance instance = null;
			if (editor.getInstance() instanceof ChangeableInstance) {
				instance = (ChangeableInstance) editor.getInstance();
				clonedInstance = (ChangeableInstance) ProcessModelTools.cloneInstance(instance, pmf);
			}
			// Start and end of the transaction must pick the same target, so both depend on
			// isAdhoc(editor).
			if (isAdhoc(editor)) {
				StartTransaction.performOperation(instance, updateManager);
			} else {
				StartTransaction.performOperation(template, updateManager);
			}
			SessionToken session = getSessionToken();
			String transactionLabel = null;
			// Becomes true only after performOperation returns. Any exception leaves it false,
			// triggers the restore and still propagates after the finally block.
			boolean successfull = false;
			try {
				transactionLabel = performOperation(selectedForRun, template, instance, session);
				successfull = true;
			} finally {
				if (!successfull) {
					if (isAdhoc(editor)) {
						// Restore failures are only logged, so EndTransaction still runs and the
						// operation's own exception is not replaced.
						InstanceInput.Holder holder = new InstanceInput.Holder(clonedInstance);
						try {
							editor.setInstance(holder);
						} catch (Exception e) {
							logger.log(Level.WARNING, "Setting the instance object failed.", e);
						}
					} else {
						TemplateInput.Holder holder = new TemplateInput.Holder(clonedTemplate, templateStatus);
						try {
							editor.setTemplate(holder);
						} catch (Exception e) {
							logger.log(Level.WARNING, "Setting the template object failed.", e);
						}
					}
				}
				// transactionLabel is still null here when performOperation threw or performed
				// nothing.
				if (isAdhoc(editor)) {
					EndTransaction.performOperation(instance, updateManager, transactionLabel);
				} else {
					EndTransaction.performOperation(template, updateManager, transactionLabel);
				}
			}
		}
	}

	/**
	 * Runs the change operation to modify the given {@link ChangeableTemplate} or
	 * if {@link #isAdhoc(Editor)} returns {@link true}, on the ad-hoc bias of the
	 * {@link Instance}.
	 *
	 * @param selection
	 *            The current selection.
	 * @param template
	 *            The currently active {@link ChangeableTemplate}.
	 * @param instance
	 *            The currently active {@link ChangeableInstance} used if the
	 *            {@link Instance} is an ad-hoc {@link Instance}.
	 * @param session
	 *            The session token.
	 * @return The name of the performed transaction, or null if no operation was
	 *         performed.
	 */
	protected abstract String performOperation(Object selection, ChangeableTemplate template,
		ChangeableInstance instance, SessionToken session);
}
