package de.bellero.adept2.ui.processrepositorybrowser.deployto.commands;

import de.bellero.adept2.base.globalregistry.GlobalRegistry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.client.implementation.RuntimeLessClientService;
import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.adept2.core.processrepository.ProcessRepository;
import de.bellero.adept2.model.filter.Attribute;
import de.bellero.adept2.model.filter.ComparisonOperator;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateProxy;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.ui.processrepositorybrowser.Activator;
import de.bellero.adept2.ui.processrepositorybrowser.actions.AbstractTemplateProxyAction;
import de.bellero.adept2.ui.processrepositorybrowser.views.ProcessRepositoryBrowserView;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.CheckReport;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Deploys the selected template(s) (and optionally their subtemplates) to the
 * process manager of the specified target and outdates previous versions there.
 */
public class DeployToHandler extends AbstractHandler {
	
	public static final String COMMAND_ID = "de.bellero.adept2.ui.processrepositorybrowser.deployto.DeployTo";
	public static final String PARAM_TARGET_URI           = "targetUri";
	public static final String PARAM_TARGET_CLUSTER       = "targetCluster";
	
	//
	// AbstractHandler methods
	//
	
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// Throws an ExecutionException when there is no selection at all. A selection that is not
		// structured falls through and nothing is done.
		ISelection sel = HandlerUtil.getCurrentSelectionChecked(event);
		
