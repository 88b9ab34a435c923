/*
 * Builds the CSTN versions of the time model objects. For a template, it runs a
 * CSTNTemplateTransformation and packages the resulting network, node mapping, creation, start and
 * end time points and update triggers into a CSTNTemplateTimeModel. An instance model is built
 * from the pieces of an existing template time model, taking its base network as a ChangeableCSTN.
 * A solver request always returns a DCCSTNTemplateTimeModelSolver.
 */
package de.bellero.adept2.model.timemodel.tcn.cstnImpl;

import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemporalTemplate;
import de.bellero.adept2.model.processmodel.defaultimplementation.DefaultTemporalTemplate;
import de.bellero.adept2.model.timemodel.InstanceTimeContext;
import de.bellero.adept2.model.timemodel.InstanceTimeModel;
import de.bellero.adept2.model.timemodel.TemplateTimeModel;
import de.bellero.adept2.model.timemodel.TimeModel;
import de.bellero.adept2.model.timemodel.TimeModelFactory;
import de.bellero.adept2.model.timemodel.TimeModelOperations;
import de.bellero.adept2.model.timemodel.TimeModelSolver;
import de.bellero.adept2.model.timemodel.defaultimplementation.DefaultTimeModelOperations;
import de.bellero.adept2.model.timemodel.defaultimplementation.TimeModelTools;
import de.bellero.adept2.model.timemodel.tcn.CSTN;
import de.bellero.adept2.model.timemodel.tcn.ChangeableCSTN;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.configuration.Configuration;

/**
 * Time Model Factory for Conditional Simple Temporal Networks
 * 
 */
public class CSTNTimeModelFactory implements TimeModelFactory {

    /**
     * Null when the no-argument constructor is used; it is handed unchanged to every
     * transformation this factory creates.
     */
    private final Configuration configuration;

    public CSTNTimeModelFactory() {
	this.configuration = null;
    }

    public CSTNTimeModelFactory(Configuration configuration) {
	this.configuration = configuration;
    }

    @Override
    public TemplateTimeModel createTimeModelForTemplate(
	    TemporalTemplate template) {
	// A new transformation is created for each template, so no state is shared between calls.
	CSTNTemplateTransformation trafo = new CSTNTemplateTransformation(
		configuration, template);
	CSTN cstn = trafo.transform();
	Map<Integer, List<URI>> updateTriggers  = TimeModelTools
	    .createUpdateTriggerMapping(template);
	// The node mapping and process time points are read after transform() so they reflect the
	// finished transformation.
	return new CSTNTemplateTimeModel(template, cstn, trafo.getNodeMapping(), trafo.getProcessCreationTimePoint(),trafo.getProcessStartTimePoint(), trafo.getProcessEndTimePoint(),updateTriggers);
	
    }

    @Override
    public InstanceTimeModel createTimeModelForInstance(Instance instance, InstanceTimeContext timeContext, TemplateTimeModel templateTimeModel)
    {
	// Only models produced by this factory fit here; any other TemplateTimeModel causes a
	// ClassCastException.
	CSTNTemplateTimeModel timeModel = (CSTNTemplateTimeModel) templateTimeModel;
	// A null instance is allowed and yields a null instance ID.
	UUID instanceID = instance != null ? instance.getID() : null;
	// Checked only when assertions are enabled: a given instance must belong to the same template
	// as the template time model.
	assert instance == null
		|| instance.getTemplate().getID() == templateTimeModel
			.getTemplateID();
	// The instance model reuses the template model's base network, mapping, time points and
	// triggers rather than transforming again.
	return new CSTNInstanceTimeModel(instanceID,
		templateTimeModel.getTemplateID(),
		(ChangeableCSTN) timeModel.getBaseTimeModel(),
		timeModel.getNodeMapping(), timeModel.getProcessCreationTimePoint(), timeModel.getProcessStartTimePoint(),timeModel.getProcessEndTimePoint(),
		timeModel.getUpdateTriggers());

    }

    @Override
    public TimeModelOperations getTimeModelOperations() {
	// Returns a new operations object on each call.
	return new DefaultTimeModelOperations();
    }

    /**
     * Has no effect in this factory.
     */
    @Override
    public void setCreateChangeable(boolean changeable) {

    }

    @Override
    public TemporalTemplate createTemporalTemplate(Template template) {
	return new DefaultTemporalTemplate(template);
    }

	@Override
	public TimeModelSolver getTimeModelSolver(
			Class<? extends TimeModel> timeModelClazz)
	{
		// The model class is not consulted; every call gets a new DCCSTNTemplateTimeModelSolver.
		return new DCCSTNTemplateTimeModelSolver();
	}

}
