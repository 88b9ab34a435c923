/*
 * Deploys the released template proxies selected in the workbench to a process manager in another
 * cluster, reached through that cluster's global registry. execute reads the target URI and
 * cluster from the command parameters, completes the URI with getDefaultGrUri, and gets a registry
 * and client session factory from logonServer, which prompts for a login once per cluster and URI
 * pair and keeps the result in the shared static cache. It then uploads each template, optionally
 * with the templates it references, marks older templates of the same process type on the target
 * as outdated, and refreshes the browser view. Failures are raised as ExecutionException and
 * reported in one error dialogue.
 */
package de.bellero.adept2.ui.processrepositorybrowser.commands;

import de.bellero.adept2.base.globalregistry.GlobalRegistry;
import de.bellero.adept2.base.security.Authentication;
import de.bellero.adept2.base.security.GlobalSecurityManager;
import de.bellero.adept2.base.service.NameResolution;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.ADEPT2ClientService;
import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;
import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.adept2.core.processmanager.ProcessManagerTools;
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
import de.bellero.adept2.ui.login.LoginDialogue;
import de.bellero.adept2.ui.processrepositorybrowser.Activator;
import de.bellero.adept2.ui.processrepositorybrowser.actions.AbstractTemplateProxyAction;
import de.bellero.adept2.ui.processrepositorybrowser.views.ProcessRepositoryBrowserView;
import de.bellero.adept2.ui.statushandling.WhiteErrorDialogue;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.types.Pair;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * This command deploys a selected Template Proxy to a remote Process Manager.
 * 
 * 
 */
public class DeployToHandler extends AbstractHandler {

    /**
     * Successful logins keyed by (cluster, registry URI). The map is static, so all handler
     * instances share it and it lasts across command executions. Only a successful authentication
     * is stored, so a cancelled or failed login prompts again on the next call.
     */
    protected final static Map<Pair<String, URI>, Pair<GlobalRegistry, ClientSessionFactory>> csfCache = new HashMap<>();


    /**
     * Completes a target string into a global registry URI. A string whose second-to-last segment
     * is GlobalRegistry is kept as it is. Any other string gets the resolved hierarchical
     * GlobalRegistry name concatenated directly onto it, with no separator added.
     */
    public static URI getDefaultGrUri(String uriString, NameResolution nr) throws URISyntaxException
    {
        // Append default Global Registry name if not defined.
        String[] names = uriString.split("/");
        if(names.length < 3 || !"GlobalRegistry".equals(names[names.length - 2]))
            uriString = uriString + nr.getHierarchicalInstanceName("GlobalRegistry", "GlobalRegistry");

        return new URI(uriString);
    }


