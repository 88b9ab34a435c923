/*
 * Executes organisation-model operations as a system activity of a process instance. init looks up
 * the OrgModelManager service. run then dispatches on the activity's operation name to read
 * attributes, create, update or delete an entity, add or remove a relation, or search entities.
 * Each operation takes its inputs from the activity configuration and the instance's READ
 * parameters and calls the manager's model explorer or change operations with the client session
 * token. Results go back through the session's DataContext, and shared helpers resolve entity
 * types and IDs and wrap data-context errors. init must run before run, because every operation
 * uses the manager it stores.
 */
package de.bellero.adept2.extensions.omaccess.environments;

import de.bellero.adept2.base.security.PasswordPolicyException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.orgmodelmanager.AttributeMetaData;
import de.bellero.adept2.core.orgmodelmanager.Filter;
import de.bellero.adept2.core.orgmodelmanager.OrgModelException;
import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolutionException;
import de.bellero.adept2.core.runtimemanager.executionenvironments.SystemExecutionEnvironment;
import de.bellero.adept2.extensions.omaccess.common.OmacTools;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.systemdata.SystemDataTools;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.orgmodel.CmpOperator;
import de.bellero.adept2.model.orgmodel.DataType;
import de.bellero.adept2.model.orgmodel.Entity;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.model.orgmodel.OrgPolicySystemDataFormatter;
import de.bellero.adept2.model.orgmodel.RelationType;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.DataContext;
import de.bellero.adept2.model.runtimeenvironment.SessionContext;
import de.bellero.adept2.util.DataSourceException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serves the single activity instance given to the constructor. The activityInstance, registry,
 * sessionContext and actData members used below are inherited from SystemExecutionEnvironment, and
 * each call to run executes exactly one operation chosen by name.
 */
public class OrgModelAccessComponent extends SystemExecutionEnvironment
{
    /**
     * Assigned only in init. Every op_ method reaches the org model through this reference, so it
     * is null until init has succeeded.
     */
    private OrgModelManager orgModelManager;

    /**
     * Only hands the activity instance and registry to the superclass. The org model manager is
     * resolved later in init, once a session context is available.
     */
    public OrgModelAccessComponent(ActivityInstance ai,
            Registry reg)
    {
        super(ai, reg);
    }

    /**
     * Calls the superclass first, then uses the client session token from the session context to
     * fetch the service registered under the name "OrgModelManager". Without this service no
     * operation in this class can run.
     */
    @Override
    public void init(SessionContext sessionContext)
    {
        super.init(sessionContext);

        SessionToken session = sessionContext.getClientSessionFactory()
                .getSessionToken();

        try
        {
            orgModelManager = registry.getServiceOfType(session,
                    "OrgModelManager", OrgModelManager.class);
        }
        catch (ServiceNotKnownException e)
        {
            // A missing service aborts setup with an ApplicationEnvironmentException; the
            // ServiceNotKnownException is not attached as its cause.
            String msg = "Can not access OrgModel Manager!";
            throw new ApplicationEnvironmentException(msg, 0L);
        }
    }

    /**
     * Matches the operation name exactly and case-sensitively against the seven supported
     * operations. An unknown name throws before anything touches the org model.
     */
    @Override
    public void run()
    {
        String opName = activityInstance.getOperationName();
        if (opName.equals("getAttribute"))
        {
            op_getAttribute();
        }
        else if (opName.equals("createEntity"))
        {
            op_createEntity();
        }
        else if (opName.equals("updateEntity"))
        {
            op_updateEntity();
        }
        else if (opName.equals("deleteEntity"))
        {
            op_deleteEntity();
        }
        else if (opName.equals("addRelation"))
        {
            op_addRelation();
        }
        else if (opName.equals("removeRelation"))
        {
            op_removeRelation();
        }
        else if (opName.equals("findEntities"))
        {
            op_findEntities();
        }
        else // operation not known
        {
            String msg = "Unknown operation encountered: " + opName;
            throw new ApplicationEnvironmentException(msg, 0L);
        }
        // Reached only when the chosen operation returns normally. Nothing here catches
        // exceptions, so a failing operation skips this completion notice to the runtime
        // environment.
        sessionContext.getRuntimeEnvironment().applicationClosed();
    }

