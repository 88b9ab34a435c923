/*
 * Shows template proxies as a multi-column tree with name and icon, process type, version, ID and
 * the number of running instances. Running counts are queried live from the process manager held
 * in pm, using targetSessiontoken. Both fields start as the local manager and session of the
 * client service. setTargetProcessManager switches them together, either back to local or to a
 * remote cluster reached by logging on through DeployToHandler.
 */
package de.bellero.adept2.ui.processrepositorybrowser;

import de.bellero.adept2.base.globalregistry.GlobalRegistry;
import de.bellero.adept2.base.service.AbortTransactionException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.ADEPT2ClientService;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.adept2.model.filter.Attribute;
import de.bellero.adept2.model.filter.ComparisonOperator;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.TemplateProxy;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.model.processmodel.defaultimplementation.DefaultInstanceStatus;
import de.bellero.adept2.ui.processrepositorybrowser.commands.DeployToHandler;
import de.bellero.adept2.ui.util.columnlayout.ColumnData;
import de.bellero.adept2.ui.util.list.ListUIComponent;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.types.Pair;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BinaryOperator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;

public class ParentReferenceTreeWidget extends ListUIComponent
{
    protected static final String COLUMN_NAME           = "Name";

    protected static final String COLUMN_VERSION        = "Version";

    protected static final String COLUMN_PROCESSTYPE    = "Processtype";

    protected static final String COLUMN_INSTANCES      = "Running Instances";

    protected static final String COLUMN_ID = "ID";

    /**
     * Process Manager which is displayed
     */
    protected ProcessManager pm;

    /**
     * Session of the current user to connect to the targetProcessManager.
     */
    protected SessionToken targetSessiontoken;

    /**
     * Service of the current user to connect to the processManager of the target cluster.
     */
    protected ADEPT2ClientService service;

    protected Logger logger = LoggerTools.getLogger( ParentReferenceTreeWidget.class );

    public ParentReferenceTreeWidget( Composite parent, int style )
    {
        // FULL_SELECTION is always added to the caller's style, so whole rows are selected.
        super( Tree.class, parent, style | SWT.FULL_SELECTION );

        // The cast requires the activator's administration service to be an ADEPT2ClientService;
        // its process manager and session form the initial, local target.
        service = (ADEPT2ClientService)Activator.getDefault().getAdministrationService();
        pm = service.getProcessManager();
        targetSessiontoken = service.getSessionToken();

        initColumns( new String[] { COLUMN_NAME, COLUMN_PROCESSTYPE, COLUMN_VERSION, COLUMN_ID, COLUMN_INSTANCES },
                new String[] { COLUMN_ID }, null, true );
    }

    /**
     * Sets the process manager to display, either the local one or the one of the given
     * target cluster.
     */
    public void setTargetProcessManager( String targetCluster, String targetUri, boolean localPm )
            throws URISyntaxException, ServiceNotKnownException, AbortTransactionException
    {
        // The local session stays in use for the service lookups and for the exceptions below,
        // even when a remote target is chosen.
        SessionToken localSession = service.getSessionToken();
        if ( localPm )
        {
            targetSessiontoken = localSession;
            pm = service.getProcessManager();
        }
        else
        {
            ExecutionException logonException = null;
            Pair<GlobalRegistry, ClientSessionFactory> targetPair = null;
            URI grUri = DeployToHandler.getDefaultGrUri( targetUri, service );
            try
            {
                // Logon failures arrive as ExecutionException and are kept, so their cause can be
                // attached to the exception thrown below.
                targetPair = DeployToHandler.logonServer( targetCluster, grUri );
            }
            catch ( ExecutionException ee )
            {
                logonException = ee;
            }

            // A null pair with no stored exception means the logon was cancelled. Both cases end
            // in AbortTransactionException and leave pm and targetSessiontoken unchanged.
            if ( targetPair == null )
            {
                // Logon to the server was aborted by cancelling or there have been exceptions.
                // We must throw an AbortTransactionException.
                AbortTransactionException ate;
                if ( logonException == null )
                {
                    String msg = "Logon to the server '%1$s' in cluster '%2$s' has been aborted.";
                    msg = String.format( msg, grUri, targetCluster );
                    ate = new AbortTransactionException( localSession, msg );
                }
                else
                {
                    String msg = "Logon to server '%1$s' in cluster '%2$s' failed.";
                    msg = String.format( msg, grUri, targetCluster );
                    // Only the cause of the ExecutionException is attached, not the wrapper
                    // itself.
                    ate = new AbortTransactionException( localSession, msg, logonException.getCause() );
                }
                throw ate;
            }

            // The remote session comes from the target's session factory for this client's URIs,
            // and getRunningInstCount uses it from now on.
            targetSessiontoken = targetPair.getSecond().getSessionToken( service.getURIs() );

            /*
             * Now that we are logged on to the server, we can determine the URI of the process
             * manager of the target cluster.
             */
            URI[] servUris = ArrayTools.toArray( grUri );
            // The registry and process manager proxies are resolved with the local session; only
            // the instance queries made through pm use the remote session.
            GlobalRegistry targetGr = service.getService( localSession, servUris, GlobalRegistry.class );
            // Asks the remote registry for the URIs of the ProcessManager service in the target
            // cluster; every returned URI is handed to the service lookup.
            List<URI> targetUris = targetGr.getLocalServiceUris( targetCluster, "ProcessManager", "ProcessManager" );

            servUris = ArrayTools.toArray( targetUris, URI.class );
            pm = service.getService( localSession, servUris, ProcessManager.class );
        }
    }

