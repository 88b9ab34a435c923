/*
 * Converts process models between two forms: the plain field-based objects of this package
 * (templates, instances, nodes, edges, parameters, statuses) and the interface-based model built
 * through ProcessModelFactory. It also turns selection-style filter descriptions into Filter
 * trees. The fromIlm methods convert nested parts first (parameters, nodes, edges, localisation
 * data) and then pass everything to one factory create call. The toIlm methods read getters, sort
 * collections with the comparators so output order is stable, and leave optional fields null when
 * they are empty or false. The filter methods move a shared AttributeFactory cursor down and back
 * up around nested attributes, pairing each goDown with a goUp in a finally block.
 */
package de.bellero.ilm.model.processmodel;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.processmanager.filter.InstanceNodeStatesFilter;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.CommonModelFactory;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.tools.ParameterComparator;
import de.bellero.adept2.model.filter.Attribute;
import de.bellero.adept2.model.filter.AttributeFactory;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ActivityConstants.ActivityModelEntityType;
import de.bellero.adept2.model.globals.ActivityConstants.LocallyOverrideableActivityAttribute;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.DataElementComparator;
import de.bellero.adept2.model.processmodel.DecStatementComparator;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.NodeComparator;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.StructuredDataEdge;
import de.bellero.adept2.model.processmodel.StructuredDataEdgeComparator;
import de.bellero.adept2.model.processmodel.StructuredEdge;
import de.bellero.adept2.model.processmodel.StructuredEdgeComparator;
import de.bellero.adept2.model.processmodel.VariableParallelismEBP;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.CollectionTools;
import de.bellero.adept2.util.ObjectTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.Triple;
import de.bellero.ilm.model.common.ActivityConfExtension;
import de.bellero.ilm.model.common.AfConfiguration;
import de.bellero.ilm.model.filter.AtomicAttributeFilter.NullComparison;
import de.bellero.ilm.model.filter.CollectionAttributeFilter;
import de.bellero.ilm.model.filter.CollectionFilter.NullCollectionComparison;
import de.bellero.ilm.model.filter.ContainsFilter;
import de.bellero.ilm.model.filter.MultipleCollFilter;
import de.bellero.ilm.model.filter.MultipleFilter;
import de.bellero.ilm.model.globals.NodeStateFilter.NodeStateComparison;
import de.bellero.ilm.model.processmodel.DataElementFilter.DataElementSelection;
import de.bellero.ilm.model.processmodel.EbpInstanceReferenceFilter.EbpInstanceReferenceSelection;
import de.bellero.ilm.model.processmodel.InstanceFilter.InstanceSelection;
import de.bellero.ilm.model.processmodel.InstanceStatusFilter.InstanceStatusSelection;
import de.bellero.ilm.model.processmodel.NodeFilter.NodeSelection;
import de.bellero.ilm.model.processmodel.ProcessModelParameterFilter.ProcessModelParameterSelection;
import de.bellero.ilm.model.processmodel.StructuralDataEdgeFilter.StructuralDataEdgeSelection;
import de.bellero.ilm.model.processmodel.TemplateFilter.TemplateSelection;

import java.net.URI;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Function;

/**
 * Has only static methods and no fields. Calls share no state except the FilterFactory and
 * AttributeFactory passed through the filter methods, and the AttributeFactory keeps a cursor
 * position.
 */
public class Transformation {

	/**
	 * Builds a factory template from a transfer template. Configuration parts and the supervisor
	 * are converted first. Parameter and data element sets are converted only when their source
	 * maps exist; otherwise null is passed on. Nodes and edges are always converted. The three
	 * localised texts are bundled into plugin data before the single createTemplate call.
	 */
	public static de.bellero.adept2.model.processmodel.Template fromIlm(ProcessModelFactory pmf, Template templ) {
		ConfigurationDescription confDesc = ObjectTools.transformNullSafe(templ.confEntries, e -> de.bellero.ilm.model.common.Transformation.fromIlm(pmf, e));
		// The cast requires pmf to also implement CommonModelFactory; a factory that does not
		// would fail here with a ClassCastException. The same cast is used for the test
		// configuration below.
		Configuration conf = ObjectTools.transformNullSafe(templ.confValues, v -> de.bellero.ilm.model.common.Transformation.fromIlm((CommonModelFactory) pmf, v));
		Configuration testConf = ObjectTools.transformNullSafe(templ.testConfValues,
				v -> de.bellero.ilm.model.common.Transformation.fromIlm((CommonModelFactory) pmf, v));
		QualifiedAgent supervisor = de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(templ.supervisor);

		// Stays null, rather than an empty set, when the source has no input parameter map, so the
		// factory receives null for an absent map.
		Set<de.bellero.adept2.model.processmodel.ProcessModelParameter> inParams = null;
		if (templ.inParams != null) {
			inParams = CollectionTools.transformColl(templ.inParams.values(), p -> fromIlm(pmf, p));
		}
		Set<de.bellero.adept2.model.processmodel.ProcessModelParameter> outParams = null;
		if (templ.outParams != null) {
			outParams = CollectionTools.transformColl(templ.outParams.values(), p -> fromIlm(pmf, p));
		}

		// The node helper returns three parts that are unpacked into separate createTemplate
		// arguments: the node objects, structural data keyed by node id, and disabled connector
		// lists keyed by node id. The template id is passed down as the parent id for embedded
		// processes inside the nodes.
		Triple<Collection<de.bellero.adept2.model.processmodel.Node>, Map<Integer, ProcessModelFactory.StructuralNodeData>, Map<Integer, List<Integer>>> nodes = fromIlm(pmf,
				templ.nodes.values(), templ.id);

		Collection<de.bellero.adept2.model.processmodel.DataElement> dataElements = null;
		if (templ.dataElements != null) {
			dataElements = CollectionTools.transformColl(templ.dataElements.values(), de -> fromIlm(pmf, de));
		}

		Set<StructuredEdge> edges = CollectionTools.transformColl(templ.edges, e -> fromIlm(pmf, e));
		Set<StructuredDataEdge> dataEdges = CollectionTools.transformColl(templ.dataEdges, de -> fromIlm(pmf, de));

		Map<String, String> locData = null;
		// addLocalisationData returns the map to carry forward, so each result is reassigned.
		// Starting from null leaves it to the helper whether a map is created at all.
		locData = de.bellero.ilm.model.common.i18n.Transformation.addLocalisationData("Name", templ.locName, locData);
		locData = de.bellero.ilm.model.common.i18n.Transformation.addLocalisationData("Description", templ.locDesc, locData);
		locData = de.bellero.ilm.model.common.i18n.Transformation.addLocalisationData("InstanceNameTemplate", templ.locInstNameTempl, locData);
		// The pair's first part maps strings to string sets and its second maps strings to
		// PluginData. The two parts become two separate factory arguments.
		Pair<Map<String, Set<String>>, Map<String, PluginData>> pair = de.bellero.ilm.model.common.i18n.Transformation.createLocPlugin(pmf, locData);

		// The argument order must match the factory signature exactly. nodes.getFirst, getSecond
		// and getThird fill the node, structural data and disabled connector positions.
		return pmf.createTemplate(templ.id, templ.name, templ.desc, confDesc, conf, testConf, templ.processType, supervisor, templ.version, inParams, outParams, null,
				nodes.getFirst(), dataElements, edges, dataEdges, nodes.getSecond(), nodes.getThird(), templ.startNodeId, templ.endNodeId, templ.instNameTempl,
				pair.getFirst(), pair.getSecond(), templ.userAttributes);
	}

	/**
	 * Converts an instance with the template stored inside it. inst.templ must be set; it is
	 * converted to a factory template first and then handed to the three-argument overload.
	 */
	public static de.bellero.adept2.model.processmodel.Instance fromIlm(ProcessModelFactory pmf, Instance inst) {
		ArgChecks.notNull(inst.templ, "inst.templ");
		return fromIlm(pmf, inst, fromIlm(pmf, inst.templ));
	}

	/**
	 * Same as the one-argument form, but the template comes from a separate transfer object rather
	 * than inst.templ. That object is checked and converted before the instance itself.
	 */
	public static de.bellero.adept2.model.processmodel.Instance fromIlm(ProcessModelFactory pmf, Instance inst, Template templ) {
		ArgChecks.notNull(templ, "templ");
		return fromIlm(pmf, inst, fromIlm(pmf, templ));
	}

	/**
	 * Splits the per-node records of inst.nodeData into the separate per-node maps that
	 * createInstanceLwpIts expects. A null modified flag is read as false.
	 */
	public static de.bellero.adept2.model.processmodel.Instance fromIlm(ProcessModelFactory pmf, Instance inst, de.bellero.adept2.model.processmodel.Template templ) {
		ArgChecks.notNull(templ, "templ");

		boolean isModified = (inst.modified == null) ? false : inst.modified;
		EBPInstanceReference parentRef = ObjectTools.transformNullSafe(inst.parentRef, p -> fromIlm(pmf, p));
		// All five maps are sized by node count because each holds at most one entry per node id.
		Map<Integer, NodeState> states = new HashMap<>(inst.nodeData.size());
		Map<Integer, Integer> iterations = new HashMap<>(inst.nodeData.size());
		Map<Integer, ExecutionMode> executionModes = new HashMap<>(inst.nodeData.size());
		Map<Integer, Map<Integer, List<UUID>>> lwpInstIds = new HashMap<>(inst.nodeData.size());
		Map<Integer, QualifiedAgent> perfAgents = new HashMap<>(inst.nodeData.size());
		for (Entry<Integer, NodeInstanceData> nid : inst.nodeData.entrySet()) {
			// State and iteration are stored for every node, even when null. Execution mode and
			// performing agent are stored only when present, so a missing key means unset.
			states.put(nid.getKey(), nid.getValue().state);
			iterations.put(nid.getKey(), nid.getValue().iteration);
			if (nid.getValue().executionMode != null) {
				executionModes.put(nid.getKey(), nid.getValue().executionMode);
			}
			// The outer list index is the node iteration. Only non-empty inner lists are kept,
			// keyed by that index. For example [null, [a], []] gives {1: [a]}. A node gets an
			// entry only if at least one iteration has ids.
			List<ArrayList<UUID>> dList = nid.getValue().subInstIds;
			if (dList != null && !dList.isEmpty()) {
				// LinkedHashMap keeps the iteration keys in ascending order, matching the list
				// order they came from.
				Map<Integer, List<UUID>> lwpIdsPerNode = new LinkedHashMap<>(dList.size());
				for (int i = 0; dList.size() > i; i++) {
					if (dList.get(i) != null && !dList.get(i).isEmpty()) {
						lwpIdsPerNode.put(i, dList.get(i));
					}
				}
				if (!lwpIdsPerNode.isEmpty()) {
					lwpInstIds.put(nid.getKey(), lwpIdsPerNode);
				}
			}
			if (nid.getValue().performingAgent != null) {
				perfAgents.put(nid.getKey(), de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(nid.getValue().performingAgent));
			}
		}

		// Instances carry only a localised name, so only the "Name" key is added before the plugin
		// data is built.
		Map<String, String> locData = null;
		locData = de.bellero.ilm.model.common.i18n.Transformation.addLocalisationData("Name", inst.locName, locData);
		Pair<Map<String, Set<String>>, Map<String, PluginData>> pair = de.bellero.ilm.model.common.i18n.Transformation.createLocPlugin(pmf, locData);
		// Supervisor and initiator agents are converted inline. The already converted template,
		// not inst.templ, is the one passed to the factory.
		return pmf.createInstanceLwpIts(inst.id, inst.logId, inst.name, isModified, inst.baseTemplId, templ,
				de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(inst.supervisor),
				de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(inst.initiator), parentRef, inst.creationTime, states, iterations, executionModes,
				lwpInstIds, perfAgents, pair.getFirst(), pair.getSecond(), inst.userAttributes);
	}

