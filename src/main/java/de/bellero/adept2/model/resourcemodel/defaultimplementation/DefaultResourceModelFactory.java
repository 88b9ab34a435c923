/*
 * Creates the default implementation object for each resource model interface and holds no state,
 * since the configuration is ignored. Methods that take no id generate one from a random UUID with
 * a fixed prefix and delegate to the overload that takes an id. Attribute and attribute list
 * creation first passes the class through checkForAttrSubclass, which throws for unsupported
 * classes. The resource instance builder receives this factory so it can create attribute lists
 * while merging inherited ones.
 */
package de.bellero.adept2.model.resourcemodel.defaultimplementation;

import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.resourcemodel.Attribute;
import de.bellero.adept2.model.resourcemodel.AttributeList;
import de.bellero.adept2.model.resourcemodel.IdentifiedUdtValue;
import de.bellero.adept2.model.resourcemodel.Poi;
import de.bellero.adept2.model.resourcemodel.PoiAttribute;
import de.bellero.adept2.model.resourcemodel.ProcessStartRefAttribute;
import de.bellero.adept2.model.resourcemodel.ProcessTemplateRef;
import de.bellero.adept2.model.resourcemodel.ResourceRefAttribute;
import de.bellero.adept2.model.resourcemodel.SensorAttribute;
import de.bellero.adept2.model.resourcemodel.TimeTriggerAttribute;
import de.bellero.adept2.model.resourcemodel.ValueAttribute;
import de.bellero.adept2.model.resourcemodel.builder.AttributeBuilder;
import de.bellero.adept2.model.resourcemodel.builder.AttributeListBuilder;
import de.bellero.adept2.model.resourcemodel.builder.ProcessStartRefBuilder;
import de.bellero.adept2.model.resourcemodel.builder.ProcessTriggerBuilder;
import de.bellero.adept2.model.resourcemodel.builder.ResourceBuilder;
import de.bellero.adept2.model.resourcemodel.builder.ResourceInstanceBuilder;
import de.bellero.adept2.model.resourcemodel.builder.ResourceModelFactory;
import de.bellero.adept2.model.resourcemodel.builder.SensorBuilder;
import de.bellero.adept2.model.resourcemodel.builder.TimeTriggerBuilder;
import de.bellero.adept2.model.resourcemodel.builder.TimedProcessTriggerBuilder;
import de.bellero.adept2.model.resourcemodel.builder.ValueBuilder;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.UUIDTools;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import java.util.logging.Logger;

import org.apache.commons.configuration2.Configuration;

/**
 * The default implementation of {@link ResourceModelFactory}.
 */
public class DefaultResourceModelFactory implements ResourceModelFactory {

	/**
	 * Creates a new factory.
	 * 
	 * @param conf
	 *            ignored.
	 */
	public DefaultResourceModelFactory(Configuration conf) {
		// nothing to do
	}

	@Override
	public ResourceBuilder createResource() {
		// Produces an id of the form res_ followed by a random UUID, so repeated calls give
		// distinct resources.
		return createResource("res_" + UUIDTools.createRandomUUID());
	}

	@Override
	public ResourceBuilder createResource(String id) {
		return new DefaultResource(id);
	}

	@Override
	@Deprecated(since = "15.0.0", forRemoval = true)
	public ValueBuilder createValue(ProcessConstants.AdeptDataType type) {
		// Overload that takes no logger, kept next to the logger-taking variant below.
		return new DefaultValue(type);
	}

	@Override
	public ValueBuilder createValue(ProcessConstants.AdeptDataType type, Logger logger) {
		return new DefaultValue(type, logger);
	}

	@Override
	public IdentifiedUdtValue createUdtValue(UDTValue udtValue) throws IOException {
		// Uses the udt_ prefix and the overload that wraps a clone of the given value instead of
		// the value itself.
		return createUdtValue("udt_" + UUIDTools.createRandomUUID(), udtValue);
	}

