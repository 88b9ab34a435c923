package de.bellero.adept2.model.resourcemodel.builder;

import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.resourcemodel.Attribute;
import de.bellero.adept2.model.resourcemodel.AttributeList;
import de.bellero.adept2.model.resourcemodel.IdentifiedUdtValue;
import de.bellero.adept2.model.resourcemodel.Poi;
import de.bellero.adept2.model.resourcemodel.ProcessTemplateRef;
import de.bellero.adept2.model.resourcemodel.Resource;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * This factory provides access to the resource model elements.
 */
public interface ResourceModelFactory {

    /**
     * Creates a generic {@link ResourceBuilder}.
     *
     * @return A new {@link ResourceBuilder} for generic purposes, except the creation of a resource instance.
     * @see #createResourceInstance()
     */
    ResourceBuilder createResource();


    /**
     * Creates a generic {@link ResourceBuilder} with a fixed ID.
     *
     * @param id The ID to fix.
     * @return A new {@link ResourceBuilder} for generic purposes, except the creation of a resource instance.
     * @see #createResourceInstance()
     */
    ResourceBuilder createResource(String id);


    /**
     * Creates a generic {@link ResourceBuilder} that contains information from the specified resource. The
     * sub-resources of {@code res} are added as they are.
     *
     * @param res The existing {@link Resource} from which the builder should be initialized. Must not be null.
     * @return A new {@link ResourceBuilder} for generic purposes containing the values from {@code res}.
     * @see #createResourceInstance()
     */
    default ResourceBuilder createResource(Resource res) {
        // false keeps the given sub-resource objects as they are. Pass true for recursive copies,
        // or null to leave sub-resources out.
        return createResource(res, false);
    }


    /**
     * Creates a generic {@link ResourceBuilder} that contains information from the specified resource.
     *
     * @param res The existing {@link Resource} from which the builder should be initialized. Must not be null.
     * @param deepCopy Null if the sub-resources of {@code res} should not be added, false if they should be added as
     *     they are, true if they should be copied recursively.
     * @return A new {@link ResourceBuilder} for generic purposes containing the values from {@code res}.
     * @see #createResourceInstance()
     */
    default ResourceBuilder createResource(Resource res, Boolean deepCopy) {
        final String resId = res.getId();
        // A null ID is never passed to createResource(String); such a resource gets a builder
        // without a fixed ID.
        final ResourceBuilder ret = resId == null ? createResource() : createResource(resId);
        ret.setName(res.getName());
        final String desc = res.getDescription();
        // Only a present description is copied; a null one leaves the builder's description
        // untouched.
        if (desc != null) {
            ret.setDescription(desc);
        }
        // With null, sub-resources are skipped entirely and getSubresources is not even queried.
        if (deepCopy != null) {
            final Map<String, Resource> subRes = res.getSubresources();
            if (!deepCopy) {
                // Shallow: the same Resource objects end up in both the source and the new
                // builder.
                for (Resource resource : subRes.values()) {
                    ret.addSubResource(resource);
                }
            } else {
                for (Resource resource : subRes.values()) {
                    // The recursion passes true, so every nested level is copied as well, down to
                    // the full depth of the sub-resource tree.
                    ret.addSubResource(createResource(resource, true));
                }
            }
        }
        // Attributes are always added by reference, whatever deepCopy says; only sub-resources
        // honour that flag.
        for (Attribute attr : res.getAttributes().values()) {
            ret.addAttribute(attr);
        }
        return ret;
    }



    /**
     * Creates a {@link ValueBuilder} for the specified type.
     *
     * @implNote The default implementation simply redirects the call to
     *     {@link #createValue(ProcessConstants.AdeptDataType)} and ignores {@code logger}.
     *
     * @param type The type for the requested {@link ValueBuilder}.
     * @param logger The {@link Logger} to use during the created {@link ValueBuilder}'s life time.
     * @return A new {@link ValueBuilder} for the specified type.
     *
     * @see ValueBuilder
     */
    default ValueBuilder createValue(ProcessConstants.AdeptDataType type, Logger logger) {
        // The logger is dropped here, so implementations that want to use it must override this
        // method.
        return createValue(type);
    }