	/**
	 * Converts the transfer nodes into factory nodes and collects the per-node structural data and
	 * disabled connector lists. The maps are keyed by node id. The node collection is a HashSet,
	 * so the input order is not kept.
	 */
	protected static Triple<Collection<de.bellero.adept2.model.processmodel.Node>, Map<Integer, ProcessModelFactory.StructuralNodeData>, Map<Integer, List<Integer>>> fromIlm(
			ProcessModelFactory pmf, Collection<StructuralNode> nodes, UUID parentId) {
		Collection<de.bellero.adept2.model.processmodel.Node> nodeSet = new HashSet<>(nodes.size());
		Map<Integer, ProcessModelFactory.StructuralNodeData> structNodeData = new HashMap<>(nodes.size());
		Map<Integer, List<Integer>> disabledConnMap = new HashMap<>(nodes.size());

		for (StructuralNode n : nodes) {
			// A node without an executable business process gets a null one. The parent id reaches
			// embedded processes so they can refer to the enclosing template.
			de.bellero.adept2.model.processmodel.ExecutableBusinessProcess ebp = ObjectTools.transformNullSafe(n.ebp, e -> fromIlm(pmf, e, parentId));
			// A null group name becomes the empty string. fillNode does the reverse and stores a
			// group name only when it has a value, so an absent name stays absent across a round
			// trip.
			String groupName = (n.groupName != null) ? n.groupName : "";
			// The connector mapping and system parameters are built by the private helpers below;
			// both contain only the access types that are present on the node.
			Map<AccessType, Map<String, Integer>> pcm = createConnMapping(n);
			Map<AccessType, Set<de.bellero.adept2.model.processmodel.ProcessModelParameter>> sysParams = createSysParams(pmf, n);
			Map<String, String> locData = null;
			locData = de.bellero.ilm.model.common.i18n.Transformation.addLocalisationData("Name", n.locName, locData);
			locData = de.bellero.ilm.model.common.i18n.Transformation.addLocalisationData("Description", n.locDesc, locData);
			Pair<Map<String, Set<String>>, Map<String, PluginData>> pair = de.bellero.ilm.model.common.i18n.Transformation.createLocPlugin(pmf, locData);
			de.bellero.adept2.model.processmodel.Node node = pmf.createNode(n.id, n.name, n.desc, n.assignmentRule, ebp, de.bellero.ilm.util.Transformation.fromIlmNull(n.autoStart),
					n.iconId, groupName, n.groupExecutionContext, pcm, sysParams, pair.getFirst(), pair.getSecond(), n.userAttributes);
			nodeSet.add(node);
			// Split and block node ids are optional. toIlm(Template) leaves them null when the
			// template reports Integer.MIN_VALUE, and here they pass through fromIlmNull.
			ProcessModelFactory.StructuralNodeData snd = pmf.createStructuralNodeData(n.id, n.type, n.topId, n.branchId, de.bellero.ilm.util.Transformation.fromIlmNull(n.splitNodeId),
					de.bellero.ilm.util.Transformation.fromIlmNull(n.blockNodeId));
			structNodeData.put(n.id, snd);
			// The combined disabled connector list is stored as it is, including null when the
			// node has none.
			disabledConnMap.put(n.id, n.disabledConns);
		}

		return new Triple<>(nodeSet, structNodeData, disabledConnMap);
	}

	/**
	 * Dispatches on the transfer subtype. Execution control properties and parameter sets are
	 * converted first because every branch uses them. The result is null when the object is
	 * neither an Activity, a LightWeightProcess nor a VariableParallelismEbp, or when the
	 * lightweight process is of an unhandled kind.
	 */
	public static de.bellero.adept2.model.processmodel.ExecutableBusinessProcess fromIlm(ProcessModelFactory pmf, ExecutableBusinessProcess ebp, UUID parentId) {
		de.bellero.adept2.model.processmodel.ExecutableBusinessProcess ret = null;

		ExecutionControlProperties ecp = de.bellero.ilm.model.common.Transformation.fromIlm(ebp.execControlProperties);
		Set<de.bellero.adept2.model.processmodel.ProcessModelParameter> inParams = null;
		if (ebp.inParams != null) {
			// The TreeSet orders parameters by ParameterComparator. Two parameters that the
			// comparator ranks as equal collapse into one element.
			inParams = new TreeSet<>(new ParameterComparator());
			inParams.addAll(CollectionTools.transformColl(ebp.inParams.values(), p -> fromIlm(pmf, p)));
		}
		Set<de.bellero.adept2.model.processmodel.ProcessModelParameter> outParams = null;
		if (ebp.outParams != null) {
			outParams = new TreeSet<>(new ParameterComparator());
			outParams.addAll(CollectionTools.transformColl(ebp.outParams.values(), p -> fromIlm(pmf, p)));
		}

		// Activities are tested first and skip the generic configuration conversion below, because
		// they build ActivityConfiguration objects from their own values plus an extension.
		if (ebp instanceof Activity) {
			ret = fromIlm(pmf, (Activity) ebp, ecp, inParams, outParams);
		} else {
			Configuration conf = ObjectTools.transformNullSafe(ebp.confValues, c -> de.bellero.ilm.model.common.Transformation.fromIlm((CommonModelFactory) pmf, c));
			Configuration testConf = ObjectTools.transformNullSafe(ebp.testConfValues, c -> de.bellero.ilm.model.common.Transformation.fromIlm((CommonModelFactory) pmf, c));

			if (ebp instanceof LightWeightProcess) {
				ret = fromIlm(pmf, (LightWeightProcess) ebp, parentId, conf, testConf, ecp, inParams, outParams);
			} else if (ebp instanceof VariableParallelismEbp) {
				ret = fromIlm(pmf, (VariableParallelismEbp) ebp, parentId, conf, testConf, ecp, inParams, outParams);
			}
		}

		return ret;
	}

	/**
	 * Builds a factory activity from its fields, its attribute origins and its two activity
	 * configurations. When the source is a DecisionActivity, the plain activity is then wrapped
	 * with a decision parameter and the decision statements.
	 */
	protected static de.bellero.adept2.model.processmodel.Activity fromIlm(ProcessModelFactory pmf, Activity act, ExecutionControlProperties ecp,
			Set<de.bellero.adept2.model.processmodel.ProcessModelParameter> inParams, Set<de.bellero.adept2.model.processmodel.ProcessModelParameter> outParams) {
		// Each configuration merges the plain values with their extension object. These are the
		// two parts that fillActivity splits apart in the opposite direction.
		ActivityConfiguration conf = de.bellero.ilm.model.common.Transformation.fromIlm(pmf, act.confValues, act.confExt);
		ActivityConfiguration testConf = de.bellero.ilm.model.common.Transformation.fromIlm(pmf, act.testConfValues, act.testConfExt);
		Map<LocallyOverrideableActivityAttribute, ActivityModelEntityType> origins = createOriginMap(act);

		Map<String, String> locData = null;
		locData = de.bellero.ilm.model.common.i18n.Transformation.addLocalisationData("Name", act.locActName, locData);
		locData = de.bellero.ilm.model.common.i18n.Transformation.addLocalisationData("Description", act.locDesc, locData);
		PluginDataContainer pdc = de.bellero.ilm.model.common.i18n.Transformation.createLocPdc(pmf, locData);
		de.bellero.adept2.model.processmodel.Activity ret = pmf.createActivity(act.id, act.execCompName, act.opName, act.confName, act.actName, act.desc, act.implClass,
				CollectionTools.transformMap(act.sepClassPaths, Function.identity(), l -> (List<String>) l), act.clUsage, act.systemComp, act.guiContextId, ecp, act.supportsViewOnly, act.supportsTestExecution, act.iconId, origins, conf, testConf,
				act.paramChangePolicy, inParams, outParams, pdc, act.userAttributes);
		// The decision wrapper needs the plain activity built above, so createActivity must run
		// before createDecisionActivity.
		if (act instanceof DecisionActivity) {
			DecisionActivity dAct = (DecisionActivity) act;
			de.bellero.adept2.model.processmodel.ProcessModelParameter decParam = null;
			// Finds the decision parameter among the already converted output parameters by name.
			// The first match wins, and null is passed on when no name matches dAct.decParam.
			for (de.bellero.adept2.model.processmodel.ProcessModelParameter pmp : outParams) {
				if (dAct.decParam.equals(pmp.getName())) {
					decParam = pmp;
					break;
				}
			}
			// The keys are the edge codes produced by decMappingToIlm. Each collection of
			// statements is converted element by element.
			Map<Long, Collection<de.bellero.adept2.model.processmodel.DecisionStatement>> decMapping = CollectionTools.transformMap(dAct.decStatements, Function.identity(),
					c -> CollectionTools.transformColl(c, d -> fromIlm(pmf, d)));
			ret = pmf.createDecisionActivity(ret, decParam, decMapping);
			return ret;
		}

		return ret;
	}

	/**
	 * Converts a decision statement, bundling its localised label and statement under the keys
	 * "Label" and "Statement".
	 */
	protected static de.bellero.adept2.model.processmodel.DecisionStatement fromIlm(ProcessModelFactory pmf, DecisionStatement ds) {
		Map<String, String> locData = null;
		locData = de.bellero.ilm.model.common.i18n.Transformation.addLocalisationData("Label", ds.locLabel, locData);
		locData = de.bellero.ilm.model.common.i18n.Transformation.addLocalisationData("Statement", ds.locStatement, locData);
		Pair<Map<String, Set<String>>, Map<String, PluginData>> pair = de.bellero.ilm.model.common.i18n.Transformation.createLocPlugin(pmf, locData);
		return pmf.createDecisionStatement(ds.label, ds.statement, ds.id, pair.getFirst(), pair.getSecond(), ds.userAttributes);
	}

	/**
	 * Builds the origin map for every locally overrideable attribute. Each of the nine handled
	 * constants takes the matching origin field, which may be null. A constant not listed in the
	 * switch gets no entry.
	 */
	private static Map<LocallyOverrideableActivityAttribute, ActivityModelEntityType> createOriginMap(Activity act) {
		// Sized to the number of enum constants because at most one entry is added per constant.
		Map<LocallyOverrideableActivityAttribute, ActivityModelEntityType> ret = new HashMap<>(LocallyOverrideableActivityAttribute.values().length);
		for (LocallyOverrideableActivityAttribute attribute : LocallyOverrideableActivityAttribute.values()) {
			switch (attribute) {
				case IMPLEMENTATION_CLASS:
					ret.put(LocallyOverrideableActivityAttribute.IMPLEMENTATION_CLASS, act.implClassOrigin);
					break;
				case CLASS_LOADER_USAGE:
					ret.put(LocallyOverrideableActivityAttribute.CLASS_LOADER_USAGE, act.clUsageOrigin);
					break;
				case SYSTEM_COMPONENT:
					ret.put(LocallyOverrideableActivityAttribute.SYSTEM_COMPONENT, act.systemCompOrigin);
					break;
				case GUI_CONTEXT_ID:
					ret.put(LocallyOverrideableActivityAttribute.GUI_CONTEXT_ID, act.guiContextIdOrigin);
					break;
				case EXECUTION_CONTROL_PROPERTIES:
					ret.put(LocallyOverrideableActivityAttribute.EXECUTION_CONTROL_PROPERTIES, act.execControlPropertiesOrigin);
					break;
				case ICON_ID:
					ret.put(LocallyOverrideableActivityAttribute.ICON_ID, act.iconIdOrigin);
					break;
				case DESCRIPTION:
					ret.put(LocallyOverrideableActivityAttribute.DESCRIPTION, act.descOrigin);
					break;
				case SUPPORTS_VIEW_ONLY:
					ret.put(LocallyOverrideableActivityAttribute.SUPPORTS_VIEW_ONLY, act.supportsViewOnlyOrigin);
					break;
				case SUPPORTS_TEST_EXECUTION:
					ret.put(LocallyOverrideableActivityAttribute.SUPPORTS_TEST_EXECUTION, act.supportsTestExecutionOrigin);
					break;
				default:
					break;
			}
		}
		return ret;
	}

	/**
	 * An embedded process carries a whole nested template, converted recursively through
	 * fromIlm(Template), and receives the parent id. A referenced process carries only a template
	 * id and the fork flag, and it is the branch that receives the parameter sets. Any other kind
	 * yields null.
	 */
	protected static de.bellero.adept2.model.processmodel.LightWeightProcess fromIlm(ProcessModelFactory pmf, LightWeightProcess lwp, UUID parentId, Configuration conf,
			Configuration testConf, ExecutionControlProperties ecp, Set<de.bellero.adept2.model.processmodel.ProcessModelParameter> inParams,
			Set<de.bellero.adept2.model.processmodel.ProcessModelParameter> outParams) {
		de.bellero.adept2.model.processmodel.LightWeightProcess ret = null;
		if (lwp instanceof EmbeddedProcess) {
			EmbeddedProcess ep = (EmbeddedProcess) lwp;
			// The nested template can itself contain nodes with embedded processes, so this
			// recursion goes as deep as the nesting.
			de.bellero.adept2.model.processmodel.Template templ = ObjectTools.transformNullSafe(ep.templ, e -> fromIlm(pmf, e));
			ret = pmf.createEmbeddedProcess(templ, parentId, ep.templId, conf, testConf, ecp, null, lwp.userAttributes);
		} else if (lwp instanceof ReferencedProcess) {
			ReferencedProcess rp = (ReferencedProcess) lwp;
			ret = pmf.createReferencedProcess(rp.templId, rp.fork, conf, testConf, ecp, inParams, outParams, null, lwp.userAttributes);
		}
		return ret;
	}

	/**
	 * Picks the indexed input parameters out of inParams by matching names against the keys of
	 * vpe.indexedInParams. A name with no matching parameter adds nothing, and a null inParams
	 * gives an empty set.
	 */
	protected static VariableParallelismEBP fromIlm(ProcessModelFactory pmf, VariableParallelismEbp vpe, UUID parentId, Configuration conf, Configuration testConf,
			ExecutionControlProperties ecp, Set<de.bellero.adept2.model.processmodel.ProcessModelParameter> inParams,
			Set<de.bellero.adept2.model.processmodel.ProcessModelParameter> outParams) {
		Collection<String> indInParamNames = vpe.indexedInParams.keySet();
		Set<de.bellero.adept2.model.processmodel.ProcessModelParameter> indInParams = new HashSet<>(indInParamNames.size());
		if (inParams != null) {
			for (de.bellero.adept2.model.processmodel.ProcessModelParameter iip : inParams) {
				if (indInParamNames.contains(iip.getName())) {
					indInParams.add(iip);
				}
			}
		}

		// The inner lightweight process is built with the same configuration, control properties
		// and parameters as the wrapper, and is then passed into createVariableParallelismEBP.
		return pmf.createVariableParallelismEBP(fromIlm(pmf, vpe.lwp, parentId, conf, testConf, ecp, inParams, outParams), indInParams, conf, testConf, ecp, inParams, outParams,
				null, vpe.userAttributes);
	}

