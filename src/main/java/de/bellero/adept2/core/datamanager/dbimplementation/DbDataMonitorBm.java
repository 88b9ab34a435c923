package de.bellero.adept2.core.datamanager.dbimplementation;

import static de.bellero.adept2.util.io.IoTools.quiet;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.ServiceAccessControlException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.datamanager.DataMonitor;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolution;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolutionException;
import de.bellero.adept2.model.datamanagement.ArchiveDataContainer;
import de.bellero.adept2.model.datamanagement.InputDataContainer;
import de.bellero.adept2.model.datamanagement.defaultimplementation.SimpleInputDataContainer;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.InstanceNode;
import de.bellero.adept2.util.CollectionTools;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.io.IoTools.Quiet;
import de.bellero.adept2.util.types.Pair;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.configuration2.Configuration;

/**
 * Das DataManager API stellt Methoden zur Wiederherstellung der Daten einer
 * Menge von Prozesstemplates bzw. Prozessinstanzen bereit.
 *
 * Implementierung des Data-Monitor-Interfaces.
 *
 */
@Deprecated
public class DbDataMonitorBm extends DbDataAccessBm implements DataMonitor {

	/** Config key for "RetrieveDataValuesSar". */
	public static final String CONF_RETRIEVE_DATA_VALUES_SAR = "RetrieveDataValuesSar";

	/** Reference to the PolicyResolution component. */
	protected final PolicyResolution polRes;
	/** Name of the policy checked for calls of <code>getCurrentDataValues</code> . */
	protected final String retrDataValuesSar;


	/**
	 * Creates a new instance of <code>DbDataMonitorBm</code>.
	 *
	 * @param conf     das Configuration-Objekt des Data Managers
	 * @param polRes   die Komponente für Policy-Resolution
	 */
	protected DbDataMonitorBm(Configuration conf, PolicyResolution polRes, DbDataManager dataManager) {
		super(dataManager, DataMonitor.class);
		this.polRes = polRes;
		retrDataValuesSar = conf.getString(CONF_RETRIEVE_DATA_VALUES_SAR);
	}



	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map<UUID,InputDataContainer>  getCurrentDataValues(SessionToken	session,
										  Collection<InstanceNode>	instTrees,
										  Map<UUID,Map<Integer, AdeptDataType>> dataElements)
	{
		// sessionActive stays outside the try, so sessionFinished runs only once the session has
		// been marked active.
		dataManager.sessionActive(session);
		try {
			checkAccessRight(session);

			// Only templates that are keys of dataElements are collected, so deIds below is never
			// null.
			final Map<UUID,Collection<UUID>> instLogIds = collectRelevantInstLogIds(instTrees, dataElements.keySet());
			Map<UUID,InputDataContainer> ret = new HashMap<UUID,InputDataContainer>();

			for (final Entry<UUID,Collection<UUID>> baseTemplateId2InstLogIds : instLogIds.entrySet()) {
				final Collection<UUID> instLogIdsForTempl = baseTemplateId2InstLogIds.getValue();
				final Map<Integer, AdeptDataType> deIds = dataElements.get(baseTemplateId2InstLogIds.getKey());

				if (instLogIdsForTempl.isEmpty() || deIds.isEmpty()) {
					continue;
				}

				ret.putAll(getCurrentValues(instLogIdsForTempl, deIds));
			}

			return ret;

		} finally {
			dataManager.sessionFinished(session);
		}
	}






	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map<UUID, ArchiveDataContainer>  getCurrentDataValues(SessionToken session,
															Map<UUID, Collection<UUID>> templToinstLogIds,
															Map<UUID, Map<Integer, Pair<AdeptDataType, Long>>> dataElements)
	{
		dataManager.sessionActive(session);
		try {
			checkAccessRight(session);
			Map<UUID, ArchiveDataContainer> ret = new HashMap<UUID, ArchiveDataContainer>();

			for (Entry<UUID, Collection<UUID>> e : templToinstLogIds.entrySet()) {
				Collection<UUID> instLogIdsForTempl = e.getValue();
				// Every key of templToinstLogIds needs an entry in dataElements, because deIds is
				// dereferenced without a null check.
				Map<Integer, Pair<AdeptDataType, Long>> deIds = dataElements.get(e.getKey());

				if (instLogIdsForTempl.isEmpty() || deIds.isEmpty()) {
					continue;
				}

				// The sizes are ignored, the full values are retrieved.
				Map<Integer, AdeptDataType> noSize = new HashMap<Integer, AdeptDataType>(deIds.size());
				for (Entry<Integer, Pair<AdeptDataType, Long>> deId : deIds.entrySet()) {
					noSize.put(deId.getKey(), deId.getValue().getFirst());
				}
				// Archive requests are answered with full values, never placeholders. Every
				// instance with at least one row gets a container, even if all its values are
				// null.
				ret.putAll(getCurrentValues(instLogIdsForTempl, noSize));
			}

			return ret;

		} finally {
			dataManager.sessionFinished(session);
		}
	}