    /**
     * Copies attributes of one entity, or of every agent an org policy resolves to, into the WRITE
     * parameters. Each WRITE parameter names its source attribute in its AttributeName
     * configuration field. In single mode each value goes into a parameter of the same ADEPT type.
     * With AsList, each parameter instead receives a serialised list holding one element per
     * resolved entity.
     */
    private void op_getAttribute()
    {
        EntityType entityType = null;
        String orgPolicy = null;
        // Read only in the branch without an org policy; with a policy the IDs come from policy
        // resolution instead.
        long entityID = Integer.MIN_VALUE;
        ActivityConfiguration conf = activityInstance.getConfiguration();
        // The entity type comes first from the EntityType configuration token. If that entry is
        // absent or fromPolicyToken does not recognise it, the type stays null and the fallback
        // below applies.
        if (conf.getString("EntityType") != null)
        {
            entityType = EntityType
                    .fromPolicyToken(conf.getString("EntityType"));
        }
        // Fallback: the type is derived from the identifier ID of the READ parameter EntityID, if
        // such a parameter exists.
        if (entityType == null)
        {
            ProcessModelParameter param = activityInstance.getParameter(
                    "EntityID", ActivityConstants.AccessType.READ);
            if (param != null)
            {
                entityType = EntityType.fromIdentifierID(param.getIdentifierID());
            }
        }
        // Neither the configuration nor the EntityID parameter yielded a type, so there is nothing
        // to look up.
        if (entityType == null)
        {
            String msg = "No entity type has been specified!";
            throw new ApplicationEnvironmentException(msg, 0L);
        }

        // An org policy replaces the single entity ID. Policy resolution yields QualifiedAgent
        // objects, so a policy is accepted only when the entity type is AGENT. Any other type
        // throws before resolution is attempted.
        if (conf.getString("OrgPolicy") != null)
        {
            String orgPolicyPattern = conf.getString("OrgPolicy");
            if (entityType != EntityType.AGENT)
            {
                String msg = "The specified entity type %s does not match "
                        + "the resulting entity type of the provided Org Policy '%s'!";
                msg = String.format(msg, entityType, orgPolicyPattern);
                throw new ApplicationEnvironmentException(msg, 0L);
            }
            // Every READ parameter's value is offered to the formatter, keyed by parameter name,
            // so the policy pattern can refer to any input of the activity. The formatted string
            // is the policy that is resolved below.
            Map<String, Object> data = new HashMap<String, Object>();
            for (ProcessModelParameter inputParam : activityInstance
                    .getParameters(ActivityConstants.AccessType.READ))
            {
                data.put(inputParam.getName(),
                        actData.getInputValue(inputParam.getName()));
            }
            orgPolicy = SystemDataTools.format(
                    OrgPolicySystemDataFormatter.class, orgPolicyPattern, data);
        }
        else
        {
            // Without a policy, the single ID is read from the EntityID input as an INTEGER,
            // obtained as a Long and unboxed.
            entityID = actData.getDualInputValue("EntityID",
                    AdeptDataType.INTEGER, Long.class).longValue();
        }

        // AsList defaults to false when the configuration has no such entry.
        boolean asList;
        if (conf.getBoolean("AsList") == null)
        {
            asList = false;
        }
        else
        {
            asList = conf.getBoolean("AsList").booleanValue();
        }

        SessionToken session = sessionContext.getClientSessionFactory()
                .getSessionToken();

        try
        {
            // Resolve org policy if it exists, otherwise use provided entity ID
            List<Long> entityIDs = new ArrayList<Long>();
            if (orgPolicy != null)
            {
                try
                {
                    // Each resolved agent contributes its agent ID. The order follows the
                    // iteration order of the returned Set, which also decides which agent single
                    // mode picks with get(0).
                    Set<QualifiedAgent> result = orgModelManager.getPolicyResolution()
                            .resolvePolicy(session, orgPolicy);
                    for (QualifiedAgent agent : result)
                    {
                        entityIDs.add(agent.getAgentID());
                    }
                }
                catch (PolicyResolutionException e)
                {
                    // A resolution failure becomes an environment error that quotes the formatted
                    // policy, not the raw configured pattern.
                    String msg = "The provided Org Policy '%s' could not be resolved!";
                    msg = String.format(msg, orgPolicy);
                    throw new ApplicationEnvironmentException(msg, 0L);
                }
            }
            else
            {
                // Without a policy the list holds exactly one ID, so the empty-list check in
                // single mode can only fire for a resolved policy.
                entityIDs.add(entityID);
            }

            // List mode makes three passes over the WRITE parameters. The first validates
            // AttributeName and creates one empty list per parameter name. The second appends one
            // value per entity and parameter, and the third serialises each list into its
            // parameter. Each entity adds one element per parameter, so the lists stay
            // index-aligned. For example, three agents and parameters for firstName and email give
            // two lists of three elements, where index 1 of both belongs to the second agent.
            if (asList)
            {
                Map<String, List<Object>> lists = new HashMap<String, List<Object>>();
                // Fetched once for the entity type; in list mode it serves only to tell whether a
                // real fullName attribute exists.
                AttributeMetaData meta = orgModelManager.getModelExplorer()
                        .getAttributeMetaData(session, entityType);
                for (ProcessModelParameter param : activityInstance
                        .getParameters(ActivityConstants.AccessType.WRITE))
                {
                    String attrName = param.getConfiguration()
                            .getString("AttributeName");
                    // This validation runs before any entity is loaded, so a misconfigured
                    // parameter fails without reading entities.
                    if (attrName == null)
                    {
                        String msg = "The output parameter '%s' is missing "
                                + "the activity type configuration field '%s'!";
                        msg = String.format(msg, param.getName(),
                                "AttributeName");
                        throw new ApplicationEnvironmentException(msg, 0L);
                    }
                    // Creates the list once per parameter name, before any entity is appended.
                    if (lists.get(param.getName()) == null)
                    {
                        lists.put(param.getName(), new ArrayList<Object>());
                    }
                }

                for (long id : entityIDs)
                {
                    // Each ID is loaded individually. An ID the model cannot find raises
                    // OrgModelException, which the outer handler reports as a missing entity.
                    Entity entity = orgModelManager.getModelExplorer().getEntity(
                            session, entityType, id);
                    for (ProcessModelParameter param : activityInstance
                            .getParameters(ActivityConstants.AccessType.WRITE))
                    {
                        String attrName = param.getConfiguration()
                                .getString("AttributeName");
                        List<Object> list = lists.get(param.getName());

                        // Special case: if there is a 'FullName' definition
                        if (attrName.equalsIgnoreCase("fullName")
                                && meta.get(attrName) == null)
                        {
                            // Taken only when the model defines no attribute of that exact name.
                            // The value is then built as firstName, a space and lastName, so Ada
                            // and Lovelace give "Ada Lovelace". Because the match ignores case,
                            // FullName or FULLNAME also trigger this branch.
                            String fullName = entity.getString("firstName") + " "
                                    + entity.getString("lastName");
                            list.add(fullName);
                        }
                        else
                        {
                            // Check if UDT data type is used and retrieve value
                            if (param.getDataType() != AdeptDataType.USERDEFINED)
                            {
                                // This type check sits inside the entity loop, so it runs only
                                // when at least one entity was resolved. A fullName parameter
                                // never reaches it, because the branch above is taken first.
                                String msg = "The output parameter's '%s' data type"
                                        + " must be %s to store a list!";
                                msg = String.format(msg, param.getName(),
                                        AdeptDataType.USERDEFINED);
                                throw new ApplicationEnvironmentException(msg, 0L);
                            }
                            if (entity.isNull(attrName))
                            {
                                // A null attribute still adds a null element, so the positions
                                // stay aligned with the other lists.
                                list.add(null);
                            }
                            else
                            {
                                // The attribute object is stored unchanged. It must be
                                // serialisable for the write below, because ObjectOutputStream
                                // otherwise throws an IOException, which is reported as a
                                // serialisation error.
                                list.add(entity.get(attrName));
                            }
                        }
                    }
                }

                // Serialize list using UDT and put into data context
                DataContext dataContext = sessionContext.getDataContext();
                for (ProcessModelParameter param : activityInstance
                        .getParameters(ActivityConstants.AccessType.WRITE))
                {
                    // Finds the list created for this parameter name in the first pass.
                    List<Object> list = lists.get(param.getName());
                    try
                    {
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                        // Standard Java serialisation writes the list into an in-memory buffer.
                        // Those bytes, tagged with the parameter's own UDT name, form the stored
                        // UDT value.
                        new ObjectOutputStream(buffer).writeObject(list);
                        UDTValue udtValue = new ADEPT2UDTValue(param.getUDTName(),
                                buffer.toByteArray());
                        dataContext.storeUDTParameterValue(param.getName(), udtValue);
                    }
                    catch (IOException ex)
                    {
                        String msg = "The list could not be serialised"
                                + " for output parameter '%s'!";
                        msg = String.format(msg, param.getName());
                        throw new ApplicationEnvironmentException(msg, 0L, ex);
                    }
                    catch (NoSuchParameterException ex)
                    {
                        String msg = "The data context of activity '%s' is missing"
                                + " the expected output parameter '%s'!";
                        msg = String.format(msg, activityInstance.getName(),
                                param.getName());
                        throw new ApplicationEnvironmentException(msg, 0L, ex);
                    }
                    catch (InvalidDataTypeException ex)
                    {
                        String msg = "The data context of activity '%s' doesn't"
                                + " accept the data type %s of output parameter '%s'!";
                        msg = String.format(msg, activityInstance.getName(),
                                AdeptDataType.USERDEFINED, param.getName());
                        throw new ApplicationEnvironmentException(msg, 0L, ex);
                    }
                }
            }
            else
            {
                // Single mode reads only the first ID. A policy that resolved to no agents leaves
                // nothing to read, which is treated as an application failure rather than a
                // configuration error.
                if (entityIDs.isEmpty())
                {
                    String msg = "The provided Org Policy '%s' was resolved "
                            + "but did not produce any results!";
                    msg = String.format(msg, orgPolicy);
                    throw new ApplicationFailedException(msg, null, 0L);
                }
                // When a policy resolved several agents, all but the first are ignored in this
                // mode.
                Entity entity = orgModelManager.getModelExplorer().getEntity(session,
                        entityType, entityIDs.get(0).longValue());

                DataContext dataContext = sessionContext.getDataContext();
                // The metadata both decides the fullName special case and supplies each
                // attribute's org model data type for the type check below.
                AttributeMetaData meta = orgModelManager.getModelExplorer()
                        .getAttributeMetaData(session, entityType);
                for (ProcessModelParameter param : activityInstance
                        .getParameters(ActivityConstants.AccessType.WRITE))
                {
                    String attrName = param.getConfiguration()
                            .getString("AttributeName");
                    if (attrName == null)
                    {
                        String msg = "The output parameter '%s' is missing "
                                + "the activity type configuration field '%s'!";
                        msg = String.format(msg, param.getName(),
                                "AttributeName");
                        throw new ApplicationEnvironmentException(msg, 0L);
                    }
                    // Declared outside the try so the InvalidDataTypeException handler can name
                    // the type. It is set before each store call, so the handler reports the type
                    // that was being written.
                    AdeptDataType dataType = null;
                    try
                    {
                        // Special case: if there is a 'FullName' definition
                        if (attrName.equalsIgnoreCase("fullName")
                                && meta.get(attrName) == null)
                        {
                            // The synthesised full name is stored as STRING, so the output
                            // parameter must accept strings.
                            dataType = AdeptDataType.STRING;
                            String fullName = entity.getString("firstName") + " "
                                    + entity.getString("lastName");
                            dataContext.storeStringParameterValue(param.getName(),
                                    fullName);
                        }
                        else if (meta.get(attrName) != null)
                        {
                            DataType omDataType = meta.get(attrName).getDataType();
                            // The org model type must map to an ADEPT type and equal the
                            // parameter's declared type exactly. No conversion is attempted, so an
                            // INTEGER attribute cannot feed a FLOAT parameter.
                            dataType = DataType.toAdeptDataType(omDataType);
                            if (dataType != null && dataType == param.getDataType())
                            {
                                if (entity.isNull(attrName))
                                {
                                    // A null attribute leaves the output unset through ignoreValue
                                    // instead of storing a value.
                                    dataContext.ignoreValue(param.getName());
                                }
                                else
                                {
                                    // Only INTEGER, FLOAT, STRING and DATE have store calls; any
                                    // other mapped type reaches the default branch and throws.
                                    switch (dataType)
                                    {
                                        case INTEGER:
                                            long value = entity.getInteger(attrName);
                                            dataContext.storeIntegerParameterValue(
                                                    param.getName(), value);
                                            break;
                                        case FLOAT:
                                            double dvalue = entity.getFloat(attrName);
                                            dataContext.storeFloatParameterValue(
                                                    param.getName(), dvalue);
                                            break;
                                        case STRING:
                                            String svalue = entity.getString(attrName);
                                            dataContext.storeStringParameterValue(
                                                    param.getName(), svalue);
                                            break;
                                        case DATE:
                                            Date datevalue = entity.getDate(attrName);
                                            dataContext.storeDateParameterValue(
                                                    param.getName(), datevalue);
                                            break;
                                        default:
                                            String msg = "The ADEPT data type %s is"
                                                    + " currently not supported"
                                                    + " for output parameters!";
                                            msg = String.format(msg, dataType);
                                            throw new ApplicationEnvironmentException(
                                                    msg, 0L);
                                    }
                                }
                            }
                            else
                            {
                                String msg = "The data type of the attribute '%s' "
                                        + "does not map to the output parameter's '%s'"
                                        + " data type %s!";
                                msg = String.format(msg, attrName, param.getName(),
                                        param.getDataType());
                                throw new ApplicationEnvironmentException(msg, 0L);
                            }
                        }
                        else
                        {
                            // Reached when the attribute is missing from the metadata and is not
                            // the synthesised fullName, so the configured name does not exist for
                            // this entity type. The message names the type by its policy token.
                            String msg = "The attribute '%s' of entity type "
                                    + "%s could not be found!";
                            msg = String.format(msg, attrName,
                                    entityType.policyToken());
                            throw new ApplicationFailedException(msg, "", 0L);
                        }
                    }
                    catch (NoSuchParameterException ex)
                    {
                        String msg = "The data context of activity '%s' is missing"
                                + " the expected output parameter '%s'!";
                        msg = String.format(msg, activityInstance.getName(),
                                param.getName());
                        throw new ApplicationEnvironmentException(msg, 0L, ex);
                    }
                    catch (InvalidDataTypeException ex)
                    {
                        String msg = "The data context of activity '%s' doesn't accept"
                                + " the data type %s of output parameter '%s'!";
                        msg = String.format(msg, activityInstance.getName(), dataType,
                                param.getName());
                        throw new ApplicationEnvironmentException(msg, 0L, ex);
                    }
                }
            }
        }
        catch (OrgModelException e)
        {
            // Any OrgModelException from either mode, such as a failed getEntity, is reported as a
            // missing entity, using the entity type and the entityID variable.
            String msg = "The %s with the ID %d does not exist!";
            msg = String.format(msg, entityType, entityID);
            throw new ApplicationFailedException(msg, null, 0L);
        }
        catch (DataSourceException e)
        {
            // Data-source failures are environment errors; the original exception is not attached
            // here.
            String msg = "An error occured when accessing the Org Model.";
            msg = String.format(msg);
            throw new ApplicationEnvironmentException(msg, 0L);
        }
    }

