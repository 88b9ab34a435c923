/*
 * Converts worklist data between the REST models of this package and the fully qualified model
 * types, with fromRest overloads going inward and toRest overloads going outward. Fields are
 * copied one by one. Nested values go through the interval converters, through the util
 * Transformation helper for user attributes, and through fillIncWorklistData for the fields the
 * two initial-worklist types share. Most converters map null to null, but the assessment and
 * agent-entry overloads do not check for null themselves.
 */
package de.bellero.ilm.ws.rest.model.worklistmodel;

import de.bellero.adept2.util.CollectionTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;
import de.bellero.ilm.model.worklistmodel.AdministrativeWorklistItem;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

public class Transformation {

	public static de.bellero.ilm.model.worklistmodel.WorklistUpdateConfiguration fromRest(
		WorklistUpdateConfiguration wuc) {

		de.bellero.ilm.model.worklistmodel.WorklistUpdateConfiguration ret = null;
		if (wuc != null) {
			// The result is built in a separate local w because ret is reassigned and so cannot be
			// captured by the userAttributes lambda below, while w is effectively final.
			de.bellero.ilm.model.worklistmodel.WorklistUpdateConfiguration w = new de.bellero.ilm.model.worklistmodel.WorklistUpdateConfiguration();

			w.updateModeThreshold = wuc.updateModeThreshold;
			// Each REST interval becomes a Pair of priority and interval, so {priority: 2,
			// interval: 30000} gives Pair(2, 30000), which the helper collects into the model's
			// map.
			w.updateIntervals = CollectionTools.transformCollToMap(wuc.updateIntervals, Transformation::fromRest);
			w.notifyOnly = wuc.notifyOnly;
			w.worklistFilter = wuc.worklistFilter;
			de.bellero.ilm.util.Transformation.toIlm(wuc.userAttributes, u -> w.userAttributes = u);

			ret = w;
		}
		return ret;
	}

	protected static Pair<Integer, Long> fromRest(WorklistUpdateConfiguration.UpdateInterval updInt) {
		Pair<Integer, Long> ret = null;
		if (updInt != null) {
			ret = new Pair<>(updInt.priority, updInt.interval);
		}
		return ret;
	}

	public static Map<UUID, Map<QualifiedAgent, Integer>> fromRest(List<Assessment> assessment) {

		// Each QaAssessment serves both as the QualifiedAgent key and as the source of its weight,
		// so the inner map is keyed by the assessment objects themselves.
		Function<QaAssessment, Pair<QualifiedAgent, Integer>> qAssTrans = q -> new Pair<>(q, q.weight);
		return CollectionTools.transformCollToMap(assessment,
			a -> new Pair<>(a.itemId, CollectionTools.transformCollToMap(a.weights, qAssTrans)));
	}

	public static WorklistUpdateConfiguration toRest(de.bellero.ilm.model.worklistmodel.WorklistUpdateConfiguration wuc) {
		WorklistUpdateConfiguration ret = null;
		if (wuc != null) {
			WorklistUpdateConfiguration w = new WorklistUpdateConfiguration();

			w.updateModeThreshold = wuc.updateModeThreshold;
			w.updateIntervals = CollectionTools.transformMapToList(wuc.updateIntervals, Transformation::udtIntToRest);
			w.notifyOnly = wuc.notifyOnly;
			w.worklistFilter = wuc.worklistFilter;
			de.bellero.ilm.util.Transformation.toIlm(wuc.userAttributes, u -> w.userAttributes = u);

			ret = w;
		}
		return ret;
	}

	protected static WorklistUpdateConfiguration.UpdateInterval udtIntToRest(Map.Entry<Integer, Long> updInt) {
		WorklistUpdateConfiguration.UpdateInterval ret = null;

		if (updInt != null) {
			ret = new WorklistUpdateConfiguration.UpdateInterval();
			ret.priority = updInt.getKey();
			ret.interval = updInt.getValue();
		}

		return ret;
	}

	public static InitialIncClientWorklistData toRest(de.bellero.ilm.model.worklistmodel.InitialIncClientWorklistData icwd) {

		InitialIncClientWorklistData ret = null;
		if (icwd != null) {
			// Shared fields are filled first; only the client id, update configuration and item
			// list belong to the client variant.
			InitialIncClientWorklistData i = fillIncWorklistData(icwd, new InitialIncClientWorklistData());

			i.clientWorklistId = icwd.clientWorklistId;
			i.wuConf = toRest(icwd.wuConf);
			i.setItemsFlatAbstract(icwd.getItemsFlatAbstract());

			ret = i;
		}

		return ret;
	}

	public static InitialIncAdminWorklistData toRest(
		de.bellero.ilm.model.worklistmodel.InitialIncWorklistData<AdministrativeWorklistItem> iawd) {

		InitialIncAdminWorklistData ret = null;
		if (iawd != null) {
			InitialIncAdminWorklistData i = fillIncWorklistData(iawd, new InitialIncAdminWorklistData());

			i.setItemsFlatAbstract(iawd.getItemsFlatAbstract());

			ret = i;
		}

		return ret;
	}

	protected static <T extends de.bellero.ilm.model.worklistmodel.InitialIncWorklistData<?>, I extends InitialIncWorklistData<?>> I
		fillIncWorklistData(T wd, I ret) {

		ret.incWlId = wd.incWlId;
		ret.remAliveTime = wd.remAliveTime;
		ret.closed = wd.closed;
		ret.worklistId = wd.worklistId;
		ret.agent = wd.agent;
		ret.revision = wd.revision;
		de.bellero.ilm.util.Transformation.toIlm(wd.userAttributes, u -> ret.userAttributes = u);

		return ret;
	}

	/**
	 * Flattens one entry: the agent fields come from the key and the worklist id from the value; a
	 * null entry or key throws NullPointerException.
	 */
	public static WorklistsContaining toRest(Map.Entry<? extends QualifiedAgent, UUID> entry) {

		WorklistsContaining ret = new WorklistsContaining();

		ret.agentId = entry.getKey().agentId;
		ret.agentName = entry.getKey().agentName;
		ret.orgPosId = entry.getKey().orgPosId;
		ret.orgPosName = entry.getKey().orgPosName;
		ret.userSessionId = entry.getKey().userSessionId;
		ret.worklistId = entry.getValue();

		return ret;
	}

}