	/**
	 * Maps each access type to the node's connector mapping, adding a key only for the mappings
	 * that exist. fillNode stores empty mappings as null, so empty and absent both end up with no
	 * key here.
	 */
	private static Map<AccessType, Map<String, Integer>> createConnMapping(StructuralNode n) {
		Map<AccessType, Map<String, Integer>> ret = new HashMap<>(4);
		if (n.inParamConns != null) {
			ret.put(AccessType.READ, n.inParamConns);
		}
		if (n.outParamConns != null) {
			ret.put(AccessType.WRITE, n.outParamConns);
		}
		if (n.sysInParamConns != null) {
			ret.put(AccessType.SYSTEM_READ, n.sysInParamConns);
		}
		if (n.sysOutParamConns != null) {
			ret.put(AccessType.SYSTEM_WRITE, n.sysOutParamConns);
		}
		return ret;
	}

	/**
	 * Holds only SYSTEM_READ and SYSTEM_WRITE, which is why the initial size is two. Each entry is
	 * present only when the node has that parameter map.
	 */
	private static Map<AccessType, Set<de.bellero.adept2.model.processmodel.ProcessModelParameter>> createSysParams(ProcessModelFactory pmf, StructuralNode n) {
		Map<AccessType, Set<de.bellero.adept2.model.processmodel.ProcessModelParameter>> ret = new HashMap<>(2);
		if (n.sysInParams != null) {
			ret.put(AccessType.SYSTEM_READ, CollectionTools.transformColl(n.sysInParams.values(), p -> fromIlm(pmf, p)));
		}
		if (n.sysOutParams != null) {
			ret.put(AccessType.SYSTEM_WRITE, CollectionTools.transformColl(n.sysOutParams.values(), p -> fromIlm(pmf, p)));
		}
		return ret;
	}

	/**
	 * Creates the bare edge from its type, code and user attributes, then places it between the
	 * source and destination node ids.
	 */
	protected static StructuredEdge fromIlm(ProcessModelFactory pmf, StructuralEdge se) {
		de.bellero.adept2.model.processmodel.Edge edge = pmf.createEdge(se.type, se.edgeCode, se.userAttributes);
		return pmf.createStructuredEdge(edge, se.srcNodeId, se.destNodeId);
	}

	/**
	 * Converts a data element, bundling its localised name and description. The public and virtual
	 * flags pass through fromIlmNull because they are nullable Booleans.
	 */
	protected static de.bellero.adept2.model.processmodel.DataElement fromIlm(ProcessModelFactory pmf, DataElement del) {
		Map<String, String> locData = null;
		locData = de.bellero.ilm.model.common.i18n.Transformation.addLocalisationData("Name", del.locName, locData);
		locData = de.bellero.ilm.model.common.i18n.Transformation.addLocalisationData("Description", del.locDesc, locData);
		Pair<Map<String, Set<String>>, Map<String, PluginData>> pair = de.bellero.ilm.model.common.i18n.Transformation.createLocPlugin(pmf, locData);
		return pmf.createDataElement(del.id, del.name, del.type, del.desc, del.udtName, del.iconId, del.identifierId, de.bellero.ilm.util.Transformation.fromIlmNull(del.publicDe),
				de.bellero.ilm.util.Transformation.fromIlmNull(del.virtual), pair.getFirst(), pair.getSecond(), del.userAttributes);
	}

	/**
	 * Creates the bare data edge from its access type and optional flag, then binds it to the
	 * node, connector and data element ids.
	 */
	protected static StructuredDataEdge fromIlm(ProcessModelFactory pmf, StructuralDataEdge sde) {
		de.bellero.adept2.model.processmodel.DataEdge dEdge = pmf.createDataEdge(sde.accessType, sde.optional, sde.userAttributes);
		return pmf.createStructuredDataEdge(dEdge, sde.nodeId, sde.connId, sde.dataElementId);
	}

	/**
	 * Turns the URI lists into arrays. When the runtime manager array is null, the seven-argument
	 * factory overload is used; otherwise the overload that also takes rtUris.
	 */
	public static EBPInstanceReference fromIlm(ProcessModelFactory pmf, EbpInstanceReference activity) {
		URI[] emUris = ArrayTools.toArray(activity.executionManagerUris, URI.class);
		URI[] rtUris = ArrayTools.toArray(activity.runtimeManagerUris, URI.class);
		EBPInstanceReference ret;
		if (rtUris == null) {
			ret = pmf.createEBPInstanceReference(activity.type, activity.instanceId, activity.instanceLogId, activity.baseTemplateId, activity.nodeId, activity.nodeIteration,
					emUris);
		} else {
			ret = pmf.createEBPInstanceReference(activity.type, activity.instanceId, activity.instanceLogId, activity.baseTemplateId, activity.nodeId, activity.nodeIteration,
					emUris, rtUris);
		}
		return ret;
	}

	/**
	 * Converts a process model parameter. Its optional configuration is converted only when
	 * present, and its localised texts go into a PluginDataContainer rather than the map pair used
	 * elsewhere.
	 */
	public static de.bellero.adept2.model.processmodel.ProcessModelParameter fromIlm(ProcessModelFactory pmf, ProcessModelParameter pmp) {
		ActivityConfiguration conf = ObjectTools.transformNullSafe(pmp.conf, c -> de.bellero.ilm.model.common.Transformation.fromIlm(pmf, c));
		Map<String, String> locData = null;
		locData = de.bellero.ilm.model.common.i18n.Transformation.addLocalisationData("Name", pmp.locName, locData);
		locData = de.bellero.ilm.model.common.i18n.Transformation.addLocalisationData("Description", pmp.locDesc, locData);
		PluginDataContainer pdc = de.bellero.ilm.model.common.i18n.Transformation.createLocPdc(pmf, locData);
		return pmf.createProcessModelParameter(pmp.name, pmp.desc, pmp.type, pmp.udtName, pmp.identifierId, pmp.optional, pmp.virtual, pmp.failure, pmp.defaultValue, conf, pdc,
				pmp.userAttributes);
	}

	/**
	 * Copies each status field straight into the factory call. The tl and sp prefixes follow
	 * toIlm(TemplateStatus), where tl fields come from the false flag and sp fields from the true
	 * flag.
	 */
	public static de.bellero.adept2.model.processmodel.TemplateStatus fromIlm(ProcessModelFactory pmf, TemplateStatus status) {
		return pmf.createTemplateStatus(status.templId, status.buildtimeState, status.usageAsSubprocess, status.tlUsable, status.derivable, status.derivableComment,
				status.tlOutdated, status.tlOutdatedComment, status.spOutdated, status.spOutdatedComment, status.tlInstantiable, status.tlInstantiableComment, status.spInstantiable,
				status.spInstantiableComment, status.tlMigratableTo, status.tlMigratableToComment, status.spMigratableTo, status.spMigratableToComment, status.tlInstanceChangeable,
				status.tlInstanceChangeableComment, status.spInstanceChangeable, status.spInstanceChangeableComment, status.starterRule);
	}

	/**
	 * Both status dates pass through fromIlmInstant before reaching the factory. The comments and
	 * status values are passed unchanged.
	 */
	public static de.bellero.adept2.model.processmodel.InstanceStatus fromIlm(ProcessModelFactory pmf, InstanceStatus status) {
		return pmf.createInstanceStatus(status.instId, status.migrationStatus, de.bellero.ilm.util.Transformation.fromIlmInstant(status.migrationStatusDate),
				status.migrationStatusComment, status.executionStatus, de.bellero.ilm.util.Transformation.fromIlmInstant(status.executionStatusDate), status.executionStatusComment);
	}

	/**
	 * Entry point for instance filters. A MultipleFilter goes to the generic combiner, which calls
	 * back into this method for each child. An InstanceSelection gets a fresh AttributeFactory
	 * rooted at the factory Instance type. Any other input, including null, gives null.
	 */
	public static Filter fromIlm(FilterFactory ff, InstanceFilter instFilter) {
		Filter ret = null;
		if (instFilter instanceof MultipleFilter) {
			@SuppressWarnings("unchecked")
			MultipleFilter<Instance, InstanceFilter> mf = (MultipleFilter<Instance, InstanceFilter>) instFilter;
			ret = de.bellero.ilm.model.filter.Transformation.fromIlm(ff, mf, iif -> fromIlm(ff, iif));
		} else if (instFilter instanceof InstanceSelection) {
			AttributeFactory af = ff.createAttributeFactory(de.bellero.adept2.model.processmodel.Instance.class);
			ret = fromIlm(ff, af, (InstanceSelection) instFilter);
		}
		return ret;
	}

	/**
	 * Adds one filter per selection field, each resolved against the cursor position of af, and
	 * combines them with combineFilters(true, ...). A null selection gives null.
	 */
	protected static Filter fromIlm(FilterFactory ff, AttributeFactory af, InstanceSelection is) {
		Filter ret = null;
		if (is != null) {
			// 13 is only the initial capacity; the list grows as needed.
			Collection<Filter> fs = new ArrayList<>(13);
			de.bellero.ilm.util.Transformation.addFilter(ff, af.selectAttribute("getID"), is.id, fs);
			de.bellero.ilm.util.Transformation.addFilter(ff, af.selectAttribute("getLogID"), is.logId, fs);
			de.bellero.ilm.model.filter.Transformation.addFilter(ff, af.selectAttribute("getName"), is.name, fs);
			de.bellero.ilm.model.filter.Transformation.addFilter(ff, af.selectAttribute("isModified"), is.modified, fs);
			de.bellero.ilm.model.filter.Transformation.addFilter(ff, af.selectAttribute("isStructurallyModified"), is.structurallyModified, fs);
			de.bellero.ilm.util.Transformation.addFilter(ff, af.selectAttribute("getBaseTemplateID"), is.baseTemplId, fs);
			// Moves the cursor into the template so that template fields resolve against it. The
			// finally block restores the position even if conversion throws, so later attributes
			// such as getSupervisorAgent resolve against the instance again.
			af.goDown("getTemplate");
			try {
				addTemplateFilter(ff, af, is.template, fs);
			} finally {
				af.goUp();
			}
			de.bellero.ilm.base.sessionmanagement.Transformation.addFilter(ff, af, "getSupervisorAgent", is.supervisor, fs);
			de.bellero.ilm.base.sessionmanagement.Transformation.addFilter(ff, af, "getInitiatorAgent", is.initiator, fs);
			de.bellero.ilm.model.filter.Transformation.addFilter(ff, af.selectAttribute("getCreationTime"), is.creationTime, fs);
			// The node state condition is built by the local NodeStatesFilter overload, which
			// creates an InstanceNodeStatesFilter from the selection itself.
			addFilter(ff, af.selectAttribute("getNodeState", 0), is.nodes, fs);
			addFilter(ff, af, "getParentEBPReference", is.parentRef, fs);
			// User attribute conditions are resolved one level down under getUserAttributes. The
			// finally block brings the cursor back up before the filters are combined.
			af.goDown("getUserAttributes");
			try {
				de.bellero.ilm.model.common.Transformation.addFilter(ff, af, is.userAttributes, fs);
			} finally {
				af.goUp();
			}

			ret = ff.combineFilters(true, fs);
		}
		return ret;
	}

	/**
	 * Adds the converted template filter only when it is not null, so an absent template condition
	 * leaves the list unchanged.
	 */
	protected static void addTemplateFilter(FilterFactory ff, AttributeFactory af, TemplateFilter tf, Collection<Filter> filters) {
		Filter ret = fromIlm(ff, af, tf);
		if (ret != null) {
			filters.add(ret);
		}
	}

	/**
	 * Dispatches a template filter. Children of a MultipleFilter reuse the same af, so they
	 * resolve at the same cursor position as their parent. Unknown types give null.
	 */
	protected static Filter fromIlm(FilterFactory ff, AttributeFactory af, TemplateFilter tf) {
		Filter ret = null;
		if (tf instanceof MultipleFilter) {
			@SuppressWarnings("unchecked")
			MultipleFilter<Template, TemplateFilter> mf = (MultipleFilter<Template, TemplateFilter>) tf;
			ret = de.bellero.ilm.model.filter.Transformation.fromIlm(ff, mf, itf -> fromIlm(ff, af, itf));
		} else if (tf instanceof de.bellero.ilm.model.processmodel.TemplateFilter.TemplateSelection) {
			ret = fromIlm(ff, af, (TemplateSelection) tf);
		}
		return ret;
	}