    /**
     * Returns the target registry and client session factory for a cluster and registry URI. The
     * pair is taken from csfCache when present; otherwise a login dialogue is shown against the
     * target's security manager. Returns null when the dialogue is cancelled, and throws
     * ExecutionException on failed authentication or an unknown service. It must run on the UI
     * thread, because it relies on Display.getCurrent().
     */
    public static Pair<GlobalRegistry, ClientSessionFactory> logonServer(String targetCluster, URI grUri) throws ExecutionException
    {
        ArgChecks.notNull(targetCluster, "targetCluster");
        ArgChecks.notNull(grUri, "grUri");

        Shell shell = Display.getCurrent().getActiveShell();
        ADEPT2ClientService clientService = Activator.getDefault().getFullService();

        List<URI> targetUris = null;
        URI[] targetUri = null;

        Pair<String, URI> pair = new Pair<String, URI>(targetCluster, grUri);
        Pair<GlobalRegistry, ClientSessionFactory> targetPair;
        if(!csfCache.containsKey(pair))
        {
            SessionToken localSession = clientService.getSessionToken();
            try
            {
                // connect to target
                targetUri = ArrayTools.toArray(grUri);
                // The registry is reached through the local session. Its OrgModelManager URIs in
                // the target cluster lead to the security manager that the login dialogue
                // authenticates against.
                GlobalRegistry targetGr = clientService.getService(localSession, targetUri, GlobalRegistry.class);
                targetUris = targetGr.getLocalServiceUris(targetCluster, "OrgModelManager", "OrgModelManager");
                targetUri = ArrayTools.toArray(targetUris, URI.class);

                GlobalSecurityManager globalSecurityManager = clientService.getService(localSession, targetUri,
                        OrgModelManager.class).getGlobalSecurityManager();

                String diaName = String.format("Authenticate in '%1$s' for '%2$s'", pair.getFirst(), pair.getSecond());

                // Internal application name passed to the dialogue: the product's application ID
                // without its last dot-separated part. For example, "a.b.app" gives "a.b". An ID
                // without a dot, or no application at all, leaves it null.
                String app = Platform.getProduct().getApplication();
                String intAppName = null;
                if(null != app)
                {
                    int pos = app.lastIndexOf('.');
                    if(-1 < pos)
                        intAppName = app.substring(0, pos);
                }

                LoginDialogue dialogue = new LoginDialogue(shell, (Authentication) globalSecurityManager, diaName, intAppName);
                dialogue.setMultipleOrgPositionSelectionEnabled(false);

                // A return code of 1 makes the method return null, which execute treats as a
                // cancelled login. Any other code goes on to check whether authentication
                // succeeded.
                if(1 != dialogue.open())
                {
                    if(dialogue.wasAuthenticationSuccessful())
                    {
                        targetPair = new Pair<GlobalRegistry, ClientSessionFactory>(targetGr, dialogue.getClientSessionFactory());
                        csfCache.put(pair, targetPair);
                    }
                    else
                    {
                        String msg = "Failed to authenticate at the target '%1$s' (cluster: '%2$s').";
                        msg = String.format(msg, Arrays.toString(targetUri), targetCluster);
                        throw new ExecutionException(msg);
                    }
                }
                else
                    return null;
            }
            catch(ServiceNotKnownException ex)
            {
                // Covers any lookup in the try block that throws it: the registry itself, its
                // service URIs or the OrgModelManager.
                String msg = "Failed to resolve the target '%1$s' in cluster '%2$s'.";
                msg = String.format(msg, grUri, targetCluster);
                throw new ExecutionException(msg, ex);
            }
        }
        else
        {
            targetPair = csfCache.get(pair);
        }
        return targetPair;
    }