    @Override
    protected void registerColumns()
    {
        super.registerColumns();
        
        registerColumn( COLUMN_NAME, COLUMN_NAME, SWT.NONE,
                new ColumnData( 100, 1.0f ),
                new ColumnLabelProvider()
                {
                    @Override
                    public Image getImage( Object element )
                    {
                        // The icon reflects the proxy's buildtime state and flags, as computed by
                        // Images.getProxyIcon.
                        return Images.getProxyIcon( (TemplateProxy)element );
                    }

                    @Override
                    public String getText( Object element )
                    {
                        return ( (TemplateProxy)element ).getName();
                    }
                    }, null );
        registerColumn( COLUMN_VERSION, COLUMN_VERSION, SWT.NONE,
                new ColumnData(),
                new ColumnLabelProvider()
                {
                    @Override
                    public String getText( Object element )
                    {
                        return ((TemplateProxy) element).getInternalVersion();
                    }
                },
                null );

        registerColumn( COLUMN_PROCESSTYPE, COLUMN_PROCESSTYPE, SWT.NONE,
                new ColumnData(),
                new ColumnLabelProvider()
                {

                    @Override
                    public String getText( Object element )
                    {
                        return ( (TemplateReference)element ).getProcessType().toString();
                    }
                },
                null );
        registerColumn( COLUMN_ID, COLUMN_ID, SWT.NONE,
                new ColumnData(),
                new ColumnLabelProvider()
                {
                    @Override
                    public String getText( Object element )
                    {
                        return ( (TemplateProxy)element ).getID().toString();
                    }
                },
                null );
        registerColumn( COLUMN_INSTANCES, COLUMN_INSTANCES, SWT.NONE,
                new ColumnData(),
                new ColumnLabelProvider()
                {
                    @Override
                    public String getText( Object element )
                    {
                        // Runs one instance query against pm each time the text of this column is
                        // requested.
                        return getRunningInstCount( (TemplateProxy) element );
                    }
                },
                null );
    }

    /**
     * Returns the number of distinct running instances of the template in the current target, or
     * "not present" when the query throws a RuntimeException.
     */
    private String getRunningInstCount( TemplateProxy template )
    {
        Filter instanceStatus = null;
        UUID templId = template.getID();
        InstanceManager im = pm.getInstanceManager();

        FilterFactory ff = service.getFilterFactory();
        // The filter matches instances whose DefaultInstanceStatus execution status equals
        // IE_RUNNING.
        Attribute status = ff.createAttributeFactory( DefaultInstanceStatus.class )
                .selectAttribute( "getExecutionStatus" );
        instanceStatus = ff.createComparisonFilter( status, ComparisonOperator.EQUALS,
                ProcessConstants.InstanceExecutionStatus.IE_RUNNING );

        // Add all sets from the collection into one set.
        BinaryOperator<Set<UUID>> combineSets = ( s1, s2 ) ->
        {
            // Mutates and returns the first set; with a fresh HashSet as the identity in a
            // sequential stream, that set accumulates the union.
            s1.addAll( s2 );
            return s1;
        };

        int num = 0;
        String ret;
        try
        {
            // The result is a map whose value sets hold instance IDs; only the values are used.
            Collection<Set<UUID>> insts = im.findInstanceIDsOf( targetSessiontoken, new UUID[] { templId }, true, null,
                    instanceStatus ).values();
            // Taking the union before the size counts each instance once: sets {a,b} and {b,c}
            // give 3, not 4.
            num = insts.stream().reduce( new HashSet<>(), combineSets ).size();
            ret = String.valueOf( num );
        }
        catch ( RuntimeException re )
        {
            // When a cause exists, its message is preferred and the cause is what gets logged;
            // otherwise the RuntimeException itself is logged.
            Throwable t = re;
            String msg = null;
            if ( t.getCause() != null )
            {
                t = t.getCause();
                msg = t.getMessage();
            }

            // Use a generic message if there is no cause or the cause has no message.
            if ( msg == null )
            {
                msg = String.format(
                        "Find instance Ids of template with id '%s' in the process manager '%s' failed with exception '%s'.",
                        templId, pm, re.getClass().getName() );
            }
            // The failure is logged at INFO and shown as text instead of being rethrown, so a
            // failing query affects only this cell.
            logger.log( Level.INFO, msg, t );
            ret = "not present";
        }

        return ret;
    }
}
