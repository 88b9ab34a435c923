package de.bellero.adept2.core.changeoperations;

import static de.bellero.adept2.model.globals.ProcessConstants.NodeState.NS_ACTIVATED;
import static de.bellero.adept2.model.globals.ProcessConstants.NodeState.NS_ACTIVATED_SUPPR;
import static de.bellero.adept2.model.globals.ProcessConstants.NodeState.NS_NOT_ACTIVATED;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceProperty;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.Set;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

/**
 * Checks and applies changes to an instance's name, supervisor agent, input parameters and output
 * parameters. Only the input parameters carry a state precondition.
 */
public class UpdateInstance {

	/** The logger */
	protected final static Logger logger = LoggerTools.getLogger(UpdateInstance.class);

	/** The id of the check operation */
	private static final String CHECK_ID = "Update Instance";

	/**
	 * This method checks if the update instance operation is executable.
	 * <p>
	 * <b>Necessary parameters:</b>
	 * </p>
	 * <ul>
	 * <li>New instance name (optional)</li>
	 * <li>New supervisor agent (optional)</li>
	 * <li>New input parameter (optional)</li>
	 * <li>New output parameter (optional)</li>
	 * </ul>
	 *
	 * @param instance
	 *            The edited instance
	 * @param instanceProperties
	 *            The properties for this change operation
	 * @return <code>true</code>, if the update instance operation is possible, <code>false</code>
	 *         otherwise
	 */
	public static boolean isPossible(Instance instance, InstanceProperty... instanceProperties) {

		// Delegates without a check report, so reasons for failure are not recorded.
		return isPossible(instance, null, instanceProperties);
	}

	/**
	 * Evaluates whether it is possible to update the parameters of the process instance, writes
	 * error-report entries into the {@code checkReport} indicating the various reasons why the
	 * operation isn't executable.
	 * <p>
	 * <b>Necessary parameters:</b>
	 * </p>
	 * <ul>
	 * <li>New instance name (optional)</li>
	 * <li>New supervisor agent (optional)</li>
	 * <li>New input parameter (optional)</li>
	 * <li>New output parameter (optional)</li>
	 * </ul>
	 *
	 * @param instance
	 *            The edited instance
	 * @param checkReport
	 *            If not <code>null</code>, then the <code>isPossible(&hellip;)</code>&nbsp;method
	 *            writes entries indicating each known reason which makes the operation inexecutable
	 *            into this check&nbsp;report. The report entries include some additional information
	 *            about the particular reason, too
	 * @param instanceProperties
	 *            The properties for this change operation
	 * @return <code>true</code>, if the update instance operation is possible, <code>false</code>
	 *         otherwise
	 */
	public static boolean isPossible(Instance instance,
			CheckReport checkReport,
			InstanceProperty... instanceProperties) {

		// An empty property list is always possible.
		for (InstanceProperty instanceProperty : instanceProperties) {

			switch (instanceProperty) {

				// The return at the end of this case ends the loop. Properties listed after
				// INPUT_PARAMETER are therefore never examined.
				case INPUT_PARAMETER:

					NodeState startNodeState = instance
							.getNodeState(instance.getTemplate().getStartNode().getID());

					// Input parameters may change only while the start node is activated,
					// activated and suppressed, or not yet activated. Any later state of the start
					// node rejects the change.
					if (startNodeState != NS_NOT_ACTIVATED && startNodeState != NS_ACTIVATED_SUPPR
							&& startNodeState != NS_ACTIVATED) {

						if (checkReport != null) {
							LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID,
									CheckReport.ResultType.FAILURE, new URI[0],
									"ChangeOp.StartInstWrongState", GlobalMessagesLoader.getProvider(),
									NonLocalisedString.nonLoc(startNodeState));
						}
						return false;
					}

					return true;

				default:
					// Name, supervisor agent and output parameters have no precondition here.
					continue;
			}
		}

