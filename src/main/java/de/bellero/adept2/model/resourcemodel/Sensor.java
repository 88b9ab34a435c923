package de.bellero.adept2.model.resourcemodel;

import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.io.Serializable;
import java.net.URI;

/**
 * A sensor delivering values of a topic of a message broker.
 */
public interface Sensor extends Serializable
{
	/** @return the URI of the message broker */
	URI getBroker();

	/** @return the topic the sensor listens to */
	String getTopic();

	/** @return the data type of the sensor's values */
	AdeptDataType getDataType();

	/** @return the format by which the values are read from the messages */
	String getFormat();

	/** @return the last value of the sensor or <code>null</code> */
	Value getValue();

	/** @return the trigger starting processes on the sensor's values or <code>null</code> */
	ProcessTrigger getProcessTrigger();
}