    /**
     * @see org.eclipse.core.commands.AbstractHandler#execute(org.eclipse.core.commands.ExecutionEvent)
     */
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException
    {
        Shell shell = Display.getCurrent().getActiveShell();
        // targetUri is reassigned as the work progresses, first to the registry URI and then to
        // the process manager URIs. Its first entry names the target in error messages.
        URI[] targetUri = null;
        String targetCluster = null;
        String paramTargetUri = null;

        try
        {
            // Throws ExecutionException when the event carries no selection, and the outer catch
            // reports it like any other failure. A non-structured selection ends the command
            // silently.
            ISelection selection = HandlerUtil.getCurrentSelectionChecked(event);
            if(!(selection instanceof IStructuredSelection))
                return null;

            // read parameter:
            paramTargetUri = event.getParameter("targetUri");
            // A missing or empty targetUri fails before any element is examined. This exception
            // has no cause, so the outer catch shows its generic text instead of this message.
            if(!StringTools.hasValue(paramTargetUri))
            {
                String msg = "The parameter '%s' must not be null or empty.";
                msg = String.format(msg, "targetUri");
                throw new ExecutionException(msg);
            }

            ADEPT2ClientService clientService = Activator.getDefault().getFullService();
            Locale locale = clientService.getActiveAgent().getLocale();
            ProcessRepository repository = null;

            SessionToken localSession = null;
            ProcessManager targetPm = null;
            SessionToken targetSession = null;


            // Each element goes through login, upload, outdating and refresh on its own. A failure
            // in one element aborts the loop: later elements are not deployed, while elements
            // already handled stay deployed.
            for(Object element : (IStructuredSelection) selection)
            {
                if(!(element instanceof TemplateProxy))
                    continue;

                // Non-released proxies are skipped with a warning, and the remaining selected
                // elements are still processed.
                if(!((TemplateProxy) element).getBuildtimeState().equals(ProcessConstants.TemplateBuildtimeState.RELEASED))
                {
                    String msg = "The template '%1$s' is not in state RELEASED and therefore cannot be deployed.";
                    msg = String.format(msg, ((TemplateProxy) element).getName());
                    MessageDialog.openWarning(shell, "Deployment disabled", msg);
                    continue;
                }

                // read parameter:
                targetCluster = event.getParameter("targetCluster");

                // TODO: allow new targets?
                Pair<GlobalRegistry, ClientSessionFactory> targetPair;
                // getDefaultGrUri and logonServer run for every element. After the first
                // successful login the pair comes from the cache, so later elements do not prompt
                // again.
                try
                {
                    // if no uri define, append the default gr name
                    URI grUri = getDefaultGrUri(paramTargetUri, clientService);

                    // If the process manager lookup below fails before targetUri is reassigned,
                    // this registry URI is the one the error message names.
                    targetUri = ArrayTools.toArray(grUri);

                    // logonServer() displays the dialogue or uses a cached Pair for the selected target
                    targetPair = logonServer(targetCluster, grUri);
                }
                catch(URISyntaxException ex)
                {
                    String msg = "The target '%1$s' (cluster: '%2$s') is not a valid URI.";
                    msg = String.format(msg, paramTargetUri, targetCluster);
                    throw new ExecutionException(msg, ex);
                }

                // the login dialogue has been cancelled
                if(targetPair == null)
                    return null;

                // The local session is fetched once, by the first element that gets this far, and
                // reused for the rest.
                if(localSession == null)
                    localSession = clientService.getSessionToken();

                try
                {
                    List<URI> targetUris;
                    // Process manager URIs come from the target registry held in the pair, while
                    // the service itself is fetched through the local session.
                    targetUris = targetPair.getFirst().getLocalServiceUris(targetCluster, "ProcessManager", "ProcessManager");
                    targetUri = ArrayTools.toArray(targetUris, URI.class);
                    targetPm = clientService.getService(localSession, targetUri, ProcessManager.class);

                    // TODO: is a local client session factory necessary?
                    repository = clientService.getProcessRepository();
                    targetSession = targetPair.getSecond().getSessionToken(repository.getURIs());
                }
                catch(ServiceNotKnownException ex)
                {
                    String msg = "Failed to resolve the target '%1$s' in cluster '%2$s'.";
                    msg = String.format(msg, targetUri[0], targetCluster);
                    throw new ExecutionException(msg, ex);
                }

                TemplateProxy proxy = ((TemplateProxy) element);

                List<Template> templates = new ArrayList<Template>();
                List<TemplateStatus> templateStatuses = new ArrayList<TemplateStatus>();

                try
                {
                    List<UUID> templatesIDs = AbstractTemplateProxyAction.getSubprocessTemplates(localSession, repository, proxy.getID());

                    // The user is asked only when referenced templates exist. Declining clears the
                    // list, so only the selected template is sent.
                    if(templatesIDs.size() > 0)
                    {
                        String msg = "The template '%1$s' references other templates. Do you want to deploy them, too, in case they are not deployed already?";
                        msg = String.format(msg, proxy.getName());
                        boolean includeSub = MessageDialog.openQuestion(shell, "Include subprocesses?", msg);

                        if(!includeSub)
                            templatesIDs.clear();
                    }
                    // The selected template is appended last, so it ends up last in templates and
                    // templateStatuses. The two lists stay index-aligned for the upload.
                    templatesIDs.add(proxy.getID());

                    for(UUID templateID : templatesIDs)
                    {
                        // collect information for the template with the given ID
                        Template template = repository.getTemplateManager().getTemplate(localSession, templateID);
                        TemplateStatus status = repository.getTemplateManager().getTemplateStatus(localSession, templateID);
                        templates.add(template);
                        templateStatuses.add(status);
                    }

                    CheckReport checkReport = targetPm.getTemplateManager().storeNewTemplates(targetSession,
                            ArrayTools.toArray(templates, Template.class), ArrayTools.toArray(templateStatuses, TemplateStatus.class),
                            new Locale[] { locale });

                    // A declined upload throws ExecutionException, which is a checked exception
                    // and so passes the RuntimeException catch below untouched. It has no cause,
                    // so the user sees the generic failure text rather than this report.
                    if(!ProcessManagerTools.templatesStored(checkReport, targetPm))
                    {
                        String msg = "The process manager at '%1$s' declined the upload of the template(s). Check report:\n%2$s\n";
                        msg = String.format(msg, targetUri[0], checkReport.getReportSummary());
                        throw new ExecutionException(msg);
                    }
                }
                catch(RuntimeException ex)
                {
                    // Runtime failures while reading or uploading templates are wrapped with the
                    // template name and target. The outer catch then shows this wrapper's message.
                    String msg = "The template '%1$s' (and/or its subtemplates) could not be successfully deployed to '%2$s'.";
                    msg = String.format(msg, proxy.getName(), targetUri[0]);
                    throw new ExecutionException(msg, ex);
                }

                // set old versions to outdated
                try
                {
                    // reverse order to begin with outer templates
                    Collections.reverse(templates);

                    // get information for all templates on the target server
                    for(Template template : templates)
                    {
                        // find old versions of this template
                        FilterFactory ff = clientService.getFilterFactory();
                        // Finds every template on the target with the same process type as the
                        // uploaded one. All of them except the new one itself are treated as older
                        // versions.
                        Attribute type = ff.createAttributeFactory(Template.class).selectAttribute("getProcessType");
                        Filter templateFilter = ff.createComparisonFilter(type, ComparisonOperator.EQUALS, template.getProcessType());
                        Set<TemplateReference> oldTemplates = targetPm.getTemplateManager().findTemplates(targetSession, templateFilter,
                                null);

                        // set all versions of this template on the server to outdated
                        for(TemplateReference oldTemplate : oldTemplates)
                        {
                            // dont outdate the new release
                            if(oldTemplate.getID().equals(template.getID()))
                                continue;

                            TemplateStatus status = targetPm.getTemplateManager().getTemplateStatus(targetSession, oldTemplate.getID());
                            boolean changed = false;

                            // toplevel use
                            if(status.isTopLevelUsable() && !status.isOutdated(false))
                            {
                                // Top-level use and subprocess use are outdated independently. The
                                // second argument tells them apart, paired with the same flag in
                                // isOutdated. A status is written back only if at least one of
                                // them changed; for example, a template already outdated for both
                                // uses is left alone.
                                status.setOutdated(true, false, "outdated by Deploy To command");
                                changed = true;
                            }
                            // use as subprocess
                            if(!(ProcessConstants.TemplateUsage.NO_SUBPROCESS == status.getUsageAsSubprocess()) && !status.isOutdated(true))
                            {
                                status.setOutdated(true, true, "outdated by Deploy To command");
                                changed = true;
                            }

                            if(changed)
                            {
                                // lock and persist old template status
                                targetPm.getTemplateManager().getAndLockTemplateStatus(targetSession, oldTemplate.getID());
                                // The unlock sits in finally so the lock taken just above is
                                // released even when the write throws.
                                try
                                {
                                    targetPm.getTemplateManager().setTemplateStatus(targetSession, status);
                                }
                                finally
                                {
                                    // do not forget to unlock again, and again:
                                    targetPm.getTemplateManager().unlockTemplateStatus(targetSession, oldTemplate.getID());
                                }
                            }
                        }
                    }
                }
                catch(Exception ex)
                {
                    // Failures here are reported separately from the upload, which has already
                    // succeeded by this point.
                    String msg = "The previous versions of template '%1$s' (and/or its subtemplates) could not be outdated at '%2$s'.";
                    msg = String.format(msg, proxy.getName(), targetUri[0]);
                    throw new ExecutionException(msg, ex);
                }

                // refresh source tree
                IWorkbenchPart activePart = HandlerUtil.getActivePart(event);
                // Refreshes only when the browser view is the active part, and does so once per
                // deployed element.
                if(activePart instanceof ProcessRepositoryBrowserView)
                    ((ProcessRepositoryBrowserView) activePart).update(null, null);
            }
            return null;
        }
        catch(ExecutionException ee)
        {
            // The dialogue shows the cause's message when there is a cause. An ExecutionException
            // without a cause, or a cause whose message is null, shows the generic text instead.
            // In the first case the exception itself is passed as the detail.
            Throwable t = ee;
            String msg = null;
            if(t.getCause() != null)
            {
                t = t.getCause();
                msg = t.getMessage();
            }

            if(msg == null)
                msg = "An exception occurred when trying to deploy templates to a remote process manager.";

            WhiteErrorDialogue.openError(shell, "Deploying template(s) failed", msg, t);
        }
        return null;
    }


}
