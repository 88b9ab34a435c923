package de.bellero.adept2.core.executionmanager.defaultimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.core.executionmanager.ExecutionManagerMXBean;
import de.bellero.adept2.core.executionmanager.datamining.ExecutionDataMining;
import de.bellero.adept2.core.logmanager.LogManager;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistory;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistoryMXBean;
import de.bellero.adept2.model.jmx.MBeanProvider;
import de.bellero.adept2.util.ArgChecks;

import java.util.Arrays;
import java.util.logging.Level;

/**
 * This is the default implementation of the MXBean for an execution manager.
 * 
 */
public class DefaultExecutionManagerMXBean extends AbstractSubService<DefaultExecutionManager>
        implements ExecutionManagerMXBean {

    // ------- instance fields ----------

    /** The MXBean of the execution history, if available. */
    protected final ExecutionHistoryMXBean ehb;

    /** The MXBean for the execution data mining object, if available. */
    protected final ExecutionManagerMXBean edm;

    // ------- constructors ----------

    /**
     * Initializes a new execution manager MXBean.
     * 
     * @param em The execution manager for which this MXBean shall provide management and monitoring information.
     * @param lm The log manager containing the data necessary for providing management and monitoring information for
     *            the execution manager.
     * @throws AbortServiceException If neither the MXBean of the execution history nor the data mining is available.
     */
    public DefaultExecutionManagerMXBean(DefaultExecutionManager em, LogManager lm) throws AbortServiceException {
        // The superclass constructor sets up this.service and this.logger, which the steps below
        // read.
        super(em);

        // ExecutionHistoryMXBean
        if (lm != null) {
            ExecutionHistory eh = lm.getExecutionHistory();
            if (eh instanceof MBeanProvider) {
                Object o = ((MBeanProvider) eh).getMBean();
                if (o instanceof ExecutionHistoryMXBean) {
                    this.ehb = (ExecutionHistoryMXBean) o;
                } else {
                    this.ehb = null;
                    String msg = "The execution history '%s' (%s) does not provide an ExecutionHistoryMXBean. The execution manager MXBean will not be able to determine the amount of nodes and instances of all types in and instances in past states and execution statuses.";
                    msg = String.format(msg, Arrays.toString(lm.getURIs()), eh.getClass());
                    this.logger.warning(msg);
                }

            } else {
                // A missing history MXBean only logs a warning, because data mining may still
                // cover specific node and instance types; the combined check at the end decides
                // whether to abort.
                this.ehb = null;
                String msg = "The execution history '%s' (%s) is no MBeanProvider (ExecutionHistoryMXBean). The execution manager MXBean will not be able to determine the amount of nodes and instances of all types in and instances in past states and execution statuses.";
                msg = String.format(msg, Arrays.toString(lm.getURIs()), eh.getClass());
                this.logger.warning(msg);
            }
        } else {
            // Without a log manager no warning is logged, since there is no history to report on.
            this.ehb = null;
        }

        // execution data mining
        ExecutionDataMining min = null;
        // A data mining failure is not fatal on its own. The exception is logged, and the
        // constructor aborts only if the history MXBean is missing as well.
        try {
            min = new ExecutionDataMining(em, this.service.getProcessManager());
        } catch (AbortServiceException ase) {
            String msg = "No data mining available for execution manager '%s' (%s). The execution manager MXBean will not be able to determine the amount of nodes and instances of specific types in specific states and execution statuses.";
            msg = String.format(msg, Arrays.toString(this.service.getURIs()), this.service.getClass());
            this.logger.log(Level.WARNING, msg, ase);
        }
        this.edm = min;

        // IMPORTANT: At least one of the execution history MXBean and the data mining needs to be available
        if (this.ehb == null && this.edm == null) {
            String msg = "Neither the execution history nor the data mining MXBean are available for the MXBean of the execution manager '%s' (%s). Without them the MXBean cannot be used properly.";
            msg = String.format(msg, Arrays.toString(this.service.getURIs()), this.service.getClass());
            throw new AbortServiceException(msg);
        }
    }

    // ------- interface ExecutionManagerMXBean ----------

    @Override
    public long[] getCountNodeStateChange(long[] timespans, int nodeType, ExecutionHistory.StateChange... stateChanges) {
        ArgChecks.notNull(timespans, "timespans");

        // Every slot starts at -1, meaning "unknown". A slot stays -1 when the responsible source
        // is missing or reports a negative value for it.
        long[] ret = new long[timespans.length];
        for (int i = 0; ret.length > i; i++) {
            ret[i] = -1L;
        }

        // 63: all node types
        if (63 == nodeType) {
            // read from execution history
            if (this.ehb != null) {
                long[] ehCount = this.ehb.getCountNodeStateChange(timespans, stateChanges);
                // Only non-negative counts overwrite the -1 default. If the history returns fewer
                // entries than there are timespans, the remaining slots stay -1.
                for (int i = 0; ehCount.length > i; i++) {
                    if (-1l < ehCount[i]) {
                        ret[i] = ehCount[i];
                    }
                }
            }
            return ret;
        }

        // specific node types, read from data mining
        if (this.edm != null) {
            long[] edmCount = this.edm.getCountNodeStateChange(timespans, nodeType, stateChanges);
            for (int i = 0; edmCount.length > i; i++) {
                if (-1l < edmCount[i]) {
                    ret[i] = edmCount[i];
                }
            }
            return ret;
        }

        return ret;
    }

    @Override
    public long[] getCountInstanceExecutionStatusChange(long[] timespans, int instType, ExecutionHistory.StateChange... stateChanges) {
        ArgChecks.notNull(timespans, "timespans");

        long[] ret = new long[timespans.length];
        for (int i = 0; ret.length > i; i++) {
            ret[i] = -1L;
        }

        // 127: all instance types
        if (127 == instType) {
            // read from execution history
            if (this.ehb != null) {
                long[] ehCount = this.ehb.getCountInstanceExecutionStatusChange(timespans, stateChanges);
                for (int i = 0; ehCount.length > i; i++) {
                    if (-1l < ehCount[i]) {
                        ret[i] = ehCount[i];
                    }
                }
            }

            return ret;
        }

        // specific instance types, read from data mining
        if (this.edm != null) {
            long[] edmCount = this.edm.getCountInstanceExecutionStatusChange(timespans, instType, stateChanges);
            for (int i = 0; edmCount.length > i; i++) {
                if (-1l < edmCount[i]) {
                    ret[i] = edmCount[i];
                }
            }

            return ret;
        }

        return ret;
    }
}