    /**
     * Builds a new entity of the configured type from the READ parameters and creates it. It can
     * then link a new agent to an org position and write the new ID to an entityID output. Each
     * READ parameter other than orgPositionID is stored under its own parameter name as the
     * attribute name.
     */
    private void op_createEntity()
    {
        ActivityConfiguration conf = activityInstance.getConfiguration();
        // getEntityType rejects both a missing and an unrecognised EntityType entry, with
        // different messages.
        EntityType entityType = getEntityType("EntityType");
        Entity entity = new Entity(entityType);
        DataContext dataContext = sessionContext.getDataContext();

        for (ProcessModelParameter param : activityInstance
                .getParameters(ActivityConstants.AccessType.READ))
        {
            // orgPositionID selects the relation target rather than an attribute, so it is kept
            // out of the entity.
            if (param.getName().equals("orgPositionID"))
            {
                continue;
            }
            try
            {
                // Values are read with the getter for the parameter's declared type. Any type
                // other than the four handled ones is rejected before the model is changed,
                // because all parameters are processed before createEntity runs.
                switch (param.getDataType())
                {
                    case INTEGER:
                        entity.setInteger(param.getName(),
                                dataContext.retrieveIntegerParameterValue(
                                        param.getName()));
                        break;
                    case FLOAT:
                        entity.setFloat(param.getName(),
                                dataContext.retrieveFloatParameterValue(param
                                        .getName()));
                        break;
                    case STRING:
                        entity.setString(param.getName(),
                                dataContext.retrieveStringParameterValue(param
                                        .getName()));
                        break;
                    case DATE:
                        entity.setDate(param.getName(),
                                dataContext.retrieveDateParameterValue(param.getName()));
                        break;
                    default:
                        String msg = "The data type %s is not supported in the Org Model!";
                        msg = String.format(msg, param.getDataType());
                        throw new ApplicationEnvironmentException(msg, 0L);
                }
            }
            catch (NoSuchParameterException ex)
            {
                String msg = "The data context of activity '%s' is missing "
                        + "the expected input parameter '%s'!";
                msg = String.format(msg, activityInstance.getName(), param.getName());
                throw new ApplicationEnvironmentException(msg, 0L, ex);
            }
            catch (InvalidDataTypeException ex)
            {
                String msg = "The data context of activity '%s' doesn't provide"
                        + " the expected data type %s of input parameter '%s'!";
                msg = String.format(msg, activityInstance.getName(),
                        param.getDataType(), param.getName());
                throw new ApplicationEnvironmentException(msg, 0L, ex);
            }
        }

        SessionToken session = sessionContext.getClientSessionFactory()
                .getSessionToken();

        try
        {
            // The entity is created first because both the relation below and the entityID output
            // need the ID the model assigns to it.
            long entityID = orgModelManager.getModelChangeOperations()
                    .createEntity(session, entity);

            ProcessModelParameter orgPosParam = activityInstance.getParameter(
                    "orgPositionID",
                    ActivityConstants.AccessType.READ);
            // The org position link applies only to agents, and only when an orgPositionID input
            // or an OrgPositionID configuration entry is present. getEntityID then prefers the
            // input value over the configuration entry.
            if (entityType == EntityType.AGENT
                    && (orgPosParam != null
                            || conf.getInteger("OrgPositionID") != null))
            {
                long orgPosID = getEntityID("orgPositionID",
                        "OrgPositionID");

                // The org position is the left side and the new agent the right side of
                // ORG_POSITION_OCCUPATION.
                orgModelManager.getModelChangeOperations().addRelation(session,
                        RelationType.ORG_POSITION_OCCUPATION, orgPosID, entityID);
            }

            ProcessModelParameter idParam = activityInstance.getParameter(
                    "entityID", ActivityConstants.AccessType.WRITE);
            // The ID output is optional: without a WRITE parameter named entityID, the new ID is
            // simply not returned.
            if (idParam != null)
            {
                try
                {
                    dataContext.storeIntegerParameterValue(idParam.getName(),
                            entityID);
                }
                catch (NoSuchParameterException ex)
                {
                    String msg = "The data context of activity '%s' is missing "
                            + "the expected output parameter '%s'!";
                    msg = String.format(msg, activityInstance.getName(),
                            idParam.getName());
                    throw new ApplicationEnvironmentException(msg, 0L, ex);
                }
                catch (InvalidDataTypeException ex)
                {
                    String msg = "The data context of activity '%s' doesn't accept"
                            + " the expected data type %s of output parameter '%s'!";
                    msg = String.format(msg, activityInstance.getName(),
                            idParam.getDataType(), idParam.getName());
                    throw new ApplicationEnvironmentException(msg, 0L, ex);
                }
            }
        }
        catch (OrgModelException | PasswordPolicyException ex)
        {
            // Model and password policy failures become application failures with their cause
            // attached; data-source problems below become environment errors.
            String msg = "An error occured while performing the operation on the Org Model.";
            throw new ApplicationFailedException(msg, null, 0L, ex);
        }
        catch (DataSourceException ex)
        {
            String msg = "An error occured when accessing the Org Model.";
            throw new ApplicationEnvironmentException(msg, 0L, ex);
        }
    }

