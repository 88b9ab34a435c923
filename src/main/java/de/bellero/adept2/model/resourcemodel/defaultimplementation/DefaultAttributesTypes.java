package de.bellero.adept2.model.resourcemodel.defaultimplementation;

import de.bellero.adept2.model.resourcemodel.Poi;
import de.bellero.adept2.model.resourcemodel.PoiAttribute;
import de.bellero.adept2.model.resourcemodel.ProcessStartRef;
import de.bellero.adept2.model.resourcemodel.ProcessStartRefAttribute;
import de.bellero.adept2.model.resourcemodel.ResourceRefAttribute;
import de.bellero.adept2.model.resourcemodel.Sensor;
import de.bellero.adept2.model.resourcemodel.SensorAttribute;
import de.bellero.adept2.model.resourcemodel.TimeTrigger;
import de.bellero.adept2.model.resourcemodel.TimeTriggerAttribute;
import de.bellero.adept2.model.resourcemodel.Value;
import de.bellero.adept2.model.resourcemodel.ValueAttribute;

/**
 * The immutable attribute types built by {@link DefaultAttributeBuilder}.
 */
public final class DefaultAttributesTypes
{
	private DefaultAttributesTypes()
	{
	}

	/** Base of the attribute types: name and description are fixed at construction. */
	protected abstract static class AbstractAttribute extends DefaultAttribute
	{
		private static final long serialVersionUID = 1L;

		protected AbstractAttribute(String name, String description)
		{
			setNameInternal(name);
			setDescriptionInternal(description);
		}
	}

	public static class DefaultValueAttribute extends AbstractAttribute implements ValueAttribute
	{
		private static final long serialVersionUID = 1L;
		private final Value value;

		public DefaultValueAttribute(String name, String description, Value value)
		{
			super(name, description);
			this.value = value;
		}

		@Override
		public Value getValue()
		{
			return value;
		}
	}

	public static class DefaultPoiAttribute extends AbstractAttribute implements PoiAttribute
	{
		private static final long serialVersionUID = 1L;
		private final Poi poi;

		public DefaultPoiAttribute(String name, String description, Poi poi)
		{
			super(name, description);
			this.poi = poi;
		}

		@Override
		public Poi getPoi()
		{
			return poi;
		}
	}

	public static class DefaultSensorAttribute extends AbstractAttribute implements SensorAttribute
	{
		private static final long serialVersionUID = 1L;
		private final Sensor sensor;

		public DefaultSensorAttribute(String name, String description, Sensor sensor)
		{
			super(name, description);
			this.sensor = sensor;
		}

		@Override
		public Sensor getSensor()
		{
			return sensor;
		}
	}

	public static class DefaultTimeTriggerAttribute extends AbstractAttribute implements TimeTriggerAttribute
	{
		private static final long serialVersionUID = 1L;
		private final TimeTrigger trigger;

		public DefaultTimeTriggerAttribute(String name, String description, TimeTrigger trigger)
		{
			super(name, description);
			this.trigger = trigger;
		}

		@Override
		public TimeTrigger getTimeTrigger()
		{
			return trigger;
		}
	}

	public static class DefaultResourceRefAttribute extends AbstractAttribute implements ResourceRefAttribute
	{
		private static final long serialVersionUID = 1L;
		private final String resourceRef;

		public DefaultResourceRefAttribute(String name, String description, String resourceRef)
		{
			super(name, description);
			this.resourceRef = resourceRef;
		}

		@Override
		public String getResourceRef()
		{
			return resourceRef;
		}
	}

	public static class DefaultProcessStartRefAttribute extends AbstractAttribute implements ProcessStartRefAttribute
	{
		private static final long serialVersionUID = 1L;
		private final ProcessStartRef processStartRef;

		public DefaultProcessStartRefAttribute(String name, String description, ProcessStartRef processStartRef)
		{
			super(name, description);
			this.processStartRef = processStartRef;
		}

		@Override
		public ProcessStartRef getProcessReference()
		{
			return processStartRef;
		}
	}
}
