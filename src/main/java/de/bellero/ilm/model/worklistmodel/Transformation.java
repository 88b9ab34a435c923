/*
 * Converts worklist data between the ILM classes of this package and the adept2 worklist model, in
 * both directions. The fromIlm methods build adept2 objects through WorklistModelFactory,
 * ExecutionFactory or constructors, and the toIlm methods create ILM objects and fill their public
 * fields from adept2 getters, using fill* helpers that set general fields before specific ones.
 * The filter methods turn ILM selection objects into adept2 Filter trees by moving an
 * AttributeFactory down to nested attributes (goDown, goDownAndCast, goDownCollection) and back
 * with goUp in a finally block, so the factory's position survives exceptions. Each add* helper
 * appends only non-null filters to a list that is then AND-combined. Leaf values are handed to the
 * sibling Transformation classes for common, filter, util, execution, globals, i18n and
 * session-management types.
 */
package de.bellero.ilm.model.worklistmodel;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.worklistmanager.WorklistUpdateManager;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.filter.Attribute;
import de.bellero.adept2.model.filter.AttributeFactory;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.worklistmodel.ADEPT2ActivityReference;
import de.bellero.adept2.model.worklistmodel.ADEPT2EBPReference;
import de.bellero.adept2.model.worklistmodel.ActivityGroupReference;
import de.bellero.adept2.model.worklistmodel.LWPActivityReference;
import de.bellero.adept2.model.worklistmodel.TLPInstanceReference;
import de.bellero.adept2.model.worklistmodel.WorklistFilters;
import de.bellero.adept2.model.worklistmodel.WorklistModelFactory;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.CollectionTools;
import de.bellero.adept2.util.ObjectTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.ilm.model.filter.AtomicAttributeFilter;
import de.bellero.ilm.model.filter.CollectionAttributeFilter;
import de.bellero.ilm.model.filter.CollectionFilter;
import de.bellero.ilm.model.filter.ContainsFilter;
import de.bellero.ilm.model.filter.MultipleCollFilter;
import de.bellero.ilm.model.filter.MultipleFilter;

import java.net.URI;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Logger;

/**
 * Holds only static methods and no fields; the one piece of state threaded through calls is the
 * position of the AttributeFactory passed into the filter methods.
 */
public class Transformation
{
  /**
   * Picks the adept2 reference class from the runtime ILM subtype and returns null for null or any
   * other subtype. AfActivityReference must be tested before AfEbpReference because toIlm fills an
   * AfActivityReference through fillAfEbpReference, so it is also an AfEbpReference; swapping the
   * tests would turn activity references into LWPActivityReference.
   */
  public static de.bellero.adept2.model.worklistmodel.ActivityReference fromIlm ( ActivityReference ar )
  {
    de.bellero.adept2.model.worklistmodel.ActivityReference ret = null;
    
    if ( ar instanceof AfActivityReference )
    {
      final AfActivityReference ilm = (AfActivityReference) ar;
      // A non-null runtimeManagerUris selects the constructor that also takes the runtime URIs and
      // the EBP type. The type is mapped by enum constant name through EBPType.valueOf, so the two
      // enums must share constant names or valueOf throws IllegalArgumentException.
      // fillAfEbpReference leaves runtimeManagerUris null when the adept2 getter returns null, so
      // a round trip picks the same constructor again.
      if ( null != ilm.runtimeManagerUris )
        ret = new ADEPT2ActivityReference ( EBPType.valueOf( ilm.type.name() ), ilm.instanceId, ilm.instanceLogId, ilm.baseTemplateId, ilm.nodeId, ilm.nodeIteration, ilm.executableComponentName, ilm.guiContextId, ilm.supportsViewOnly, ArrayTools.toArray( ilm.executionManagerUris, URI.class ), ArrayTools.toArray( ilm.runtimeManagerUris, URI.class ), de.bellero.ilm.model.common.Transformation.fromIlm ( ilm.execControlProps ), ilm.userAttributes );
      else
        ret = new ADEPT2ActivityReference ( ilm.instanceId, ilm.instanceLogId, ilm.baseTemplateId, ilm.nodeId, ilm.nodeIteration, ilm.executableComponentName, ilm.guiContextId, ArrayTools.toArray( ilm.executionManagerUris, URI.class ), de.bellero.ilm.model.common.Transformation.fromIlm ( ilm.execControlProps ), ilm.userAttributes, ilm.supportsViewOnly );
    }
    else if ( ar instanceof AfEbpReference )
    {
      final AfEbpReference ilm = (AfEbpReference) ar;
      // Uses the same runtime-URI split as the activity case, but neither LWPActivityReference
      // constructor receives the EBP type or the activity-only fields.
      if ( null != ilm.runtimeManagerUris )
        ret = new LWPActivityReference ( ilm.instanceId, ilm.instanceLogId, ilm.baseTemplateId, ilm.nodeId, ilm.nodeIteration, ArrayTools.toArray( ilm.executionManagerUris, URI.class ), ArrayTools.toArray( ilm.runtimeManagerUris, URI.class ), de.bellero.ilm.model.common.Transformation.fromIlm ( ilm.execControlProps ), ilm.userAttributes );
      else
        ret = new LWPActivityReference ( ilm.instanceId, ilm.instanceLogId, ilm.baseTemplateId, ilm.nodeId, ilm.nodeIteration, ArrayTools.toArray( ilm.executionManagerUris, URI.class ), de.bellero.ilm.model.common.Transformation.fromIlm ( ilm.execControlProps ), ilm.userAttributes );
    }
    else if ( ar instanceof AfInstanceReference )
    {
      final AfInstanceReference ilm = (AfInstanceReference) ar;
      // Instance references carry no node, type or runtime-manager data, only identity, execution
      // manager URIs, base template and user attributes.
      ret = new TLPInstanceReference ( ilm.instanceId, ilm.instanceLogId, ArrayTools.toArray( ilm.executionManagerUris, URI.class ), ilm.baseTemplateId, ilm.userAttributes );
    }
    else if ( ar instanceof GroupReference )
    {
      final GroupReference ilm = (GroupReference) ar;
      ret = new ActivityGroupReference ( ilm.groupId, ilm.groupName, ilm.groupExecutionContext, ilm.userAttributes );
    }
    return ret;
  }
  
  
  
  
  /**
   * Converts an ILM client worklist item into an adept2 ClientWorklistItem built by the factory.
   * Nested objects (agent, delegation, enquiries) go through null-safe converters, so absent ones
   * stay null. Dates other than the activation date go through fromIlmInstant. The localised
   * title, description and process names are packed into localisation data first, and
   * createLocPlugin turns that into the two maps passed near the end of the factory call.
   */
  public static de.bellero.adept2.model.worklistmodel.ClientWorklistItem fromIlm ( WorklistModelFactory wmf, ExecutionFactory ef, final ClientWorklistItem item )
  {
    final QualifiedAgent assignedAgent = ObjectTools.transformNullSafe( item.assignedAgent, de.bellero.ilm.base.sessionmanagement.Transformation::fromIlm );
    final de.bellero.adept2.model.worklistmodel.WorklistItem.Delegation currentDelegation = ObjectTools.transformNullSafe( item.currentDelegation, d -> fromIlm ( wmf, d ) );
    final Enquiry repliedEnquiry = ObjectTools.transformNullSafe( item.repliedEnquiry, e -> de.bellero.ilm.model.execution.Transformation.fromIlm ( ef, e ) );
    final Enquiry currentEnquiry = ObjectTools.transformNullSafe( item.currentEnquiry, e -> de.bellero.ilm.model.execution.Transformation.fromIlm ( ef, e ) );
    // Substitution agents are converted element by element into a Set, which matches the Set type
    // of the result; the reverse direction in toIlm builds a list.
    final Set<QualifiedAgent> substitutionFrom = CollectionTools.transformColl( item.substitutedFrom, de.bellero.ilm.base.sessionmanagement.Transformation::fromIlm );
    
    // Starts as null, and each addLocalisationData call receives the map returned by the previous
    // call, so all four localised fields end up in one value. The keys match the ones
    // fillWorklistItem reads back with i18n toIlm.
    Map<String, String> locData = null;
    
    locData = de.bellero.ilm.model.common.i18n.Transformation.addLocalisationData ( "Title", item.locTitle, locData );
    locData = de.bellero.ilm.model.common.i18n.Transformation.addLocalisationData ( "Description", item.locDesc, locData );
    locData = de.bellero.ilm.model.common.i18n.Transformation.addLocalisationData ( "ProcessTemplateName", item.locProcessTemplateName, locData );
    locData = de.bellero.ilm.model.common.i18n.Transformation.addLocalisationData ( "ProcessInstanceName", item.locProcessInstanceName, locData );
    
    // The first element of the pair (names to string sets) and the second (names to PluginData)
    // fill the two positions of createClientWorklistItem that follow the resubmission date.
    final Pair<Map<String, Set<String>>, Map<String, PluginData>> pair = de.bellero.ilm.model.common.i18n.Transformation.createLocPlugin ( wmf, locData );
    
    // activationDate is converted with toEpochMilli directly, unlike the other dates, so it must
    // be set on every incoming item or this call throws NullPointerException. fillWorklistItem
    // always sets it on the way out.
    return wmf.createClientWorklistItem ( item.id, item.worklistId, item.title, item.desc, fromIlm ( item.actRef ), item.iconId, item.groupId, item.state, item.priority, item.complexity,
        item.activationDate.toEpochMilli(), de.bellero.ilm.util.Transformation.fromIlmInstant ( item.assignmentDate ), assignedAgent, de.bellero.ilm.util.Transformation.fromIlmInstant ( item.escalationDate ), de.bellero.ilm.util.Transformation.fromIlmInstant ( item.dueDate ), item.currentEscalationLevel, item.currentDelegationLevel, currentDelegation, repliedEnquiry, currentEnquiry,
        item.processType, item.processTemplateVersion, item.processTemplateName, item.processInstanceName, item.indTitle, item.indDescription, item.indPriority, de.bellero.ilm.util.Transformation.fromIlmInstant ( item.indEscalationDate ), de.bellero.ilm.util.Transformation.fromIlmInstant ( item.indDueDate ), item.indEscalationProcId, de.bellero.ilm.util.Transformation.fromIlmInstant ( item.resubmissionDate ), pair.getFirst(), pair.getSecond(), null, null, item.userAttributes, item.indUserAttributes, substitutionFrom );
  }
  