	/**
	 * Converts a template selection into per-field filters at the current cursor. Parameters,
	 * nodes, data elements and data edges are collection attributes and go through the collection
	 * overloads.
	 */
	protected static Filter fromIlm(FilterFactory ff, AttributeFactory af, TemplateSelection ts) {
		Filter ret = null;
		if (ts != null) {
			Collection<Filter> fs = new ArrayList<>(13);
			de.bellero.ilm.util.Transformation.addFilter(ff, af.selectAttribute("getID"), ts.id, fs);
			de.bellero.ilm.model.filter.Transformation.addFilter(ff, af.selectAttribute("getName"), ts.name, fs);
			de.bellero.ilm.model.filter.Transformation.addFilter(ff, af.selectAttribute("getDescription"), ts.desc, fs);
			de.bellero.ilm.model.filter.Transformation.addFilter(ff, af.selectAttribute("getProcessType"), ts.processType, fs);
			de.bellero.ilm.model.filter.Transformation.addFilter(ff, af.selectAttribute("getVersion"), ts.version, fs);
			de.bellero.ilm.base.sessionmanagement.Transformation.addFilter(ff, af, "getSupervisorAgent", ts.supervisor, fs);
			de.bellero.ilm.model.filter.Transformation.addFilter(ff, af.selectAttribute("getInstanceNameTemplate"), ts.instNameTempl, fs);
			// Input and output parameters both use the attribute getParameters and are told apart
			// only by the access type passed along.
			addFilter(ff, af, "getParameters", AccessType.READ, ts.inParams, fs);
			addFilter(ff, af, "getParameters", AccessType.WRITE, ts.outParams, fs);
			addFilter(ff, af, "getNodes", ts.nodes, fs);
			addFilter(ff, af, "getDataElements", ts.dataElements, fs);
			addFilter(ff, af, "getDataEdgeStructure", ts.dataEdges, fs);
			af.goDown("getUserAttributes");
			try {
				de.bellero.ilm.model.common.Transformation.addFilter(ff, af, ts.userAttributes, fs);
			} finally {
				af.goUp();
			}

			ret = ff.combineFilters(true, fs);
		}
		return ret;
	}

	/**
	 * Builds the node state condition. Null ignore flags count as false, and matchAll is inverted
	 * before it reaches the InstanceNodeStatesFilter constructor, so matchAll true passes false.
	 * The states must be a NodeStateComparison or the cast fails. A null filter adds nothing.
	 */
	protected static void addFilter(FilterFactory ff, Attribute attr, NodeStatesFilter nsf, Collection<Filter> filters) {
		if (nsf != null) {
			NodeStateComparison nsc = (NodeStateComparison) nsf.states;
			boolean ignoreRefs = Optional.ofNullable(nsf.ignoreRefs).orElse(Boolean.FALSE);
			boolean ignoreEmbds = Optional.ofNullable(nsf.ignoreEmbds).orElse(Boolean.FALSE);
			boolean matchAll = nsf.isMatchAll();
			// The states go to the constructor as a NodeState array built through toArray with an
			// array generator.
			Filter ret = new InstanceNodeStatesFilter(ignoreRefs, ignoreEmbds, !matchAll, nsc.getValuesAbstract().toArray(i -> new NodeState[i]));
			filters.add(ret);
		}
	}

	/**
	 * Adds the reference condition only when conversion yields a filter.
	 */
	protected static void addFilter(FilterFactory ff, AttributeFactory af, String attrName, EbpInstanceReferenceFilter eirf, Collection<Filter> filters) {
		Filter ret = fromIlm(ff, af, attrName, eirf);
		if (ret != null) {
			filters.add(ret);
		}
	}

	/**
	 * Handles three filter kinds. A MultipleFilter recurses per child with the same attribute
	 * name. A selection is resolved one level under attrName. A NullComparison is delegated with
	 * the name. A null attrName keeps the cursor where it is, which is how collection element
	 * filters are converted.
	 */
	protected static Filter fromIlm(FilterFactory ff, AttributeFactory af, String attrName, EbpInstanceReferenceFilter eirf) {
		Filter ret = null;
		if (eirf instanceof MultipleFilter) {
			@SuppressWarnings("unchecked")
			MultipleFilter<EbpInstanceReference, EbpInstanceReferenceFilter> mf = (MultipleFilter<EbpInstanceReference, EbpInstanceReferenceFilter>) eirf;
			ret = de.bellero.ilm.model.filter.Transformation.fromIlm(ff, mf, ieirf -> fromIlm(ff, af, attrName, ieirf));
		} else if (eirf instanceof EbpInstanceReferenceSelection) {
			// goDown and goUp are guarded by the same condition, so the cursor ends where it
			// started whether attrName is null or not.
			if (attrName != null) {
				af.goDown(attrName);
			}
			try {
				ret = fromIlm(ff, af, (EbpInstanceReferenceSelection) eirf);
			} finally {
				if (attrName != null) {
					af.goUp();
				}
			}
		} else if (eirf instanceof NullComparison) {
			ret = de.bellero.ilm.model.filter.Transformation.fromIlm(ff, af, attrName, (NullComparison) eirf);
		}
		return ret;
	}

	/**
	 * Builds one filter per reference field. The two URI lists are handed over with the attribute
	 * name rather than a selected attribute.
	 */
	protected static Filter fromIlm(FilterFactory ff, AttributeFactory af, EbpInstanceReferenceSelection eirf) {
		Filter ret = null;
		if (eirf != null) {
			Collection<Filter> fs = new ArrayList<>(8);
			de.bellero.ilm.model.globals.Transformation.addFilter(ff, af.selectAttribute("getType"), eirf.type, fs);
			de.bellero.ilm.util.Transformation.addFilter(ff, af.selectAttribute("getInstanceID"), eirf.instanceId, fs);
			de.bellero.ilm.util.Transformation.addFilter(ff, af.selectAttribute("getInstanceLogId"), eirf.instanceLogId, fs);
			de.bellero.ilm.util.Transformation.addFilter(ff, af.selectAttribute("getBaseTemplateID"), eirf.baseTemplateId, fs);
			de.bellero.ilm.model.filter.Transformation.addFilter(ff, af.selectAttribute("getNodeID"), eirf.nodeId, fs);
			de.bellero.ilm.model.filter.Transformation.addFilter(ff, af.selectAttribute("getNodeIteration"), eirf.nodeIteration, fs);
			de.bellero.ilm.util.Transformation.addFilter(ff, af, "getExecutionManagerURIs", eirf.executionManagerUris, fs);
			de.bellero.ilm.util.Transformation.addFilter(ff, af, "getRuntimeManagerURIs", eirf.runtimeManagerUris, fs);

			ret = ff.combineFilters(true, fs);
		}
		return ret;
	}

	/**
	 * Entry point for instance status filters, dispatching like the instance entry point. A
	 * selection gets an AttributeFactory rooted at the factory InstanceStatus type.
	 */
	public static Filter fromIlm(FilterFactory ff, InstanceStatusFilter isf) {
		Filter ret = null;
		if (isf instanceof MultipleFilter) {
			@SuppressWarnings("unchecked")
			MultipleFilter<InstanceStatus, InstanceStatusFilter> mf = (MultipleFilter<InstanceStatus, InstanceStatusFilter>) isf;
			ret = de.bellero.ilm.model.filter.Transformation.fromIlm(ff, mf, iif -> fromIlm(ff, iif));
		} else if (isf instanceof InstanceStatusSelection) {
			AttributeFactory af = ff.createAttributeFactory(de.bellero.adept2.model.processmodel.InstanceStatus.class);
			ret = fromIlm(ff, af, (InstanceStatusSelection) isf);
		}
		return ret;
	}

	/**
	 * Six status fields give at most six filters, which is the list's initial size. The filters
	 * are combined with combineFilters(true, ...).
	 */
	protected static Filter fromIlm(FilterFactory ff, AttributeFactory af, InstanceStatusSelection iss) {
		Filter ret = null;
		if (iss != null) {
			Collection<Filter> fs = new ArrayList<>(6);
			de.bellero.ilm.model.globals.Transformation.addFilter(ff, af.selectAttribute("getMigrationStatus"), iss.migrationStatus, fs);
			de.bellero.ilm.model.filter.Transformation.addFilter(ff, af.selectAttribute("getMigrationStatusDate"), iss.migrationStatusDate, fs);
			de.bellero.ilm.model.filter.Transformation.addFilter(ff, af.selectAttribute("getMigrationStatusComment"), iss.migrationStatusComment, fs);
			de.bellero.ilm.model.globals.Transformation.addFilter(ff, af.selectAttribute("getExecutionStatus"), iss.executionStatus, fs);
			de.bellero.ilm.model.filter.Transformation.addFilter(ff, af.selectAttribute("getExecutionStatusDate"), iss.executionStatusDate, fs);
			de.bellero.ilm.model.filter.Transformation.addFilter(ff, af.selectAttribute("getExecutionStatusComment"), iss.executionStatusComment, fs);

			ret = ff.combineFilters(true, fs);
		}
		return ret;
	}

	/**
	 * Dispatches a data element filter in the same three-way pattern as the reference filter. The
	 * cursor moves under attrName only for a selection and only when attrName is not null.
	 */
	protected static Filter fromIlm(FilterFactory ff, AttributeFactory af, String attrName, DataElementFilter def) {
		Filter ret = null;
		if (def instanceof MultipleFilter) {
			@SuppressWarnings("unchecked")
			MultipleFilter<DataElement, DataElementFilter> mf = (MultipleFilter<DataElement, DataElementFilter>) def;
			ret = de.bellero.ilm.model.filter.Transformation.fromIlm(ff, mf, idef -> fromIlm(ff, af, attrName, idef));
		} else if (def instanceof DataElementSelection) {
			if (attrName != null) {
				af.goDown(attrName);
			}
			try {
				ret = fromIlm(ff, af, (DataElementSelection) def);
			} finally {
				if (attrName != null) {
					af.goUp();
				}
			}
		} else if (def instanceof NullComparison) {
			ret = de.bellero.ilm.model.filter.Transformation.fromIlm(ff, af, attrName, (NullComparison) def);
		}
		return ret;
	}

	/**
	 * Converts a data element selection field by field, with user attributes resolved one level
	 * down. A null selection gives null.
	 */
	protected static Filter fromIlm(FilterFactory ff, AttributeFactory af, DataElementSelection des) {
		Filter ret = null;
		if (des != null) {
			Collection<Filter> fs = new ArrayList<>(9);
			de.bellero.ilm.model.filter.Transformation.addFilter(ff, af.selectAttribute("getName"), des.name, fs);
			de.bellero.ilm.model.filter.Transformation.addFilter(ff, af.selectAttribute("getDescription"), des.desc, fs);
			de.bellero.ilm.model.globals.Transformation.addFilter(ff, af.selectAttribute("getDataType"), des.type, fs);
			de.bellero.ilm.model.filter.Transformation.addFilter(ff, af.selectAttribute("getUDTName"), des.udtName, fs);
			de.bellero.ilm.util.Transformation.addFilter(ff, af.selectAttribute("getIconID"), des.iconId, fs);
			de.bellero.ilm.util.Transformation.addFilter(ff, af.selectAttribute("getIdentifierID"), des.identifierId, fs);
			de.bellero.ilm.model.filter.Transformation.addFilter(ff, af.selectAttribute("isVirtual"), des.virtual, fs);
			de.bellero.ilm.model.filter.Transformation.addFilter(ff, af.selectAttribute("isPublic"), des.publicDe, fs);
			af.goDown("getUserAttributes");
			try {
				de.bellero.ilm.model.common.Transformation.addFilter(ff, af, des.userAttributes, fs);
			} finally {
				af.goUp();
			}

			ret = ff.combineFilters(true, fs);
		}
		return ret;
	}

	/**
	 * Adds the collection condition only when one was built.
	 */
	public static void addFilter(FilterFactory ff, AttributeFactory af, String attrName, CollectionDeFilter cdf, Collection<Filter> filters) {
		Filter ret = fromIlm(ff, af, attrName, cdf);
		if (ret != null) {
			filters.add(ret);
		}
	}

	/**
	 * Handles four kinds of conditions on a data element collection. A ContainsFilter tests
	 * elements: its inner filters use the element attribute factory caf with a null name, so caf's
	 * cursor does not move. A MultipleCollFilter recurses. A CollectionAttributeFilter works
	 * inside the collection through goDownCollection. A NullCollectionComparison tests the
	 * collection attribute itself.
	 */
	protected static Filter fromIlm(FilterFactory ff, AttributeFactory af, String attrName, CollectionDeFilter cdf) {
		Filter ret = null;
		if (cdf instanceof ContainsFilter) {
			@SuppressWarnings("unchecked")
			ContainsFilter<DataElement, DataElementFilter> cf = (ContainsFilter<DataElement, DataElementFilter>) cdf;
			Attribute attr = af.selectAttribute(attrName);
			// A separate element factory keeps element conditions from moving the cursor of af,
			// which the caller still needs afterwards.
			AttributeFactory caf = af.getCollectionElementAttributeFactory(attrName);
			ret = de.bellero.ilm.model.filter.Transformation.fromIlm(ff, attr, cf, idef -> fromIlm(ff, caf, null, idef));
		} else if (cdf instanceof MultipleCollFilter) {
			@SuppressWarnings("unchecked")
			MultipleCollFilter<DataElement, CollectionDeFilter> mcf = (MultipleCollFilter<DataElement, CollectionDeFilter>) cdf;
			ret = de.bellero.ilm.model.filter.Transformation.fromIlm(ff, mcf, icdf -> fromIlm(ff, af, attrName, icdf));
		} else if (cdf instanceof CollectionAttributeFilter) {
			@SuppressWarnings("unchecked")
			CollectionAttributeFilter<DataElement, ?> caf = (CollectionAttributeFilter<DataElement, ?>) cdf;
			af.goDownCollection(attrName);
			try {
				ret = de.bellero.ilm.model.filter.Transformation.fromIlm(ff, af, caf);
			} finally {
				af.goUp();
			}
		} else if (cdf instanceof NullCollectionComparison) {
			ret = de.bellero.ilm.model.filter.Transformation.fromIlm(ff, af.selectAttribute(attrName), (NullCollectionComparison) cdf);
		}
		return ret;
	}