    /**
     * Updates an existing entity. The target is identified either by the agentUserName input, for
     * agents only, or by an entity ID. All other READ parameters become attribute values, the
     * target's existence is checked, and the entity is sent to updateEntity with its id set.
     */
    private void op_updateEntity()
    {
        EntityType entityType = getEntityType("EntityType");
        Long entityID = null;
        String userName = null;
        // The user name route is taken only for AGENT when an agentUserName READ parameter is
        // declared. Every other case needs an ID from the entityID input or the EntityID
        // configuration entry.
        if (entityType == EntityType.AGENT && activityInstance.getParameter(
                "agentUserName", ActivityConstants.AccessType.READ)
                != null)
        {
            userName = (String) actData.getInputValue("agentUserName");
            // A declared but empty agentUserName is a configuration error; there is no fallback to
            // the ID route.
            if (userName == null)
            {
                String msg = "The input parameter '%s' does not provide a value!";
                msg = String.format(msg, "agentUserName");
                throw new ApplicationEnvironmentException(msg, 0L);
            }
        }
        else
        {
            entityID = getEntityID("entityID",
                    "EntityID");
        }

        Entity entity = new Entity(entityType);
        DataContext dataContext = sessionContext.getDataContext();

        for (ProcessModelParameter param : activityInstance
                .getParameters(ActivityConstants.AccessType.READ))
        {
            // Both key parameters are skipped, so identifying inputs are not copied as attribute
            // values; the id attribute is set separately once the target is resolved.
            if (param.getName().equals("entityID")
                    || param.getName().equals("agentUserName"))
            {
                continue;
            }
            try
            {
                switch (param.getDataType())
                {
                    case INTEGER:
                        entity.setInteger(param.getName(),
                                dataContext.retrieveIntegerParameterValue(
                                        param.getName()));
                        break;
                    case FLOAT:
                        entity.setFloat(param.getName(),
                                dataContext.retrieveFloatParameterValue(param
                                        .getName()));
                        break;
                    case STRING:
                        entity.setString(param.getName(),
                                dataContext.retrieveStringParameterValue(param
                                        .getName()));
                        break;
                    case DATE:
                        entity.setDate(param.getName(),
                                dataContext.retrieveDateParameterValue(param
                                        .getName()));
                        break;
                    default:
                        String msg = "The data type %s is not supported in the Org Model!";
                        msg = String.format(msg, param.getDataType());
                        throw new ApplicationEnvironmentException(msg, 0L);
                }
            }
            catch (NoSuchParameterException ex)
            {
                String msg = "The data context of activity '%s' is missing "
                        + "the expected input parameter '%s'!";
                msg = String.format(msg, activityInstance.getName(), param.getName());
                throw new ApplicationEnvironmentException(msg, 0L, ex);
            }
            catch (InvalidDataTypeException ex)
            {
                String msg = "The data context of activity '%s' doesn't provide"
                        + " the expected data type %s of input parameter '%s'!";
                msg = String.format(msg, activityInstance.getName(),
                        param.getDataType(), param.getName());
                throw new ApplicationEnvironmentException(msg, 0L, ex);
            }
        }

        SessionToken session = sessionContext.getClientSessionFactory()
                .getSessionToken();

        try
        {
            if (userName != null)
            {
                // The user name is looked up with an EQUAL comparison on userName. If several
                // agents match, the first returned one is updated.
                List<Entity> agent = orgModelManager.getModelExplorer().getEntities(
                        session, EntityType.AGENT, "userName",
                        CmpOperator.EQUAL, userName);
                if (agent.size() > 0)
                {
                    entityID = agent.get(0).getInteger("id");
                }
                else
                {
                    String msg = "Agent with User Name '%s' does not exist in the Org Model.";
                    msg = String.format(msg, userName);
                    throw new ApplicationFailedException(msg, null, 0L);
                }
            }
            else
            {
                try
                {
                    // This call only checks existence, and its result is discarded. Its
                    // OrgModelException is caught here so the message names the missing entity
                    // instead of the generic text of the outer handler.
                    orgModelManager.getModelExplorer().getEntity(session, entityType,
                            entityID);
                }
                catch (OrgModelException ex)
                {
                    String msg = "%s with ID %d does not exist in the Org Model.";
                    msg = String.format(msg, entityType.toString(), entityID);
                    throw new ApplicationFailedException(msg, null, 0L, ex);
                }
            }

            // The id attribute carries the resolved target ID into updateEntity, whichever route
            // produced it.
            entity.setInteger("id", entityID);
            orgModelManager.getModelChangeOperations().updateEntity(session, entity);
        }
        catch (OrgModelException | PasswordPolicyException ex)
        {
            String msg = "An error occured while performing the operation on the Org Model.";
            throw new ApplicationFailedException(msg, null, 0L, ex);
        }
        catch (DataSourceException ex)
        {
            String msg = "An error occured when accessing the Org Model.";
            throw new ApplicationEnvironmentException(msg, 0L, ex);
        }
    }

