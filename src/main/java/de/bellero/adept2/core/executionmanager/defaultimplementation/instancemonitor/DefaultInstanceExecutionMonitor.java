package de.bellero.adept2.core.executionmanager.defaultimplementation.instancemonitor;

import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.datamanager.DataManager;
import de.bellero.adept2.core.executionmanager.InstanceExecutionMonitor;
import de.bellero.adept2.core.executionmanager.defaultimplementation.DefaultExecutionManager;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.core.processmanager.TemplateManager;
import de.bellero.adept2.model.datamanagement.ArchiveDataContainer;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.SystemDataConstants;
import de.bellero.adept2.model.monitor.InstanceDataValues;
import de.bellero.adept2.model.monitor.TemplTreeDataElement;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.InstanceNode;
import de.bellero.adept2.model.processmodel.InstanceReference;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.TemplateNode;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.SerialisablePair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.SortedMap;
import java.util.UUID;
import java.util.function.Function;

/**
 * The default implementation of the service {@code InstanceExecutionMonitor}.
 * <p>
 * Delivers collected data values from instances as a data overview for a client.
 * </p>
 */
public class DefaultInstanceExecutionMonitor
extends AbstractSubService<DefaultExecutionManager>
implements InstanceExecutionMonitor {

	/**
	 * Creates a new instance execution monitor.
	 * 
	 * @param em The instantiating execution manager.
	 */
	public DefaultInstanceExecutionMonitor( final DefaultExecutionManager em ) {

		// These are the services this sub service relies on; the process manager and data manager
		// are fetched from the execution manager.
		super( new String[] {}, ArrayTools.toArray( "ProcessManager", "DataManager" ), em );
	}

	@Override
	public SerialisablePair<Collection<UUID>,Collection<TemplTreeDataElement>>
	getTemplTreeDataElemsForProcType(
			final SessionToken parentSession, final String procType,
			final UUID... virtualSysDeIdentifier
	) {

		// Every sessionActive is matched by sessionFinished in the finally block, so the parent
		// session is released on exceptions too.
		super.sessionActive( parentSession );
		try {

			final SessionToken subSession = service.createChildSession( parentSession );

			final TemplateManager tm = service.getProcessManager().getTemplateManager();
			final Map<UUID,TemplateNode> tt = tm.getTemplateTrees( subSession, procType );
			final Collection<TemplTreeDataElement> ttde =
					this.getTemplTreeDataElements( tt.values(), virtualSysDeIdentifier );
			// Copying into a LinkedHashSet keeps the iteration order of the template tree IDs.
			return new SerialisablePair<>( new LinkedHashSet<>( tt.keySet() ), ttde );

		} finally {
			super.sessionFinished( parentSession );
		}
	}

	@Override
	public Collection<TemplTreeDataElement>
	getTemplTreeDataElemsForTemplate(
			final SessionToken parentSession, final UUID templId,
			final UUID... virtualSysDeIdentifier
	) {

		super.sessionActive( parentSession );
		try {

			final SessionToken subSession = service.createChildSession( parentSession );

			final TemplateManager tm = service.getProcessManager().getTemplateManager();
			final TemplateNode tn = tm.getTemplateTree( subSession, templId );
			return this.getTemplTreeDataElements( Collections.singleton( tn ), virtualSysDeIdentifier );

		} finally {
			super.sessionFinished( parentSession );
		}
	}

	/**
	 * Create a collection of {@code TemplTreeDataElement} from the data elements in the given
	 * template trees. Additionally, if {@code virtualSysDeIdentifier} contains the identifier
	 * {@link SystemDataConstants#IDENTIFIER_ID_INSTANCE_NAME}, the returned collection will contain
	 * an additional element that represents virtual data element for the instance names.
	 * 
	 * @param tns The root nodes of the template tree.
	 * @param virtualSysDeIdentifier Zero or more virtual system data element identifier.
	 * @return A collection of unsorted {@code TemplTreeDataElement}s in all template trees given by
	 *         {@code tns}.
	 */
	protected Collection<TemplTreeDataElement>
	getTemplTreeDataElements(
			final Collection<TemplateNode> tns, final UUID... virtualSysDeIdentifier
	) {

		final ProcessModelFactory pmf = service.getProcessModelFactory();
		final ExecutionFactory ef = service.getExecutionFactory();
		final Map<TemplTreeDataElement,TemplTreeDataElement> ret = new HashMap<>();

		for( final TemplateNode tn : tns ) {
			this.addDesForTempl( tn, new ArrayList<>(), pmf, ef, ret, virtualSysDeIdentifier );
		}

		// The result is a fresh unordered set of the merged elements, independent of the working
		// map.
		return new HashSet<>( ret.keySet() );
	}

	private void
	addDesForTempl(
			final TemplateNode templNode, final ArrayList<Integer> nodeIds, final ProcessModelFactory pmf,
			final ExecutionFactory ef, final Map<TemplTreeDataElement,TemplTreeDataElement> ret, final UUID... virtualSysDeIdentifier
	) {

		for( final DataElement de1 : templNode.getDataElements() ) {

			TemplTreeDataElement ttde = ef.createTemplTreeDataElement( de1, nodeIds );
			// An element equal to one already collected is swapped for the stored instance, so
			// every template holding an equal element is added to that one instance rather than to
			// a duplicate.
			ttde = ret.computeIfAbsent( ttde, Function.identity() );
			ttde.addTemplate( templNode.getTemplate().getID(), de1 );
		}

		if( ArrayTools.contains( virtualSysDeIdentifier, SystemDataConstants.IDENTIFIER_ID_INSTANCE_NAME ) ) {

			final DataElement instNameDe = pmf.createDataElement(
					TemplTreeDataElement.SYSTEM_DATA_DE_ID.get( 0 ).intValue(), TemplTreeDataElement.SYSTEM_DATA_DE_NAME.get( 0 ),
					ProcessConstants.AdeptDataType.STRING,
					null, null, null, SystemDataConstants.IDENTIFIER_ID_INSTANCE_NAME, true, true, null, null, null );

			TemplTreeDataElement ttde = ef.createTemplTreeDataElement( instNameDe, nodeIds );
			// The virtual instance-name element is added for every template node visited, using
			// that node's path. Equal entries merge into one instance, as for ordinary data
			// elements.
			ttde = ret.computeIfAbsent( ttde, Function.identity() );
			ttde.addTemplate( templNode.getTemplate().getID(), instNameDe );
		}

		for( final Entry<Integer,TemplateNode> entry : templNode.getChildren().entrySet() ) {

			// Each child needs its own copy of the path, because sharing one list would let
			// sibling subtrees append to each other's paths. Example: root [] gives child key 3
			// the path [3], and its child key 1 gets [3, 1].
			final ArrayList<Integer> newNodeIds = (ArrayList<Integer>)nodeIds.clone();
			newNodeIds.add( entry.getKey() );
			this.addDesForTempl( entry.getValue(), newNodeIds, pmf, ef, ret, virtualSysDeIdentifier );
		}
	}

	@Override
	public Map<InstanceReference,Collection<InstanceDataValues>>
	getCurrentDataValues(
			final SessionToken parentSession, final Collection<UUID> rootTemplIds,
			final List<TemplTreeDataElement> dataElements, final Filter instFilter,
			final Filter instStatusFilter, final Map<Integer,Long> valueSizeLimits
	) {

		super.sessionActive( parentSession );
		try {

			final SessionToken subSession = service.createChildSession( parentSession );

			final InstanceManager im = service.getProcessManager().getInstanceManager();
			final Pair<Map<UUID,Map<Integer,Pair<AdeptDataType,Long>>>,Map<UUID,Map<Integer,TemplTreeDataElement>>>
			mapPair = this.getTemplMaps( dataElements, valueSizeLimits );
			final Map<UUID,Map<Integer,Pair<AdeptDataType,Long>>> templToDe = mapPair.getFirst();
			final Map<UUID,Map<Integer,TemplTreeDataElement>> templToTtde = mapPair.getSecond();

			final Collection<InstanceNode> instTrees = im.getInstanceTreesOf(
					subSession, ArrayTools.toArray( rootTemplIds, UUID.class ), ArrayTools.toArray( templToDe.keySet(), UUID.class ),
					instFilter, instStatusFilter );

			final Map<InstanceReference,Collection<InstanceDataValues>> ret;
			// With no instances, no data query is made and no second child session is created; the
			// empty map returned is immutable.
			if( !instTrees.isEmpty() ) {

				// create new child session for retrieving the data values
				final SessionToken subSession2 = service.createChildSession( parentSession );

				ret = this.getInstanceValues( subSession2, instTrees, templToDe, templToTtde );
			} else {
				ret = Collections.emptyMap();
			}

			return ret;

		} finally {
			super.sessionFinished( parentSession );
		}
	}

	/**
	 * Create two maps for the given list of {@code TemplTreeDataElement}s.<br/>
	 * The first map is used to combine the given data elements with their type and
	 * value search limit, if given, and the corresponding template ids.<br/>
	 * The second map is used to combine the given {@code TemplTreeDataElement}s with their id and
	 * the corresponding template id.
	 * 
	 * @param dataElements The data elements for which the maps are created.
	 * @param valueSizeLimits The size limits of the given data elements.
	 * @return The two maps described above.
	 */
	protected Pair<Map<UUID,Map<Integer,Pair<AdeptDataType,Long>>>,Map<UUID,Map<Integer,TemplTreeDataElement>>>
	getTemplMaps( final List<TemplTreeDataElement> dataElements, final Map<Integer,Long> valueSizeLimits ) {

		final Map<UUID,Map<Integer,Pair<AdeptDataType,Long>>> ret1 = new HashMap<>();
		final Map<UUID,Map<Integer,TemplTreeDataElement>> ret2 = new HashMap<>();

		// An index loop is needed because the position i in dataElements is the key into
		// valueSizeLimits. Example: a limit entry {2: 100} applies to the third element.
		for( int i = 0; dataElements.size() > i; i++ ) {

			final TemplTreeDataElement ttde = dataElements.get( i );
			for( final Entry<AdeptDataType,Collection<UUID>> typeMap : ttde.getTemplates().entrySet() ) {
				for( final UUID templId : typeMap.getValue() ) {

					ret1
					.computeIfAbsent( templId, t -> new HashMap<>() )
					.put( ttde.getId(), this.getTypeAndLimit( typeMap.getKey(), i, valueSizeLimits ) );
					ret2.computeIfAbsent( templId, t -> new HashMap<>() ).put( ttde.getId(), ttde );
				}
			}
		}

		return new Pair<>( ret1, ret2 );
	}

	/**
	 * Provide a pair of {@code AdeptDataType} and its value search limit, if given.<br/>
	 * The value search limit is only returned for {@code AdeptDataType.STRING} or
	 * {@code AdeptDataType.USERDEFINED}.
	 * 
	 * @param type The {@code AdeptDataType} for which the pair is retrieved.
	 * @param index The index of the entry in {@code valueSizeLimits}, whose value is returned.
	 * @param valueSizeLimits Map data element index to value search limit. Can be {@code null}.
	 * @return A pair of {@code AdeptDataType} and its value search limit.
	 */
	protected Pair<AdeptDataType,Long>
	getTypeAndLimit(
			final AdeptDataType type, final int index, final Map<Integer,Long> valueSizeLimits
	) {

		Long sizeLimit = null;
		// A null valueSizeLimits means no limits at all. Types other than STRING and USERDEFINED
		// always get a null limit, even when an entry exists for their index.
		if(
				null != valueSizeLimits && (AdeptDataType.STRING == type || AdeptDataType.USERDEFINED == type)
		) {
			sizeLimit = valueSizeLimits.get( index );
		}

		return new Pair<>( type, sizeLimit );
	}

	/**
	 * Collects the current value of the given data elements for the instances represented by the
	 * passed {@code InstanceNode}s.
	 * 
	 * @param session A session token for transaction control and session invalidation.
	 * @param instTrees The (possibly empty) instance trees for which data values shall be retrieved.
	 * @param templToDe A map connecting template IDs to the data elements of the original template which
	 *            shall be looked for data values. If no data values from a certain template shall be
	 *            collected, an empty map shall be assigned.
	 * @param templToTtde A map connecting template IDs to the data elements collected in
	 *            {@code templToDe} as {@code TemplTreeDataElement}
	 * @return A map that associates each instance, represented by an root {@code InstanceReference}
	 *         ID, with a set of {@code InstanceDataValues} for different execution paths. Each
	 *         InstanceDataValues contains the requested data elements with a set of values each.
	 */
	protected Map<InstanceReference,Collection<InstanceDataValues>>
	getInstanceValues(
			final SessionToken session, final Collection<InstanceNode> instTrees,
			final Map<UUID,Map<Integer,Pair<AdeptDataType,Long>>> templToDe,
			final Map<UUID,Map<Integer,TemplTreeDataElement>> templToTtde
	) {

		final DataManager dm = service.getDataManager();
		final ExecutionFactory ef = service.getExecutionFactory();

		final Map<UUID,Collection<UUID>> insts = this.collectRelevantInstLogIds( instTrees, templToDe.keySet() );
		final Map<UUID,ArchiveDataContainer> currentValues = dm.getDataMonitor().getCurrentDataValues(
				session, insts, templToDe );

		try {

			// The capacity of twice the number of roots keeps the map below the default load
			// factor of 0.75, so it is not rehashed while filling.
			final Map<InstanceReference,Collection<InstanceDataValues>> ret = new HashMap<>( instTrees.size() * 2 );
			Collection<? extends Collection<InstanceReference>> execPaths = null;
			for( final InstanceNode root : instTrees ) {

				final Collection<InstanceDataValues> idvs = new LinkedHashSet<>();
				ret.put( root.getInstRef(), idvs );

				// fill idvs with one IDV per execution path
				execPaths = this.createExecutionPaths( root );
				for( final Collection<InstanceReference> execPath : execPaths ) {

					final InstanceDataValues idv = ef.createInstanceDataValues( root.getInstRef(), logger );
					idvs.add( idv ); // add new path for this instance

					// process all instances of the execution path
					for( final InstanceReference current : execPath ) {

						// Instances without a data container contribute no values to this path.
						final ArchiveDataContainer dc = currentValues.get( current.getLogID() );
						if( null != dc ) {

							final UUID baseTemplId = current.getBaseTemplateId();

							// Instances whose base template has no requested elements are skipped.
							final Map<Integer,TemplTreeDataElement> templDes = templToTtde.get( baseTemplId );
							if( null != templDes && !templDes.isEmpty() ) {

								final Map<String,Serializable> inValues = dc.getInputParameterValues();

								for( final Entry<Integer,TemplTreeDataElement> ttde : templDes.entrySet() ) {

									final Serializable value;
									// The virtual instance-name element takes the instance's name.
									// All other elements are looked up among the input values by
									// their ID in string form.
									if( TemplTreeDataElement.SYSTEM_DATA_DE_ID.get( 0 ).intValue() == ttde.getKey().intValue() ) {
										value = current.getName();
									} else {
										final String deId = ttde.getKey().toString();
										value = inValues.get( deId );
									}

									idv.addValue( ttde.getValue(), value, current );
								}
							}
						}
					}
				}
			}

			return ret;

		} finally {
			// The containers are closed even if building the result throws; none of them is used
			// after this method returns.
			IoTools.closeLogged( logger, currentValues.values() );
		}
	}

	/**
	 * Collect the log IDs of all instances in the given instance trees whose base template ID is
	 * one of the given template IDs, grouped by the base template ID.
	 * 
	 * @param instNodes Provides a list of {@code InstanceNode}.
	 * @param templIds Provides a list of template IDs.
	 * @return The instance log IDs grouped by their base template ID.
	 */
	protected Map<UUID,Collection<UUID>>
	collectRelevantInstLogIds( final Collection<InstanceNode> instNodes, final Collection<UUID> templIds ) {

		final Map<UUID,Collection<UUID>> ret = new HashMap<>();
		for( final InstanceNode instNode : instNodes ) {

			this.collectRelevantInstLogIds( instNode, templIds, ret, false );
		}

		return ret;
	}

	/**
	 * Collect the log IDs of all instances in the given instance tree whose base template ID is
	 * one of the given template IDs, grouped by the base template ID.
	 * 
	 * @param instNode Provides a {@code InstanceNode}.
	 * @param templIds Provides a list of template IDs.
	 * @param ret Store the result in the map passed to this routine
	 * @param isVarParSibling indicator that this instance is the sibling of an instance that was
	 *            involved in a var par construction
	 * @return The passed map containing the instance log IDs grouped by their base template ID.
	 */
	protected Map<UUID,Collection<UUID>>
	collectRelevantInstLogIds(
			final InstanceNode instNode, final Collection<UUID> templIds,
			final Map<UUID,Collection<UUID>> ret, final boolean isVarParSibling
	) {

		final UUID baseTemplId = instNode.getInstRef().getBaseTemplateId();
		if( templIds.contains( baseTemplId ) ) {

			ret
			.computeIfAbsent( baseTemplId, i -> new HashSet<>() )
			.add( instNode.getInstRef().getLogID() );
		}

		// iterate to max child iteration
		for( final Map<Integer,InstanceNode> childIterations : instNode.getChildren().values() ) {

			// Collections.max throws NoSuchElementException on an empty set, so child entries
			// without iterations are skipped. Otherwise only the highest iteration is visited.
			if( !childIterations.isEmpty() ) {

				final int iteration = Collections.max( childIterations.keySet() ).intValue();

				final InstanceNode childNode = childIterations.get( iteration );
				this.collectRelevantInstLogIds( childNode, templIds, ret, false );
			}
		}

		// process var par branches
		if( !isVarParSibling ) {

			final Collection<InstanceNode> siblings = instNode.getVarParSiblings();
			if( null != siblings && !siblings.isEmpty() ) {

				for( final InstanceNode sibling : siblings ) {
					this.collectRelevantInstLogIds( sibling, templIds, ret, true );
				}
			}
		}

		return ret;
	}

	/**
	 * Generate the different paths an instance has travelled through (usually a list of paths
	 * containing only one path, except the instance has dealt with VarPars)
	 * 
	 * @param root An {@code InstanceNode} representing the root of some execution paths.
	 * @return A list of execution paths, i.e. ordered list of InstanceReferences.
	 */
	protected Collection<? extends Collection<InstanceReference>>
	createExecutionPaths( final InstanceNode root ) {

		// A null parents list makes appendChildren start from one empty path.
		return this.appendChildren( null, root, false );
	}

	/**
	 * Append the children of a given instance node to the given execution paths.
	 * 
	 * @param parents The parents execution path.
	 * @param node The current node for which the execution paths shall be created.
	 * @param isVarParSibling Indicates whether the current node is possibly part of a variable
	 *            parallelism sibling.
	 * @return The new execution paths with the children of the given node.
	 */
	protected ArrayList<ArrayList<InstanceReference>>
	appendChildren(
			final ArrayList<ArrayList<InstanceReference>> parents, final InstanceNode node,
			final boolean isVarParSibling
	) {

		// preprocess parents: reuse or new structure
		ArrayList<ArrayList<InstanceReference>> ret;
		// A null or empty parents list starts a single empty path, so a root without siblings
		// yields exactly one path.
		if( null == parents || parents.isEmpty() ) {

			ret = new ArrayList<>();
			ret.add( new ArrayList<>() );
		} else {
			ret = parents;
		}

		// check for variable parallelism branches at that point
		ArrayList<ArrayList<InstanceReference>> siblingParents = null;
		// Siblings are expanded only from a non-sibling node, because the recursive calls pass
		// true and a sibling must not fan out the sibling group again.
		if( !isVarParSibling ) {

			final List<InstanceNode> siblings = node.getVarParSiblings();
			if( null != siblings && !siblings.isEmpty() ) {

				// create new result structure containing elements of all ret lists
				final ArrayList<ArrayList<InstanceReference>> newRet =
						new ArrayList<>( siblings.size() * ret.size() );

				// copy the given paths for every sibling and append the sibling to these copies
				for( final InstanceNode sibling : siblings ) {

					// Every sibling extends its own copy of the current paths. Example: 2 incoming
					// paths and 3 siblings yield 6 paths.
					siblingParents = this.cloneLists( ret );
					newRet.addAll( this.appendChildren( siblingParents, sibling, true ) );
				}

				// update all execution paths for new sibling branches
				ret = newRet;
			}
		}

		// add given node to each path, if no sibling processing occurred before
		if( null == siblingParents ) {

			// The caller's path lists are changed in place, because a non-empty parents list is
			// reused as ret.
			for( final List<InstanceReference> parentPath : ret ) {
				parentPath.add( node.getInstRef() );
			}
		}

		// iterate to all last children in sub branches
		for( final Entry<Integer,SortedMap<Integer,InstanceNode>> child : node.getChildren().entrySet() ) {

			final SortedMap<Integer,InstanceNode> childIterations = child.getValue();
			// Only the highest iteration of each child is followed. The iteration map must be
			// non-empty, because lastKey throws NoSuchElementException on an empty map.
			final InstanceNode childNode = childIterations.get( childIterations.lastKey() );
			// Children are chained one after another, so every path runs through the children in
			// the order getChildren iterates them.
			ret = this.appendChildren( ret, childNode, false );
		}

		return ret;
	}

	@SuppressWarnings("unchecked")
	private ArrayList<ArrayList<InstanceReference>>
	cloneLists( final ArrayList<ArrayList<InstanceReference>> orig ) {

		// clone parents (lists and content)
		final ArrayList<ArrayList<InstanceReference>> ret =
				(ArrayList<ArrayList<InstanceReference>>)orig.clone();
		// Only the lists are copied; the InstanceReference objects remain shared between the
		// copies.
		for( int i = 0; ret.size() > i; i++ ) {
			ret.set( i, (ArrayList<InstanceReference>)ret.get( i ).clone() );
		}

		return ret;
	}
}