	/**
	 * Node filter dispatch, in the same three-way pattern as the other element filters.
	 */
	protected static Filter fromIlm(FilterFactory ff, AttributeFactory af, String attrName, NodeFilter nf) {
		Filter ret = null;
		if (nf instanceof MultipleFilter) {
			@SuppressWarnings("unchecked")
			MultipleFilter<Node, NodeFilter> mf = (MultipleFilter<Node, NodeFilter>) nf;
			ret = de.bellero.ilm.model.filter.Transformation.fromIlm(ff, mf, inf -> fromIlm(ff, af, attrName, inf));
		} else if (nf instanceof NodeSelection) {
			if (attrName != null) {
				af.goDown(attrName);
			}
			try {
				ret = fromIlm(ff, af, (NodeSelection) nf);
			} finally {
				if (attrName != null) {
					af.goUp();
				}
			}
		} else if (nf instanceof NullComparison) {
			ret = de.bellero.ilm.model.filter.Transformation.fromIlm(ff, af, attrName, (NullComparison) nf);
		}
		return ret;
	}

	/**
	 * Converts a node selection. Only ebpType is resolved under getExecutableBusinessProcess; the
	 * other node fields are resolved at the node level.
	 */
	protected static Filter fromIlm(FilterFactory ff, AttributeFactory af, NodeSelection ns) {
		Filter ret = null;
		if (ns != null) {
			Collection<Filter> fs = new ArrayList<>(7);
			de.bellero.ilm.model.filter.Transformation.addFilter(ff, af.selectAttribute("getName"), ns.name, fs);
			de.bellero.ilm.model.filter.Transformation.addFilter(ff, af.selectAttribute("getDescription"), ns.desc, fs);
			// The finally block brings the cursor back to the node level before isAutoStartEnabled
			// and the group fields are selected.
			af.goDown("getExecutableBusinessProcess");
			try {
				de.bellero.ilm.model.globals.Transformation.addFilter(ff, af.selectAttribute("getType"), ns.ebpType, fs);
			} finally {
				af.goUp();
			}
			de.bellero.ilm.model.filter.Transformation.addFilter(ff, af.selectAttribute("isAutoStartEnabled"), ns.autoStart, fs);
			de.bellero.ilm.model.filter.Transformation.addFilter(ff, af.selectAttribute("getGroupName"), ns.groupName, fs);
			de.bellero.ilm.model.filter.Transformation.addFilter(ff, af.selectAttribute("getGroupExecutionContext"), ns.groupExecutionContext, fs);
			af.goDown("getUserAttributes");
			try {
				de.bellero.ilm.model.common.Transformation.addFilter(ff, af, ns.userAttributes, fs);
			} finally {
				af.goUp();
			}

			ret = ff.combineFilters(true, fs);
		}
		return ret;
	}

	/**
	 * Adds the node collection condition only when conversion yields one.
	 */
	public static void addFilter(FilterFactory ff, AttributeFactory af, String attrName, CollectionNodeFilter cnf, Collection<Filter> filters) {
		Filter ret = fromIlm(ff, af, attrName, cnf);
		if (ret != null) {
			filters.add(ret);
		}
	}

	/**
	 * Same four-way handling as the data element collection, applied to node collections.
	 */
	protected static Filter fromIlm(FilterFactory ff, AttributeFactory af, String attrName, CollectionNodeFilter cnf) {
		Filter ret = null;
		if (cnf instanceof ContainsFilter) {
			@SuppressWarnings("unchecked")
			ContainsFilter<Node, NodeFilter> cf = (ContainsFilter<Node, NodeFilter>) cnf;
			Attribute attr = af.selectAttribute(attrName);
			AttributeFactory caf = af.getCollectionElementAttributeFactory(attrName);
			ret = de.bellero.ilm.model.filter.Transformation.fromIlm(ff, attr, cf, inf -> fromIlm(ff, caf, null, inf));
		} else if (cnf instanceof MultipleCollFilter) {
			@SuppressWarnings("unchecked")
			MultipleCollFilter<Node, CollectionNodeFilter> mcf = (MultipleCollFilter<Node, CollectionNodeFilter>) cnf;
			ret = de.bellero.ilm.model.filter.Transformation.fromIlm(ff, mcf, icnf -> fromIlm(ff, af, attrName, icnf));
		} else if (cnf instanceof CollectionAttributeFilter) {
			@SuppressWarnings("unchecked")
			CollectionAttributeFilter<Node, ?> caf = (CollectionAttributeFilter<Node, ?>) cnf;
			af.goDownCollection(attrName);
			try {
				ret = de.bellero.ilm.model.filter.Transformation.fromIlm(ff, af, caf);
			} finally {
				af.goUp();
			}
		} else if (cnf instanceof NullCollectionComparison) {
			ret = de.bellero.ilm.model.filter.Transformation.fromIlm(ff, af.selectAttribute(attrName), (NullCollectionComparison) cnf);
		}
		return ret;
	}

	/**
	 * Parameter filter dispatch. The access type is passed through the recursion for
	 * MultipleFilter children, while a selection is resolved only under attrName.
	 */
	protected static Filter fromIlm(FilterFactory ff, AttributeFactory af, String attrName, AccessType accessType, ProcessModelParameterFilter pmpf) {
		Filter ret = null;
		if (pmpf instanceof MultipleFilter) {
			@SuppressWarnings("unchecked")
			MultipleFilter<ProcessModelParameter, ProcessModelParameterFilter> mf = (MultipleFilter<ProcessModelParameter, ProcessModelParameterFilter>) pmpf;
			ret = de.bellero.ilm.model.filter.Transformation.fromIlm(ff, mf, ipmpf -> fromIlm(ff, af, attrName, accessType, ipmpf));
		} else if (pmpf instanceof ProcessModelParameterSelection) {
			if (attrName != null) {
				af.goDown(attrName);
			}
			try {
				ret = fromIlm(ff, af, (ProcessModelParameterSelection) pmpf);
			} finally {
				if (attrName != null) {
					af.goUp();
				}
			}
		} else if (pmpf instanceof NullComparison) {
			ret = de.bellero.ilm.model.filter.Transformation.fromIlm(ff, af, attrName, (NullComparison) pmpf);
		}
		return ret;
	}

	/**
	 * The name, data type and UDT name attributes are selected up front and handed to the shared
	 * simple parameter helper together with the selection. The other fields are added one by one.
	 */
	protected static Filter fromIlm(FilterFactory ff, AttributeFactory af, ProcessModelParameterSelection pmps) {
		Filter ret = null;
		if (pmps != null) {
			Collection<Filter> fs = new ArrayList<>(10);
			Attribute nameAttr = af.selectAttribute("getName");
			Attribute typeAttr = af.selectAttribute("getDataType");
			Attribute udtNameAttr = af.selectAttribute("getUDTName");
			de.bellero.ilm.model.common.Transformation.addSimpleParameterSelection(ff, nameAttr, typeAttr, udtNameAttr, pmps, fs);
			de.bellero.ilm.model.filter.Transformation.addFilter(ff, af.selectAttribute("getDescription"), pmps.desc, fs);
			de.bellero.ilm.util.Transformation.addFilter(ff, af.selectAttribute("getIdentifierID"), pmps.identifierId, fs);
			de.bellero.ilm.model.filter.Transformation.addFilter(ff, af.selectAttribute("isOptional"), pmps.optional, fs);
			de.bellero.ilm.model.filter.Transformation.addFilter(ff, af.selectAttribute("isVirtual"), pmps.virtual, fs);
			de.bellero.ilm.model.filter.Transformation.addFilter(ff, af.selectAttribute("isFailure"), pmps.failure, fs);
			de.bellero.ilm.model.filter.Transformation.addFilter(ff, af.selectAttribute("getDefaultValue"), pmps.defaultValue, fs);
			af.goDown("getUserAttributes");
			try {
				de.bellero.ilm.model.common.Transformation.addFilter(ff, af, pmps.userAttributes, fs);
			} finally {
				af.goUp();
			}

			ret = ff.combineFilters(true, fs);
		}
		return ret;
	}

	/**
	 * Adds the parameter collection condition only when one was built.
	 */
	public static void addFilter(FilterFactory ff, AttributeFactory af, String attrName, AccessType accessType, CollectionPmpFilter cpf, Collection<Filter> filters) {
		Filter ret = fromIlm(ff, af, attrName, accessType, cpf);
		if (ret != null) {
			filters.add(ret);
		}
	}

	/**
	 * Like the other collection dispatchers, but the collection attribute and goDownCollection
	 * also take the access type, so READ and WRITE parameter collections resolve separately. Inner
	 * element filters get null for both name and access type.
	 */
	protected static Filter fromIlm(FilterFactory ff, AttributeFactory af, String attrName, AccessType accessType, CollectionPmpFilter cpf) {
		Filter ret = null;
		if (cpf instanceof ContainsFilter) {
			@SuppressWarnings("unchecked")
			ContainsFilter<ProcessModelParameter, ProcessModelParameterFilter> cf = (ContainsFilter<ProcessModelParameter, ProcessModelParameterFilter>) cpf;
			Attribute attr = af.selectAttribute(attrName, accessType);
			AttributeFactory caf = af.getCollectionElementAttributeFactory(attrName);
			ret = de.bellero.ilm.model.filter.Transformation.fromIlm(ff, attr, cf, ipmpf -> fromIlm(ff, caf, null, null, ipmpf));
		} else if (cpf instanceof MultipleCollFilter) {
			@SuppressWarnings("unchecked")
			MultipleCollFilter<ProcessModelParameter, CollectionPmpFilter> mcf = (MultipleCollFilter<ProcessModelParameter, CollectionPmpFilter>) cpf;
			ret = de.bellero.ilm.model.filter.Transformation.fromIlm(ff, mcf, icpf -> fromIlm(ff, af, attrName, accessType, icpf));
		} else if (cpf instanceof CollectionAttributeFilter) {
			@SuppressWarnings("unchecked")
			CollectionAttributeFilter<ProcessModelParameter, ?> caf = (CollectionAttributeFilter<ProcessModelParameter, ?>) cpf;
			af.goDownCollection(attrName, accessType);
			try {
				ret = de.bellero.ilm.model.filter.Transformation.fromIlm(ff, af, caf);
			} finally {
				af.goUp();
			}
		} else if (cpf instanceof NullCollectionComparison) {
			ret = de.bellero.ilm.model.filter.Transformation.fromIlm(ff, af.selectAttribute(attrName), (NullCollectionComparison) cpf);
		}
		return ret;
	}

	/**
	 * Data edge filter dispatch, in the same three-way pattern as the other element filters.
	 */
	protected static Filter fromIlm(FilterFactory ff, AttributeFactory af, String attrName, StructuralDataEdgeFilter sdef) {
		Filter ret = null;
		if (sdef instanceof MultipleFilter) {
			@SuppressWarnings("unchecked")
			MultipleFilter<StructuralDataEdge, StructuralDataEdgeFilter> mf = (MultipleFilter<StructuralDataEdge, StructuralDataEdgeFilter>) sdef;
			ret = de.bellero.ilm.model.filter.Transformation.fromIlm(ff, mf, isdef -> fromIlm(ff, af, attrName, isdef));
		} else if (sdef instanceof StructuralDataEdgeSelection) {
			if (attrName != null) {
				af.goDown(attrName);
			}
			try {
				ret = fromIlm(ff, af, (StructuralDataEdgeSelection) sdef);
			} finally {
				if (attrName != null) {
					af.goUp();
				}
			}
		} else if (sdef instanceof NullComparison) {
			ret = de.bellero.ilm.model.filter.Transformation.fromIlm(ff, af, attrName, (NullComparison) sdef);
		}
		return ret;
	}