  /**
   * Only a concrete WorklistUpdate carries item updates and user attributes. Any other
   * notification yields an empty item set and null attributes but still passes on the worklist id,
   * revisions and maximum priority.
   */
  public static de.bellero.adept2.model.worklistmodel.WorklistUpdate fromIlm ( WorklistModelFactory wmf, ExecutionFactory ef, WorklistUpdateNotification notification )
  {
    Collection<de.bellero.adept2.model.worklistmodel.WorklistItemUpdate<de.bellero.adept2.model.worklistmodel.ClientWorklistItem>> itemUpdates;
    Map<String, String> userAttributes;
    
    if ( notification instanceof WorklistUpdate )
    {
      WorklistUpdate concrNot = (WorklistUpdate) notification;
      // Each item update goes through the private converter below, wrapped by
      // ObjectTools.transformNullSafe.
      itemUpdates = CollectionTools.transformColl ( concrNot.itemUpdates, ObjectTools.transformNullSafe ( up -> fromIlm ( wmf, ef, up ) ) );
      userAttributes = concrNot.userAttributes;
    }
    else
    {
      itemUpdates = Collections.emptySet();
      userAttributes = null;
    }
    
    // The source revision is dereferenced by the revision converter, so every notification needs
    // one.
    return wmf.createWorklistUpdate ( notification.worklistId, fromIlm ( wmf, notification.sourceRevision ), notification.targetRevision, notification.maxPriority, itemUpdates, userAttributes );
  }
  
  
  /**
   * Keeps the update type unchanged and converts only the carried item.
   */
  private static de.bellero.adept2.model.worklistmodel.WorklistItemUpdate<de.bellero.adept2.model.worklistmodel.ClientWorklistItem> fromIlm ( WorklistModelFactory wmf, ExecutionFactory ef, final WorklistItemUpdate<ClientWorklistItem> update )
  {
    return new de.bellero.adept2.model.worklistmodel.WorklistItemUpdate<> ( fromIlm ( wmf, ef, update.getItemAbstract() ), update.updateType );
  }
  
  
  /**
   * Only initialisationDate and updateCount are passed on; the initInstant field that toIlm
   * derives from initialisationDate is not read here.
   */
  public static de.bellero.adept2.model.worklistmodel.WorklistRevision fromIlm ( WorklistModelFactory wmf, final WorklistRevision revision )
  {
    return wmf.createWorklistRevision ( revision.initialisationDate, revision.updateCount );
  }
  
  
  public static de.bellero.adept2.model.worklistmodel.WorklistUpdateConfiguration fromIlm ( WorklistModelFactory wmf, FilterFactory ff, final WorklistUpdateConfiguration conf )
  {
    // The boolean becomes an incremental-update threshold: notifyOnly true gives 0 and false gives
    // Integer.MAX_VALUE. toIlm reverses this with threshold < MAX_VALUE, so an adept2 threshold of
    // 5 comes back as notifyOnly true and then goes out again as 0.
    int incUpdtThreshold = conf.notifyOnly ? 0 : Integer.MAX_VALUE;
    
    // The worklist filter goes through fromWifIlm, so a null or unrecognised filter reaches the
    // factory as null.
    return wmf.createWorklistConfiguration ( conf.updateModeThreshold, conf.updateIntervals, incUpdtThreshold, fromWifIlm ( ff, conf.worklistFilter ), conf.userAttributes );
  }
  
  
  /**
   * The delegator may be null; the recipients are converted element by element into a Set.
   */
  public static de.bellero.adept2.model.worklistmodel.WorklistItem.Delegation fromIlm ( WorklistModelFactory wmf, final Delegation delegation )
  {
    QualifiedAgent delegator = ObjectTools.transformNullSafe ( delegation.delegator, de.bellero.ilm.base.sessionmanagement.Transformation::fromIlm );
    Set<QualifiedAgent> recipients = CollectionTools.transformColl ( delegation.recipients, de.bellero.ilm.base.sessionmanagement.Transformation::fromIlm );
    
    return wmf.createDelegation ( delegator, recipients, delegation.comment );
  }
  

  /**
   * Appends only a non-null result, so an absent delegation filter adds nothing to the caller's
   * conjunction.
   */
  public static void addFilter ( FilterFactory ff, AttributeFactory af, String attrName, DelegationFilter df, Collection<Filter> filters )
  {
    Filter ret = fromIlm ( ff, af, attrName, df );
    
    if ( null != ret )
      filters.add ( ret );
  }
  
  
  @SuppressWarnings ( "unchecked" )
  protected static Filter fromIlm ( FilterFactory ff, AttributeFactory af, String attrName, DelegationFilter df )
  {
    Filter ret = null;
    
    if ( df instanceof MultipleFilter )
    {
      final MultipleFilter<Delegation, DelegationFilter> mf = (MultipleFilter<Delegation, DelegationFilter>) df;
      ret = de.bellero.ilm.model.filter.Transformation.fromIlm ( ff, mf, idf -> fromIlm ( ff, af, attrName, idf ) );
    }
    else if ( df instanceof DelegationFilter.DelegationSelection )
    {
      if ( null != attrName )
        af.goDown ( attrName );
      
      // goUp in finally keeps the factory at the caller's level even if conversion throws; the
      // null test must match the one before goDown, or the factory would climb one level too far.
      try
      {
        ret = fromIlm ( ff, af, (DelegationFilter.DelegationSelection) df );
      }
      finally
      {
        if ( null != attrName )
          af.goUp();
      }
    }
    else if ( df instanceof AtomicAttributeFilter.NullComparison )
    {
      ret = de.bellero.ilm.model.filter.Transformation.fromIlm ( ff, af, attrName, (AtomicAttributeFilter.NullComparison) df );
    }
    
    return ret;
  }
  
  
  /**
   * Builds an AND of up to three sub-filters, one per non-null field of the selection; a null
   * selection yields null.
   */
  protected static Filter fromIlm ( FilterFactory ff, AttributeFactory af, DelegationFilter.DelegationSelection ds )
  {
    Filter ret = null;
    
    if ( null != ds )
    {
      final Collection<Filter> fs = new ArrayList<> ( 3 );
      
      // Delegator and recipients are nested objects, so they are passed by name and the
      // session-management converter descends into them. The comment is a plain value matched on
      // its selected attribute.
      de.bellero.ilm.base.sessionmanagement.Transformation.addFilter ( ff, af, "getDelegator", ds.delegator, fs );
      de.bellero.ilm.base.sessionmanagement.Transformation.addFilter ( ff, af, "getRecipients", ds.recipients, fs );
      de.bellero.ilm.model.filter.Transformation.addFilter ( ff, af.selectAttribute ( "getComment" ), ds.comment, fs );
      
      // Passing true AND-combines the filters; the instance-reference branch below passes false
      // for its disjunction.
      ret = ff.combineFilters ( true, fs );
    }
    
    return ret;
  }
  