    /**
     * Deletes one entity after confirming that it exists. The target is identified the same way as
     * in op_updateEntity, and no READ parameters other than the key are read.
     */
    private void op_deleteEntity()
    {
        EntityType entityType = getEntityType("EntityType");
        Long entityID = null;
        String userName = null;
        if (entityType == EntityType.AGENT && activityInstance.getParameter(
                "agentUserName", ActivityConstants.AccessType.READ)
                != null)
        {
            userName = (String) actData.getInputValue("agentUserName");
            if (userName == null)
            {
                String msg = "The input parameter '%s' does not provide a value!";
                msg = String.format(msg, "agentUserName");
                throw new ApplicationEnvironmentException(msg, 0L);
            }
        }
        else
        {
            entityID = getEntityID("entityID",
                    "EntityID");
        }

        SessionToken session = sessionContext.getClientSessionFactory()
                .getSessionToken();

        try
        {
            if (userName != null)
            {
                // On the user name route the type is AGENT by the entry condition, so the delete
                // below with entityType removes that agent.
                List<Entity> agent = orgModelManager.getModelExplorer().getEntities(
                        session, EntityType.AGENT, "userName",
                        CmpOperator.EQUAL, userName);
                if (agent.size() > 0)
                {
                    entityID = agent.get(0).getInteger("id");
                }
                else
                {
                    String msg = "Agent with User Name '%s' does not exist in the Org Model.";
                    msg = String.format(msg, userName);
                    throw new ApplicationFailedException(msg, null, 0L);
                }
            }
            else
            {
                try
                {
                    // Existence check only; a missing entity gets a specific message before the
                    // delete is attempted.
                    orgModelManager.getModelExplorer().getEntity(session, entityType,
                            entityID);
                }
                catch (OrgModelException ex)
                {
                    String msg = "%s with ID %d does not exist in the Org Model.";
                    msg = String.format(msg, entityType.toString(), entityID);
                    throw new ApplicationFailedException(msg, null, 0L, ex);
                }
            }

            // entityID is non-null here: either getEntityID returned it, or the user name lookup
            // assigned it, because the no-match case throws.
            orgModelManager.getModelChangeOperations().deleteEntity(session, entityType,
                    entityID.longValue());
        }
        catch (OrgModelException ex)
        {
            String msg = "An error occured while performing the operation on the Org Model.";
            throw new ApplicationFailedException(msg, null, 0L, ex);
        }
        catch (DataSourceException ex)
        {
            String msg = "An error occured when accessing the Org Model.";
            throw new ApplicationEnvironmentException(msg, 0L, ex);
        }
    }