    /**
     * Creates a {@link ValueBuilder} for the specified type.
     *
     * @apiNote Try to use {@link #createValue(ProcessConstants.AdeptDataType, Logger)}.
     *
     * @param type The type for the requested {@link ValueBuilder}.
     * @return A new {@link ValueBuilder} for the specified type.
     *
     * @see ValueBuilder
     */
    @Deprecated(since = "15.0.0", forRemoval = true)
    ValueBuilder createValue(ProcessConstants.AdeptDataType type);



    /**
     * Creates an {@link IdentifiedUdtValue} instance from the given value.
     *
     * @param value The value to create the {@code IdentifiedUdtValue} from.
     * @return A new instance of {@link IdentifiedUdtValue}.
     * @throws IOException If anything goes wrong when storing the value.
     * @see #createUdtValue(String, String)
     */
    IdentifiedUdtValue createUdtValue(UDTValue value) throws IOException;


    /**
     * Creates an empty {@link IdentifiedUdtValue} instance of the type {@code userDefinedType}.
     *
     * @param id The ID of the value.
     * @param userDefinedType The name of the user-defined type.
     * @return A new, empty instance of {@link IdentifiedUdtValue}.
     *
     * @see #createUdtValue(UDTValue)
     */
    IdentifiedUdtValue createUdtValue(String id, String userDefinedType);


    /**
     * Creates an {@link IdentifiedUdtValue} with the given ID from the user-defined type and the content of
     * {@code value}.
     *
     * @param id The ID of the value.
     * @param value The value providing the user-defined type and the content.
     * @return A new instance of {@link IdentifiedUdtValue}.
     * @throws IOException If anything goes wrong when reading or storing the content.
     */
    default IdentifiedUdtValue createUdtValue(String id, UDTValue value) throws IOException {
        // The stream comes from value and is handed on as is; this default does not close it.
        return createUdtValue(id, value.getUserDefinedType(), value.getInputStream());
    }


    /**
     * Creates an {@link IdentifiedUdtValue} instance of the type {@code userDefinedType} with the content of
     * {@code stream}.
     *
     * @param id The ID of the value.
     * @param userDefinedType The name of the user-defined type.
     * @param stream The content of the value.
     * @return A new instance of {@link IdentifiedUdtValue}.
     * @throws IOException If anything goes wrong when reading or storing the content.
     *
     * @see #createUdtValue(UDTValue)
     */
    IdentifiedUdtValue createUdtValue(String id, String userDefinedType, InputStream stream) throws IOException;


    /**
     * Creates an {@link IdentifiedUdtValue} from the given {@code IdentifiedUdtValue}, keeping its ID if it has one.
     *
     * @param value The value to copy.
     * @return A new instance of {@link IdentifiedUdtValue}.
     * @throws IOException If anything goes wrong when reading or storing the content.
     */
    default IdentifiedUdtValue createUdtValue(IdentifiedUdtValue value) throws IOException {
        final String udtId = value.getId();
        // With an ID, the copy keeps it via createUdtValue(String, UDTValue). Without one, the
        // cast routes the call to createUdtValue(UDTValue) rather than recursing into this
        // overload.
        final IdentifiedUdtValue ret = udtId != null ? createUdtValue(udtId, value) : createUdtValue((UDTValue)value);
        return ret;
    }



    /**
     * Creates an {@link AttributeBuilder} for the specified type.
     *
     * @apiNote Try to use {@link #createAttribute(Class, Logger)}.
     *
     * @param type The type for the requested {@link AttributeBuilder}.
     * @return A new {@link AttributeBuilder} for the specified type.
     *
     * @see AttributeBuilder
     */
    @Deprecated(since = "15.0.0", forRemoval = true)
    <T extends Attribute> AttributeBuilder<T> createAttribute(Class<T> type);


