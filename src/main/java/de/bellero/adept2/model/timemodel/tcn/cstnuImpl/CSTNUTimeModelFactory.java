/*
 * Builds CSTNU-based time models for templates and instances and hands out the matching operations
 * and solver. For a template it runs CSTNUTemplateTransformation with the factory's configuration
 * and stores the network together with the node mapping, the creation, start and end time points
 * and the update triggers derived from the template. An instance model receives the result of
 * clone() on the template model's network together with the template model's mapping, time points
 * and triggers. The solver returned is always a new DCCSTNUTemplateTimeModelSolver.
 */
package de.bellero.adept2.model.timemodel.tcn.cstnuImpl;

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
import de.bellero.adept2.model.timemodel.tcn.CSTNU;
import de.bellero.adept2.model.timemodel.tcn.ChangeableCSTNU;
import de.bellero.adept2.model.timemodel.tcn.TCN;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;

public class CSTNUTimeModelFactory implements TimeModelFactory
{

    /**
     * Passed to every template transformation, where it selects the activity transformation shape.
     */
    protected final Configuration configuration;


    public CSTNUTimeModelFactory()
    {
        configuration = new BaseConfiguration();
        // The default configuration sets the basic S and E activity shape explicitly.
        configuration.setProperty(CSTNUTemplateTransformation.CONF_ADVANCED_ACTIVITY_TRANSFORMATION, CSTNUTemplateTransformation.ACTIVITY_TRANSFORMATION_BASIC);
    }

    /**
     * Creates the factory as the model factory registry does, with the default transformation of
     * {@link #CSTNUTimeModelFactory()}; the registry's configuration is not used.
     */
    public CSTNUTimeModelFactory(org.apache.commons.configuration2.Configuration configuration)
    {
        this();
    }

    public CSTNUTimeModelFactory(Configuration configuration)
    {
        // Used as given, so a configuration without the activity key falls back to the basic shape
        // through readConfiguration.
        this.configuration = configuration;
    }

    @Override
    public TemplateTimeModel createTimeModelForTemplate(TemporalTemplate template)
    {
        CSTNUTemplateTransformation trafo = new CSTNUTemplateTransformation(configuration, template);
        // The transformation object is still needed after transform() for its node mapping and
        // process time points.
        CSTNU cstnu = trafo.transform();

        Map<Integer, List<URI>> updateTriggers = TimeModelTools.createUpdateTriggerMapping(template);

        TemplateTimeModel timeModel = new CSTNUTemplateTimeModel(template, cstnu, trafo.getNodeMapping(), trafo.getProcessCreationTimePoint(),
                trafo.getProcessStartTimePoint(), trafo.getProcessEndTimePoint(), updateTriggers);

        return timeModel;
    }


    @Override
    public InstanceTimeModel createTimeModelForInstance(Instance instance, InstanceTimeContext timeContext, TemplateTimeModel templateTimeModel)
    {
        // Requires a model built by createTimeModelForTemplate; any other template model type
        // fails on this cast.
        CSTNUTemplateTimeModel timeModel = (CSTNUTemplateTimeModel) templateTimeModel;
        // A null instance is accepted and yields a model with a null instance ID.
        UUID instanceID = (instance == null) ? null : instance.getID();
        assert (instance == null || instance.getTemplate().getID() == templateTimeModel.getTemplateID());

        // The network is cloned, while the node mapping, time points and update triggers are
        // passed as the template model's own objects.
        InstanceTimeModel result = new CSTNUInstanceTimeModel(instanceID, templateTimeModel.getTemplateID(),
                (ChangeableCSTNU) ((TCN) timeModel.getBaseTimeModel()).clone(), timeModel.getNodeMapping(), timeModel.getProcessCreationTimePoint(),
                timeModel.getProcessStartTimePoint(), timeModel.getProcessEndTimePoint(), timeModel.getUpdateTriggers());
        return result;
    }

    @Override
    public TimeModelOperations getTimeModelOperations()
    {
        // A new operations object is returned on each call.
        return new DefaultTimeModelOperations();
    }

    @Override
    public void setCreateChangeable(boolean changeable)
    {

    }

    @Override
    public TemporalTemplate createTemporalTemplate(Template template)
    {
        return new DefaultTemporalTemplate(template);
    }

    @Override
    public TimeModelSolver getTimeModelSolver(Class<? extends TimeModel> clazz)
    {
        // The requested class is not checked; every call returns a new solver for both template
        // and instance models.
        return new DCCSTNUTemplateTimeModelSolver();
    }

}