	/**
	 * Supervisors pass without a policy check. Any other session's top-level agent must be a
	 * member of the configured policy, and a resolution failure counts as not being a member.
	 */
	protected void checkAccessRight(SessionToken session)
	{
		String msg = null;
		final QualifiedAgent qa = service.getTopLevelAgent(session);

		// Prüfe Zugriffsrecht
		if (!(service.sessionHasOneCapability(session, "SupervisorRole")
				|| service.sessionHasAllTopLevelCapabilities(session, "SupervisorRole")))
		{
			boolean valid = false;
			try {
				valid = polRes.isMember(session, qa.getOrgPositionID(), qa.getAgentUserName(), retrDataValuesSar);
			} catch (PolicyResolutionException | DataSourceException e) {
				// The failure is only logged at INFO; valid stays false and this text is appended
				// to the refusal.
				msg = "Cannot resolve policy '%s' due to an exception. Refusing to retrieve the instance data.";
				msg = String.format(msg, retrDataValuesSar);
				logger.log(Level.INFO, msg, e);
			}

			if (!valid) {
				StringBuilder sb = new StringBuilder("Only a valid agent or a supervisor may retrieve the instance data.");
				if (null != msg) {
					sb.append('\n').append(msg);
				}
				throw new ServiceAccessControlException(sb.toString());
			}
		}
	}



	/**
	 * Liest die aktuellen Werte der Datenelemente für die Prozessinstanzen.
	 *
	 * @param instLogIds die InstLogIDs der Prozessinstanzen, für die Ergebnisse geliefert werden sollen
	 * @param deIds    die IDs der gewünschten Datenelemente mit ihren Typen
	 * @return Map mit den Datenelementen für die Prozessinstanzen.
	 */
	protected Map<UUID,SimpleInputDataContainer> getCurrentValues(Collection<UUID> instLogIds, Map<Integer, AdeptDataType> deIds)
	{
		// Initialize empty result
		Map<UUID,SimpleInputDataContainer> ret = new HashMap<UUID, SimpleInputDataContainer>();
		// Keys are the decimal strings of the data element IDs, e.g. 7 becomes "7", matching the
		// deId read from each row.
		Map<String,AdeptDataType> inParamTypes = CollectionTools.transformMap(deIds, d -> Integer.toString(d), Function.identity());

		Map<String,Serializable> inParamValues = new HashMap<String, Serializable>();
		Logger lgr = dataManager.getClassSpecificJulLogger(InputDataContainer.class);

		try (Quiet<ExtendedConnection> qec = quiet(logger, getDataSource().getConnection(true))) {
			final String sql = DbDataManagerSQLHelper.selectValuesForMultipleInstances(deIds.keySet(), instLogIds.size());

			try (Quiet<PreparedStatement> qps = quiet(logger, qec.getWrapped().prepareStatement(sql))) {
				final PreparedStatement stmt = qps.getWrapped();
				// Each instance takes two 1-based parameters, high then low bits; three instances
				// use indexes 1 to 6.
				int i = 0;
				for (UUID instId : instLogIds) {
					++i;
					stmt.setLong(i, instId.getMostSignificantBits());
					++i;
					stmt.setLong(i, instId.getLeastSignificantBits());
				}

				// Grouping relies on all rows of one instance arriving consecutively; a split
				// instance would have its earlier container replaced.
				UUID prevInstId = null;
				UUID currInstId = null;

				try (Quiet<ResultSet> qrs = quiet(logger, stmt.executeQuery())) {
					final ResultSet rs = qrs.getWrapped();

					while (rs.next()) {
						final String deId = Integer.toString(rs.getInt("dataElementID"));

						final long instanceID_hi = rs.getLong("instanceID_hi");
						final long instanceID_lo = rs.getLong("instanceID_lo");

						currInstId = new UUID(instanceID_hi, instanceID_lo);

						if (null == prevInstId) {
							prevInstId = currInstId;
						}

						// The container is built before the values are closed and the shared map
						// is cleared for the next instance.
						if (!currInstId.equals(prevInstId)) {
							final SimpleInputDataContainer sidc = new SimpleInputDataContainer(inParamTypes, inParamValues, lgr);
							ret.put(prevInstId, sidc);
							prevInstId = currInstId;
							IoTools.closeLogged(lgr, inParamValues.values());
							inParamValues.clear();
						}

						// Null values are left out, so a typed data element without a value stands
						// for null.
						if (!rs.getBoolean("isNull_")) {
							inParamValues.put(deId, super.getValueFrom(rs, inParamTypes.get(deId)).getSecond());
						}
					}
				}

				// Flushes the final group; prevInstId is non-null only if a row was read, and
				// currInstId equals it here.
				if (null != prevInstId) {
					final SimpleInputDataContainer sidc = new SimpleInputDataContainer(inParamTypes, inParamValues, lgr);
					ret.put(currInstId, sidc);
					IoTools.closeLogged(lgr, inParamValues.values());
					inParamValues.clear();
				}
			}

		} catch (SQLException ex) {
			final String msg = "Database access failed.";
			if (logger.isLoggable(Level.SEVERE))
				logger.log(Level.SEVERE, msg, ex);
			throw new InternalServiceException(msg, ex);
		}

		return ret;
	}



