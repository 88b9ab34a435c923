/*
 * Fills a sensor in place. The data type and the format are set together in one call, and a
 * process trigger may be attached to act on the sensor's values.
 */
package de.bellero.adept2.model.resourcemodel.builder;

import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.resourcemodel.ProcessTrigger;
import de.bellero.adept2.model.resourcemodel.Sensor;
import de.bellero.adept2.model.resourcemodel.Value;

import java.net.URI;

/**
 * Builds a {@link Sensor}; the builder is the sensor itself.
 */
public interface SensorBuilder extends Sensor
{
	SensorBuilder setBroker(URI broker);

	SensorBuilder setTopic(String topic);

	/**
	 * Sets the data type together with the format by which values of that type are read from the
	 * messages.
	 */
	SensorBuilder setFormat(AdeptDataType dataType, String format);

	SensorBuilder setValue(Value value);

	SensorBuilder setProcessTrigger(ProcessTrigger trigger);
}