		if (sel instanceof IStructuredSelection) {
			String targetUri = event.getParameter(PARAM_TARGET_URI);
			// check param
			if (targetUri == null || targetUri.length() == 0) {
				// Checked before any server is contacted.
				final String msg = "The parameter '%s' must not be null or empty.";
				throw new ExecutionException(String.format(msg, PARAM_TARGET_URI));
			}
			
			// the session of the REP(!) for READ access
			SessionToken session = null;
			Locale locale = null;
			
			// the session of the TARGET server for WRITE access
			SessionToken targetSession = null;
			
			// other vars
			ProcessManager targetPm = null;
			
			AdministrationService admService = Activator.getDefault().getAdministrationService();

			// process ALL selected items
			IStructuredSelection ss = (IStructuredSelection) sel;
			for (Iterator<?> it = ss.iterator(); it.hasNext();) {
				Object element = it.next();

				// only consider template proxy
				if ( ! (element instanceof TemplateProxy) ) {
					continue;
				}
				
				// get the rep
				ProcessRepository repository = admService.getProcessRepository();
				
				// resolve the TARGET server to get a PM proxy
				if (targetPm == null) {
					// The target is resolved once per execution and reused for every selected
					// template. The cluster is null when the menu entry had fewer than three
					// parts.
					String targetCluster = event.getParameter(PARAM_TARGET_CLUSTER);
					
					try {
						// get the global registry of the target such that we can resolve the PM of the server
						RuntimeLessClientService clientService = (RuntimeLessClientService) admService;
						// The cast above throws a ClassCastException when the administration
						// service is of another type, and the catches below do not handle it.
						targetSession = admService.getSessionToken();
						// append the default GR if the URI isn't already a GR
						if ( ! targetUri.endsWith("/GlobalRegistry/GlobalRegistry") ) {
							targetUri += "/GlobalRegistry/GlobalRegistry";
						}
						URI[] targetGrUri = new URI[] { new URI(targetUri) };
						GlobalRegistry targetGr = clientService.getService(targetSession, targetGrUri, GlobalRegistry.class);
						
						// get the PM URIs from the target's global registry
						List<URI> list = targetGr
								.getLocalServiceUris(targetCluster, "ProcessManager",
										ProcessManager.class.getSimpleName());
						// All URIs registered for the cluster are handed to getService together.
						URI[] targetPmUri = ArrayTools.toArray(list, URI.class);
						
						// now get an actual PM proxy
						targetPm = clientService.getService(targetSession, targetPmUri, ProcessManager.class);
						
					} catch (URISyntaxException e) {
						String msg = "The target '%s' (cluster: '%s') is not a valid URI.";
						msg = String.format(msg, targetUri, targetCluster);
						throw new ExecutionException(msg, e);
						
					} catch (ServiceNotKnownException e) {
						String msg = "Failed to resolve the target '%s' in cluster '%s'.";
						msg = String.format(msg, targetUri, targetCluster);
						throw new ExecutionException(msg, e);
					}
				}
				
				// START of the big try-catch
				
				TemplateProxy proxy = ((TemplateProxy) element);
				
				List<Template> templates = new ArrayList<Template>();
				List<TemplateStatus> templateStatuses = new ArrayList<TemplateStatus>();
				try {
					// The repository session and locale are fetched on the first template and
					// reused for the rest.
					if (session == null) {
						session = admService.getSessionToken();
						locale = admService.getActiveAgent().getLocale();
					}

					// find all required sub-templates
					List<UUID> templatesIDs = AbstractTemplateProxyAction.getSubprocessTemplates(session, repository,
							proxy.getID());
					
					if (templatesIDs.size() > 0) {
						String msg = "The template '%s' references other templates. Do you want to deploy them, too, in case they aren't deployed already?";
						msg = String.format(msg, proxy.getName());
						
						Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
						
						// Answering no deploys only the selected template. The question is asked
						// again for each selected template that has references.
						boolean includeSub = MessageDialog.openQuestion(shell, "Include subprocesses?", msg);
						if ( !includeSub) {
							// user answered NO => remove sub-templates
							templatesIDs.clear();
						}
					}
					
					// now include 'self'
					templatesIDs.add(proxy.getID());

					// copy the required info from the process repository
					for (UUID templateID : templatesIDs) {
						// templates and templateStatuses stay parallel, so index i of one belongs
						// to index i of the other, as passed to storeNewTemplates.
						Template template = repository.getTemplateManager().getTemplate(session, templateID);
						TemplateStatus status = repository.getTemplateManager().getTemplateStatus(session, templateID);
						templates.add(template);
						templateStatuses.add(status);
					}

					// use the proxy to transmit all the subtemplates at once
					CheckReport checkReport = targetPm.getTemplateManager().storeNewTemplates(
							session, ArrayTools.toArray(templates, Template.class),
							ArrayTools.toArray(templateStatuses, TemplateStatus.class), new Locale[] { locale });
					// A FAILURE report ends the whole command, so selected templates after this
					// one are not deployed.
					if (checkReport.getCheckResult() == CheckReport.ResultType.FAILURE) {
						String msg = "The process manager at '%s' declined the upload of the template(s). Check report:\n%s\n";
						msg = String.format(msg, targetUri, checkReport.getReportSummary());
						throw new ExecutionException(msg);
					}

				} catch (ExecutionException e) {
					// throw it up to the client as it is
					throw e;
					
				} catch (Exception e) {
					// Any other failure is wrapped here and also ends processing of the remaining
					// selection.
					String msg = "The template '%s' (and/or its subtemplates) could not be successfully deployed to '%s'.";
					msg = String.format(msg, proxy.getName(), targetUri);
					throw new ExecutionException(msg, e);
				}

				
				// Now also try to outdate previous versions on the target
				try {
					// process the main template first
					Collections.reverse(templates);

					// The selected template was added last, so after the reversal it is handled
					// first.
					for (Template template : templates) {
						
						// create filter for the process type of the template
						FilterFactory filterFactory = admService.getFilterFactory();
						Attribute pta = filterFactory.createAttributeFactory(Template.class).selectAttribute("getProcessType");
						Filter templateFilter = filterFactory.createComparisonFilter(pta, ComparisonOperator.EQUALS,
								template.getProcessType());

						// find all existing templates with that process type
						Set<TemplateReference> oldTemplates = targetPm.getTemplateManager().findTemplates(targetSession, templateFilter, null);
						for (TemplateReference oldTemplate : oldTemplates) {
							// don't outdate the one we've just deployed
							if (oldTemplate.getID().equals(template.getID())) {
								// IDs are compared so the template just stored is never marked
								// outdated.
								continue;
							}
							
							TemplateStatus status = targetPm.getTemplateManager().getTemplateStatus(targetSession, oldTemplate.getID());
							boolean changed = false;
							
							// update main part
							if (status.isTopLevelUsable() && !status.isOutdated(false)) {
								// Top-level and subprocess usage are outdated independently. Each
								// is set only if the template is usable in that role and not
								// already outdated there, so a status needing neither is never
								// written.
								status.setOutdated(true, false, "outdated by Deploy To command");
								changed = true;
							}
							
							// update sub part
							if (status.getUsageAsSubprocess() != ProcessConstants.TemplateUsage.NO_SUBPROCESS && !status.isOutdated(true)) {
								status.setOutdated(true, true, "outdated by Deploy To command");
								changed = true;
							}
							
							// update template status
							if (changed) {
								// lock, to update the changes
								targetPm.getTemplateManager().getAndLockTemplateStatus(session, oldTemplate.getID());
								// Unlocking runs in finally so the lock is released even when the
								// write throws.
								try {
									targetPm.getTemplateManager().setTemplateStatus(targetSession, status);
								} finally {
									targetPm.getTemplateManager().unlockTemplateStatus(session, oldTemplate.getID());
								}
							}
						}
					}
					
				} catch (Exception e) {
					// These failures occur after the new templates were already stored, and the
					// deployment is not undone.
					String msg = "The previous versions of template '%s' (and/or its subtemplates) could not be outdated at '%s'.";
					msg = String.format(msg, proxy.getName(), targetUri);
					throw new ExecutionException(msg, e);
				}
				// END of the big try-catch

				// call standard update method on browser 
				IWorkbenchPart activePart = HandlerUtil.getActivePart(event);
				// The browser is refreshed after each deployed template, not once at the end.
				if(activePart instanceof ProcessRepositoryBrowserView) {
					((ProcessRepositoryBrowserView) activePart).update(null, null);
				}

			}
		}
		
		return null;
	}

}
