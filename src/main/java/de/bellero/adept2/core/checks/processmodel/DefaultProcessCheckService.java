/*
 * Assembles the standard process-template checks into composite checks and builds fresh check
 * objects on every call. The getters nest: the production checks contain the consistency,
 * structure and test-client checks, and the test-client checks contain the basic modelling checks.
 * A production run therefore covers every check listed here. Registry lookups and session creation
 * happen inside the getters, and a ServiceNotKnownException from them is rethrown wrapped in an
 * InternalServiceException whose message names what was unavailable.
 */
package de.bellero.adept2.core.checks.processmodel;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecks;
import de.bellero.adept2.core.checks.processmodel.consistency.BranchIDCheck;
import de.bellero.adept2.core.checks.processmodel.consistency.CorrespondingBlockNodeCheck;
import de.bellero.adept2.core.checks.processmodel.consistency.DataTypeConsistencyCheck;
import de.bellero.adept2.core.checks.processmodel.consistency.DecisionActivityCheck;
import de.bellero.adept2.core.checks.processmodel.consistency.DecisionParameterCheck;
import de.bellero.adept2.core.checks.processmodel.consistency.DfrdXorCheck;
import de.bellero.adept2.core.checks.processmodel.consistency.EdgeAssignmentCheck;
import de.bellero.adept2.core.checks.processmodel.consistency.EdgeStructureCheck;
import de.bellero.adept2.core.checks.processmodel.consistency.NamingConsistencyCheck;
import de.bellero.adept2.core.checks.processmodel.consistency.NodeInternalConnectorCheck;
import de.bellero.adept2.core.checks.processmodel.consistency.NodeTypeCheck;
import de.bellero.adept2.core.checks.processmodel.consistency.SplitNodeCheck;
import de.bellero.adept2.core.checks.processmodel.consistency.StartEndNodeCheck;
import de.bellero.adept2.core.checks.processmodel.consistency.TemplateInputOutputCheck;
import de.bellero.adept2.core.checks.processmodel.consistency.TemplateInternalConnectorCheck;
import de.bellero.adept2.core.checks.processmodel.consistency.TopologicalSortingCheck;
import de.bellero.adept2.core.checks.processmodel.dataflow.ConnectorCheck;
import de.bellero.adept2.core.checks.processmodel.dataflow.ConsumerVariableCheck;
import de.bellero.adept2.core.checks.processmodel.dataflow.DisabledNonOptionalParameterCheck;
import de.bellero.adept2.core.checks.processmodel.dataflow.NoParallelWriterExistsCheck;
import de.bellero.adept2.core.checks.processmodel.dataflow.PublicDataElementCheck;
import de.bellero.adept2.core.checks.processmodel.dataflow.UserDefinedTypeCheck;
import de.bellero.adept2.core.checks.processmodel.dataflow.WriterExistsCheck;
import de.bellero.adept2.core.checks.processmodel.other.EdgeCodeCheck;
import de.bellero.adept2.core.checks.processmodel.other.FinishWithDefaultMeasureCheck;
import de.bellero.adept2.core.checks.processmodel.other.NodeAutoStartCheck;
import de.bellero.adept2.core.checks.processmodel.other.ParameterConfigurationCheck;
import de.bellero.adept2.core.checks.processmodel.other.TimeDataCheck;
import de.bellero.adept2.core.checks.processmodel.other.UserInstantiationCheck;
import de.bellero.adept2.core.checks.processmodel.structure.CF1Check;
import de.bellero.adept2.core.checks.processmodel.structure.KF1Check;
import de.bellero.adept2.core.checks.processmodel.structure.KF2Check;
import de.bellero.adept2.core.checks.processmodel.structure.KF3Check;
import de.bellero.adept2.core.checks.processmodel.structure.KF4Check;
import de.bellero.adept2.core.checks.processmodel.structure.KF4SyncCheck;
import de.bellero.adept2.core.checks.processmodel.structure.KF5Check;
import de.bellero.adept2.core.checks.processmodel.structure.KF7Check;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;

import org.apache.commons.configuration2.Configuration;