	/**
	 * Only isOptional lives on the inner data edge, so it alone is resolved under getDataEdge.
	 * Type, node, connector and data element ids are resolved on the structured edge.
	 */
	protected static Filter fromIlm(FilterFactory ff, AttributeFactory af, StructuralDataEdgeSelection sdes) {
		Filter ret = null;
		if (sdes != null) {
			Collection<Filter> fs = new ArrayList<>(6);
			de.bellero.ilm.model.globals.Transformation.addFilter(ff, af.selectAttribute("getDataEdgeType"), sdes.accessType, fs);
			af.goDown("getDataEdge");
			try {
				de.bellero.ilm.model.filter.Transformation.addFilter(ff, af.selectAttribute("isOptional"), sdes.optional, fs);
			} finally {
				af.goUp();
			}
			de.bellero.ilm.model.filter.Transformation.addFilter(ff, af.selectAttribute("getNodeID"), sdes.nodeId, fs);
			de.bellero.ilm.model.filter.Transformation.addFilter(ff, af.selectAttribute("getConnectorID"), sdes.connId, fs);
			de.bellero.ilm.model.filter.Transformation.addFilter(ff, af.selectAttribute("getDataElementID"), sdes.dataElementId, fs);
			af.goDown("getUserAttributes");
			try {
				de.bellero.ilm.model.common.Transformation.addFilter(ff, af, sdes.userAttributes, fs);
			} finally {
				af.goUp();
			}

			ret = ff.combineFilters(true, fs);
		}
		return ret;
	}

	/**
	 * Adds the data edge collection condition only when one was built.
	 */
	public static void addFilter(FilterFactory ff, AttributeFactory af, String attrName, CollectionSdeFilter csf, Collection<Filter> filters) {
		Filter ret = fromIlm(ff, af, attrName, csf);
		if (ret != null) {
			filters.add(ret);
		}
	}

	/**
	 * Same four-way handling as the other collection dispatchers, applied to structured data edge
	 * collections.
	 */
	protected static Filter fromIlm(FilterFactory ff, AttributeFactory af, String attrName, CollectionSdeFilter csf) {
		Filter ret = null;
		if (csf instanceof ContainsFilter) {
			@SuppressWarnings("unchecked")
			ContainsFilter<StructuralDataEdge, StructuralDataEdgeFilter> cf = (ContainsFilter<StructuralDataEdge, StructuralDataEdgeFilter>) csf;
			Attribute attr = af.selectAttribute(attrName);
			AttributeFactory caf = af.getCollectionElementAttributeFactory(attrName);
			ret = de.bellero.ilm.model.filter.Transformation.fromIlm(ff, attr, cf, isdef -> fromIlm(ff, caf, null, isdef));
		} else if (csf instanceof MultipleCollFilter) {
			@SuppressWarnings("unchecked")
			MultipleCollFilter<StructuralDataEdge, CollectionSdeFilter> mcf = (MultipleCollFilter<StructuralDataEdge, CollectionSdeFilter>) csf;
			ret = de.bellero.ilm.model.filter.Transformation.fromIlm(ff, mcf, icsf -> fromIlm(ff, af, attrName, icsf));
		} else if (csf instanceof CollectionAttributeFilter) {
			@SuppressWarnings("unchecked")
			CollectionAttributeFilter<StructuralDataEdge, ?> caf = (CollectionAttributeFilter<StructuralDataEdge, ?>) csf;
			af.goDownCollection(attrName);
			try {
				ret = de.bellero.ilm.model.filter.Transformation.fromIlm(ff, af, caf);
			} finally {
				af.goUp();
			}
		} else if (csf instanceof NullCollectionComparison) {
			ret = de.bellero.ilm.model.filter.Transformation.fromIlm(ff, af.selectAttribute(attrName), (NullCollectionComparison) csf);
		}
		return ret;
	}

	/**
	 * Builds a transfer template. Nodes, edges, data elements, data edges and parameters are
	 * sorted with their comparators so repeated conversions give the same order. Optional
	 * collections that would be empty are left null.
	 */
	public static Template toIlm(de.bellero.adept2.model.processmodel.Template templ) {
		Template ret = new Template();
		ret.id = templ.getID();
		ret.name = templ.getName();
		de.bellero.ilm.model.common.i18n.Transformation.toIlm(templ, "Name", t -> ret.locName = t);
		ret.desc = templ.getDescription();
		de.bellero.ilm.model.common.i18n.Transformation.toIlm(templ, "Description", t -> ret.locDesc = t);
		ret.processType = templ.getProcessType();
		ret.version = templ.getVersion();
		ret.supervisor = de.bellero.ilm.base.sessionmanagement.Transformation.toIlm(templ.getSupervisorAgent());
		ret.instNameTempl = templ.getInstanceNameTemplate();
		de.bellero.ilm.model.common.i18n.Transformation.toIlm(templ, "InstanceNameTemplate", t -> ret.locInstNameTempl = t);

		Collection<de.bellero.adept2.model.processmodel.Node> nodes = NodeComparator.getSortedNodes(templ.getNodes());
		// A LinkedHashMap keyed by node id keeps the sorted node order.
		ret.nodes = new LinkedHashMap<>(nodes.size());
		for (de.bellero.adept2.model.processmodel.Node n : nodes) {
			int nodeId = n.getID();

			StructuralNode sn = fillNode(n, new StructuralNode());
			sn.type = templ.getNodeType(nodeId);
			sn.topId = templ.getNodeTopologicalID(nodeId);
			sn.branchId = templ.getNodeBranchID(nodeId);
			// Integer.MIN_VALUE means the node has no split node; the field then stays null. The
			// same rule applies to the block node id below.
			int i = templ.getNodeSplitNodeID(nodeId);
			if (Integer.MIN_VALUE != i) {
				sn.splitNodeId = Integer.valueOf(i);
			}
			i = templ.getNodeCorrespondingBlockNodeID(nodeId);
			if (Integer.MIN_VALUE != i) {
				sn.blockNodeId = Integer.valueOf(i);
			}

			// Read and write disabled connectors are concatenated into one list, reads first. For
			// example, read [2] and write [5, 7] give [2, 5, 7]. The list stays null when both
			// arrays are empty.
			int[] dInConn = templ.getDisabledConnectors(nodeId, AccessType.READ);
			int[] dOutConn = templ.getDisabledConnectors(nodeId, AccessType.WRITE);
			if ((dInConn.length + dOutConn.length) > 0) {
				sn.disabledConns = new ArrayList<>(dInConn.length + dOutConn.length);
				for (int dConn : dInConn) {
					sn.disabledConns.add(dConn);
				}
				for (int dConn : dOutConn) {
					sn.disabledConns.add(dConn);
				}
			}

			ret.nodes.put(nodeId, sn);
		}

		ret.startNodeId = templ.getStartNode().getID();
		ret.endNodeId = templ.getEndNode().getID();

		// Edges are always converted into a list, which may be empty. Data elements and data edges
		// are set only when non-empty.
		Collection<StructuredEdge> edges = StructuredEdgeComparator.getSortedEdges(templ.getEdgeStructure());
		ret.edges = CollectionTools.transformList(edges, Transformation::toIlm);

		Collection<de.bellero.adept2.model.processmodel.DataElement> des = DataElementComparator.getSortedDataElements(templ.getDataElements());
		if (!des.isEmpty()) {
			ret.dataElements = new LinkedHashMap<>(des.size());
			for (de.bellero.adept2.model.processmodel.DataElement de : des) {
				ret.dataElements.put(de.getID(), toIlm(de));
			}
		}

		Collection<StructuredDataEdge> dees = StructuredDataEdgeComparator.getSortedDataEdges(templ.getDataEdgeStructure());
		if (!dees.isEmpty()) {
			ret.dataEdges = CollectionTools.transformList(dees, Transformation::toIlm);
		}

		// Parameters are keyed by name in sorted order. A null or empty result leaves inParams
		// unset; the same holds for outParams below.
		Map<String, ProcessModelParameter> map = CollectionTools.transformCollToMap(
				ParameterComparator.getSortedParams(templ.getParameters(AccessType.READ)), LinkedHashMap::new, p -> new Pair<>(p.getName(), toIlm(p)));
		if (map != null && !map.isEmpty()) {
			ret.inParams = map;
		}
		map = CollectionTools.transformCollToMap(ParameterComparator.getSortedParams(templ.getParameters(AccessType.WRITE)), LinkedHashMap::new,
				p -> new Pair<>(p.getName(), toIlm(p)));
		if (map != null && !map.isEmpty()) {
			ret.outParams = map;
		}

		// The configuration description is converted directly, while the two configuration values
		// go through the null-safe transform.
		ret.confEntries = de.bellero.ilm.model.common.Transformation.toIlm(templ.getConfigurationDescription());
		ret.confValues = ObjectTools.transformNullSafe(templ.getConfiguration(), de.bellero.ilm.model.common.Transformation::toIlm);
		ret.testConfValues = ObjectTools.transformNullSafe(templ.getTestConfiguration(), de.bellero.ilm.model.common.Transformation::toIlm);

		// User attributes are handed back through a setter callback instead of a return value; the
		// same pattern is used throughout the toIlm methods.
		de.bellero.ilm.model.common.Transformation.toIlm(templ, u -> ret.userAttributes = u);
		return ret;
	}

	/**
	 * Builds a transfer instance with the full transfer template embedded. Per-node state,
	 * iteration, execution mode, agent and sub-instance ids come from the instance, for each node
	 * of its template in sorted order. The modified flags are set only when true and stay null
	 * otherwise.
	 */
	public static Instance toIlm(de.bellero.adept2.model.processmodel.Instance inst) {
		Instance ret = new Instance();
		ret.id = inst.getID();
		ret.logId = inst.getLogID();
		ret.name = inst.getName();
		de.bellero.ilm.model.common.i18n.Transformation.toIlm(inst, "Name", t -> ret.locName = t);
		if (inst.isModified()) {
			ret.modified = Boolean.TRUE;
		}
		if (inst.isStructurallyModified()) {
			ret.structurallyModified = Boolean.TRUE;
		}
		ret.baseTemplId = inst.getBaseTemplateID();
		ret.templId = inst.getTemplate().getID();
		ret.templ = ObjectTools.transformNullSafe(inst.getTemplate(), Transformation::toIlm);
		ret.supervisor = de.bellero.ilm.base.sessionmanagement.Transformation.toIlm(inst.getSupervisorAgent());
		ret.initiator = de.bellero.ilm.base.sessionmanagement.Transformation.toIlm(inst.getInitiatorAgent());
		ret.creationTime = inst.getCreationTime();
		// Nodes are taken from the template because the instance is queried per node id.
		Collection<? extends de.bellero.adept2.model.processmodel.Node> nodes = NodeComparator.getSortedNodes(inst.getTemplate().getNodes());
		ret.nodeData = new LinkedHashMap<>(nodes.size());
		for (de.bellero.adept2.model.processmodel.Node n : nodes) {
			int nodeId = n.getID();
			NodeInstanceData nid = new NodeInstanceData();
			nid.state = inst.getNodeState(nodeId);
			nid.iteration = inst.getNodeIteration(nodeId);
			// The identity transform only copies the value, keeping null as null.
			nid.executionMode = ObjectTools.transformNullSafe(inst.getExecutionMode(nodeId), Function.identity());
			nid.performingAgent = ObjectTools.transformNullSafe(inst.getPerformingAgent(nodeId), de.bellero.ilm.base.sessionmanagement.Transformation::toIlm);
			// Collects sub-instance ids for every iteration from 0 up to the current one
			// inclusive. With iteration 2 and ids only at iterations 0 and 2, the list becomes
			// [[a], null, [b]]. fromIlm skips the null entries and keeps the indices.
			nid.subInstIds = new ArrayList<>(nid.iteration.intValue());
			for (int i = 0; nid.iteration.intValue() >= i; i++) {
				List<UUID> subInstList = inst.getNodeLWPInstanceID(nodeId, i);
				if (subInstList != null && !subInstList.isEmpty()) {
					// The list index corresponds to the iteration, skipped iterations stay null.
					while (nid.subInstIds.size() < i) {
						nid.subInstIds.add(null);
					}
					// When the padding leaves size equal to i, add(i, ...) appends. The ids are
					// copied into an ArrayList to match the list's element type.
					nid.subInstIds.add(i, new ArrayList<>(subInstList));
				}
			}
			// A node with no sub-instances anywhere gets null instead of an empty list.
			if (nid.subInstIds.isEmpty()) {
				nid.subInstIds = null;
			}

			ret.nodeData.put(nodeId, nid);
		}
		ret.parentRef = ObjectTools.transformNullSafe(inst.getParentEBPReference(), Transformation::toIlm);
		de.bellero.ilm.model.common.Transformation.toIlm(inst, u -> ret.userAttributes = u);
		return ret;
	}