  /**
   * Same append-if-non-null contract as the delegation variant, for filters over a collection of
   * delegations.
   */
  public static void addFilter ( FilterFactory ff, AttributeFactory af, String attrName, CollectionDelFilter cdf, Collection<Filter> filters )
  {
    Filter ret = fromIlm ( ff, af, attrName, cdf );
    
    if ( null != ret )
      filters.add ( ret );
  }
  
  
  @SuppressWarnings ( "unchecked" )
  protected static Filter fromIlm ( FilterFactory ff, AttributeFactory af, String attrName, CollectionDelFilter cdf )
  {
    Filter ret = null;
    
    if ( cdf instanceof ContainsFilter )
    {
      final ContainsFilter<Delegation, DelegationFilter> cf = (ContainsFilter<Delegation, DelegationFilter>) cdf;
      final Attribute attr = af.selectAttribute ( attrName );
      final AttributeFactory caf = af.getCollectionElementAttributeFactory ( attrName );
      
      ret = de.bellero.ilm.model.filter.Transformation.fromIlm ( ff, attr, cf, iuf -> fromIlm ( ff, caf, null, iuf ) );
    }
    else if ( cdf instanceof MultipleCollFilter )
    {
      final MultipleCollFilter<Delegation, CollectionDelFilter> mcf = (MultipleCollFilter<Delegation, CollectionDelFilter>) cdf;
      
      ret = de.bellero.ilm.model.filter.Transformation.fromIlm ( ff, mcf, icuf -> fromIlm ( ff, af, attrName, icuf ) );
    }
    else if ( cdf instanceof CollectionAttributeFilter )
    {
      final CollectionAttributeFilter<Delegation, ?> caf = (CollectionAttributeFilter<Delegation, ?>) cdf;
      
      // Moves into the collection so the attribute filter resolves against its elements; the
      // finally block undoes the move.
      af.goDownCollection ( attrName );
      
      try
      {
        ret = de.bellero.ilm.model.filter.Transformation.fromIlm ( ff, af, caf );
      }
      finally
      {
        af.goUp();
      }
    }
    else if ( cdf instanceof CollectionFilter.NullCollectionComparison )
    {
      ret = de.bellero.ilm.model.filter.Transformation.fromIlm ( ff, af.selectAttribute ( attrName ), (CollectionFilter.NullCollectionComparison) cdf );
    }
    
    return ret;
  }
  
  
  /**
   * Appends the reference-type filter only when one was produced.
   */
  public static void addFilter ( FilterFactory ff, Attribute attr, ActivityReferenceTypeFilter artf, Collection<Filter> filters )
  {
    Filter ret = fromIlm ( ff, attr, artf );
    
    if ( null != ret )
      filters.add ( ret );
  }
  
  
  @SuppressWarnings ( "unchecked" )
  protected static Filter fromIlm ( FilterFactory ff, Attribute attr, ActivityReferenceTypeFilter artf )
  {
    Filter ret = null;
    
    if ( artf instanceof ActivityReferenceTypeFilter.ActivityReferenceTypeComparison )
    {
      final ActivityReferenceTypeFilter.ActivityReferenceTypeComparison artc = (ActivityReferenceTypeFilter.ActivityReferenceTypeComparison) artf;
      
      ret = de.bellero.ilm.model.filter.Transformation.fromIlm ( ff, attr, artc, e -> e.getType() );
    }
    else if ( artf instanceof AtomicAttributeFilter.NullComparison )
    {
      ret = de.bellero.ilm.model.filter.Transformation.fromIlm ( ff, attr, (AtomicAttributeFilter.NullComparison) artf );
    }
    
    return ret;
  }
  
  
  /**
   * Entry point for filtering on a worklist item's activity reference; the result joins the
   * caller's list only when non-null.
   */
  public static void addArFilter ( FilterFactory ff, AttributeFactory af, String attrName, ActivityReferenceFilter arf, Collection<Filter> filters )
  {
    Filter ret = fromArIlm ( ff, af, attrName, arf );
    
    if ( null != ret )
      filters.add ( ret );
  }
  
  
  @SuppressWarnings ( "unchecked" )
  protected static <T extends ActivityReference> Filter fromArIlm ( FilterFactory ff, AttributeFactory af, String attrName, AtomicAttributeFilter<T> filter )
  {
    Filter ret = null;
    
    if ( filter instanceof MultipleFilter )
    {
      final MultipleFilter<T, ? extends AtomicAttributeFilter<T>> mf = (MultipleFilter<T, ? extends AtomicAttributeFilter<T>>) filter;
      ret = de.bellero.ilm.model.filter.Transformation.fromIlm ( ff, mf, iwif -> fromArIlm ( ff, af, attrName, iwif ) );
    }
    else if ( filter instanceof ActivityReferenceFilter.ActivityReferenceSelection )
    {
      ret = fromIlm ( ff, af, attrName, (ActivityReferenceFilter.ActivityReferenceSelection) filter );
    }
    
    return ret;
  }
  
  
  @SuppressWarnings ( { "deprecation", "unchecked" } )
  protected static <T extends WorklistItem> Filter fromIlm ( FilterFactory ff, AttributeFactory af, String attrName, ActivityReferenceFilter.ActivityReferenceSelection ars )
  {
    Collection<Filter> fs = null;
    
    if ( ars instanceof AfActivityReferenceSelection )
    {
      af.goDownAndCast ( attrName, ADEPT2ActivityReference.class );
      
      try
      {
        // Activity selections add their own fields, then the inherited EBP and instance fields,
        // all read under the ADEPT2ActivityReference cast.
        fs = new ArrayList<> ( 14 );
        final AfActivityReferenceSelection aars = (AfActivityReferenceSelection) ars;
        addAfActivityReferenceSelection ( ff, af, aars, fs );
        addAfEbpReferenceSelection ( ff, af, aars, fs );
        addAfInstanceReferenceSelection ( ff, af, aars, fs );
      }
      finally
      {
        af.goUp();
      }
    }
    else if ( ars instanceof AfEbpReferenceSelection )
    {
      af.goDownAndCast ( attrName, LWPActivityReference.class );
      
      try
      {
        fs = new ArrayList<> ( 11 );
        final AfEbpReferenceSelection aers = (AfEbpReferenceSelection) ars;
        addAfEbpReferenceSelection ( ff, af, aers, fs );
        addAfInstanceReferenceSelection ( ff, af, aers, fs );
      }
      finally
      {
        af.goUp();
      }
    }
    else if ( ars instanceof AfInstanceReferenceSelection )
    {
      // instance references may be top-level instances or EBP references, so combine both disjunctively
      final Filter[] disj = new Filter[2];
      final Class<?>[] subs = new Class<?>[]{TLPInstanceReference.class, ADEPT2EBPReference.class};
      
      for ( int i = 0; subs.length > i; i++ )
      {
        af.goDownAndCast ( attrName, subs[i] );
        
        try
        {
          fs = new ArrayList<> ( 6 );
          addAfInstanceReferenceSelection ( ff, af, (AfInstanceReferenceSelection) ars, fs );
        }
        finally
        {
          af.goUp();
        }
        
        af.goDown ( attrName );
        
        try
        {
          disj[i] = addActivityReferenceSelection ( ff, af, ars, fs );
        }
        finally
        {
          af.goUp();
        }
      }
      
      return ff.combineFilters ( false, disj );
    }
    else if ( ars instanceof GroupReferenceSelection )
    {
      af.goDownAndCast ( attrName, ActivityGroupReference.class );
      
      try
      {
        fs = new ArrayList<> ( 5 );
        addGroupReferenceSelection ( ff, af, (GroupReferenceSelection) ars, fs );
      }
      finally
      {
        af.goUp();
      }
    }
    else
    {
      fs = new ArrayList<> ( 2 );
    }
    
    // Common fields are read without a cast because getActivityReferenceType and getUserAttributes
    // are available on every reference kind.
    af.goDown ( attrName );
    
    try
    {
      return addActivityReferenceSelection ( ff, af, ars, fs );
    }
    finally
    {
      af.goUp();
    }
  }
  
  
  /**
   * Adds the reference-type and user-attribute filters to fs and returns the AND of the whole
   * list, so subtype filters the caller collected earlier become part of the same conjunction. A
   * null selection yields null and leaves fs unused.
   */
  private static < T extends WorklistItem > Filter addActivityReferenceSelection ( FilterFactory ff, AttributeFactory af, ActivityReferenceFilter.ActivityReferenceSelection ars, Collection<Filter> fs )
  {
    Filter ret = null;
    
    if ( null != ars )
    {
      addFilter ( ff, af.selectAttribute ( "getActivityReferenceType" ), ars.refType, fs );
      
      // User-attribute filters resolve relative to the attribute map, so the factory descends into
      // it and returns in finally.
      af.goDown ( "getUserAttributes" );
      
      try
      {
        de.bellero.ilm.model.common.Transformation.addFilter ( ff, af, ars.userAttributes, fs );
      }
      finally
      {
        af.goUp();
      }
      
      ret = ff.combineFilters ( true, fs );
    }
    
    return ret;
  }
  
  
  /**
   * Adds identity filters shared by instance, EBP and activity references. The execution manager
   * URIs form a collection, so they are passed by name for the util converter to handle.
   */
  private static void addAfInstanceReferenceSelection ( FilterFactory ff, AttributeFactory af, AfInstanceReferenceSelection airs, Collection<Filter> fs )
  {
    if ( null != airs )
    {
      de.bellero.ilm.util.Transformation.addFilter ( ff, af.selectAttribute ( "getInstanceID" ), airs.instanceId, fs );
      de.bellero.ilm.util.Transformation.addFilter ( ff, af.selectAttribute ( "getInstanceLogId" ), airs.instanceLogId, fs );
      de.bellero.ilm.util.Transformation.addFilter ( ff, af.selectAttribute ( "getBaseTemplateID" ), airs.baseTemplateId, fs );
      de.bellero.ilm.util.Transformation.addFilter ( ff, af, "getExecutionManagerURIs", airs.executionManagerUris, fs );
    }
  }
  
  
  private static void addAfEbpReferenceSelection ( FilterFactory ff, AttributeFactory af, AfEbpReferenceSelection aers, Collection<Filter> fs )
  {
    if ( null != aers )
    {
      // The EBP type is matched against getType, here under the cast.
      // addActivityReferenceSelection filters getActivityReferenceType without the cast when
      // refType is set.
      de.bellero.ilm.model.globals.Transformation.addFilter ( ff, af.selectAttribute ( "getType" ), aers.type, fs );
      // Node id and iteration are plain values, while runtime URIs are a collection passed by
      // name.
      de.bellero.ilm.model.filter.Transformation.addFilter ( ff, af.selectAttribute ( "getNodeID" ), aers.nodeId, fs );
      de.bellero.ilm.model.filter.Transformation.addFilter ( ff, af.selectAttribute ( "getNodeIteration" ), aers.nodeIteration, fs );
      de.bellero.ilm.util.Transformation.addFilter ( ff, af, "getRuntimeManagerURIs", aers.runtimeManagerUris, fs );
      
      // Execution control property filters resolve inside the properties object, so the factory
      // descends and returns in finally.
      af.goDown ( "getExecutionControlProperties" );
      
      try
      {
        de.bellero.ilm.model.common.Transformation.addFilter ( ff, af, aers.execControlProps, fs );
      }
      finally
      {
        af.goUp();
      }
    }
  }
  
  
  /**
   * Adds the fields only ADEPT2ActivityReference has; the caller reads them under that cast.
   */
  private static void addAfActivityReferenceSelection ( FilterFactory ff, AttributeFactory af, AfActivityReferenceSelection aars, Collection<Filter> fs )
  {
    if ( null != aars )
    {
      de.bellero.ilm.model.filter.Transformation.addFilter ( ff, af.selectAttribute ( "getExecutableComponentName" ), aars.executableComponentName, fs );
      de.bellero.ilm.model.filter.Transformation.addFilter ( ff, af.selectAttribute ( "getGUIContextID" ), aars.guiContextId, fs );
      de.bellero.ilm.model.filter.Transformation.addFilter ( ff, af.selectAttribute ( "supportsViewOnly" ), aars.supportsViewOnly, fs );
    }
  }
  