	/**
	 * Collects the relevant instance IDs.
	 *
	 * @param instNodes    the instances a subset of which is finally returned
	 * @param templIds     a collection of template ids - the source of the returned data elements
	 * @return a collection of instance IDs grouped by the template id
	 */
	protected Map<UUID, Collection<UUID>> collectRelevantInstLogIds(Collection<InstanceNode> instNodes, Collection<UUID> templIds)
	{
		// Log IDs are kept in sets keyed by base template ID, so duplicates collapse.
		final Map<UUID, Collection<UUID>> ret = new HashMap<UUID, Collection<UUID>>();

		for (InstanceNode instNode : instNodes) {
			collectRelevantInstLogIds(instNode, templIds, ret);
		}

		return ret;
	}


	/**
	 * Recursively collects instance IDs.
	 *
	 * @param instNode the next node to check
	 * @param templIds a collection of template ids - the source of the returned data elements
	 * @param ret      the result collection of instance IDs
	 * @return <code>ret</code>
	 */
	protected Map<UUID, Collection<UUID>> collectRelevantInstLogIds(InstanceNode instNode, Collection<UUID> templIds, Map<UUID,Collection<UUID>> ret) {
		final UUID baseTemplId = instNode.getInstRef().getBaseTemplateId();

		// If a template ID of the given list is found, then collect the corresponding log ID
		if (templIds.contains(baseTemplId)) {
			Collection<UUID> logIds;

			if (ret.containsKey(baseTemplId)) {
				logIds = ret.get(baseTemplId);
			} else {
				logIds = new HashSet<UUID>();
				ret.put(baseTemplId, logIds);
			}
			logIds.add(instNode.getInstRef().getLogID());
		}

		// Check for sibling
		InstanceNode sibling = instNode.getVarParSibling();
		if (null != sibling) {
			collectRelevantInstLogIds(sibling, templIds, ret);
		}

		// Check children
		for (Map<Integer, InstanceNode> childIterations : instNode.getChildren().values()) {
			// We just need the last iteration
			if (!childIterations.isEmpty()) {
				// Only the highest iteration is visited, e.g. keys {1, 2, 3} visit 3 only.
				final int iteration = Collections.max(childIterations.keySet());
				collectRelevantInstLogIds(childIterations.get(iteration), templIds, ret);
			}
		}

		return ret;
	}
}
