/*
 * Executes a decision activity: it collects the activity's read-parameter values by name and asks
 * the factory for an evaluator built from the activity configuration. It evaluates the left-hand
 * side and from it the decision ID. It then writes that ID to the decision output parameter and
 * reports the application closed to the runtime environment. A missing decision, or an ID listed
 * in the configured fail list, throws ApplicationFailedException instead. The control operations
 * do nothing and return false.
 */
package de.bellero.adept2.extensions.xorsupport.core.runtime;

import de.bellero.adept2.core.runtimemanager.executionenvironments.ExecutionEnvironment;
import de.bellero.adept2.extensions.xorsupport.core.codegen.PredicateEvaluator;
import de.bellero.adept2.extensions.xorsupport.model.dynamic.PropertyConstants;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.DecisionActivityInstance;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DecisionExecutionEnvironment extends ExecutionEnvironment
{
	protected DecisionActivityInstance activity;
	
	protected PredicateEvaluatorFactory factory;
	
	public DecisionExecutionEnvironment( ActivityInstance activity_ )
	{
		super( activity_ );
		// Any other activity type is rejected, so activity and factory are never null once
		// constructed.
		if( activity_ instanceof DecisionActivityInstance )
		{
			activity = (DecisionActivityInstance) activity_;
			factory = new BytecodePredicateEvaluatorFactory();
		}
		else
		{
			throw new IllegalArgumentException( "The DecisionExecutionEnvironment needs a DecisionActivityInstance!" );
		}
	}

	public void run()
	{
		Map<String, Object> variables = new HashMap<String, Object>();
		for( ProcessModelParameter p : activity.getParameters( ActivityConstants.AccessType.READ ) )
		{
			variables.put( p.getName(), actData.getInputValue( p.getName() ) );
		}
		PredicateEvaluator code = factory.createEvaluator( activity.getConfiguration(), variables );
		
		// The left-hand side is evaluated first because its result is the input to the decision ID
		// evaluation.
		int decisionID = code.evaluateDecisionID( code.evaluateLeftHandSide() );
		// Integer.MIN_VALUE equals DecisionID.UNASSIGNED_INDEX and means no decision was reached.
		if( decisionID == Integer.MIN_VALUE )
		{
			String message = "The evaluation did not succeed.";
			throw new ApplicationFailedException( message, "No decision", 0L );
		}

		// check if this DecisionID leads to a failure
		String failDecisionIDsString = activity.getConfiguration().getString( PropertyConstants.FAIL_DECISION_IDS );
		// Null or blank means there are no failing IDs; " 3, 7" yields [3, 7], and a non-numeric
		// token makes Long.parseLong throw NumberFormatException.
		if( failDecisionIDsString != null && failDecisionIDsString.trim().length() > 0 )
		{
			String[] tokens = failDecisionIDsString.split( "," );
			List<Long> failDecisionIDs = new ArrayList<Long>();
			for( String token : tokens )
			{
				failDecisionIDs.add( Long.parseLong( token.trim() ) );
			}
			// The cast to long makes the boxed value a Long; a boxed Integer would never equal the
			// list's Long entries.
			if( failDecisionIDs.contains( (long) decisionID ) )
			{
				String msg = "Failing activity according to determined decision ID.";
				throw new ApplicationFailedException( msg, "FailDecision", 0L );
			}
		}

		actData.writeOutputInteger( activity.getDecisionParameter().getName(), decisionID );
		sessionContext.getRuntimeEnvironment().applicationClosed();
	}

	public boolean close()
	{
		return false;
	}

	public boolean reset()
	{
		return false;
	}

	public boolean signal( int signal )
	{
		return false;
	}

	public boolean suspend()
	{
		return false;
	}

	public boolean kill()
	{
		return false;
	}
}
