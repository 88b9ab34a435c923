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
import de.bellero.adept2.model.datamanagement.PlaceholderValue;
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
 * Database implementation of the {@link DataMonitor}.
 *
 */
public class DbDataMonitor
    extends DbDataAccess
    implements DataMonitor {

    /**
     * The name of the configuration parameter for the policy used to check whether an agent without supervisor role is
     * allowed to retrieve data values of an instance.
     */
    public static final String CONF_RETRIEVE_DATA_VALUES_SAR = "RetrieveDataValuesSar";

    /**
     * Service responsible for access right checks.
     */
    protected final PolicyResolution polRes;

    /**
     * The policy used to retrieve the data values of an instance tree.
     */
    protected final String retrDataValuesSar;


    /**
     * Constructs a DbDataMonitor instance.
     *
     * @param conf
     *            configuration
     *
     * @param polRes
     *            the policy resolution to check if an agent is allowed to retrieve data values
     *
     * @param dataManager
     *            the corresponding data manager instance
     */
    protected DbDataMonitor(Configuration conf, PolicyResolution polRes, DbDataManager dataManager) {
        super(dataManager, DataMonitor.class);

        this.polRes = polRes;

        // If the key is absent from the configuration, getString yields null, and that null is
        // passed on as the policy name.
        this.retrDataValuesSar = conf.getString(CONF_RETRIEVE_DATA_VALUES_SAR);
    }


    @Override
    public Map<UUID, InputDataContainer> getCurrentDataValues(SessionToken session,
                                                              Collection<InstanceNode> instTrees,
                                                              Map<UUID, Map<Integer, AdeptDataType>> dataElements) {

        // Paired with sessionFinished in the finally block, so the session is finished even when
        // the access check fails.
        dataManager.sessionActive(session);

        try {
            // The access check runs before any database access. A refused agent causes no query at
            // all.
            checkAccessRight(session);

            // Only instances whose base template is a key of dataElements are collected. Every key
            // of the result therefore has an entry in dataElements, so deIds below is not null.
            Map<UUID, Collection<UUID>> instLogIdMap = collectRelevantInstLogIds(instTrees, dataElements.keySet());

            Map<UUID, InputDataContainer> ret = new HashMap<>();
            for (Entry<UUID, Collection<UUID>> entry : instLogIdMap.entrySet()) {
                Collection<UUID> instLogIds = entry.getValue();
                Map<Integer, AdeptDataType> deIds = dataElements.get(entry.getKey());

                // Templates without instances or without requested data elements are skipped, so
                // no query is built for them.
                if (instLogIds.isEmpty() || deIds.isEmpty()) {
                    continue;
                }
                // An instance log ID is grouped only under its own base template. The maps from
                // different templates therefore share no keys and do not overwrite each other.
                ret.putAll(getCurrentValues(instLogIds, deIds));
            }

            return ret;
        }
        finally {
            dataManager.sessionFinished(session);
        }
    }


    @Override
    public Map<UUID, ArchiveDataContainer> getCurrentDataValues(SessionToken session,
                                                                Map<UUID, Collection<UUID>> templToinstLogIds,
                                                                Map<UUID, Map<Integer, Pair<AdeptDataType, Long>>> dataElements) {

        dataManager.sessionActive(session);

        try {
            checkAccessRight(session);

            Map<UUID, ArchiveDataContainer> ret = new HashMap<>();
            for (Entry<UUID, Collection<UUID>> entry : templToinstLogIds.entrySet()) {
                Collection<UUID> instLogIds = entry.getValue();
                Map<Integer, Pair<AdeptDataType, Long>> deIds = dataElements.get(entry.getKey());

                if (instLogIds.isEmpty() || deIds.isEmpty()) {
                    continue;
                }
                ret.putAll(getCurrentSmallerValues(instLogIds, deIds));
            }

            return ret;
        }
        finally {
            dataManager.sessionFinished(session);
        }
    }


    /**
     * Ensures that the agent represented by the given session token may perform the retrieval for the instance.
     * <p>
     * An exception is thrown if the agent is neither a supervisor nor a member of the configured policy.
     *
     * @param session
     *        session of the user trying to retrieve data values of the instance
     *
     * @throws ServiceAccessControlException
     *         if the user represented by the given session token is not allowed to perform this operation
     */
    protected void checkAccessRight(SessionToken session) {
        String msg = null;
        // The agent is only used when the policy has to be consulted.
        QualifiedAgent qa = service.getTopLevelAgent(session);
        // Either capability check is enough to skip the policy check.
        if (!service.sessionHasOneCapability(session, "SupervisorRole")
            && !service.sessionHasAllTopLevelCapabilities(session, "SupervisorRole")) {
            // agents without supervisor role need to be members of the configured policy
            boolean valid = false;
            try {
                valid = polRes.isMember(session, qa.getOrgPositionID(), qa.getAgentUserName(), retrDataValuesSar);
            }
            catch (PolicyResolutionException | DataSourceException e) {
                msg =
                    "Cannot resolve policy '%s' due to an exception. Refusing to retrieve the instance data.";
                msg = String.format(msg, retrDataValuesSar);
                logger.log(Level.INFO, msg, e);
            }

            if (!valid) {
                StringBuilder sb =
                    new StringBuilder("Only a valid agent or a supervisor may retrieve the instance data.");
                if (msg != null) {
                    sb.append('\n').append(msg);
                }
                throw new ServiceAccessControlException(sb.toString());
            }
        }
    }


    /**
     * For each of the given instances, this method retrieves the current values of the relevant data elements.
     * <p>
     * It is supposed, that all of the given instances are actually derived from the same base template.
     *
     * @param instLogIds
     *            log IDs of the relevant instances
     *
     * @param deIds
     *            IDs of the relevant data elements
     *
     * @return a map containing a data container for each given instance. Data values for relevant data elements are contained in
     *         the result data containers. This map denotes not closed streams and therefore links to (temporary) resources (a
     *         memory buffer or file). Move or copy, if you want to persist the underlying resources.
     */
    @SuppressWarnings("resource")
    @Deprecated(since = "16.0.0", forRemoval = true)
    protected Map<UUID, InputDataContainer> getCurrentValues(Collection<UUID> instLogIds,
                                                             Map<Integer, AdeptDataType> deIds) {

        // Rows are grouped into containers by watching the instance ID change. This relies on the
        // query returning all rows of one instance consecutively. Otherwise a later group for the
        // same instance would replace the earlier container. Instances without any row get no
        // entry.
        Map<UUID, InputDataContainer> ret = new HashMap<>();
        Map<String, AdeptDataType> inParamTypes =
            CollectionTools.transformMap(deIds, de -> Integer.toString(de.intValue()), Function.identity());
        Map<String, Serializable> inParamValues = new HashMap<>();
        Logger lgr = dataManager.getClassSpecificJulLogger(InputDataContainer.class);

        String sql;
        try (Quiet<ExtendedConnection> qec = quiet(logger, getDataSource().getConnection(true))) {

            // create prepared statement
            sql = DbDataManagerSQLHelper.selectValuesForMultipleInstances(deIds.keySet(), instLogIds.size());
            try (Quiet<PreparedStatement> qps = quiet(logger, qec.getWrapped().prepareStatement(sql))) {
                PreparedStatement stmt = qps.getWrapped();

                // set prepared statement placeholder
                int i = 0;
                for (UUID instId : instLogIds) {
                    stmt.setLong(++i, instId.getMostSignificantBits());
                    stmt.setLong(++i, instId.getLeastSignificantBits());
                }

                // Execute query and convert results into data containers
                UUID prevInstId = null;
                UUID currInstId = null; // will be needed after iteration in case of only one instance
                try (Quiet<ResultSet> qrs = quiet(logger, stmt.executeQuery())) {
                    ResultSet rs = qrs.getWrapped();
                    while (rs.next()) {
                        // The key is built with Integer.toString, the same way as the keys of
                        // inParamTypes, so the type lookup matches.
                        String deId = Integer.toString(rs.getInt("dataElementID"));
                        long instanceID_hi = rs.getLong("instanceID_hi");
                        long instanceID_lo = rs.getLong("instanceID_lo");

                        currInstId = new UUID(instanceID_hi, instanceID_lo);
                        if (prevInstId == null) {
                            prevInstId = currInstId;
                        }
                        if (!currInstId.equals(prevInstId)) {
                            // Start new datacontainer for new instance (instances are ordered as their {hi,low}bits
                            // are foreseen as indexed columns)
                            SimpleInputDataContainer sidc = new SimpleInputDataContainer(inParamTypes, inParamValues, lgr);
                            ret.put(prevInstId, sidc);
                            prevInstId = currInstId;

                            // input parameter data values (and streams) are closed after data container is initialised
                            // e.g. - in case of copying the values to memory or in case of moving them to a file - then
                            // they (and the underlying streams) are not needed anymore
                            IoTools.closeLogged(lgr, inParamValues.values());
                            inParamValues.clear();
                        }

                        // NULL values are left out of the map instead of being stored as null.
                        if (!rs.getBoolean("isNull_")) {
                            inParamValues.put(deId, super.getValueFrom(rs, inParamTypes.get(deId)).getSecond());
                        }
                    }
                }
                // if at least a single row was retrieved, the last instance did not create a container
                if (prevInstId != null) {
                    SimpleInputDataContainer sidc = new SimpleInputDataContainer(inParamTypes, inParamValues, lgr);
                    // Here currInstId equals prevInstId, since both were set by the last row.
                    ret.put(currInstId, sidc);

                    // input parameter data values (and streams) are closed after data container is initialised
                    IoTools.closeLogged(lgr, inParamValues.values());
                    inParamValues.clear(); // not really needed here, but to keep the code symmetrical
                }
            }
        }
        catch (SQLException ex) {
            String msg = "Database access failed.";
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, msg, ex);
            }
            throw new InternalServiceException(msg, ex);
        }

        return ret;
    }

    /**
     * Returns the smaller values of the requested ones.
     *
     * @see DbDataManagerSQLHelper#selectValuesForMultipleInstances(ExtendedConnection, Map, int)
     */
    @SuppressWarnings("resource")
    protected Map<UUID, SimpleInputDataContainer> getCurrentSmallerValues(Collection<UUID> instLogIds,
                                                                          Map<Integer, Pair<AdeptDataType, Long>> deIds) {

        // Works like getCurrentValues, with other column names. Values too large to return are
        // replaced by placeholders. An instance whose values are all NULL gets no container at
        // all.
        Map<UUID, SimpleInputDataContainer> ret = new HashMap<>();
        Map<String, AdeptDataType> inParamTypes =
            CollectionTools.transformMap(deIds, de -> Integer.toString(de.intValue()), p -> p.getFirst());
        Map<String, Serializable> inParamValues = new HashMap<>();
        Logger lgr = dataManager.getClassSpecificJulLogger(InputDataContainer.class);

        String sql;
        try (Quiet<ExtendedConnection> qec = quiet(logger, getDataSource().getConnection(true))) {

            // create prepared statement
            sql =
                DbDataManagerSQLHelper.selectValuesForMultipleInstances(qec.getWrapped(), deIds, instLogIds.size());
            try (Quiet<PreparedStatement> qps = quiet(logger, qec.getWrapped().prepareStatement(sql))) {

                PreparedStatement stmt = qps.getWrapped();

                // set prepared statement placeholder
                int i = 0;
                for (UUID instId : instLogIds) {
                    stmt.setLong(++i, instId.getMostSignificantBits());
                    stmt.setLong(++i, instId.getLeastSignificantBits());
                }

                // Execute query and convert results into data containers
                UUID prevInstId = null;
                UUID currInstId = null; // will be needed after iteration in case of only one instance
                try (Quiet<ResultSet> qrs = quiet(logger, stmt.executeQuery())) {
                    ResultSet rs = qrs.getWrapped();
                    while (rs.next()) {
                        String deId = Integer.toString(rs.getInt("deId"));
                        long instanceID_hi = rs.getLong("instHi");
                        long instanceID_lo = rs.getLong("instLo");

                        currInstId = new UUID(instanceID_hi, instanceID_lo);
                        if (prevInstId == null) {
                            prevInstId = currInstId;
                        }

                        if (!currInstId.equals(prevInstId)) {
                            // If nothing was collected for the previous instance, no container is
                            // created. The instance ID still advances below.
                            if (!inParamValues.isEmpty()) {
                                // Start new datacontainer for new instance (instances are ordered as their {hi,low}bits
                                // are foreseen as indexed columns)
                                SimpleInputDataContainer sidc =
                                    new SimpleInputDataContainer(inParamTypes, inParamValues, lgr);
                                ret.put(prevInstId, sidc);

                                // input parameter data values (and streams) are closed after data container is initialised
                                // e.g. - in case of copying the values to memory or in case of moving them to a file - then
                                // they (and the underlying streams) are not needed anymore
                                IoTools.closeLogged(lgr, inParamValues.values());
                                inParamValues.clear();
                            }
                            prevInstId = currInstId;
                        }

                        if (!rs.getBoolean("isNull_")) {
                            AdeptDataType type = inParamTypes.get(deId);
                            // sizeValid is false when the stored value exceeds the requested size.
                            // Such a value is not read; a placeholder is stored instead.
                            boolean isSmaller = rs.getBoolean("sizeValid");
                            if (isSmaller) {
                                inParamValues.put(deId, super.getValueFrom(rs, type).getSecond());
                                continue;
                            }

                            if (AdeptDataType.STRING == type) {
                                inParamValues.put(deId, PlaceholderValue.STRING_VALUE_PLACEHOLDER);
                            }
                            else {
                                // Every oversized type other than STRING gets the UDT placeholder.
                                inParamValues.put(deId, PlaceholderValue.UDT_VALUE_PLACEHOLDER);
                            }
                        }
                    }
                }
                // if at least a single row was retrieved, the last instance did not create a container
                if (prevInstId != null && !inParamValues.isEmpty()) {
                    SimpleInputDataContainer sidc = new SimpleInputDataContainer(inParamTypes, inParamValues, lgr);
                    ret.put(currInstId, sidc);

                    // input parameter data values (and streams) are closed after data container is initialised
                    IoTools.closeLogged(lgr, inParamValues.values());
                    inParamValues.clear(); // not really needed here, but to keep the code symmetrical
                }
            }
        }
        catch (SQLException ex) {
            String msg = "Database access failed.";
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, msg, ex);
            }
            throw new InternalServiceException(msg, ex);
        }

        return ret;
    }


    /**
     * Collects the log IDs of all relevant instances for the given data elements in a single map from base template ID to
     * instance log IDs.
     *
     * @param instNodes
     *            the root instance nodes of the instance trees
     *
     * @param templIds
     *            template IDs of the data elements that get retrieved
     *
     * @return a single map structure of all relevant instances for the given data elements
     */
    protected Map<UUID, Collection<UUID>> collectRelevantInstLogIds(Collection<InstanceNode> instNodes, Collection<UUID> templIds) {
        Map<UUID, Collection<UUID>> ret = new HashMap<>();

        for (InstanceNode instNode : instNodes) {
            collectRelevantInstLogIds(instNode, templIds, ret);
        }

        return ret;
    }


    /**
     * Recursive helper collecting the log IDs of the given instance node, its variable-parallel sibling and the newest
     * iteration of its children, grouped by base template ID.
     *
     * @param instNode
     *            The current root instance node
     *
     * @param templIds
     *            template IDs of the data elements that get retrieved
     *
     * @param ret
     *            The so far collected relevant instances for the given data elements
     *
     * @return The collected instances
     */
    protected Map<UUID, Collection<UUID>> collectRelevantInstLogIds(InstanceNode instNode,
                                                                    Collection<UUID> templIds,
                                                                    Map<UUID, Collection<UUID>> ret) {
        // Only instances of the requested base templates are recorded. The HashSet drops a log ID
        // that is reached twice.
        UUID baseTemplId = instNode.getInstRef().getBaseTemplateId();
        if (templIds.contains(baseTemplId)) {
            Collection<UUID> logIds;
            if (ret.containsKey(baseTemplId)) {
                logIds = ret.get(baseTemplId);
            }
            else {
                logIds = new HashSet<>();
                ret.put(baseTemplId, logIds);
            }
            logIds.add(instNode.getInstRef().getLogID());
        }

        // The variable-parallel sibling is traversed whether or not this node itself was recorded.
        InstanceNode sibling = instNode.getVarParSibling();
        if (sibling != null) {
            collectRelevantInstLogIds(sibling, templIds, ret);
        }

        for (Map<Integer, InstanceNode> map : instNode.getChildren().values()) {
            if (!map.isEmpty()) {
                // Only the newest iteration is of interest.
                int iteration = Collections.max(map.keySet()).intValue();
                collectRelevantInstLogIds(map.get(Integer.valueOf(iteration)), templIds, ret);
            }
        }

        return ret;
    }
}