	/**
	 * Dispatches on the factory subtype. DecisionActivity is tested inside the Activity branch so
	 * its extra fields are set before the shared activity filling. Any subtype not matched gets a
	 * plain ExecutableBusinessProcess with only the common fields.
	 */
	public static ExecutableBusinessProcess toIlm(de.bellero.adept2.model.processmodel.ExecutableBusinessProcess ebp) {
		ExecutableBusinessProcess ret = null;
		if (ebp instanceof de.bellero.adept2.model.processmodel.Activity) {
			if (ebp instanceof de.bellero.adept2.model.processmodel.DecisionActivity) {
				de.bellero.adept2.model.processmodel.DecisionActivity dAct = (de.bellero.adept2.model.processmodel.DecisionActivity) ebp;
				// Only the decision parameter's name is kept; fromIlm finds the parameter again by
				// name among the output parameters.
				ret = new DecisionActivity();
				((DecisionActivity) ret).decParam = dAct.getDecisionParameter().getName();
				((DecisionActivity) ret).decStatements = decMappingToIlm(dAct);
			} else {
				ret = new Activity();
			}
			// fillActivity must run before fillEbp. It sets confValues and testConfValues from the
			// activity configuration, and fillEbp fills those fields only when they are still
			// null, so the activity values survive.
			fillActivity((de.bellero.adept2.model.processmodel.Activity) ebp, (Activity) ret);
			fillEbp(ebp, ret);
		} else if (ebp instanceof de.bellero.adept2.model.processmodel.LightWeightProcess) {
			// May yield null for a lightweight process of an unhandled kind.
			ret = toIlm((de.bellero.adept2.model.processmodel.LightWeightProcess) ebp);
		} else if (ebp instanceof VariableParallelismEBP) {
			VariableParallelismEBP vEbp = (VariableParallelismEBP) ebp;
			// Indexed input parameters are keyed by name, and the wrapped lightweight process is
			// converted on its own before the shared fields are filled.
			ret = new VariableParallelismEbp();
			((VariableParallelismEbp) ret).indexedInParams = CollectionTools.transformCollToMap(vEbp.getIndexedInputParameters(), LinkedHashMap::new,
					p -> new Pair<>(p.getName(), toIlm(p)));
			((VariableParallelismEbp) ret).lwp = toIlm(vEbp.getLightWeightProcess());
			fillEbp(ebp, ret);
		} else {
			ret = new ExecutableBusinessProcess();
			fillEbp(ebp, ret);
		}
		return ret;
	}

	/**
	 * An embedded process carries its full template, converted recursively, plus the template id.
	 * A referenced process carries only the id and the fork flag. Unknown kinds give null without
	 * filling.
	 */
	protected static LightWeightProcess toIlm(de.bellero.adept2.model.processmodel.LightWeightProcess lwp) {
		LightWeightProcess ret = null;
		if (lwp instanceof de.bellero.adept2.model.processmodel.EmbeddedProcess) {
			de.bellero.adept2.model.processmodel.EmbeddedProcess ep = (de.bellero.adept2.model.processmodel.EmbeddedProcess) lwp;
			ret = new EmbeddedProcess();
			((EmbeddedProcess) ret).templ = toIlm(ep.getTemplate());
			((EmbeddedProcess) ret).templId = ep.getTemplateID();
		} else if (lwp instanceof de.bellero.adept2.model.processmodel.ReferencedProcess) {
			de.bellero.adept2.model.processmodel.ReferencedProcess rp = (de.bellero.adept2.model.processmodel.ReferencedProcess) lwp;
			ret = new ReferencedProcess();
			((ReferencedProcess) ret).templId = rp.getTemplateID();
			((ReferencedProcess) ret).fork = rp.fork();
		}

		if (ret != null) {
			fillEbp(lwp, ret);
		}

		return ret;
	}

	/**
	 * Copies the fields shared by all executable business processes. Parameters are keyed by name
	 * in the order the process returns them, without sorting, and empty maps leave the fields
	 * unset. Configuration values are filled only when a subtype has not already set them.
	 */
	protected static <T extends de.bellero.adept2.model.processmodel.ExecutableBusinessProcess, I extends ExecutableBusinessProcess> I fillEbp(T ebp, I ret) {
		ret.type = ebp.getType();
		ret.execControlProperties = de.bellero.ilm.model.common.Transformation.toIlm(ebp.getExecutionControlProperties());
		Map<String, ProcessModelParameter> map = CollectionTools.transformCollToMap(ebp.getParameters(AccessType.READ), LinkedHashMap::new, p -> new Pair<>(p.getName(), toIlm(p)));
		if (map != null && !map.isEmpty()) {
			ret.inParams = map;
		}
		map = CollectionTools.transformCollToMap(ebp.getParameters(AccessType.WRITE), LinkedHashMap::new, p -> new Pair<>(p.getName(), toIlm(p)));
		if (map != null && !map.isEmpty()) {
			ret.outParams = map;
		}
		if (ret.confValues == null) {
			ret.confValues = ObjectTools.transformNullSafe(ebp.getConfiguration(), de.bellero.ilm.model.common.Transformation::toIlm);
		}
		if (ret.testConfValues == null) {
			ret.testConfValues = ObjectTools.transformNullSafe(ebp.getTestConfiguration(), de.bellero.ilm.model.common.Transformation::toIlm);
		}
		de.bellero.ilm.model.common.Transformation.toIlm(ebp, u -> ret.userAttributes = u);
		return ret;
	}

	/**
	 * Copies the activity fields. toIlmExt splits each configuration into plain values and an
	 * extension, which fromIlm merges again. Each origin comes from the origin map; an attribute
	 * with no entry gets a null origin.
	 */
	protected static <T extends de.bellero.adept2.model.processmodel.Activity, I extends Activity> I fillActivity(T act, I ret) {
		Map<LocallyOverrideableActivityAttribute, ActivityModelEntityType> origins = act.getAttributeOrigins();
		Pair<AfConfiguration, ActivityConfExtension> pair = de.bellero.ilm.model.common.Transformation.toIlmExt(act.getConfiguration());
		ret.confValues = pair.getFirst();
		ret.confExt = pair.getSecond();
		pair = de.bellero.ilm.model.common.Transformation.toIlmExt(act.getTestConfiguration());
		ret.testConfValues = pair.getFirst();
		ret.testConfExt = pair.getSecond();
		ret.id = act.getID();
		ret.execCompName = act.getExecutableComponentName();
		ret.opName = act.getOperationName();
		ret.confName = act.getConfigurationName();
		ret.actName = act.getActivityName();
		de.bellero.ilm.model.common.i18n.Transformation.toIlm(act, "Name", n -> ret.locActName = n);
		ret.desc = act.getDescription();
		de.bellero.ilm.model.common.i18n.Transformation.toIlm(act, "Description", n -> ret.locDesc = n);
		ret.descOrigin = origins.get(LocallyOverrideableActivityAttribute.DESCRIPTION);
		ret.implClass = act.getImplementationClass();
		ret.implClassOrigin = origins.get(LocallyOverrideableActivityAttribute.IMPLEMENTATION_CLASS);
		ret.classPath = act.getClassPath();
		// Each class path list is copied into an ArrayList before being passed to the setter
		// callback. fromIlm casts these lists back to List<String>.
		de.bellero.ilm.util.Transformation.toIlm(CollectionTools.transformMap(act.getSeparatedClassPaths(), Function.identity(), ArrayList::new),
				c -> ret.sepClassPaths = c);
		ret.clUsage = act.getClassLoaderUsage();
		ret.clUsageOrigin = origins.get(LocallyOverrideableActivityAttribute.CLASS_LOADER_USAGE);
		ret.systemComp = act.getSystemComponent();
		ret.systemCompOrigin = origins.get(LocallyOverrideableActivityAttribute.SYSTEM_COMPONENT);
		ret.guiContextId = act.getGUIContextID();
		ret.guiContextIdOrigin = origins.get(LocallyOverrideableActivityAttribute.GUI_CONTEXT_ID);
		ret.execControlPropertiesOrigin = origins.get(LocallyOverrideableActivityAttribute.EXECUTION_CONTROL_PROPERTIES);
		ret.supportsViewOnly = act.supportsViewOnly();
		ret.supportsViewOnlyOrigin = origins.get(LocallyOverrideableActivityAttribute.SUPPORTS_VIEW_ONLY);
		ret.supportsTestExecution = act.supportsTestExecution();
		ret.supportsTestExecutionOrigin = origins.get(LocallyOverrideableActivityAttribute.SUPPORTS_TEST_EXECUTION);
		ret.iconId = act.getIconID();
		ret.iconIdOrigin = origins.get(LocallyOverrideableActivityAttribute.ICON_ID);
		ret.paramChangePolicy = act.getParameterChangePolicy();
		return ret;
	}

	/**
	 * Copies node fields, leaving optional ones null: autoStart only when true, group name and
	 * context only when they have a value. System parameters are sorted and keyed by name, and
	 * empty connector mappings are dropped.
	 */
	protected static <T extends de.bellero.adept2.model.processmodel.Node, I extends Node> I fillNode(T node, I ret) {
		ret.id = node.getID();
		ret.name = node.getName();
		de.bellero.ilm.model.common.i18n.Transformation.toIlm(node, "Name", t -> ret.locName = t);
		ret.desc = node.getDescription();
		de.bellero.ilm.model.common.i18n.Transformation.toIlm(node, "Description", t -> ret.locDesc = t);
		ret.iconId = node.getIconID();
		ret.assignmentRule = node.getStaffAssignmentRule();
		ret.ebp = ObjectTools.transformNullSafe(node.getExecutableBusinessProcess(), Transformation::toIlm);
		if (node.isAutoStartEnabled()) {
			ret.autoStart = Boolean.TRUE;
		}
		if (StringTools.hasValue(node.getGroupName())) {
			ret.groupName = node.getGroupName();
		}
		if (StringTools.hasValue(node.getGroupExecutionContext())) {
			ret.groupExecutionContext = node.getGroupExecutionContext();
		}

		Collection<de.bellero.adept2.model.processmodel.ProcessModelParameter> sortedParams = ParameterComparator.getSortedParams(node.getSystemParameters(AccessType.SYSTEM_READ));
		Map<String, ProcessModelParameter> map = CollectionTools.transformCollToMap(sortedParams, LinkedHashMap::new, p -> new Pair<>(p.getName(), toIlm(p)));
		if (map != null && !map.isEmpty()) {
			ret.sysInParams = map;
		}
		sortedParams = ParameterComparator.getSortedParams(node.getSystemParameters(AccessType.SYSTEM_WRITE));
		map = CollectionTools.transformCollToMap(sortedParams, LinkedHashMap::new, p -> new Pair<>(p.getName(), toIlm(p)));
		if (map != null && !map.isEmpty()) {
			ret.sysOutParams = map;
		}

		// An empty mapping is stored as null so output stays sparse. createConnMapping then adds
		// no key for it, just as it would for a missing mapping.
		ret.inParamConns = node.getConnectorMapping(AccessType.READ);
		if (ret.inParamConns == null || ret.inParamConns.isEmpty()) {
			ret.inParamConns = null;
		}
		ret.outParamConns = node.getConnectorMapping(AccessType.WRITE);
		if (ret.outParamConns == null || ret.outParamConns.isEmpty()) {
			ret.outParamConns = null;
		}
		ret.sysInParamConns = node.getConnectorMapping(AccessType.SYSTEM_READ);
		if (ret.sysInParamConns == null || ret.sysInParamConns.isEmpty()) {
			ret.sysInParamConns = null;
		}
		ret.sysOutParamConns = node.getConnectorMapping(AccessType.SYSTEM_WRITE);
		if (ret.sysOutParamConns == null || ret.sysOutParamConns.isEmpty()) {
			ret.sysOutParamConns = null;
		}

		de.bellero.ilm.model.common.Transformation.toIlm(node, u -> ret.userAttributes = u);
		return ret;
	}

	/**
	 * Groups the sorted decision statements by the edge code of each statement id. The TreeMap
	 * orders codes ascending and each list keeps the sorted statement order. For example,
	 * statements 1, 2 and 3 with codes 5, 3 and 5 give {3: [2], 5: [1, 3]}. Returns null when the
	 * activity has no statement map.
	 */
	protected static Map<Long, ArrayList<DecisionStatement>> decMappingToIlm(de.bellero.adept2.model.processmodel.DecisionActivity dAct) {
		Map<Long, de.bellero.adept2.model.processmodel.DecisionStatement> decStatements = dAct.getDecisionStatements();
		Map<Long, ArrayList<DecisionStatement>> ret = null;
		if (decStatements != null) {
			Collection<de.bellero.adept2.model.processmodel.DecisionStatement> sortedDs = DecStatementComparator.getSortedDecisionStatements(decStatements.values());
			List<DecisionStatement> list = CollectionTools.transformList(sortedDs, Transformation::toIlm);
			ret = new TreeMap<>();
			for (DecisionStatement ds : list) {
				// The long edge code is boxed into the Long key used by the map.
				long edgeCode = dAct.getEdgeCode(ds.id);
				ArrayList<DecisionStatement> entry;
				if (!ret.containsKey(edgeCode)) {
					entry = new ArrayList<>();
					ret.put(edgeCode, entry);
				} else {
					entry = ret.get(edgeCode);
				}
				entry.add(ds);
			}
			return ret;
		}
		return ret;
	}

	/**
	 * Converts a decision statement, with its localised label and statement under the same keys
	 * that fromIlm reads.
	 */
	private static DecisionStatement toIlm(de.bellero.adept2.model.processmodel.DecisionStatement ds) {
		DecisionStatement ret = new DecisionStatement();
		ret.id = ds.getDecisionID();
		ret.label = ds.getDecisionLabel();
		de.bellero.ilm.model.common.i18n.Transformation.toIlm(ds, "Label", t -> ret.locLabel = t);
		ret.statement = ds.getDecisionStatement();
		de.bellero.ilm.model.common.i18n.Transformation.toIlm(ds, "Statement", t -> ret.locStatement = t);
		de.bellero.ilm.model.common.Transformation.toIlm(ds, u -> ret.userAttributes = u);
		return ret;
	}

