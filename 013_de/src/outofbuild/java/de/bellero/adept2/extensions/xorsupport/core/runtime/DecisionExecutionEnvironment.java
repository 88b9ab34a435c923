/*
 * Runs a decision activity by turning its input data into a single integer decision ID. run copies
 * each readable parameter into a name-to-value map and passes that map, with the activity's
 * configuration, to an evaluator made by the factory. It stores the evaluator's result in the
 * activity's decision parameter and then reports the application closed. The constructor must
 * receive a DecisionActivityInstance; run relies on the sessionContext inherited from
 * ExecutionEnvironment for data access and runtime notification.
 */
package de.bellero.adept2.extensions.xorsupport.core.runtime;

import de.bellero.adept2.core.runtimemanager.executionenvironments.ExecutionEnvironment;
import de.bellero.adept2.extensions.xorsupport.core.codegen.PredicateEvaluator;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.DecisionID;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.DecisionActivityInstance;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;

import java.util.HashMap;
import java.util.Map;

/**
 * This class represents an {@link ExecutionEnvironment} for a
 * {@link DecisionActivityInstance}. It will evaluate the decision code of the
 * activity instance with the data input of the instance. The decision is
 * calculated and stored in the decision parameter of the activity.
 *
 */
public class DecisionExecutionEnvironment extends ExecutionEnvironment {
    /**
     * The constructor's argument, narrowed to the decision type so run can reach the decision
     * parameter and configuration.
     */
    protected DecisionActivityInstance activity;
    /**
     * Set in the constructor to the bytecode-backed factory; run calls it once per execution.
     */
    protected PredicateEvaluatorFactory factory;

    /**
     * The Constructor will set up the factory and check that the given
     * activity is a {@link DecisionActivityInstance}.
     *
     * @param activity the DecisionActivityInstance
     */
    public DecisionExecutionEnvironment(ActivityInstance activity) {
        super(activity);

        // super has already run with the argument when this check rejects a non-decision activity
        // with IllegalArgumentException.
        if (activity instanceof DecisionActivityInstance) {
            this.activity = (DecisionActivityInstance) activity;
            factory = new BytecodePredicateEvaluatorFactory();
        } else {
            throw new IllegalArgumentException("The DecisionExecutionEnvironment needs a DecisionActivityInstance!");
        }
    }

    @Override
    public void run() {
        // Keyed by parameter name; if two READ parameters share a name, the later one's value
        // replaces the earlier.
        Map<String, Object> variables = new HashMap<>();
        for (ProcessModelParameter p : activity.getParameters(ActivityConstants.AccessType.READ)) {
            variables.put(p.getName(), getInputParameterValue(p.getName()));
        }
        PredicateEvaluator code = factory.createEvaluator(activity.getConfiguration(), variables);
        try {
            // Evaluation has two stages: the left-hand-side result is the input for choosing the
            // decision ID.
            int decisionID = code.evaluateDecisionID(code.evaluateLeftHandSide());
            // Integer.MIN_VALUE signals that no branch was chosen; the exception leaves the
            // decision parameter unwritten and skips applicationClosed.
            if (decisionID == DecisionID.UNASSIGNED_INDEX) {
                String message = "The evaluation did not succeed.";
                throw new ApplicationFailedException(message, "No decision", 0);
            }
            sessionContext.getDataContext().storeIntegerParameterValue(activity.getDecisionParameter().getName(),
                    decisionID);
        } catch (InvalidDataTypeException ex) {
            // Data-layer failures from the store call are rethrown as environment exceptions with
            // separate codes, keeping the original as cause.
            throw new ApplicationEnvironmentException(ex.getMessage(), -401001, ex);
        } catch (NoSuchParameterException ex) {
            throw new ApplicationEnvironmentException(ex.getMessage(), 1100005, ex);
        }
        // Reached only after the decision ID has been stored.
        sessionContext.getRuntimeEnvironment().applicationClosed();
    }

    /**
     * Returns false without acting; reset, signal, suspend and kill below behave the same way.
     */
    @Override
    public boolean close() {
        return false;
    }

    @Override
    public boolean reset() {
        return false;
    }

    @Override
    public boolean signal(int signal) {
        return false;
    }

    @Override
    public boolean suspend() {
        return false;
    }

    @Override
    public boolean kill() {
        return false;
    }
}