	@Override
	public IdentifiedUdtValue createUdtValue(String id, String udtName) {
		return new DefaultUdtValue(id, udtName);
	}

	@Override
	public IdentifiedUdtValue createUdtValue(String id, String udtName, InputStream value) throws IOException {
		return new DefaultUdtValue(id, udtName, value);
	}

	@Override
	public IdentifiedUdtValue createUdtValue(String id, UDTValue udtValue) throws IOException {
		return new DefaultUdtValue(id, udtValue);
	}

	/**
	 * @param <T>
	 *            the attribute type.
	 * @param cls
	 *            the class of the attribute.
	 * @return Returns the given class.
	 */
	protected <T> Class<T> checkForAttrSubclass(Class<T> cls) {
		ArgChecks.notNull(cls, "cls");
		// Accepts a class only if it is assignable to one of these seven attribute types; anything
		// else is rejected before a builder is made.
		if (!ValueAttribute.class.isAssignableFrom(cls)
				&& !PoiAttribute.class.isAssignableFrom(cls)
				&& !SensorAttribute.class.isAssignableFrom(cls)
				&& !TimeTriggerAttribute.class.isAssignableFrom(cls)
				&& !ResourceRefAttribute.class.isAssignableFrom(cls)
				&& !ProcessStartRefAttribute.class.isAssignableFrom(cls)
				&& !AttributeList.class.isAssignableFrom(cls)) {
			// The first placeholder is used twice, so the base type name appears in both
			// sentences.
			String msg = "Can only create attributes for subclasses of %1$s. %2$s is not a subclass of %1$s.";
			msg = String.format(msg, Attribute.class.getName(), cls.getName());
			throw new IllegalArgumentException(msg);
		}
		// Returning the argument lets callers validate inline inside a constructor call.
		return cls;
	}

	@Override
	@Deprecated(since = "15.0.0", forRemoval = true)
	public <T extends Attribute> AttributeBuilder<T> createAttribute(Class<T> cls) {
		return new DefaultAttributeBuilder<>(checkForAttrSubclass(cls));
	}

	@Override
	public <T extends Attribute> AttributeBuilder<T> createAttribute(Class<T> cls, Logger logger) {
		return new DefaultAttributeBuilder<>(checkForAttrSubclass(cls), logger);
	}

	@Override
	public <T extends Attribute> AttributeListBuilder<T> createAttributeList(Class<T> cls) {
		// The class is the type of the list's elements, not of the list itself.
		return new DefaultAttributeList<>(checkForAttrSubclass(cls));
	}

	@Override
	public Poi createPoi(UDTValue data) throws IOException {
		return new DefaultPoi(data);
	}

	@Override
	public SensorBuilder createSensor() {
		return new DefaultSensor();
	}

	@Override
	public TimeTriggerBuilder createTimeTrigger() {
		return new DefaultTimeTrigger();
	}

	@Override
	public ProcessTriggerBuilder createProcessTrigger() {
		return new DefaultProcessTrigger();
	}

	@Override
	public ProcessStartRefBuilder createProcessStartReference() {
		return new DefaultProcessStartRef();
	}

	@Override
	public TimedProcessTriggerBuilder createTimedProcessTrigger() {
		return new DefaultTimedProcessTrigger();
	}

	@Override
	public ProcessTemplateRef.TemplFromProcessType createProcessTemplRefForType(String procType) {
		// Passes null as the version, unlike the two-argument overload.
		return new DefaultTemplFromProcessType(procType, null);
	}

	@Override
	public ProcessTemplateRef.TemplFromProcessType createProcessTemplRefForType(String procType, String version) {
		return new DefaultTemplFromProcessType(procType, version);
	}

	@Override
	public ProcessTemplateRef.DirectTemplate createProcessTemplRefForTempl(UUID templId) {
		return new DefaultDirectTemplate(templId);
	}

	@Override
	public ResourceInstanceBuilder createResourceInstance() {
		// Hands over this factory, which the builder uses for new attribute list builders.
		return new DefaultResourceInstanceBuilder(this);
	}

}