    /**
     * Creates an {@link AttributeBuilder} for the specified type.
     *
     * @param type The type for the requested {@link AttributeBuilder}.
     * @param logger The {@link Logger} to use during the created {@link AttributeBuilder}'s life time.
     * @return A new {@link AttributeBuilder} for the specified type.
     *
     * @see AttributeBuilder
     */
    <T extends Attribute> AttributeBuilder<T> createAttribute(Class<T> type, Logger logger);


    /**
     * Creates an {@link AttributeListBuilder} for the specified type.
     *
     * @param innerType The type for the objects in the created {@link AttributeListBuilder}.
     * @return A new {@link AttributeListBuilder} for the specified type.
     *
     * @see AttributeListBuilder
     */
    <T extends Attribute> AttributeListBuilder<T> createAttributeList(Class<T> innerType);


    /**
     * Creates an {@link AttributeListBuilder} that contains information from the specified attribute list.
     *
     * @param al The existing {@link AttributeList} from which the builder should be initialized. Must not be null.
     * @return A new {@link AttributeListBuilder} containing the values from {@code al}.
     *
     * @see AttributeListBuilder
     */
    default <T extends Attribute> AttributeListBuilder<T> createAttributeList(AttributeList<T> al) {
        // The inner type is taken from al, so the builder holds the same element class as the
        // source list.
        final AttributeListBuilder<T> ret = createAttributeList(al.getInnerType());

        // Name and inheritance are always copied. The description is copied only when non-null,
        // since DefaultAttributeList.setDescription rejects null.
        ret.setName(al.getName()).setInheritance(al.getInheritance());
        final String desc = al.getDescription();
        if (desc != null) {
            ret.setDescription(desc);
        }
        // Elements are added in list order and by reference, so the new builder shares the
        // attribute objects with al.
        for (T attr : al.getAttributes()) {
            ret.addAttribute(attr);
        }

        return ret;
    }



    /**
     * Creates a new instance of a {@link Poi} filled with {@code value}.
     *
     * @param value The value to fill the Poi with.
     *
     * @return A new instance of {@code Poi} filled with {@code value}.
     * @throws IOException If creating the Poi from {@code value} fails.
     */
    Poi createPoi(UDTValue value) throws IOException;



    /**
     * Creates a builder for a sensor.
     *
     * @return A new {@link SensorBuilder}.
     */
    SensorBuilder createSensor();


    /**
     * Creates a time trigger and allows to specify a time-based trigger.
     *
     * @return A new {@link TimeTriggerBuilder}.
     */
    TimeTriggerBuilder createTimeTrigger();


    /**
     * Creates a process trigger and allows to specify a process-related trigger.
     *
     * @return A new {@link ProcessTriggerBuilder}.
     */
    ProcessTriggerBuilder createProcessTrigger();


    /**
     * Creates a builder for a process start reference.
     *
     * @return A new {@link ProcessStartRefBuilder}.
     */
    ProcessStartRefBuilder createProcessStartReference();


    /**
     * Creates a timed process trigger.
     *
     * @return A new {@link TimedProcessTriggerBuilder}.
     */
    TimedProcessTriggerBuilder createTimedProcessTrigger();


    /**
     * Creates a {@link ProcessTemplateRef} from the given process type.
     *
     * @param processType The process type of the process template.
     * @return The reference to the process template of the given process type.
     */
    ProcessTemplateRef.TemplFromProcessType createProcessTemplRefForType(String processType);


    /**
     * Creates a {@link ProcessTemplateRef} from the given process type and the name of the process.
     *
     * @param processType The process type of the process template.
     * @param processName The name of the process.
     * @return The reference to the process template of the given process type.
     */
    ProcessTemplateRef.TemplFromProcessType createProcessTemplRefForType(String processType, String processName);


    /**
     * Creates a {@link ProcessTemplateRef} directly referencing the process template with the given ID.
     *
     * @param id The ID of the process template.
     * @return The reference to the process template with the given ID.
     */
    ProcessTemplateRef.DirectTemplate createProcessTemplRefForTempl(UUID id);


    /**
     * Creates a resource instance.
     *
     * @return A new instance of a {@link ResourceInstanceBuilder}.
     */
    ResourceInstanceBuilder createResourceInstance();
}