/**
 * The service (component type "ProcessChecks") providing the standard checks of process templates: the
 * consistency checks, the checks of the block structure, the checks of the data flow while modelling and
 * the checks before the execution, which add the checks of the node properties and of the activities
 * (by the checks configured for their executable components). Each getter returns new check objects.
 */
public class DefaultProcessCheckService extends AbstractAuthenticatedService implements ProcessCheckService {

	/**
	 * @param configuration The configuration of the service.
	 * @param registry The registry.
	 */
	public DefaultProcessCheckService(Configuration configuration, Registry registry) {
		// Passing ProcessCheckService.class ties this instance to that service interface in the
		// base class, together with the configuration and the registry.
		super(configuration, registry, ProcessCheckService.class);
	}

	@Override
	public ProcessTemplateCheck getConsistencyChecks() {
		// The consistency checks of nodes, edges, blocks, connectors, data types and naming,
		// combined into one check; building them needs no registry lookup and no session.
		return new CompositeProcessTemplateCheck(new StartEndNodeCheck(), new NodeTypeCheck(), new EdgeStructureCheck(), new EdgeAssignmentCheck(),
				new SplitNodeCheck(), new CorrespondingBlockNodeCheck(), new BranchIDCheck(), new TopologicalSortingCheck(), new DfrdXorCheck(),
				new DecisionActivityCheck(), new DecisionParameterCheck(), new NodeInternalConnectorCheck(), new TemplateInternalConnectorCheck(),
				new TemplateInputOutputCheck(), new DataTypeConsistencyCheck(), new NamingConsistencyCheck());
	}

	@Override
	public ProcessTemplateCheck getStructureChecks() {
		// The block-structure checks, likewise built without any registry lookup or session.
		return new CompositeProcessTemplateCheck(new KF1Check(), new KF2Check(), new KF3Check(), new KF4Check(), new KF4SyncCheck(),
				new KF5Check(), new KF7Check(), new CF1Check());
	}

	@Override
	public ProcessTemplateCheck getBasicModellingChecks() {
		try {
		// The process model factory is fetched by name because ConsumerVariableCheck takes it; if
		// the registry does not know it, none of the modelling checks are built.
		ProcessModelFactory pmf = this.registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
		return new CompositeProcessTemplateCheck(new ConnectorCheck(), new WriterExistsCheck(), new NoParallelWriterExistsCheck(),
				new ConsumerVariableCheck(pmf), new DisabledNonOptionalParameterCheck(), new PublicDataElementCheck(), new UserDefinedTypeCheck());
		} catch (ServiceNotKnownException snke) {
			// The cause is kept, so the missing service can still be traced from the wrapped
			// exception.
			throw new InternalServiceException("The process model factory is not available.", snke);
		}
	}

	@Override
	public ProcessTemplateCheck getExecutionTestClientChecks() {
		try {
			// The basic modelling checks are nested as one composite rather than repeated. The
			// executable-component checks receive a newly created session, the registry and this
			// service, so every call creates its own session.
			return new CompositeProcessTemplateCheck(getBasicModellingChecks(), new EdgeCodeCheck(), new NodeAutoStartCheck(),
					new ParameterConfigurationCheck(), new TimeDataCheck(), new AllExecutableComponentChecks(createSession(), this.registry, this));
		} catch (ServiceNotKnownException ce) {
			// Failures from creating the session or the executable-component checks are wrapped
			// here; a failure inside getBasicModellingChecks arrives already as an
			// InternalServiceException.
			throw new InternalServiceException("The checks of the executable components could not be created.", ce);
		}
	}

	@Override
	public ProcessTemplateCheck getExecutionProductionChecks() {
		// Built from the other getters, so the basic modelling checks appear once, through the
		// test-client checks, and the instantiation and default-finish checks are added only here.
		// Because it includes the test-client checks, this getter can throw the same
		// InternalServiceException when the factory or the session is unavailable.
		return new CompositeProcessTemplateCheck(getConsistencyChecks(), getStructureChecks(), getExecutionTestClientChecks(),
				new UserInstantiationCheck(), new FinishWithDefaultMeasureCheck());
	}
}