		return true;
	}

	/**
	 * This method updates the properties of instance.
	 *
	 * @param instance
	 *            The edited instance
	 * @param newName
	 *            The new name of the instance
	 * @param newSupervisorAgent
	 *            The new supervisor agent
	 * @param newInputParameters
	 *            The new input parameter
	 * @param newOutputParameters
	 *            The new output parameter
	 * @param instanceProperties
	 *            The properties to change
	 */
	public static void performOperation(ChangeableInstance instance,
			String newName,
			QualifiedAgent newSupervisorAgent,
			Set<ProcessModelParameter> newInputParameters,
			Set<ProcessModelParameter> newOutputParameters,
			InstanceProperty... instanceProperties) {

		performOperation(instance, newName, newSupervisorAgent, newInputParameters, newOutputParameters,
				null, instanceProperties);
	}

	/**
	 * This method updates the properties of instance.
	 *
	 * @param instance
	 *            The edited instance
	 * @param newName
	 *            The new name of the instance
	 * @param newSupervisorAgent
	 *            The new supervisor agent
	 * @param newInputParameters
	 *            The new input parameter
	 * @param newOutputParameters
	 *            The new output parameter
	 * @param updateManager
	 *            The update manager
	 * @param instanceProperties
	 *            The properties to change
	 */
	public static void performOperation(ChangeableInstance instance,
			String newName,
			QualifiedAgent newSupervisorAgent,
			Set<ProcessModelParameter> newInputParameters,
			Set<ProcessModelParameter> newOutputParameters,
			UpdateManager updateManager,
			InstanceProperty... instanceProperties) {

		// All properties are validated before any is applied. A null value or an unknown property
		// throws without leaving the instance partly changed.
		for (InstanceProperty instanceProperty : instanceProperties) {

			switch (instanceProperty) {

				case NAME:
					if (newName == null) {
						throw new IllegalArgumentException("Invalid instance property: Name is null!");
					}
					break;

				case SUPERVISOR_AGENT:
					if (newSupervisorAgent == null) {
						throw new IllegalArgumentException(
								"Invalid instance property: SupervisorAgent is null!");
					}
					break;

				case INPUT_PARAMETER:
					if (newInputParameters == null) {
						throw new IllegalArgumentException(
								"Invalid instance property: InputParameter is null!");
					}
					break;

				case OUTPUT_PARAMETER:
					if (newOutputParameters == null) {
						throw new IllegalArgumentException(
								"Invalid instance property: OutputParameter is null!");
					}
					break;

				default:
					// The second switch is assumed to cover the same constants as this one, so
					// rejecting a constant here keeps the apply pass from reaching its
					// programming-error branch.
					throw new IllegalArgumentException(
							"Instance property " + instanceProperty + " is unknown!");
			}
		}

		// Properties are applied in argument order. A property listed twice is set twice, with the
		// same value.
		for (InstanceProperty instanceProperty : instanceProperties) {

			switch (instanceProperty) {

				case NAME:
					logger.info("calling change primitive setName");
					instance.setName(newName);
					break;

				case SUPERVISOR_AGENT:
					logger.info("calling change primitive setSupervisorAgent");
					instance.setSupervisorAgent(newSupervisorAgent);
					break;

				case INPUT_PARAMETER:
					logger.info("calling change primitive setInputParameter");
					instance.setInputParameters(newInputParameters);
					break;

				case OUTPUT_PARAMETER:
					logger.info("calling change primitive setOutputParameter");
					instance.setOutputParameters(newOutputParameters);
					break;

				default:
					// Reached only by a constant that the validation switch accepts but this
					// switch has no case for.
					throw new RuntimeException(
							"Programming error: update method for " + instanceProperty + " is not implemented.");
			}
		}

		// update, if something was updated
		if (updateManager != null && instanceProperties.length > 0) {
			// A single process event covers all applied properties. An empty property list fires
			// none.
			updateManager.firePropertyChange(instance, UpdateManager.ProcessProperties.PROCESS);
		}
	}

}
