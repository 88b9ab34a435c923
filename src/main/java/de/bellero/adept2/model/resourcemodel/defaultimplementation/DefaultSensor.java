package de.bellero.adept2.model.resourcemodel.defaultimplementation;

import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.resourcemodel.ProcessTrigger;
import de.bellero.adept2.model.resourcemodel.Value;
import de.bellero.adept2.model.resourcemodel.builder.SensorBuilder;
import de.bellero.adept2.util.ArgChecks;

import java.net.URI;

/**
 * The default sensor, which is its own builder.
 */
public class DefaultSensor implements SensorBuilder
{
	private static final long serialVersionUID = 1L;

	private URI broker;
	private String topic;
	private AdeptDataType dataType;
	private String format;
	private Value value;
	private ProcessTrigger processTrigger;

	@Override
	public URI getBroker()
	{
		return broker;
	}

	@Override
	public String getTopic()
	{
		return topic;
	}

	@Override
	public AdeptDataType getDataType()
	{
		return dataType;
	}

	@Override
	public String getFormat()
	{
		return format;
	}

	@Override
	public Value getValue()
	{
		return value;
	}

	@Override
	public ProcessTrigger getProcessTrigger()
	{
		return processTrigger;
	}

	@Override
	public SensorBuilder setBroker(URI broker)
	{
		this.broker = ArgChecks.notNull(broker, "broker");
		return this;
	}

	@Override
	public SensorBuilder setTopic(String topic)
	{
		this.topic = ArgChecks.notBlank(topic, "topic");
		return this;
	}

	@Override
	public SensorBuilder setFormat(AdeptDataType dataType, String format)
	{
		this.dataType = ArgChecks.notNull(dataType, "dataType");
		this.format = format;
		return this;
	}

	/**
	 * Sets the last value; it must be of the sensor's data type.
	 */
	@Override
	public SensorBuilder setValue(Value value)
	{
		if (value != null && dataType != null && value.getType() != dataType)
		{
			String msg = "A value of type %s cannot be the value of a sensor of type %s.";
			throw new IllegalArgumentException(String.format(msg, value.getType(), dataType));
		}
		this.value = value;
		return this;
	}

	@Override
	public SensorBuilder setProcessTrigger(ProcessTrigger trigger)
	{
		this.processTrigger = trigger;
		return this;
	}
}