  /**
   * Group references share no fields with the other reference kinds, so only these three and the
   * common ones apply.
   */
  private static void addGroupReferenceSelection ( FilterFactory ff, AttributeFactory af, GroupReferenceSelection grs, Collection<Filter> fs )
  {
    if ( null != grs )
    {
      de.bellero.ilm.util.Transformation.addFilter ( ff, af.selectAttribute ( "getGroupId" ), grs.groupId, fs );
      de.bellero.ilm.model.filter.Transformation.addFilter ( ff, af.selectAttribute ( "getGroupName" ), grs.groupName, fs );
      de.bellero.ilm.model.filter.Transformation.addFilter ( ff, af.selectAttribute ( "getGroupExecutionContext" ), grs.groupExecutionContext, fs );
    }
  }
  
  
  /**
   * Top-level translation of a worklist filter. MultipleFilter children recurse through this
   * method. Field selections build an attribute tree, and the three predefined enums map to the
   * prebuilt top-level-instance filters. Other kinds yield null.
   */
  public static <T extends WorklistItem> Filter fromWifIlm ( FilterFactory ff, AtomicAttributeFilter<T> filter )
  {
    Filter ret = null;
    
    if ( filter instanceof MultipleFilter )
    {
      @SuppressWarnings ( "unchecked" )
      final MultipleFilter<T, ? extends AtomicAttributeFilter<T>> mf = (MultipleFilter<T, ? extends AtomicAttributeFilter<T>>) filter;
      ret = de.bellero.ilm.model.filter.Transformation.fromIlm ( ff, mf, iwif -> fromWifIlm ( ff, iwif ) );
    }
    else if ( filter instanceof WorklistItemFilter.AbstractWorklistItemSelection )
    {
      ret = fromIlm ( ff, (WorklistItemFilter.AbstractWorklistItemSelection<?>) filter );
    }
    else if ( filter instanceof WorklistItemFilter.PredefinedWorklistItemSelection )
    {
      ret = fromIlm ( ff, (WorklistItemFilter.PredefinedWorklistItemSelection) filter );
    }
    else if ( filter instanceof ClientWorklistItemFilter.PredefinedClientWorklistItemSelection )
    {
      ret = fromIlm ( ff, (ClientWorklistItemFilter.PredefinedClientWorklistItemSelection) filter );
    }
    else if ( filter instanceof AdministrativeWorklistItemFilter.PredefinedAdministrativeWorklistItemSelection )
    {
      ret = fromIlm ( ff, (AdministrativeWorklistItemFilter.PredefinedAdministrativeWorklistItemSelection) filter );
    }
    
    return ret;
  }
  
  
  @SuppressWarnings ( { "deprecation", "unchecked" } )
  protected static < T extends WorklistItem > Filter fromIlm ( FilterFactory ff, WorklistItemFilter.AbstractWorklistItemSelection<T> wis )
  {
    AttributeFactory af = null;
    Collection<Filter> fs = null;
    
    if ( wis instanceof WorklistItemFilter.WorklistItemSelection )
    {
      af = ff.createAttributeFactory ( de.bellero.adept2.model.worklistmodel.WorklistItem.class );
      fs = new ArrayList<> ( 28 );
    }
    else if ( wis instanceof ClientWorklistItemFilter.ClientWorklistItemSelection )
    {
      af = ff.createAttributeFactory ( de.bellero.adept2.model.worklistmodel.ClientWorklistItem.class );
      fs = new ArrayList<> ( 38 );
      addClientWorklistItemSelection ( ff, af, (ClientWorklistItemFilter.ClientWorklistItemSelection) wis, fs );
    }
    else if ( wis instanceof AdministrativeWorklistItemFilter.AdministrativeWorklistItemSelection )
    {
      af = ff.createAttributeFactory ( de.bellero.adept2.model.worklistmodel.AdministrativeWorklistItem.class );
      fs = new ArrayList<> ( 35 );
      addAdministrativeWorklistItemSelection ( ff, af, (AdministrativeWorklistItemFilter.AdministrativeWorklistItemSelection) wis, fs );
    }
    
    return addWorklistItemSelection ( ff, af, wis, fs );
  }
  
  
  /**
   * Adds one filter per non-null common field and AND-combines them with any subtype filters
   * already in fs. Plain values use selectAttribute. Nested objects such as the activity
   * reference, assigned agent, delegation and enquiries are passed by name so their converters can
   * move the factory themselves.
   */
  private static <T extends WorklistItem> Filter addWorklistItemSelection ( FilterFactory ff, AttributeFactory af, WorklistItemFilter.AbstractWorklistItemSelection<T> wis, Collection<Filter> fs )
  {
    Filter ret = null;
    
    if ( null != wis )
    {
      // The selection holds Instants, while the adept2 date getters work in epoch milliseconds
      // (fillWorklistItem rebuilds them with Instant.ofEpochMilli), so date comparisons are
      // converted before matching.
      final Function<Instant, Long> nullSafeEpochMilli = ObjectTools.transformNullSafe ( i -> i.toEpochMilli() );
      
      de.bellero.ilm.util.Transformation.addFilter ( ff, af.selectAttribute ( "getID" ), wis.id, fs );
      de.bellero.ilm.model.filter.Transformation.addFilter ( ff, af.selectAttribute ( "getTitle" ), wis.title, fs );
      de.bellero.ilm.model.filter.Transformation.addFilter ( ff, af.selectAttribute ( "getDescription" ), wis.desc, fs );
      de.bellero.ilm.model.filter.Transformation.addFilter ( ff, af.selectAttribute ( "getProcessType" ), wis.processType, fs );
      de.bellero.ilm.model.filter.Transformation.addFilter ( ff, af.selectAttribute ( "getProcessTemplateVersion" ), wis.processTemplateVersion, fs );
      de.bellero.ilm.model.filter.Transformation.addFilter ( ff, af.selectAttribute ( "getProcessTemplateName" ), wis.processTemplateName, fs );
      de.bellero.ilm.model.filter.Transformation.addFilter ( ff, af.selectAttribute ( "getProcessInstanceName" ), wis.processInstanceName, fs );
      addArFilter ( ff, af, "getActivityReference", wis.actRef, fs );
      de.bellero.ilm.util.Transformation.addFilter ( ff, af.selectAttribute ( "getIconID" ), wis.iconId, fs );
      de.bellero.ilm.util.Transformation.addFilter ( ff, af.selectAttribute ( "getGroupId" ), wis.groupId, fs );
      de.bellero.ilm.model.globals.Transformation.addFilter ( ff, af.selectAttribute ( "getState" ), wis.state, fs );
      de.bellero.ilm.model.filter.Transformation.addFilter ( ff, af.selectAttribute ( "getPriority" ), wis.priority, fs );
      de.bellero.ilm.model.filter.Transformation.addFilter ( ff, af.selectAttribute ( "getComplexity" ), wis.complexity, fs );
      de.bellero.ilm.model.filter.Transformation.addFilter ( ff, af.selectAttribute ( "getActivationDate" ), wis.activationDate, nullSafeEpochMilli, fs );
      de.bellero.ilm.model.filter.Transformation.addFilter ( ff, af.selectAttribute ( "getAssignmentDate" ), wis.assignmentDate, nullSafeEpochMilli, fs );
      de.bellero.ilm.model.filter.Transformation.addFilter ( ff, af.selectAttribute ( "getEscalationDate" ), wis.escalationDate, nullSafeEpochMilli, fs );
      de.bellero.ilm.model.filter.Transformation.addFilter ( ff, af.selectAttribute ( "getDueDate" ), wis.dueDate, nullSafeEpochMilli, fs );
      de.bellero.ilm.base.sessionmanagement.Transformation.addFilter ( ff, af, "getAssignedAgent", wis.assignedAgent, fs );
      de.bellero.ilm.model.filter.Transformation.addFilter ( ff, af.selectAttribute ( "getCurrentEscalationLevel" ), wis.currentEscalationLevel, fs );
      addFilter ( ff, af, "getCurrentDelegation", wis.currentDelegation, fs );
      de.bellero.ilm.model.execution.Transformation.addFilter ( ff, af, "getCurrentEnquiry", wis.currentEnquiry, fs );
      de.bellero.ilm.model.execution.Transformation.addFilter ( ff, af, "getRepliedEnquiry", wis.repliedEnquiry, fs );
      de.bellero.ilm.model.filter.Transformation.addFilter ( ff, af.selectAttribute ( "getCurrentDelegationLevel" ), wis.currentDelegationLevel, fs );
      
      // User-attribute filters resolve inside the attribute map; finally restores the root
      // position before the combine.
      af.goDown ( "getUserAttributes" );
      
      try
      {
        de.bellero.ilm.model.common.Transformation.addFilter ( ff, af, wis.userAttributes, fs );
      }
      finally
      {
        af.goUp();
      }
      
      ret = ff.combineFilters ( true, fs );
    }
    
    return ret;
  }
  
  
  /**
   * Adds client-only fields; the individual dates use the same Instant-to-milliseconds conversion
   * as the common dates.
   */
  private static void addClientWorklistItemSelection ( FilterFactory ff, AttributeFactory af, ClientWorklistItemFilter.ClientWorklistItemSelection cwis, Collection<Filter> fs )
  {
    if ( null != cwis )
    {
      final Function<Instant, Long> nullSafeEpochMilli = ObjectTools.transformNullSafe ( i -> i.toEpochMilli() );
      
      de.bellero.ilm.base.sessionmanagement.Transformation.addFilter ( ff, af, "getSubstitutedFrom", cwis.substitutedFrom, fs );
      de.bellero.ilm.util.Transformation.addFilter ( ff, af.selectAttribute ( "getWorklistID" ), cwis.worklistId, fs );
      de.bellero.ilm.model.filter.Transformation.addFilter ( ff, af.selectAttribute ( "getIndividualTitle" ), cwis.indTitle, fs );
      de.bellero.ilm.model.filter.Transformation.addFilter ( ff, af.selectAttribute ( "getIndividualDescription" ), cwis.indDescription, fs );
      de.bellero.ilm.model.filter.Transformation.addFilter ( ff, af.selectAttribute ( "getIndividualPriority" ), cwis.indPriority, fs );
      de.bellero.ilm.model.filter.Transformation.addFilter ( ff, af.selectAttribute ( "getIndividualDueDate" ), cwis.indDueDate, nullSafeEpochMilli, fs );
      de.bellero.ilm.model.filter.Transformation.addFilter ( ff, af.selectAttribute ( "getIndividualEscalationHandlingProcedureID" ), cwis.indEscalationProcId, fs );
      de.bellero.ilm.model.filter.Transformation.addFilter ( ff, af.selectAttribute ( "getResubmissionDate" ), cwis.resubmissionDate, nullSafeEpochMilli, fs );
      de.bellero.ilm.model.filter.Transformation.addFilter ( ff, af.selectAttribute ( "getIndividualEscalationDate" ), cwis.indEscalationDate, nullSafeEpochMilli, fs );
      
      // Individual user attributes are a separate map from getUserAttributes, so they are filtered
      // under their own attribute.
      af.goDown ( "getIndividualUserAttributes" );
      
      try
      {
        de.bellero.ilm.model.common.Transformation.addFilter ( ff, af, cwis.indUserAttributes, fs );
      }
      finally
      {
        af.goUp();
      }
    }
  }
  
  
  /**
   * Adds administrative-only fields. Worklist ids and delegation history are collections, handled
   * by the converters that take an attribute name; the delegation history goes through the
   * collection overload of addFilter.
   */
  private static void addAdministrativeWorklistItemSelection ( FilterFactory ff, AttributeFactory af, AdministrativeWorklistItemFilter.AdministrativeWorklistItemSelection awis, Collection<Filter> fs )
  {
    if ( null != awis )
    {
      de.bellero.ilm.util.Transformation.addFilter ( ff, af, "getWorklistIDs", awis.worklistIds, fs );
      de.bellero.ilm.model.filter.Transformation.addFilter ( ff, af.selectAttribute ( "getStaffAssignmentRule" ), awis.staffAssignmentRule, fs );
      de.bellero.ilm.model.filter.Transformation.addFilter ( ff, af.selectAttribute ( "getEscalationHandlingProcedureID" ), awis.escalationHandlingProcedureId, fs );
      de.bellero.ilm.model.filter.Transformation.addFilter ( ff, af.selectAttribute ( "getDistributionHandlingProcedureID" ), awis.distributionHandlingProcedureId, fs );
      de.bellero.ilm.model.filter.Transformation.addFilter ( ff, af.selectAttribute ( "getDelegationHandlingProcedureID" ), awis.delegationHandlingProcedureId, fs );
      addFilter ( ff, af, "getDelegationHistory", awis.delegationHistory, fs );
      de.bellero.ilm.model.execution.Transformation.addFilter ( ff, af, "getAttachedDataContext", awis.attachedDataContext, fs );
    }
  }
  
  
  /**
   * NO_TL maps to the filter excluding top-level instances and TL_ONLY to the one keeping only
   * them; null or any other constant yields null. The client and administrative enums below map
   * the same way.
   */
  protected static Filter fromIlm ( FilterFactory ff, WorklistItemFilter.PredefinedWorklistItemSelection filter )
  {
    Filter ret = null;
    
    if ( null != filter )
    {
      switch ( filter )
      {
        case NO_TL:
          ret = WorklistFilters.noTopLevelInstances ( ff );
          break;
        
        case TL_ONLY:
          ret = WorklistFilters.onlyTopLevelInstances ( ff );
          break;
        
        default:
      }
    }
    
    return ret;
  }
  
  
  /**
   * Same mapping for the client enum; toIlm(FilterFactory, Filter, ClientWorklistItemFilter)
   * reverses it by comparing with the same prebuilt filters.
   */
  protected static Filter fromIlm ( FilterFactory ff, ClientWorklistItemFilter.PredefinedClientWorklistItemSelection filter )
  {
    Filter ret = null;
    
    if ( null != filter )
    {
      switch ( filter )
      {
        case NO_TL:
          ret = WorklistFilters.noTopLevelInstances ( ff );
          break;
        
        case TL_ONLY:
          ret = WorklistFilters.onlyTopLevelInstances ( ff );
          break;
        
        default:
      }
    }
    
    return ret;
  }
  
  
  /**
   * Same mapping for the administrative enum.
   */
  protected static Filter fromIlm ( FilterFactory ff, AdministrativeWorklistItemFilter.PredefinedAdministrativeWorklistItemSelection filter )
  {
    Filter ret = null;
    
    if ( null != filter )
    {
      switch ( filter )
      {
        case NO_TL:
          ret = WorklistFilters.noTopLevelInstances ( ff );
          break;
        
        case TL_ONLY:
          ret = WorklistFilters.onlyTopLevelInstances ( ff );
          break;
        
        default:
      }
    }
    
    return ret;
  }
  
  
  
  
  public static ActivityReference toIlm ( de.bellero.adept2.model.worklistmodel.ActivityReference ar )
  {
    ActivityReference ret = null;
    
    // ADEPT2ActivityReference and TLPInstanceReference are subtypes of ADEPT2EBPReference: the
    // latter is tested first, the former told apart inside toIlm(ADEPT2EBPReference). Any
    // reference kind not listed here yields null.
    if ( ar instanceof TLPInstanceReference )
      ret = toIlm ( (TLPInstanceReference) ar );
    else if ( ar instanceof ADEPT2EBPReference )
      ret = toIlm ( (ADEPT2EBPReference) ar );
    else if ( ar instanceof ActivityGroupReference )
      ret = toIlm ( (ActivityGroupReference) ar );
    
    return ret;
  }
  
  
  /**
   * Fills the common and EBP fields through fillAfEbpReference, then the three fields specific to
   * activity references.
   */
  public static AfActivityReference toIlm ( ADEPT2ActivityReference aar )
  {
    AfActivityReference ret = fillAfEbpReference ( aar, new AfActivityReference() );
    ret.executableComponentName = aar.getExecutableComponentName();
    ret.guiContextId = aar.getGUIContextID();
    ret.supportsViewOnly = aar.supportsViewOnly();
    return ret;
  }
  
  
  /**
   * Reached for any EBP reference; activity references go to their richer converter, and other EBP
   * references fill only the EBP level.
   */
  public static AfEbpReference toIlm ( ADEPT2EBPReference aer )
  {
    AfEbpReference ret;
    
    if ( aer instanceof ADEPT2ActivityReference )
      ret = toIlm ( (ADEPT2ActivityReference) aer );
    else
      ret = fillAfEbpReference ( aer, new AfEbpReference() );
    
    return ret;
  }
  
  
  /**
   * Fills the reference type and user attributes, then every EBP field. Execution manager URIs are
   * wrapped with Arrays.asList, which gives a fixed-size list backed by the getter's array.
   * Runtime URIs become a list only when present, so a null array stays null.
   */
  protected static <T extends ADEPT2EBPReference, I extends AfEbpReference> I fillAfEbpReference ( T actRef, I ret )
  {
    fillActivityReference ( actRef, ret );
    ret.type = actRef.getType();
    ret.instanceId = actRef.getInstanceID();
    ret.instanceLogId = actRef.getInstanceLogId();
    ret.baseTemplateId = actRef.getBaseTemplateID();
    ret.executionManagerUris = Arrays.asList ( actRef.getExecutionManagerURIs() );
    ret.nodeId = actRef.getNodeID();
    ret.nodeIteration = actRef.getNodeIteration();
    ret.runtimeManagerUris = ObjectTools.transformNullSafe ( actRef.getRuntimeManagerURIs(), ArrayTools::toList );
    ret.execControlProps = de.bellero.ilm.model.common.Transformation.toIlm ( actRef.getExecutionControlProperties() );
    return ret;
  }
  
  
  public static AfInstanceReference toIlm ( TLPInstanceReference tir )
  {
    // Instance references get the common fields plus identity, base template and execution manager
    // URIs.
    AfInstanceReference ret = fillActivityReference ( tir, new AfInstanceReference() );
    ret.instanceId = tir.getInstanceID();
    ret.instanceLogId = tir.getInstanceLogId();
    ret.baseTemplateId = tir.getBaseTemplateID();
    ret.executionManagerUris = Arrays.asList ( tir.getExecutionManagerURIs() );
    return ret;
  }
  
  
  public static GroupReference toIlm ( ActivityGroupReference agr )
  {
    // Group references get the common fields plus group id, name and execution context.
    GroupReference ret = fillActivityReference ( agr, new GroupReference() );
    ret.groupId = agr.getGroupId();
    ret.groupName = agr.getGroupName();
    ret.groupExecutionContext = agr.getGroupExecutionContext();
    return ret;
  }
  
  
  /**
   * Parses the adept2 reference type string into the ILM enum and stores the user attributes
   * through a setter callback. The callback leaves the field untouched if the common converter
   * never calls it.
   */
  protected static <T extends de.bellero.adept2.model.worklistmodel.ActivityReference, I extends ActivityReference> I fillActivityReference ( T actRef, final I ret )
  {
    ret.refType = ActivityReferenceType.fromString ( actRef.getActivityReferenceType() );
    de.bellero.ilm.model.common.Transformation.toIlm ( actRef, ua -> ret.userAttributes = ua );
    return ret;
  }
  
  
  public static ClientWorklistItem toIlm ( de.bellero.adept2.model.worklistmodel.ClientWorklistItem item )
  {
    // Common item fields come first, and the user attributes must be set by then, because the
    // removal below reads them.
    final ClientWorklistItem ret = fillWorklistItem ( item, new ClientWorklistItem() );
    ret.substitutedFrom = CollectionTools.transformList ( item.getSubstitutedFrom(), de.bellero.ilm.base.sessionmanagement.Transformation::toIlm );
    ret.worklistId = item.getWorklistID();
    ret.indTitle = item.getIndividualTitle();
    ret.indDescription = item.getIndividualDescription();
    ret.indPriority = item.getIndividualPriority();
    ret.indDueDate = de.bellero.ilm.util.Transformation.toInstantPositive ( item.getIndividualDueDate() );
    ret.indEscalationProcId = item.getIndividualEscalationHandlingProcedureID();
    ret.resubmissionDate = de.bellero.ilm.util.Transformation.toInstantPositive ( item.getResubmissionDate() );
    ret.indEscalationDate = de.bellero.ilm.util.Transformation.toInstantPositive ( item.getIndividualEscalationDate() );
    de.bellero.ilm.util.Transformation.toIlm ( item.getIndividualUserAttributes(), u -> ret.indUserAttributes = u );
    
    // individual user attributes are not repeated in the general user attributes
    if ( null != ret.userAttributes && null != ret.indUserAttributes )
      ret.userAttributes.keySet().removeAll ( ret.indUserAttributes.keySet() );
    
    return ret;
  }
  
  
  public static AdministrativeWorklistItem toIlm ( de.bellero.adept2.model.worklistmodel.AdministrativeWorklistItem item, Logger logger )
  {
    // Fills the common fields, then the administrative ones. The delegation history is converted
    // element by element, and the attached data context is converted with the logger only when
    // present.
    final AdministrativeWorklistItem ret = fillWorklistItem ( item, new AdministrativeWorklistItem() );
    ret.worklistIds = Arrays.asList ( item.getWorklistIDs() );
    ret.staffAssignmentRule = item.getStaffAssignmentRule();
    ret.escalationHandlingProcedureId = item.getEscalationHandlingProcedureID();
    ret.distributionHandlingProcedureId = item.getDistributionHandlingProcedureID();
    ret.delegationHandlingProcedureId = item.getDelegationHandlingProcedureID();
    ret.delegationHistory = CollectionTools.transformList ( item.getDelegationHistory(), Transformation::toIlm );
    ret.attachedDataContext = ObjectTools.transformNullSafe ( item.getAttachedDataContext(), dc -> de.bellero.ilm.model.execution.Transformation.toIlm ( dc, logger ) );
    return ret;
  }
  
  
  public static WorklistItem toIlm ( de.bellero.adept2.model.worklistmodel.WorklistItem item )
  {
    return fillWorklistItem ( item, new WorklistItem() );
  }
  
  
  /**
   * Copies every common worklist field. Each localisable text also gets its localised form under
   * the same key that fromIlm(ClientWorklistItem) packs into localisation data. activationDate is
   * always converted with Instant.ofEpochMilli, while the optional dates go through
   * toInstantPositive.
   */
  protected static <T extends de.bellero.adept2.model.worklistmodel.WorklistItem, I extends WorklistItem> I fillWorklistItem ( T worklistItem, final I ret )
  {
    ret.id = worklistItem.getID();
    ret.title = worklistItem.getTitle();
    de.bellero.ilm.model.common.i18n.Transformation.toIlm ( worklistItem, "Title", t -> ret.locTitle = t );
    ret.desc = worklistItem.getDescription();
    de.bellero.ilm.model.common.i18n.Transformation.toIlm ( worklistItem, "Description", d -> ret.locDesc = d );
    ret.processType = worklistItem.getProcessType();
    ret.processTemplateVersion = worklistItem.getProcessTemplateVersion();
    ret.processTemplateName = worklistItem.getProcessTemplateName();
    de.bellero.ilm.model.common.i18n.Transformation.toIlm ( worklistItem, "ProcessTemplateName", ptn -> ret.locProcessTemplateName = ptn );
    ret.processInstanceName = worklistItem.getProcessInstanceName();
    de.bellero.ilm.model.common.i18n.Transformation.toIlm ( worklistItem, "ProcessInstanceName", pin -> ret.locProcessInstanceName = pin );
    // Goes through the reference dispatcher, so an unknown reference kind leaves actRef null.
    ret.actRef = toIlm ( worklistItem.getActivityReference() );
    ret.iconId = worklistItem.getIconID();
    ret.groupId = worklistItem.getGroupId();
    ret.state = worklistItem.getState();
    ret.priority = worklistItem.getPriority();
    ret.complexity = worklistItem.getComplexity();
    ret.activationDate = Instant.ofEpochMilli ( worklistItem.getActivationDate() );
    ret.assignmentDate = de.bellero.ilm.util.Transformation.toInstantPositive ( worklistItem.getAssignmentDate() );
    ret.escalationDate = de.bellero.ilm.util.Transformation.toInstantPositive ( worklistItem.getEscalationDate() );
    ret.dueDate = de.bellero.ilm.util.Transformation.toInstantPositive ( worklistItem.getDueDate() );
    ret.assignedAgent = ObjectTools.transformNullSafe ( worklistItem.getAssignedAgent(), de.bellero.ilm.base.sessionmanagement.Transformation::toIlm );
    ret.currentEscalationLevel = worklistItem.getCurrentEscalationLevel();
    ret.currentDelegation = ObjectTools.transformNullSafe ( worklistItem.getCurrentDelegation(), Transformation::toIlm );
    ret.currentEnquiry = ObjectTools.transformNullSafe ( worklistItem.getCurrentEnquiry(), de.bellero.ilm.model.execution.Transformation::toIlm );
    ret.repliedEnquiry = ObjectTools.transformNullSafe ( worklistItem.getRepliedEnquiry(), de.bellero.ilm.model.execution.Transformation::toIlm );
    ret.currentDelegationLevel = worklistItem.getCurrentDelegationLevel();
    de.bellero.ilm.model.common.Transformation.toIlm ( worklistItem, u -> ret.userAttributes = u );
    return ret;
  }
  
  
  public static ClientWorklist toIlm ( FilterFactory ff, de.bellero.adept2.model.worklistmodel.ClientWorklist cw, ClientWorklistItemFilter worklistFilter )
  {
    // Items are converted with the client item overload via the method reference; the update
    // configuration is converted with the caller's ILM filter taking precedence.
    ClientWorklist ret = fillWorklist ( cw, new ClientWorklist(), Transformation::toIlm );
    ret.clientWorklistId = cw.getClientWorklistId();
    ret.wuConf = toIlm ( ff, cw.getWorklistUpdateConfiguration(), worklistFilter );
    return ret;
  }
  
  
  /**
   * Combines the incremental-worklist data (id, liveness, closed flag, items, agent, revision)
   * with the client worklist id and update configuration from the adept2 client worklist.
   */
  public static InitialIncClientWorklistData toIlm ( FilterFactory ff, de.bellero.adept2.model.worklistmodel.ClientWorklist cw, final InitialIncWorklistData<ClientWorklistItem> iwd, ClientWorklistItemFilter worklistFilter )
  {
    InitialIncClientWorklistData ret = new InitialIncClientWorklistData();
    ret.incWlId = iwd.incWlId;
    de.bellero.ilm.util.Transformation.toIlm ( iwd.userAttributes, u -> ret.userAttributes = u );
    ret.remAliveTime = iwd.remAliveTime;
    ret.closed = iwd.closed;
    ret.setItemsFlatAbstract ( iwd.getItemsFlatAbstract() );
    ret.clientWorklistId = cw.getClientWorklistId();
    ret.worklistId = iwd.worklistId;
    ret.agent = iwd.agent;
    ret.revision = iwd.revision;
    ret.wuConf = toIlm ( ff, cw.getWorklistUpdateConfiguration(), worklistFilter );
    return ret;
  }
  
  
  /**
   * Copies the revision data and converts every item update with the client item-update overload;
   * user attributes arrive through the setter callback.
   */
  public static WorklistUpdate toIlm ( final de.bellero.adept2.model.worklistmodel.WorklistUpdate update )
  {
    final WorklistUpdate ret = new WorklistUpdate();
    ret.worklistId = update.getWorklistID();
    ret.sourceRevision = toIlm ( update.getSourceRevision() );
    ret.targetRevision = update.getTargetRevision();
    ret.maxPriority = update.getMaxPriority();
    ret.itemUpdates = CollectionTools.transformList ( update.getAll(), Transformation::toIlm );
    
    de.bellero.ilm.model.common.Transformation.toIlm ( update, u -> ret.userAttributes = u );
    
    return ret;
  }
  
  
  /**
   * Keeps the update type and converts the carried item as a client worklist item.
   */
  public static ClientWorklistItemUpdate toIlm ( de.bellero.adept2.model.worklistmodel.WorklistItemUpdate<de.bellero.adept2.model.worklistmodel.ClientWorklistItem> itemUpdate )
  {
    ClientWorklistItemUpdate ret = new ClientWorklistItemUpdate();
    ret.updateType = itemUpdate.getUpdateType();
    ret.setItemAbstract ( toIlm ( itemUpdate.getWorklistItem() ) );
    return ret;
  }
  
  
  public static Worklist<AdministrativeWorklistItem> toIlm ( de.bellero.adept2.model.worklistmodel.Worklist<? extends de.bellero.adept2.model.worklistmodel.AdministrativeWorklistItem> worklist, Logger logger )
  {
    // Each administrative item is converted with the logger, which the lambda captures.
    return fillWorklist ( worklist, new AdminWorklist(), wl -> toIlm ( wl, logger ) );
  }
  
  
  public static PlainWorklist toIlm ( de.bellero.adept2.model.worklistmodel.Worklist<? extends de.bellero.adept2.model.worklistmodel.WorklistItem> worklist )
  {
    // The cast fixes the overload to toIlm(WorklistItem), so every item gets only the common
    // fields, whatever its runtime class.
    return fillWorklist ( worklist, new PlainWorklist(), wl -> toIlm ( (de.bellero.adept2.model.worklistmodel.WorklistItem) wl ) );
  }
  
  
  /**
   * Fills id, agent and revision, then converts the flat item list with the given per-item
   * function, so the caller chooses the item subtype. User attributes are set last through the
   * callback.
   */
  protected static <T extends de.bellero.adept2.model.worklistmodel.WorklistItem, W extends Worklist<I>, I extends WorklistItem> W fillWorklist ( final de.bellero.adept2.model.worklistmodel.Worklist<T> worklist, final W ret, Function<T, I> transformation )
  {
    ret.id = worklist.getID();
    ret.agent = de.bellero.ilm.base.sessionmanagement.Transformation.toIlm ( worklist.getAgent() );
    ret.revision = toIlm ( worklist.getRevision() );
    
    final List<T> list = worklist.getWorklistItemsFlat ( true );
    ret.setItemsFlatAbstract ( CollectionTools.transformList ( list, transformation ) );
    de.bellero.ilm.model.common.Transformation.toIlm ( worklist, u -> ret.userAttributes = u );
    return ret;
  }
  
  
  public static WorklistRevision toIlm ( de.bellero.adept2.model.worklistmodel.WorklistRevision revision )
  {
    WorklistRevision ret = new WorklistRevision();
    ret.initialisationDate = revision.getInitialisationDate();
    // initInstant is derived from the epoch-millisecond initialisationDate, so both fields
    // describe the same moment; fromIlm reads only the millisecond value.
    ret.initInstant = Instant.ofEpochMilli ( ret.initialisationDate );
    ret.updateCount = revision.getUpdateCount();
    return ret;
  }
  
  
  public static WorklistUpdateConfiguration toIlm ( FilterFactory ff, de.bellero.adept2.model.worklistmodel.WorklistUpdateConfiguration conf, ClientWorklistItemFilter worklistFilter )
  {
    WorklistUpdateConfiguration ret = new WorklistUpdateConfiguration();
    ret.updateModeThreshold = conf.getUpdateModeThreshold();

    final int[] thrshlds = conf.getUpdateIntervalThresholds();
    
    // The interval map is built only when thresholds exist. For thresholds {10, 50} it holds 10 →
    // getUpdateInterval(10) and 50 → getUpdateInterval(50); with none, updateIntervals keeps
    // whatever the new object holds.
    if ( null != thrshlds && 0 < thrshlds.length )
    {
      ret.updateIntervals = new HashMap<> ( thrshlds.length );
      
      for ( int thrshld : thrshlds )
        ret.updateIntervals.put ( thrshld, conf.getUpdateInterval ( thrshld ) );
    }
    
    // Any threshold below Integer.MAX_VALUE counts as notify-only, the reverse of the 0 /
    // MAX_VALUE mapping in fromIlm.
    ret.notifyOnly = ( Integer.MAX_VALUE > conf.getIncrementalUpdateThreshold() );
    ret.worklistFilter = ObjectTools.transformNullSafe ( conf.getWorklistFilter(), f -> toIlm ( ff, f, worklistFilter ) );
    
    de.bellero.ilm.model.common.Transformation.toIlm ( conf, ua -> ret.userAttributes = ua );
    
    return ret;
  }
  
  
  public static Delegation toIlm ( final de.bellero.adept2.model.worklistmodel.WorklistItem.Delegation delegation )
  {
    // Converts the delegator directly and the recipients element by element; the comment is copied
    // as is.
    Delegation ret = new Delegation();
    ret.delegator = de.bellero.ilm.base.sessionmanagement.Transformation.toIlm ( delegation.getDelegator() );
    ret.recipients = CollectionTools.transformList ( delegation.getRecipients(), de.bellero.ilm.base.sessionmanagement.Transformation::toIlm );
    ret.comment = delegation.getComment();
    
    return ret;
  }
  
  
  public static AbsenceInformation toIlm ( WorklistUpdateManager.AbsenceInformation absence )
  {
    AbsenceInformation ret = new AbsenceInformation();
    // Both absence dates go through toInstantPositiveOrZero, unlike the item dates, which use
    // toInstantPositive.
    ret.fromDate = de.bellero.ilm.util.Transformation.toInstantPositiveOrZero ( absence.getFromDate() );
    ret.toDate = de.bellero.ilm.util.Transformation.toInstantPositiveOrZero ( absence.getToDate() );
    ret.absentee = de.bellero.ilm.base.sessionmanagement.Transformation.toIlm ( absence.getAbsentee() );
    ret.substitutionRule = absence.getSubstitutionRule();
    
    return ret;
  }
  
  
  /**
   * Recovers an ILM filter from an adept2 filter. A non-null worklistFilter from the caller is
   * returned unchanged. Otherwise the filter is compared with equals against freshly built
   * no-top-level and top-level-only filters and mapped to NO_TL or TL_ONLY. Any other filter, or a
   * null one, yields null.
   */
  public static ClientWorklistItemFilter toIlm ( FilterFactory ff, Filter filter, ClientWorklistItemFilter worklistFilter )
  {
    ClientWorklistItemFilter ret = worklistFilter;
    
    if ( null != filter && null == ret )
    {
      Filter f = WorklistFilters.noTopLevelInstances ( ff );
      
      if ( f.equals ( filter ) )
      {
        ret = ClientWorklistItemFilter.PredefinedClientWorklistItemSelection.NO_TL;
      }
      else
      {
        f = WorklistFilters.onlyTopLevelInstances ( ff );
        
        if ( f.equals ( filter ) )
          ret = ClientWorklistItemFilter.PredefinedClientWorklistItemSelection.TL_ONLY;
      }
    }
    
    return ret;
  }
}
