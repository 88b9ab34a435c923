/*
 * Runs as an Eclipse background job that asks the template manager for templates matching a status
 * filter and hands the result to a callback. The filter ANDs three equality comparisons on
 * TemplateStatus attributes named "isOutdated" and "isInstantiable". The found references are
 * grouped by process type. The job then builds a display list of sorted process type names
 * followed by sorted references that have no process type. The callback receives that list and the
 * grouping map only if the job was not cancelled at any of the three checkpoints.
 */
package de.bellero.adept2.ui.instancedataview.actions;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.ModellingClientService;
import de.bellero.adept2.core.processmanager.TemplateManager;
import de.bellero.adept2.model.filter.Attribute;
import de.bellero.adept2.model.filter.AttributeFactory;
import de.bellero.adept2.model.filter.ComparisonOperator;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.model.processmodel.TemplateReferenceComparator;
import de.bellero.adept2.model.processmodel.TemplateStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Retrieves a list of instantiable templates from a given ModellingClientService.
 */
public class RetrieveTemplates extends Job {

    /**
     * Receives the display list and the map from process type to its references; run() calls it on
     * the job's worker thread, so any widget access inside it has to be passed to the display
     * thread.
     */
    protected final BiConsumer<List<Object>, Map<String, Collection<TemplateReference>>> setData;
    protected final TemplateManager tm;
    protected final FilterFactory ff;
    protected final SessionToken session;

    /**
     * Creates a new job to retrieve the list of instantiable templates from the server for a given
     * {@link ModellingClientService} and to pass the result to the given target.
     *
     * @param mcs
     *            {@link ModellingClientService} for which the list of instantiable templates is to be requested
     * @param setData
     *            target to be called with the list of displayed entities and the template map retrieved from the server
     */
    public RetrieveTemplates( ModellingClientService mcs,
                              BiConsumer<List<Object>, Map<String, Collection<TemplateReference>>> setData ) {
        // The name is shown in the progress UI; setUser(true) marks the job as user-initiated so
        // its progress is shown to the user.
        super( "Search instantiable templates" );
        this.setData = setData;
        setUser( true );
        setPriority( Job.LONG );
        // The template manager, filter factory and session are read once here, so mcs must already
        // be connected and usable when the job is constructed.
        tm = mcs.getProcessManager().getTemplateManager();
        ff = mcs.getFilterFactory();
        session = mcs.getSessionToken();
    }

    @Override
    protected IStatus run( IProgressMonitor monitor ) {
        // The amount of work is unknown, so progress is shown as indeterminate.
        monitor.beginTask( "Searching templates", IProgressMonitor.UNKNOWN );
        AttributeFactory afTplStat = ff.createAttributeFactory( TemplateStatus.class );
        Attribute outdated = afTplStat.selectAttribute( "isOutdated", new Serializable[] { Boolean.FALSE } );
        Attribute outdatedSub = afTplStat.selectAttribute( "isOutdated", new Serializable[] { Boolean.TRUE } );
        Attribute instantiable = afTplStat.selectAttribute( "isInstantiable", new Serializable[] { Boolean.FALSE } );

        Filter templateStatusFilter = null;
        List<Filter> filters = new ArrayList<Filter>( 3 );
        filters.add( ff.createComparisonFilter( outdated, ComparisonOperator.EQUALS, Boolean.FALSE ) );
        filters.add( ff.createComparisonFilter( outdatedSub, ComparisonOperator.EQUALS, Boolean.FALSE ) );
        filters.add( ff.createComparisonFilter( instantiable, ComparisonOperator.EQUALS, Boolean.TRUE ) );
        // All three comparisons must hold for a template to pass.
        templateStatusFilter = ff.createAndFilter( filters.toArray( new Filter[filters.size()] ) );

        Set<TemplateReference> templateReferences = tm.findTemplates( session, null, templateStatusFilter );

        monitor.subTask( "Retrieving template list from server" );
        // Cancellation is checked only between steps; the server call itself cannot be interrupted
        // from here.
        if ( monitor.isCanceled() ) {
            return Status.CANCEL_STATUS;
        }
        // group template references by process type; those without one are sorted separately
        List<TemplateReference> allTemplates = new ArrayList<TemplateReference>( templateReferences );

        if ( monitor.isCanceled() ) {
            return Status.CANCEL_STATUS;
        }


        // Mixed list: process type strings come first, then TemplateReference objects without a
        // type.
        List<Object> tVInput = new ArrayList<Object>();
        Map<String, Collection<TemplateReference>> templs = new HashMap<>();
        List<TemplateReference> tVInput2 = new ArrayList<TemplateReference>();

        for ( TemplateReference tr : allTemplates ) {
            String procType = tr.getProcessType();
            if ( procType != null && procType.length() > 0 ) {

                // Only the first reference of a type creates its set and adds the name, so each
                // type appears once in the display list.
                if ( !templs.containsKey( procType ) ) {
                    templs.put( procType, new HashSet<TemplateReference>() );
                    tVInput.add( procType );
                }

                templs.get( procType ).add( tr );
            } else {
                // Null and empty process types are both treated as having no type.
                tVInput2.add( tr );
            }
        }

        // Natural order is applied while the list still holds only strings, so the references
        // appended next never take part in the String comparison. Example: types "Order", "Claim",
        // "Order" plus one untyped reference gives ["Claim", "Order", ref], with Order mapped to
        // two references.
        tVInput.sort( null );
        tVInput.addAll( TemplateReferenceComparator.getSortedTemplRefs( tVInput2 ) );

        if ( monitor.isCanceled() ) {
            return Status.CANCEL_STATUS;
        }

        // Reached only when no cancellation was seen; a cancelled job never calls setData.
        setData.accept( tVInput, templs );
        monitor.done();
        return Status.OK_STATUS;
    }
}