    /**
     * Adds a relation of the configured type between two entities. The IDs come from the
     * leftEntityID and rightEntityID inputs or from the LeftEntityID and RightEntityID
     * configuration entries. FailOnExist, which defaults to true, decides whether an existing
     * relation is an error or a no-op.
     */
    private void op_addRelation()
    {
        ActivityConfiguration conf = activityInstance.getConfiguration();
        if (conf.getString("RelationType") != null)
        {
            // An unrecognised RelationType token makes OmacTools return null, which is reported as
            // a configuration error.
            RelationType relationType = OmacTools.parseRelationType(
                    conf.getString("RelationType"));
            if (relationType == null)
            {
                String msg = "The RelationType '%s' is unknown.";
                msg = String.format(msg, conf.getString("RelationType"));
                throw new ApplicationEnvironmentException(msg, 0L);
            }
            long leftID = getEntityID("leftEntityID",
                    "LeftEntityID");
            long rightID = getEntityID("rightEntityID",
                    "RightEntityID");
            Boolean failOnExist = conf.getBoolean("FailOnExist");
            if (failOnExist == null)
            {
                failOnExist = true;
            }

            SessionToken session = sessionContext.getClientSessionFactory()
                    .getSessionToken();

            try
            {
                // Three outcomes. If the relation is absent, it is added. If it is present and
                // FailOnExist is true, an ApplicationFailedException is thrown. If it is present
                // and FailOnExist is false, nothing happens, so repeated runs finish without
                // error.
                boolean exists = orgModelManager.getModelExplorer().relationExists(
                        session, relationType, leftID, rightID);
                if (failOnExist && exists)
                {
                    String msg = "The relation already exists.";
                    throw new ApplicationFailedException(msg, null, 0L);
                }
                if (!exists)
                {
                    orgModelManager.getModelChangeOperations().addRelation(session,
                            relationType, leftID, rightID);
                }
            }
            catch (OrgModelException ex)
            {
                String msg = "An error occured while performing the operation on the Org Model.";
                throw new ApplicationFailedException(msg, null, 0L, ex);
            }
            catch (DataSourceException ex)
            {
                String msg = "An error occured when accessing the Org Model.";
                throw new ApplicationEnvironmentException(msg, 0L, ex);
            }
        }
        else
        {
            String msg = "No RelationType has been specified.";
            throw new ApplicationEnvironmentException(msg, 0L);
        }
    }

    /**
     * Removes a relation of the configured type between two entities whose IDs are resolved as in
     * op_addRelation. FailOnNotExist, which defaults to true, decides whether a missing relation
     * is an error or a no-op.
     */
    private void op_removeRelation()
    {
        ActivityConfiguration conf = activityInstance.getConfiguration();
        if (conf.getString("RelationType") != null)
        {
            RelationType relationType = OmacTools.parseRelationType(
                    conf.getString("RelationType"));
            if (relationType == null)
            {
                String msg = "The RelationType '%s' is unknown.";
                msg = String.format(msg, conf.getString("RelationType"));
                throw new ApplicationEnvironmentException(msg, 0L);
            }
            long leftID = getEntityID("leftEntityID",
                    "LeftEntityID");
            long rightID = getEntityID("rightEntityID",
                    "RightEntityID");
            Boolean failOnNotExist = conf.getBoolean("FailOnNotExist");
            if (failOnNotExist == null)
            {
                failOnNotExist = true;
            }

            SessionToken session = sessionContext.getClientSessionFactory()
                    .getSessionToken();

            try
            {
                // Three outcomes. If the relation is present, it is deleted. If it is absent and
                // FailOnNotExist is true, an ApplicationFailedException is thrown. If it is absent
                // and FailOnNotExist is false, nothing happens.
                boolean exists = orgModelManager.getModelExplorer().relationExists(
                        session, relationType, leftID, rightID);
                if (failOnNotExist && !exists)
                {
                    String msg = "The relation does not exist.";
                    throw new ApplicationFailedException(msg, null, 0L);
                }
                if (exists)
                {
                    orgModelManager.getModelChangeOperations().deleteRelation(session,
                            relationType, leftID, rightID);
                }
            }
            catch (OrgModelException ex)
            {
                String msg = "An error occured while performing the operation on the Org Model.";
                throw new ApplicationFailedException(msg, null, 0L, ex);
            }
            catch (DataSourceException ex)
            {
                String msg = "An error occured when accessing the Org Model.";
                throw new ApplicationEnvironmentException(msg, 0L, ex);
            }
        }
        else
        {
            String msg = "No RelationType has been specified.";
            throw new ApplicationEnvironmentException(msg, 0L);
        }
    }