	/**
	 * The edge code and user attributes come from the inner edge; type and node ids come from the
	 * structured edge.
	 */
	protected static StructuralEdge toIlm(StructuredEdge edge) {
		StructuralEdge ret = new StructuralEdge();
		ret.type = edge.getEdgeType();
		ret.edgeCode = edge.getEdge().getEdgeCode();
		ret.srcNodeId = edge.getSourceNodeID();
		ret.destNodeId = edge.getDestinationNodeID();
		de.bellero.ilm.model.common.Transformation.toIlm(edge.getEdge(), u -> ret.userAttributes = u);
		return ret;
	}

	/**
	 * Copies a data element. The virtual and public flags are set only when true and stay null
	 * otherwise, the same sparse style used for other Boolean fields.
	 */
	protected static DataElement toIlm(de.bellero.adept2.model.processmodel.DataElement del) {
		DataElement ret = new DataElement();
		ret.id = del.getID();
		ret.name = del.getName();
		de.bellero.ilm.model.common.i18n.Transformation.toIlm(del, "Name", t -> ret.locName = t);
		ret.desc = del.getDescription();
		de.bellero.ilm.model.common.i18n.Transformation.toIlm(del, "Description", t -> ret.locDesc = t);
		ret.type = del.getDataType();
		ret.udtName = del.getUDTName();
		ret.iconId = del.getIconID();
		ret.identifierId = del.getIdentifierID();
		if (del.isVirtual()) {
			ret.virtual = Boolean.TRUE;
		}
		if (del.isPublic()) {
			ret.publicDe = Boolean.TRUE;
		}
		de.bellero.ilm.model.common.Transformation.toIlm(del, u -> ret.userAttributes = u);
		return ret;
	}

	/**
	 * The optional flag and user attributes come from the inner data edge; the ids and access type
	 * come from the structured edge.
	 */
	protected static StructuralDataEdge toIlm(StructuredDataEdge edge) {
		StructuralDataEdge ret = new StructuralDataEdge();
		ret.accessType = edge.getDataEdgeType();
		ret.optional = edge.getDataEdge().isOptional();
		ret.nodeId = edge.getNodeID();
		ret.connId = edge.getConnectorID();
		ret.dataElementId = edge.getDataElementID();
		de.bellero.ilm.model.common.Transformation.toIlm(edge.getDataEdge(), u -> ret.userAttributes = u);
		return ret;
	}

	/**
	 * Execution manager URIs are always converted to a list, while runtime manager URIs stay null
	 * when absent. This matches fromIlm, which chooses its factory overload by whether runtime
	 * URIs exist.
	 */
	public static EbpInstanceReference toIlm(EBPInstanceReference activity) {
		EbpInstanceReference ret = new EbpInstanceReference();
		ret.type = activity.getType();
		ret.instanceId = activity.getInstanceID();
		ret.instanceLogId = activity.getInstanceLogId();
		ret.baseTemplateId = activity.getBaseTemplateID();
		ret.nodeId = activity.getNodeID();
		ret.nodeIteration = activity.getNodeIteration();
		ret.executionManagerUris = ArrayTools.toList(activity.getExecutionManagerURIs());
		ret.runtimeManagerUris = ObjectTools.transformNullSafe(activity.getRuntimeManagerURIs(), ArrayTools::toList);
		return ret;
	}

	/**
	 * Adds the access type on top of the normal parameter fields so parameters of several types
	 * can share one list.
	 */
	public static AccessedProcessModelParameter toIlm(AccessType at, de.bellero.adept2.model.processmodel.ProcessModelParameter param) {
		AccessedProcessModelParameter ret = fillProcessModelParameter(param, new AccessedProcessModelParameter());
		ret.accessType = at;
		return ret;
	}

	public static ProcessModelParameter toIlm(de.bellero.adept2.model.processmodel.ProcessModelParameter param) {
		return fillProcessModelParameter(param, new ProcessModelParameter());
	}

	/**
	 * Fills the common parameter fields through the shared helper, then the fields specific to
	 * process model parameters. A configuration is stored only when it has entries; the getter's
	 * result is dereferenced, so it must not be null.
	 */
	protected static <T extends de.bellero.adept2.model.processmodel.ProcessModelParameter, I extends ProcessModelParameter> I fillProcessModelParameter(T param, I ret) {
		de.bellero.ilm.model.common.Transformation.fillParameter(param, ret);
		de.bellero.ilm.model.common.i18n.Transformation.toIlm(param, "Name", t -> ret.locName = t);
		ret.desc = param.getDescription();
		de.bellero.ilm.model.common.i18n.Transformation.toIlm(param, "Description", t -> ret.locDesc = t);
		ret.identifierId = param.getIdentifierID();
		ret.optional = param.isOptional();
		ret.virtual = param.isVirtual();
		ret.failure = param.isFailure();
		ret.defaultValue = param.getDefaultValue();
		ActivityConfiguration conf = param.getConfiguration();
		if (!conf.getAllEntries().isEmpty()) {
			ret.conf = de.bellero.ilm.model.common.Transformation.toIlm(conf);
		}
		de.bellero.ilm.model.common.Transformation.toIlm(param, u -> ret.userAttributes = u);
		return ret;
	}

	/**
	 * Builds a template reference summary with sorted, name-keyed parameters and status flags.
	 * Each flag pair calls the same getter twice: false for the top-level (tl) value and true for
	 * the subprocess (sp) value. Unlike TemplateStatus, no comments are copied.
	 */
	public static TemplateReference toIlm(de.bellero.adept2.model.processmodel.TemplateReference ref) {
		TemplateReference ret = new TemplateReference();
		ret.id = ref.getID();
		ret.processType = ref.getProcessType();
		ret.version = ref.getVersion();
		ret.name = ref.getName();
		de.bellero.ilm.model.common.i18n.Transformation.toIlm(ref, "Name", t -> ret.locName = t);
		ret.desc = ref.getDescription();
		de.bellero.ilm.model.common.i18n.Transformation.toIlm(ref, "Description", t -> ret.locDesc = t);
		ret.supervisor = de.bellero.ilm.base.sessionmanagement.Transformation.toIlm(ref.getSupervisorAgent());

		Map<String, ProcessModelParameter> map = CollectionTools.transformCollToMap(ParameterComparator.getSortedParams(ref.getInputParameters()), LinkedHashMap::new,
				p -> new Pair<>(p.getName(), toIlm(p)));
		if (map != null && !map.isEmpty()) {
			ret.inParams = map;
		}
		map = CollectionTools.transformCollToMap(ParameterComparator.getSortedParams(ref.getOutputParameters()), LinkedHashMap::new, p -> new Pair<>(p.getName(), toIlm(p)));
		if (map != null && !map.isEmpty()) {
			ret.outParams = map;
		}

		ret.tlUsable = ref.isTopLevelUsable();
		ret.usageAsSubprocess = ref.getUsageAsSubprocess();
		ret.tlInstantiable = ref.isInstantiable(false);
		ret.spInstantiable = ref.isInstantiable(true);
		ret.tlOutdated = ref.isOutdated(false);
		ret.spOutdated = ref.isOutdated(true);
		ret.tlInstanceChangeable = ref.areInstancesChangeable(false);
		ret.spInstanceChangeable = ref.areInstancesChangeable(true);
		ret.derivable = ref.isDerivable();
		ret.tlMigratableTo = ref.areInstancesMigratableTo(false);
		ret.spMigratableTo = ref.areInstancesMigratableTo(true);
		ret.buildtimeState = ref.getBuildtimeState();

		de.bellero.ilm.model.common.Transformation.toIlm(ref, u -> ret.userAttributes = u);
		return ret;
	}

	/**
	 * Copies template status flags with their comments, using false for the tl fields and true for
	 * the sp fields.
	 */
	public static TemplateStatus toIlm(de.bellero.adept2.model.processmodel.TemplateStatus status) {
		TemplateStatus ret = new TemplateStatus();
		ret.templId = status.getTemplateID();
		ret.starterRule = status.getStarterRule();
		ret.tlUsable = status.isTopLevelUsable();
		ret.usageAsSubprocess = status.getUsageAsSubprocess();
		ret.tlInstantiable = status.isInstantiable(false);
		ret.tlInstantiableComment = status.getInstantiableComment(false);
		ret.spInstantiable = status.isInstantiable(true);
		ret.spInstantiableComment = status.getInstantiableComment(true);
		ret.tlOutdated = status.isOutdated(false);
		ret.tlOutdatedComment = status.getOutdatedComment(false);
		ret.spOutdated = status.isOutdated(true);
		ret.spOutdatedComment = status.getOutdatedComment(true);
		ret.tlInstanceChangeable = status.areInstancesChangeable(false);
		ret.tlInstanceChangeableComment = status.getInstancesChangeableComment(false);
		ret.spInstanceChangeable = status.areInstancesChangeable(true);
		ret.spInstanceChangeableComment = status.getInstancesChangeableComment(true);
		ret.derivable = status.isDerivable();
		ret.derivableComment = status.getDerivableComment();
		ret.tlMigratableTo = status.areInstancesMigratableTo(false);
		ret.tlMigratableToComment = status.getInstancesMigratableToComment(false);
		ret.spMigratableTo = status.areInstancesMigratableTo(true);
		ret.spMigratableToComment = status.getInstancesMigratableToComment(true);
		ret.buildtimeState = status.getBuildtimeState();
		return ret;
	}

	/**
	 * Builds an instance summary with an embedded template reference. The modified flag is TRUE or
	 * null, never FALSE.
	 */
	public static InstanceReference toIlm(de.bellero.adept2.model.processmodel.InstanceReference ref) {
		InstanceReference ret = new InstanceReference();
		ret.id = ref.getID();
		ret.logId = ref.getLogID();
		ret.name = ref.getName();
		de.bellero.ilm.model.common.i18n.Transformation.toIlm(ref, "Name", t -> ret.locName = t);
		ret.modified = ref.isModified() ? Boolean.TRUE : null;
		ret.baseTemplId = ref.getBaseTemplateId();
		ret.templRef = toIlm(ref.getTemplate());
		ret.supervisor = de.bellero.ilm.base.sessionmanagement.Transformation.toIlm(ref.getSupervisorAgent());
		ret.initiator = de.bellero.ilm.base.sessionmanagement.Transformation.toIlm(ref.getInitiatorAgent());
		ret.creationTime = ref.getCreationTime();
		ret.parentId = ref.getParentInstanceID();
		ret.execStatus = ref.getExecutionStatus();

		de.bellero.ilm.model.common.Transformation.toIlm(ref, u -> ret.userAttributes = u);
		return ret;
	}

	/**
	 * The migration date passes through toInstantPositiveOrZero, while the execution date is read
	 * as epoch milliseconds, so 1000 becomes one second after the epoch.
	 */
	public static InstanceStatus toIlm(de.bellero.adept2.model.processmodel.InstanceStatus status) {
		InstanceStatus ret = new InstanceStatus();
		ret.instId = status.getInstanceID();
		ret.migrationStatus = status.getMigrationStatus();
		ret.migrationStatusDate = de.bellero.ilm.util.Transformation.toInstantPositiveOrZero(status.getMigrationStatusDate());
		ret.migrationStatusComment = status.getMigrationStatusComment();
		ret.executionStatus = status.getExecutionStatus();
		ret.executionStatusDate = Instant.ofEpochMilli(status.getExecutionStatusDate());
		ret.executionStatusComment = status.getExecutionStatusComment();
		return ret;
	}

	/**
	 * Chooses the access types from the two flags: both give all values, one gives its group, and
	 * neither gives an empty array and so an empty list. The provider is called once per chosen
	 * type, and results are appended in type order, each tagged with its type.
	 */
	public static List<AccessedProcessModelParameter> toIlm(boolean activityRelated, boolean systemRelated,
			Function<AccessType, Collection<de.bellero.adept2.model.processmodel.ProcessModelParameter>> paramProvider) {
		List<AccessedProcessModelParameter> ret = new ArrayList<>();
		AccessType[] types;
		if (activityRelated && systemRelated) {
			types = AccessType.values();
		} else if (activityRelated) {
			types = AccessType.activityRelatedValues();
		} else if (systemRelated) {
			types = AccessType.systemRelatedValues();
		} else {
			types = new AccessType[0];
		}

		for (AccessType at : types) {
			for (de.bellero.adept2.model.processmodel.ProcessModelParameter p : paramProvider.apply(at)) {
				ret.add(toIlm(at, p));
			}
		}
		return ret;
	}

	/**
	 * Pairs an instance id with its log id, both copied as given, including null.
	 */
	public static InstIdPair toIlm(UUID instId, UUID logId) {
		InstIdPair ret = new InstIdPair();
		ret.instId = instId;
		ret.logId = logId;
		return ret;
	}

	/**
	 * Null input gives null. Otherwise the pair's first value becomes the instance id and its
	 * second the log id.
	 */
	public static InstIdPair toIlm(Pair<UUID, UUID> pair) {
		InstIdPair ret = null;
		if (pair != null) {
			ret = new InstIdPair();
			ret.instId = pair.getFirst();
			ret.logId = pair.getSecond();
		}
		return ret;
	}

}
