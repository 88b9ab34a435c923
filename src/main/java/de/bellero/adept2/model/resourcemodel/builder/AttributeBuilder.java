/*
 * Collects the parts of one attribute and creates it with build(). The attribute type is fixed by
 * the factory, so only the getter and setter pair matching that type applies. Every setter returns
 * the builder, so calls can be chained.
 */
package de.bellero.adept2.model.resourcemodel.builder;

import de.bellero.adept2.model.resourcemodel.Attribute;
import de.bellero.adept2.model.resourcemodel.Poi;
import de.bellero.adept2.model.resourcemodel.ProcessStartRef;
import de.bellero.adept2.model.resourcemodel.Sensor;
import de.bellero.adept2.model.resourcemodel.TimeTrigger;
import de.bellero.adept2.model.resourcemodel.Value;

/**
 * Builds an attribute of the type given to the factory; only the setter matching that type may be used.
 *
 * @param <T> the type of the attribute
 */
public interface AttributeBuilder<T extends Attribute>
{
	/**
	 * The name must be unique within the resource or list the attribute is added to.
	 */
	AttributeBuilder<T> setName(String name);

	AttributeBuilder<T> setDescription(String desc);

	/**
	 * Removes the description, so the built attribute has none.
	 */
	AttributeBuilder<T> clearDescription();

	Value getValue();

	/**
	 * Applies only when the builder creates a value attribute.
	 */
	AttributeBuilder<T> setValue(Value value);

	Poi getPoi();

	AttributeBuilder<T> setPoi(Poi poi);

	Sensor getSensor();

	AttributeBuilder<T> setSensor(Sensor sensor);

	TimeTrigger getTimeTrigger();

	AttributeBuilder<T> setTimeTrigger(TimeTrigger trigger);

	String getResourceRef();

	AttributeBuilder<T> setResourceRef(String resourceId);

	ProcessStartRef getProcessStartRef();

	AttributeBuilder<T> setProcessStartRef(ProcessStartRef procRef);

	/** @return the new attribute */
	T build();
}