    /**
     * Searches entities of the configured type whose attributes equal the READ parameter values.
     * It then returns either all matching IDs as a list or only the first matching ID.
     */
    private void op_findEntities()
    {
        EntityType entityType = null;
        ActivityConfiguration conf = activityInstance.getConfiguration();
        // Unlike getEntityType, a missing entry and an unrecognised token both end in the same "No
        // entity type" message.
        if (conf.getString("EntityType") != null)
        {
            entityType = EntityType
                    .fromPolicyToken(conf.getString("EntityType"));
        }
        if (entityType == null)
        {
            String msg = "No entity type has been specified!";
            throw new ApplicationEnvironmentException(msg, 0L);
        }

        SessionToken session = sessionContext.getClientSessionFactory()
                .getSessionToken();

        Filter filter = new Filter();
        // Each READ parameter adds one EQUAL selection, on the attribute named like the parameter,
        // to the same Filter. For example, inputs lastName = "Miller" and age = 42 give two
        // selections.
        for (ProcessModelParameter param : activityInstance
                .getParameters(ActivityConstants.AccessType.READ))
        {
            // Kept only for the error message in the default branch.
            AdeptDataType dataType = param.getDataType();
            Object value;
            switch (param.getDataType())
            {
                case INTEGER:
                    // The casts merely box the primitive results, so all four branches fill the
                    // same Object variable.
                    value = (Long) getInputInteger(param.getName());
                    break;
                case FLOAT:
                    value = (Double) getInputFloat(param.getName());
                    break;
                case STRING:
                    value = getInputString(param.getName());
                    break;
                case DATE:
                    value = getInputDate(param.getName());
                    break;
                default:
                    // Unsupported parameter types throw before any query is sent.
                    String msg = "The data type '%s' is not supported by this operation.";
                    msg = String.format(msg, dataType);
                    throw new ApplicationEnvironmentException(msg, 0L);
            }
            filter.addSelection(param.getName(), CmpOperator.EQUAL, value);
        }

        try
        {
            List<Entity> entities = orgModelManager.getModelExplorer().getEntities(
                    session, entityType, filter, false);

            // A WRITE parameter named entityIDs takes precedence. All matching IDs are then
            // written in the returned order, and an empty result gives an empty list.
            if (activityInstance.getParameter("entityIDs",
                    ActivityConstants.AccessType.WRITE) != null)
            {
                List<Long> entityIDs = new ArrayList<Long>();
                for (Entity entity : entities)
                {
                    entityIDs.add(entity.getInteger("id"));
                }

                // setOutputList stores the IDs as a UDT named java.util.List<INTEGER>.
                setOutputList("entityIDs", entityIDs,
                        AdeptDataType.INTEGER);
            }
            else
            {
                // Without an entityIDs output, the single entityID WRITE parameter receives the
                // result.
                ProcessModelParameter output = activityInstance.getParameter(
                        "entityID",
                        ActivityConstants.AccessType.WRITE);

                // No match is an application failure only when entityID is mandatory; for an
                // optional output nothing is stored.
                if (entities.isEmpty())
                {
                    if (!output.isOptional())
                    {
                        String msg = "No entity could be found but the output parameter is not optional.";
                        throw new ApplicationFailedException(msg, "", 0L);
                    }
                }
                else
                {
                    // With several matches only the first ID is returned; matches with IDs 7 and 9
                    // in that returned order store 7.
                    long entityID = entities.get(0).getInteger("id");
                    setOutputInteger("entityID", entityID);
                }
            }
        }
        catch (OrgModelException ex)
        {
            // Query failures from the model are application failures with the cause attached.
            String msg = "An error occured when accessing the Org Model";
            msg = String.format(msg);
            throw new ApplicationFailedException(msg, "", 0L, ex);
        }
        catch (DataSourceException ex)
        {
            String msg = "An error occured when accessing the Org Model.";
            msg = String.format(msg);
            throw new ApplicationEnvironmentException(msg, 0L, ex);
        }
    }

    /**
     * Maps a configuration token to an EntityType with fromPolicyToken. The error message
     * distinguishes a missing entry from an unrecognised one. Used by the create, update and
     * delete operations.
     */
    protected EntityType getEntityType(String confEntryName)
    {
        ActivityConfiguration conf = activityInstance.getConfiguration();
        if (conf.getString(confEntryName) != null)
        {
            EntityType entityType = EntityType
                    .fromPolicyToken(conf.getString(confEntryName));
            if (entityType == null)
            {
                String msg = "'%s' is not a known entity type!";
                msg = String.format(msg, conf.getString(confEntryName));
                throw new ApplicationEnvironmentException(msg, 0L);
            }
            return entityType;
        }
        else
        {
            String msg = "No entity type has been specified!";
            throw new ApplicationEnvironmentException(msg, 0L);
        }
    }

    /**
     * Resolves an entity ID, preferring the input parameter over the configuration entry. A READ
     * parameter of a type other than INTEGER throws IllegalArgumentException rather than the
     * environment exception used elsewhere. If the parameter is absent or its value is null, the
     * configuration integer is used; for example, with no leftEntityID input and LeftEntityID set
     * to 12, the result is 12.
     */
    protected long getEntityID(String parameterName, String confEntryName)
    {
        Long value = null;
        ProcessModelParameter inParam = activityInstance.getParameter(parameterName,
                ActivityConstants.AccessType.READ);
        if (inParam != null)
        {
            if (inParam.getDataType() == AdeptDataType.INTEGER)
            {
                value = (Long) actData.getInputValue(parameterName);
            }
            else
            {
                String msg = "The input parameter '%s' is not of type %s!";
                msg = String.format(msg, inParam.getName(), AdeptDataType.INTEGER);
                throw new IllegalArgumentException(msg);
            }
        }
        // Reached both when no such READ parameter exists and when it exists but carries no value.
        if (value == null)
        {
            value = activityInstance.getConfiguration().getInteger(confEntryName)
                    .longValue();
        }
        return value;
    }

    /**
     * Retrieves the value of the input parameter with the given <code>parameterName</code>
     * using the integer data type.
     *
     * @param parameterName
     *            The input parameter name whose value should be retrieved
     * @return The value of the respective input parameter
     * @throws ApplicationEnvironmentException
     *             if the parameter does not exist or is not an integer parameter
     */
    protected long getInputInteger(String parameterName)
            throws ApplicationEnvironmentException
    {
        DataContext dataContext = sessionContext.getDataContext();
        try
        {
            return dataContext.retrieveIntegerParameterValue(parameterName);
        }
        catch (NoSuchParameterException ex)
        {
            // Unlike the op_ methods, which pass code 0, these helpers use one code for a missing
            // parameter and another for a wrong data type.
            String msg = "The expected input parameter '%s' does not exist.";
            msg = String.format(msg, parameterName);
            throw new ApplicationEnvironmentException(msg,
                    1100005L, ex);
        }
        catch (InvalidDataTypeException ex)
        {
            String msg = "The input parameter '%s' does not have the "
                    + "expected data type %s.";
            msg = String.format(msg, parameterName, AdeptDataType.INTEGER);
            throw new ApplicationEnvironmentException(msg,
                    1100004L, ex);
        }
    }

    /**
     * Retrieves the value of the input parameter with the given <code>parameterName</code>
     * using the floating point number data type.
     *
     * @param parameterName
     *            The input parameter name whose value should be retrieved
     * @return The value of the respective input parameter
     * @throws ApplicationEnvironmentException
     *             if the parameter does not exist or is not a floating point number
     *             parameter
     */
    protected double getInputFloat(String parameterName)
            throws ApplicationEnvironmentException
    {
        // Same error mapping as getInputInteger; only the reported expected type differs.
        DataContext dataContext = sessionContext.getDataContext();
        try
        {
            return dataContext.retrieveFloatParameterValue(parameterName);
        }
        catch (NoSuchParameterException ex)
        {
            String msg = "The expected input parameter '%s' does not exist.";
            msg = String.format(msg, parameterName);
            throw new ApplicationEnvironmentException(msg,
                    1100005L, ex);
        }
        catch (InvalidDataTypeException ex)
        {
            String msg = "The input parameter '%s' does not have the "
                    + "expected data type %s.";
            msg = String.format(msg, parameterName, AdeptDataType.FLOAT);
            throw new ApplicationEnvironmentException(msg,
                    1100004L, ex);
        }
    }

    /**
     * Retrieves the value of the input parameter with the given <code>parameterName</code>
     * using the string data type.
     *
     * @param parameterName
     *            The input parameter name whose value should be retrieved
     * @return The value of the respective input parameter
     * @throws ApplicationEnvironmentException
     *             if the parameter does not exist or is not a string parameter
     */
    protected String getInputString(String parameterName)
            throws ApplicationEnvironmentException
    {
        // Same error mapping as the other input helpers, reporting STRING as the expected type.
        DataContext dataContext = sessionContext.getDataContext();
        try
        {
            return dataContext.retrieveStringParameterValue(parameterName);
        }
        catch (NoSuchParameterException ex)
        {
            String msg = "The expected input parameter '%s' does not exist.";
            msg = String.format(msg, parameterName);
            throw new ApplicationEnvironmentException(msg,
                    1100005L, ex);
        }
        catch (InvalidDataTypeException ex)
        {
            String msg = "The input parameter '%s' does not have the "
                    + "expected data type %s.";
            msg = String.format(msg, parameterName, AdeptDataType.STRING);
            throw new ApplicationEnvironmentException(msg,
                    1100004L, ex);
        }
    }

    /**
     * Retrieves the value of the input parameter with the given <code>parameterName</code>
     * using the date data type.
     *
     * @param parameterName
     *            The input parameter name whose value should be retrieved
     * @return The value of the respective input parameter
     * @throws ApplicationEnvironmentException
     *             if the parameter does not exist or is not a date parameter
     */
    protected Date getInputDate(String parameterName)
            throws ApplicationEnvironmentException
    {
        // Same error mapping as the other input helpers, reporting DATE as the expected type.
        DataContext dataContext = sessionContext.getDataContext();
        try
        {
            return dataContext.retrieveDateParameterValue(parameterName);
        }
        catch (NoSuchParameterException ex)
        {
            String msg = "The expected input parameter '%s' does not exist.";
            msg = String.format(msg, parameterName);
            throw new ApplicationEnvironmentException(msg,
                    1100005L, ex);
        }
        catch (InvalidDataTypeException ex)
        {
            String msg = "The input parameter '%s' does not have the "
                    + "expected data type %s.";
            msg = String.format(msg, parameterName, AdeptDataType.DATE);
            throw new ApplicationEnvironmentException(msg,
                    1100004L, ex);
        }
    }

    /**
     * Sets the provided <code>value</code> to the output parameter with the given
     * <code>parameterName</code> using the integer data type.
     *
     * @param parameterName
     *            The output parameter name whose value should be set
     * @param value
     *            The value that should be stored in the given output parameter
     * @throws ApplicationEnvironmentException
     *             if the parameter does not exist or is not an integer parameter
     */
    protected void setOutputInteger(String parameterName, long value)
            throws ApplicationEnvironmentException
    {
        // Used by op_findEntities for the single entityID result; the error codes mirror those of
        // the input helpers.
        DataContext dataContext = sessionContext.getDataContext();
        try
        {
            dataContext.storeIntegerParameterValue(parameterName, value);
        }
        catch (NoSuchParameterException ex)
        {
            String msg = "The expected output parameter '%s' does not exist.";
            msg = String.format(msg, parameterName);
            throw new ApplicationEnvironmentException(msg,
                    1100005L, ex);
        }
        catch (InvalidDataTypeException ex)
        {
            String msg = "The output parameter '%s' does not have the "
                    + "expected data type %s.";
            msg = String.format(msg, parameterName, AdeptDataType.INTEGER);
            throw new ApplicationEnvironmentException(msg,
                    1100004L, ex);
        }
    }

    /**
     * Sets the provided <code>value</code> to the output parameter with the given
     * <code>parameterName</code> using the UDT data type.
     *
     * @param parameterName
     *            The output parameter name whose value should be set
     * @param value
     *            The value that should be stored in the given output parameter
     * @throws ApplicationEnvironmentException
     *             if the parameter does not exist or is not an UDT parameter
     */
    protected void setOutputUDT(String parameterName, UDTValue value)
            throws ApplicationEnvironmentException
    {
        // In this class it is called only from setOutputList, which builds the UDT value passed
        // in.
        DataContext dataContext = sessionContext.getDataContext();
        try
        {
            dataContext.storeUDTParameterValue(parameterName, value);
        }
        catch (NoSuchParameterException ex)
        {
            String msg = "The expected output parameter '%s' does not exist.";
            msg = String.format(msg, parameterName);
            throw new ApplicationEnvironmentException(msg,
                    1100005L, ex);
        }
        catch (InvalidDataTypeException ex)
        {
            String msg = "The output parameter '%s' does not have the "
                    + "expected data type %s.";
            msg = String.format(msg, parameterName, AdeptDataType.USERDEFINED);
            throw new ApplicationEnvironmentException(msg,
                    1100004L, ex);
        }
    }

    /**
     * Sets the provided <code>value</code> list to the output parameter with the given
     * <code>parameterName</code> using the UDT data type.
     *
     * @param parameterName
     *            The output parameter name whose value should be set
     * @param value
     *            The list that should be stored in the given output parameter
     * @param elementDataType
     *            The ADEPT data type of the list's element type (can be
     *            <code>null</code> if unknown/list is set to <code>null</code>)
     * @throws ApplicationEnvironmentException
     *             if the list cannot be serialised, the parameter does not exist
     *             or is not an UDT parameter
     */
    protected void setOutputList(String parameterName, List<?> value,
            AdeptDataType elementDataType)
    {
        UDTValue outputUDT;
        try
        {
            String udtName;
            // The UDT name records the element type when it is known. INTEGER gives
            // "java.util.List<INTEGER>", while null gives the plain "java.util.List".
            if (elementDataType == null)
            {
                udtName = "java.util.List";
            }
            else
            {
                udtName = String.format("java.util.List<%s>", elementDataType.name());
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // Java serialisation writes the list into an in-memory buffer whose bytes become the
            // UDT payload; non-serialisable elements surface as an IOException.
            new ObjectOutputStream(buffer).writeObject(value);
            outputUDT = new ADEPT2UDTValue(udtName, buffer.toByteArray());
        }
        catch (IOException ex)
        {
            String msg = "The list for output parameter '%s' could not be serialised.";
            msg = String.format(msg, parameterName);
            // A serialisation failure reuses the wrong-type error code rather than a separate one.
            throw new ApplicationEnvironmentException(msg,
                    1100004L, ex);
        }
        // Called outside the try block, so data-context errors surface with setOutputUDT's own
        // messages and codes.
        setOutputUDT(parameterName, outputUDT);
    }
}
