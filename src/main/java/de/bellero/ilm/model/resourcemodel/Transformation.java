package de.bellero.ilm.model.resourcemodel;

import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.resourcemodel.ResModelTools;
import de.bellero.adept2.model.resourcemodel.builder.AttributeBuilder;
import de.bellero.adept2.model.resourcemodel.builder.AttributeListBuilder;
import de.bellero.adept2.model.resourcemodel.builder.ProcessStartRefBuilder;
import de.bellero.adept2.model.resourcemodel.builder.ProcessTriggerBuilder;
import de.bellero.adept2.model.resourcemodel.builder.ResourceBuilder;
import de.bellero.adept2.model.resourcemodel.builder.ResourceModelFactory;
import de.bellero.adept2.model.resourcemodel.builder.SensorBuilder;
import de.bellero.adept2.model.resourcemodel.builder.TimeTriggerBuilder;
import de.bellero.adept2.model.resourcemodel.builder.TimedProcessTriggerBuilder;
import de.bellero.adept2.model.resourcemodel.builder.ValueBuilder;
import de.bellero.adept2.util.CollectionTools;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.ObjectTools;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.ilm.model.datamanagement.UdtValue;
import de.bellero.ilm.util.IoToUncheckedBiConsumer;
import de.bellero.ilm.util.IoToUncheckedFunction;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.time.Period;
import java.time.temporal.TemporalAmount;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Logger;

/**
 * Transformation between representation of the resource model in resource model API and the resource model in
 * integration language model.
 */
public class Transformation
{
	/**
	 * Transforms ILM {@link Resource} into {@code de.bellero.adept2.model.resourcemodel.Resource}.
	 * 
	 * @param rmf The model factory used to create the resource
	 * @param res The ILM resource to transform
	 * @return The created resource from resource model API
	 * @throws NullPointerException If {@code res} is null
	 * @deprecated Use {@link #fromIlm(ResourceModelFactory, Resource, Logger)} with proper logger.
	 */
	@Deprecated(since = "15.0.0", forRemoval = true)
	public static de.bellero.adept2.model.resourcemodel.Resource fromIlm(ResourceModelFactory rmf, Resource res)
	{
		// Passes a null logger, which only Value transformation replaces with a default.
		return Transformation.fromIlm(rmf, res, null);
	}
	
	/**
	 * Transforms ILM {@link Resource} into {@code de.bellero.adept2.model.resourcemodel.Resource}.
	 * 
	 * @param rmf The model factory used to create the resource
	 * @param res The ILM resource to transform
	 * @param log The logger which is used to log non-blocking and not fatal errors during the transformation
	 * @return The created resource from resource model API
	 * @throws NullPointerException If {@code res} is null
	 */
	public static de.bellero.adept2.model.resourcemodel.Resource fromIlm(ResourceModelFactory rmf, Resource res,
			Logger log)
	{
		// Sub-resources are transformed recursively, so the recursion depth equals the nesting
		// depth of the ILM resource.
		ResourceBuilder ret = rmf.createResource(res.id);
		ret.setName(res.name);
		if(res.desc != null)
			ret.setDescription(res.desc);
		if(res.subRes != null)
		{
			for(Resource child : res.subRes)
				ret.addSubResource(Transformation.fromIlm(rmf, child, log));
		}
		if(res.attributes != null)
		{
			for(Attribute attr : res.attributes)
				ret.addAttribute(Transformation.fromIlm(rmf, attr, log));
		}
		return ret;
	}
	
	/**
	 * A null ILM value yields null.
	 */
	public static UDTValue fromIlm(ResourceModelFactory rmf, UdtValue udt) throws IOException
	{
		UDTValue ret = null;
		if(udt != null)
		{
			// The subtype is checked first so the UDT reference survives. Otherwise the value
			// would go through the plain data-management transformation, which takes only a
			// UdtValue.
			if(udt instanceof IdentifiedUdtValue)
				ret = fromIlm(rmf, (IdentifiedUdtValue)udt);
			else
				ret = de.bellero.ilm.model.datamanagement.Transformation.fromIlm(udt);
		}
		return ret;
	}
	
	protected static de.bellero.adept2.model.resourcemodel.IdentifiedUdtValue fromIlm(ResourceModelFactory rmf,
			IdentifiedUdtValue udt) throws IOException
	{
		de.bellero.adept2.model.resourcemodel.IdentifiedUdtValue ret = null;
		// A null Base64 value yields null even when udtRef is set, so a reference-only ILM value
		// is not turned into a reference here.
		if(udt.value != null)
		{
			// The decoded UDT value is closed when this block ends, right after the factory has
			// created the identified value from it.
			try(UDTValue udtValue = new ADEPT2UDTValue(StreamTools.fromBase64(udt.value), udt.udtName))
			{
				if(udt.udtRef != null)
					ret = rmf.createUdtValue(udt.udtRef, udtValue);
				else
					ret = rmf.createUdtValue(udtValue);
			}
		}
		return ret;
	}
	
	/**
	 * Transforms ILM {@link Attribute} into {@code de.bellero.adept2.model.resourcemodel.Attribute} .
	 * 
	 * @param rmf The model factory which is used to create the attribute
	 * @param attr The ILM attribute to transform
	 * @return The created attribute from resource model API
	 * @throws NullPointerException If {@code attr} is null
	 * @deprecated Use {@link #fromIlm(ResourceModelFactory, Attribute, Logger)} with a proper logger.
	 */
	@Deprecated(since = "15.0.0", forRemoval = true)
	protected static de.bellero.adept2.model.resourcemodel.Attribute fromIlm(ResourceModelFactory rmf, Attribute attr)
	{
		// Passes a null logger, which only Value transformation replaces with a default.
		return Transformation.fromIlm(rmf, attr, null);
	}
	
	/**
	 * Transforms ILM {@link Attribute} into {@code de.bellero.adept2.model.resourcemodel.Attribute} .
	 * 
	 * @param rmf The model factory which is used to create the attribute
	 * @param attr The ILM attribute to transform
	 * @param log The logger which is used to log non-blocking and not fatal errors during the transformation
	 * @return The created attribute from resource model API
	 * @throws IllegalArgumentException If {@code attr} is not of a valid attribute type
	 * @throws NullPointerException If {@code attr} is null
	 */
	protected static de.bellero.adept2.model.resourcemodel.Attribute fromIlm(ResourceModelFactory rmf,
			Attribute attr, Logger log)
	{
		de.bellero.adept2.model.resourcemodel.Attribute ret = null;
		// Attribute lists are handled apart because they hold nested attributes and a declared
		// inner type instead of a single value.
		if(attr instanceof AttributeList)
		{
			ret = fromIlm(rmf, (AttributeList)attr, log);
		}
		else
		{
			AttributeBuilder<?> abb = null;
			if(attr instanceof PoiAttribute)
			{
				PoiAttribute po = (PoiAttribute)attr;
				Supplier<String> supp = () -> {
					String msg = "Base64-decoding or creating PoiAttribute of '%1$s' (for PoiAttribute from ILM) failed.";
					return String.format(msg, po.poi.udtValue.udtName);
				};
				abb = fromIlm(rmf, po.poi,
						IoToUncheckedFunction.wrap(i -> {
							return fromIlm(rmf, i);
						}, supp),
						de.bellero.adept2.model.resourcemodel.PoiAttribute.class, (v, ab) -> {
							// The Poi is closed when this block ends, after it has been set on the
							// builder.
							try(IoTools.Quiet<de.bellero.adept2.model.resourcemodel.Poi> p = IoTools.quiet(log, v))
							{
								ab.setPoi(p.getWrapped());
							}
						}, log);
			}
			else if(attr instanceof ProcessStartRefAttribute)
			{
				// The cast selects the ProcessStartRef overload, which dispatches ProcessTrigger
				// instances itself.
				abb = fromIlm(rmf, ((ProcessStartRefAttribute)attr).procRef, i -> fromIlm(rmf, i),
						de.bellero.adept2.model.resourcemodel.ProcessStartRefAttribute.class,
						(v, ab) -> ab.setProcessStartRef(v), log);
			}
			else if(attr instanceof ResourceRefAttribute)
			{
				// The resource reference is passed on unchanged.
				abb = fromIlm(rmf, ((ResourceRefAttribute)attr).resRef, Function.identity(),
						de.bellero.adept2.model.resourcemodel.ResourceRefAttribute.class,
						(v, ab) -> ab.setResourceRef(v), log);
			}
			else if(attr instanceof SensorAttribute)
			{
				abb = fromIlm(rmf, ((SensorAttribute)attr).sensor, i -> fromIlm(rmf, i, log),
						de.bellero.adept2.model.resourcemodel.SensorAttribute.class, (v, ab) -> ab.setSensor(v),
						log);
			}
			else if(attr instanceof TimeTriggerAttribute)
			{
				abb = fromIlm(rmf, ((TimeTriggerAttribute)attr).timeTrigger, i -> fromIlm(rmf, i),
						de.bellero.adept2.model.resourcemodel.TimeTriggerAttribute.class,
						(v, ab) -> ab.setTimeTrigger(v), log);
			}
			else if(attr instanceof ValueAttribute)
			{
				abb = fromIlm(rmf, ((ValueAttribute)attr).value, i -> fromIlm(rmf, i, log),
						de.bellero.adept2.model.resourcemodel.ValueAttribute.class, (v, ab) -> ab.setValue(v), log);
			}
			else
			{
				String msg = "'%1$s' is not a valid type for a resource model attribute.";
				throw new IllegalArgumentException(String.format(msg, attr.getClass().getName()));
			}
			
			// Name and description are set only after the type-specific value. The description is
			// set only when present, so the builder keeps its own default otherwise.
			abb.setName(attr.name);
			if(attr.desc != null)
				abb.setDescription(attr.desc);
			// abb is never null here, since every other branch has assigned it or thrown.
			ret = abb.build();
		}
		return ret;
	}
	
	/**
	 * Transforms ILM {@link AttributeList} into {@code de.bellero.adept2.model.resourcemodel.AttributeList}.
	 * 
	 * @param rmf The model factory which is used to create the attribute list
	 * @param al The ILM attribute list to transform
	 * @param log The logger which is used to log non-blocking and not fatal errors during the transformation
	 * @return The created attribute list from resource model API
	 * @throws IllegalArgumentException If {@code al.innerTypeClass} is invalid
	 */
	private static AttributeListBuilder<?> fromIlm(ResourceModelFactory rmf, AttributeList al, Logger log)
	{
		AttributeListBuilder<?> ret = null;
		// Matching is by simple class name, such as "PoiAttribute", which the ILM and API
		// attribute classes share. toIlm writes this field from the API inner type (see toIlm of
		// the attribute list). A null or unknown name falls through to the
		// IllegalArgumentException.
		if(AttributeList.class.getSimpleName().equals(al.innerTypeClass))
			ret = fromIlm(rmf, al, de.bellero.adept2.model.resourcemodel.AttributeList.class, log);
		else if(PoiAttribute.class.getSimpleName().equals(al.innerTypeClass))
			ret = fromIlm(rmf, al, de.bellero.adept2.model.resourcemodel.PoiAttribute.class, log);
		else if(ProcessStartRefAttribute.class.getSimpleName().equals(al.innerTypeClass))
			ret = fromIlm(rmf, al, de.bellero.adept2.model.resourcemodel.ProcessStartRefAttribute.class, log);
		else if(ResourceRefAttribute.class.getSimpleName().equals(al.innerTypeClass))
			ret = fromIlm(rmf, al, de.bellero.adept2.model.resourcemodel.ResourceRefAttribute.class, log);
		else if(SensorAttribute.class.getSimpleName().equals(al.innerTypeClass))
			ret = fromIlm(rmf, al, de.bellero.adept2.model.resourcemodel.SensorAttribute.class, log);
		else if(TimeTriggerAttribute.class.getSimpleName().equals(al.innerTypeClass))
			ret = fromIlm(rmf, al, de.bellero.adept2.model.resourcemodel.TimeTriggerAttribute.class, log);
		else if(ValueAttribute.class.getSimpleName().equals(al.innerTypeClass))
			ret = fromIlm(rmf, al, de.bellero.adept2.model.resourcemodel.ValueAttribute.class, log);
		else
		{
			String msg = "'%1$s' is not a valid inner type for a resource model attribute.";
			throw new IllegalArgumentException(String.format(msg, al.innerTypeClass));
		}
		ret.setName(al.name);
		if(al.desc != null)
			ret.setDescription(al.desc);
		if(al.inheritance != null)
			ret.setInheritance(al.inheritance);
		return ret;
	}
	
	/**
	 * Transforms ILM {@link AttributeList} into {@code de.bellero.adept2.model.resourcemodel.AttributeList<T>} of
	 * generic type {@code T}.
	 * 
	 * @param rmf The model factory which is used to create the attribute list
	 * @param al The ILM attribute list to transform
	 * @param cls The class of the type {@code <T>} of the attribute list
	 * @param log The logger which is used to log non-blocking and not fatal errors during the transformation
	 * @return The created attribute list from resource model API
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	private static <T extends de.bellero.adept2.model.resourcemodel.Attribute> AttributeListBuilder<T> fromIlm(
			ResourceModelFactory rmf, AttributeList al, Class<T> cls, Logger log)
	{
		AttributeListBuilder<T> ret = rmf.createAttributeList(cls);
		if(al.attributes != null)
		{
			for(Attribute attr : al.attributes)
				((AttributeListBuilder)ret).addAttribute(Transformation.fromIlm(rmf, attr, log));
		}
		return ret;
	}
	
	/**
	 * Transforms ILM {@link Poi} into {@code de.bellero.adept2.model.resourcemodel.Poi} .
	 * 
	 * @param rmf The model factory which is used to create the POI
	 * @param poi The ILM POI wrapper to transform
	 * @return The created POI from resource model API
	 * @throws NullPointerException If {@code poi} is {@code null}
	 */
	private static de.bellero.adept2.model.resourcemodel.Poi fromIlm(ResourceModelFactory rmf, Poi poi)
			throws IOException
	{
		// The UDT value is closed right after the POI has been created from it.
		try(UDTValue udt = de.bellero.ilm.model.datamanagement.Transformation.fromIlm(poi.udtValue))
		{
			return rmf.createPoi(udt);
		}
	}
	
	/**
	 * Transforms ILM {@link ProcessStartRef} into {@code de.bellero.adept2.model.resourcemodel.ProcessStartRef} .
	 * 
	 * @param rmf The model factory which is used to create the process start reference
	 * @param psr The ILM process start reference to transform
	 * @return The created process start reference from resource model API
	 * @throws NullPointerException If {@code psr} is {@code null}
	 */
	private static de.bellero.adept2.model.resourcemodel.ProcessStartRef fromIlm(ResourceModelFactory rmf,
			ProcessStartRef psr)
	{
		ProcessStartRefBuilder ret;
		// The subtype must be tested first: a ProcessTrigger would also fit the plain process
		// start reference branch and would lose its on/off rules.
		if(psr instanceof ProcessTrigger)
			ret = fromIlm(rmf, (ProcessTrigger)psr);
		else
		{
			ret = rmf.createProcessStartReference();
			fillProcessStartRef(rmf, psr, ret);
		}
		return ret;
	}
	
	/**
	 * Transforms ILM {@link ProcessTrigger} into {@code de.bellero.adept2.model.resourcemodel.ProcessTrigger} .
	 * 
	 * @param rmf The model factory which is used to create the process trigger
	 * @param pt The ILM process trigger to transform
	 * @return The created process trigger from resource model API
	 */
	private static ProcessTriggerBuilder fromIlm(ResourceModelFactory rmf, ProcessTrigger pt)
	{
		ProcessTriggerBuilder ret = rmf.createProcessTrigger();
		fillProcessStartRef(rmf, pt, ret);
		// The common start-reference data is filled first, and the trigger rules are set on top of
		// it.
		ret.setOnRule(pt.onRule).setOffRule(pt.offRule);
		return ret;
	}
	
	/**
	 * Fills the given builder with the data of ILM {@link ProcessStartRef}.
	 * 
	 * @param rmf The model factory which is used to create the process template reference
	 * @param psr The ILM process start reference to transform
	 * @param builder The builder to fill with data
	 * @return The provided builder
	 */
	protected static <B extends ProcessStartRefBuilder> B fillProcessStartRef(ResourceModelFactory rmf,
			ProcessStartRef psr, B builder)
	{
		// A null or unknown template type becomes a null template (see the ProcessTemplateRef
		// overload).
		builder.setTemplate(fromIlm(rmf, psr.template));
		if(psr.startedInsts != null)
		{
			for(UUID inst : psr.startedInsts)
				builder.addStartedInstance(inst);
		}
		return builder;
	}
	
	/**
	 * Transforms ILM {@link ProcessTemplateRef} into {@code de.bellero.adept2.model.resourcemodel.ProcessTemplateRef}
	 * .
	 * 
	 * @param rmf The model factory which is used to create the process template reference
	 * @param ptr The ILM process template reference to transform
	 * @return The created process template reference from resource model API
	 */
	private static de.bellero.adept2.model.resourcemodel.ProcessTemplateRef fromIlm(ResourceModelFactory rmf,
			ProcessTemplateRef ptr)
	{
		de.bellero.adept2.model.resourcemodel.ProcessTemplateRef ret = null;
		// Neither a null reference nor an unknown subtype matches any branch, so both yield null.
		if(ptr instanceof DirectTemplate)
			ret = rmf.createProcessTemplRefForTempl(((DirectTemplate)ptr).templId);
		else if(ptr instanceof TemplFromProcessType)
		{
			TemplFromProcessType tfpt = (TemplFromProcessType)ptr;
			// Without a version, the factory overload that takes only the process type is used.
			if(tfpt.version == null)
				ret = rmf.createProcessTemplRefForType(tfpt.type);
			else
				ret = rmf.createProcessTemplRefForType(tfpt.type, tfpt.version);
		}
		return ret;
	}
	
	/**
	 * Transforms ILM {@link Sensor} into {@code de.bellero.adept2.model.resourcemodel.Sensor} .
	 * 
	 * @param rmf The model factory which is used to create the sensor
	 * @param sensor The ILM sensor to transform
	 * @param log The logger which is used to log non-blocking and not fatal errors during the transformation
	 * @return The created sensor from resource model API
	 */
	private static de.bellero.adept2.model.resourcemodel.Sensor fromIlm(ResourceModelFactory rmf, Sensor sensor,
			Logger log)
	{
		SensorBuilder ret = rmf.createSensor();
		ret.setBroker(sensor.broker).setTopic(sensor.topic).setFormat(sensor.dataType, sensor.format);
		if(sensor.value != null)
			ret.setValue(fromIlm(rmf, sensor.value, log));
		if(sensor.processTrigger != null)
			ret.setProcessTrigger(fromIlm(rmf, sensor.processTrigger));
		return ret;
	}
	
	/**
	 * Transforms ILM composite attributes into {@code de.bellero.adept2.model.resourcemodel.Attribute} .
	 * 
	 * @param rmf The model factory which is used to create the attribute
	 * @param value The ILM attribute value to transform
	 * @param transformation The transformation to apply on {@code value} to create the actual attribute
	 * @param cls The class of the type {@code <T>} of the attribute
	 * @param setter The consumer which sets the value of the attribute
	 * @param log The logger which is used to log non-blocking and not fatal errors during the transformation
	 * @return The created attribute from resource model API
	 */
	private static <T extends de.bellero.adept2.model.resourcemodel.Attribute, I,
			V> AttributeBuilder<T> fromIlm(ResourceModelFactory rmf, I value, Function<I, V> transformation,
					Class<T> cls, BiConsumer<V, AttributeBuilder<T>> setter, Logger log)
	{
		AttributeBuilder<T> ret = rmf.createAttribute(cls, log);
		// The transformation runs before the setter. An exception from either one propagates, and
		// the builder is discarded.
		setter.accept(transformation.apply(value), ret);
		return ret;
	}
	
	/**
	 * Transforms ILM {@link TimeTrigger} into {@code de.bellero.adept2.model.resourcemodel.TimeTrigger} .
	 * 
	 * @param rmf The model factory which is used to create the time trigger
	 * @param tt The ILM time trigger to transform
	 * @return The created time trigger from resource model API
	 */
	private static de.bellero.adept2.model.resourcemodel.TimeTrigger fromIlm(ResourceModelFactory rmf, TimeTrigger tt)
	{
		TimeTriggerBuilder ret;
		// The subtype is tested first so a TimedProcessTrigger keeps its template, instances and
		// rules.
		if(tt instanceof TimedProcessTrigger)
			ret = fromIlm(rmf, (TimedProcessTrigger)tt);
		else
		{
			ret = rmf.createTimeTrigger();
			fillTimeTrigger(rmf, tt, ret);
		}
		return ret;
	}
	
	/**
	 * Transforms ILM {@link TimedProcessTrigger} into {@code de.bellero.adept2.model.resourcemodel.TimedProcessTrigger}
	 * .
	 * 
	 * @param rmf The model factory which is used to create the timed process trigger
	 * @param tpt The ILM timed process trigger to transform
	 * @return The created timed process trigger from resource model API
	 */
	private static TimedProcessTriggerBuilder fromIlm(ResourceModelFactory rmf, TimedProcessTrigger tpt)
	{
		TimedProcessTriggerBuilder ret = rmf.createTimedProcessTrigger();
		// The shared time-trigger data comes first; the process-start part and the rules follow.
		fillTimeTrigger(rmf, tpt, ret);
		ret.setTemplate(fromIlm(rmf, tpt.template));
		if(tpt.startedInsts != null)
		{
			for(UUID inst : tpt.startedInsts)
				ret.addStartedInstance(inst);
		}
		ret.setOnRule(tpt.onRule).setOffRule(tpt.offRule);
		return ret;
	}
	
	/**
	 * Fills the given {@link TimeTriggerBuilder} with the data of ILM {@link TimeTrigger}.
	 * 
	 * @param rmf The model factory
	 * @param tt The ILM time trigger to transform
	 * @param builder The builder to fill with data
	 * @return The provided builder
	 */
	protected static <B extends TimeTriggerBuilder> B fillTimeTrigger(ResourceModelFactory rmf, TimeTrigger tt,
			B builder)
	{
		// The date is copied even when null. The period is set only when present, together with
		// its relative-to-previous-start flag.
		builder.setDate(tt.date);
		if(tt.period != null)
			builder.setPeriod(fromIlm(tt.period), tt.relToPrevStart);
		return builder;
	}
	
	/**
	 * Transforms ISO-8601 duration string into a Java duration ({@link Duration} for time-based amounts (such as
	 * 'PT10.5S') or a {@link Period} for a date-based amount (such as 'P1Y2M')).
	 * 
	 * @param duration The ISO-8601 duration
	 * @return The Java duration for the given ISO-8601 duration
	 */
	protected static TemporalAmount fromIlm(String duration)
	{
		TemporalAmount ret;
		// The "PT" prefix picks the parser: "PT10.5S" becomes a Duration of 10.5 seconds, while
		// "P1Y2M" becomes a Period of 1 year and 2 months. A string with both date and time parts,
		// such as "P1DT2H", goes to Period.parse, which accepts only years, months, weeks and days
		// and throws DateTimeParseException for it.
		if(duration.startsWith("PT"))
			ret = Duration.parse(duration);
		else
			ret = Period.parse(duration);
		return ret;
	}
	
	/**
	 * Transforms ILM {@link Value} into {@code de.bellero.adept2.model.resourcemodel.Value} .
	 * 
	 * @param rmf The model factory which is used to create the value
	 * @param v The ILM value to transform
	 * @param log The logger which is used to log non-blocking and not fatal errors during the transformation; if
	 *            {@code null}, the logger of {@link ValueBuilder} will be used
	 * @return The created value from resource model API
	 * @throws IllegalArgumentException If {@link Value#type} is not a valid type
	 */
	private static de.bellero.adept2.model.resourcemodel.Value fromIlm(ResourceModelFactory rmf, Value v,
			Logger log)
	{
		// Only Value transformation swaps in a default logger; other builders get the given
		// logger, which may be null.
		if(log == null)
			log = LoggerTools.getLogger(ValueBuilder.class);
		
		ValueBuilder ret = rmf.createValue(v.type, log);
		
		// URI and user-defined values live in their own fields (uriValue, udtValue), so they are
		// handled before the check of v.value, which they ignore.
		if(ProcessConstants.AdeptDataType.URI == v.type)
		{
			if(v.uriValue == null)
				ret.setNull();
			else
				ret.setUri(v.uriValue);
		}
		else if(ProcessConstants.AdeptDataType.USERDEFINED == v.type)
		{
			if(v.udtValue == null)
				ret.setNull();
			else
			{
				// A null result from fromIlm is allowed here: try-with-resources skips close on a
				// null resource, and setUdt then receives null. The value is closed right after
				// setUdt.
				try(de.bellero.adept2.model.resourcemodel.IdentifiedUdtValue udt = fromIlm(rmf, v.udtValue))
				{
					ret.setUdt(udt);
				}
				catch(IOException ioe)
				{
					String msg = "Base64-decoding or creating UDTValue of '%1$s' (for Value from ILM) failed.";
					msg = String.format(msg, v.udtValue.udtName);
					throw new UncheckedIOException(msg, ioe);
				}
			}
		}
		else if(v.value == null)
			ret.setNull();
		else
		{
			// Parsing can fail with an unchecked exception. "1.5" as INTEGER throws
			// NumberFormatException. BOOLEAN is true only for "true" in any case, so "yes" gives
			// false. A null type with a non-null value throws NullPointerException at this switch.
			switch(v.type)
			{
				case INTEGER:
					ret.setInteger(Long.parseLong(v.value));
					break;
				case FLOAT:
					ret.setFloat(Double.parseDouble(v.value));
					break;
				case STRING:
					ret.setString(v.value);
					break;
				case BOOLEAN:
					ret.setBoolean(Boolean.parseBoolean(v.value));
					break;
				case DATE:
					ret.setDate(ResModelTools.parseDateTime(v.value));
					break;
				// Reached for any type other than the seven handled here.
				default:
				{
					String msg = "The provided type '%1$s' is not a valid AdeptDataType.";
					throw new IllegalArgumentException(String.format(msg, v.type));
				}
			}
		}
		return ret;
	}
	
	/**
	 * Transforms {@code de.bellero.adept2.model.resourcemodel.Resource} into ILM {@link Resource}.
	 * 
	 * @param res The {@code Resource} to transform
	 * @return The created ILM resource or {@code null} if {@code res} is {@code null}
	 * @deprecated Use {@link #toIlm(de.bellero.adept2.model.resourcemodel.Resource, Logger)} with proper logger.
	 */
	@Deprecated(since = "15.0.0", forRemoval = true)
	public static Resource toIlm(de.bellero.adept2.model.resourcemodel.Resource res)
	{
		// Passes a null logger on to the transformation of sub-resources.
		return Transformation.toIlm(res, null);
	}
	
	/**
	 * Transforms {@code de.bellero.adept2.model.resourcemodel.Resource} into ILM {@link Resource}.
	 * 
	 * @param res The {@code Resource} to transform
	 * @param log The logger which is passed on to the transformation of the sub-resources
	 * @return The created ILM resource or {@code null} if {@code res} is {@code null}
	 */
	public static Resource toIlm(de.bellero.adept2.model.resourcemodel.Resource res, Logger log)
	{
		Resource ret = null;
		if(res != null)
		{
			ret = new Resource();
			ret.id = res.getId();
			ret.name = res.getName();
			ret.desc = res.getDescription();
			// Only the map values are kept; the keys are dropped. Attributes go through toIlm
			// without a logger.
			ret.subRes = CollectionTools.transformMapToList(res.getSubresources(), e -> toIlm(e.getValue(), log));
			ret.attributes = CollectionTools.transformMapToList(res.getAttributes(), e -> toIlm(e.getValue()));
		}
		return ret;
	}
	
	public static UdtValue toIlm(UDTValue udt) throws IOException
	{
		UdtValue ret = null;
		if(udt != null)
			ret = fillUdt(udt, new UdtValue());
		return ret;
	}
	
	public static IdentifiedUdtValue toIlm(String udtRef, String udtName)
	{
		IdentifiedUdtValue ret = null;
		// A null reference yields null even when a name is given.
		if(udtRef != null)
		{
			ret = new IdentifiedUdtValue();
			ret.udtName = udtName;
			ret.udtRef = udtRef;
		}
		return ret;
	}
	
	public static IdentifiedUdtValue toIlm(de.bellero.adept2.model.resourcemodel.IdentifiedUdtValue udt)
			throws IOException
	{
		IdentifiedUdtValue ret = null;
		if(udt != null)
		{
			// fillUdt sets name and Base64 value; the reference is added afterwards.
			ret = fillUdt(udt, new IdentifiedUdtValue());
			ret.udtRef = udt.getId();
		}
		return ret;
	}
	
	protected static <T extends UDTValue, I extends UdtValue> I fillUdt(T udt, I ret) throws IOException
	{
		ret.udtName = udt.getUserDefinedType();
		// The whole UDT stream is read and Base64-encoded into the string field.
		ret.value = StreamTools.toBase64(udt.getInputStream(), true);
		return ret;
	}
	
	/**
	 * Transforms {@code de.bellero.adept2.model.resourcemodel.ResourceInstance} into ILM {@link ResourceInstance}.
	 * 
	 * @param res The {@code ResourceInstance} to transform
	 * @return The created ILM resource instance or {@code null} if {@code res} is {@code null}
	 * @deprecated Use {@link #toIlm(de.bellero.adept2.model.resourcemodel.ResourceInstance, Logger)} with proper
	 *             logger.
	 */
	@Deprecated(since = "15.0.0", forRemoval = true)
	public static ResourceInstance toIlm(de.bellero.adept2.model.resourcemodel.ResourceInstance res)
	{
		// Passes a null logger on to the transformation of sub-resources.
		return Transformation.toIlm(res, null);
	}
	
	/**
	 * Transforms {@code de.bellero.adept2.model.resourcemodel.ResourceInstance} into ILM {@link ResourceInstance}.
	 * 
	 * @param res The {@code ResourceInstance} to transform
	 * @param log The logger which is passed on to the transformation of the sub-resources
	 * @return The created ILM resource instance or {@code null} if {@code res} is {@code null}
	 */
	public static ResourceInstance toIlm(de.bellero.adept2.model.resourcemodel.ResourceInstance res, Logger log)
	{
		ResourceInstance ret = null;
		if(res != null)
		{
			ret = new ResourceInstance();
			ret.path = res.getPath();
			ret.name = res.getName();
			ret.desc = res.getDescription();
			ret.subRes = CollectionTools.transformMapToList(res.getSubresources(), e -> toIlm(e.getValue(), log));
			ret.allAttributes = CollectionTools.transformMapToList(res.getAllAttributes(), e -> toIlm(e.getValue()));
		}
		return ret;
	}
	
	/**
	 * Transforms {@code de.bellero.adept2.model.resourcemodel.Attribute} into {@link Attribute}.
	 * 
	 * @param a The {@code Attribute} to transform
	 * @return The ILM attribute or {@code null} if {@code a} is not of a known attribute type
	 */
	protected static Attribute toIlm(de.bellero.adept2.model.resourcemodel.Attribute a)
	{
		// An attribute of an unknown type yields null. Inside a list, that null becomes an
		// element.
		Attribute ret = null;
		if(a instanceof de.bellero.adept2.model.resourcemodel.AttributeList)
			ret = toIlm((de.bellero.adept2.model.resourcemodel.AttributeList<?>)a);
		else if(a instanceof de.bellero.adept2.model.resourcemodel.PoiAttribute)
		{
			de.bellero.adept2.model.resourcemodel.PoiAttribute pa = (de.bellero.adept2.model.resourcemodel.PoiAttribute)a;
			Supplier<String> supp = () -> {
				String msg = "Retrieving value of UDT '%1$s' (of PoiAttribute) or Base64-encoding it for PoiAttribute ILM failed.";
				return String.format(msg, pa.getPoi().getValue().getUserDefinedType());
			};
			ret = toIlm(pa, PoiAttribute::new, IoToUncheckedBiConsumer.wrap((p, pIlm) -> {
				pIlm.poi = toIlm(p.getPoi());
			}, supp));
		}
		else if(a instanceof de.bellero.adept2.model.resourcemodel.ProcessStartRefAttribute)
		{
			ret = toIlm((de.bellero.adept2.model.resourcemodel.ProcessStartRefAttribute)a, ProcessStartRefAttribute::new,
					(psra, psr) -> psr.procRef = toIlm(psra.getProcessReference()));
		}
		else if(a instanceof de.bellero.adept2.model.resourcemodel.ResourceRefAttribute)
		{
			ret = toIlm((de.bellero.adept2.model.resourcemodel.ResourceRefAttribute)a, ResourceRefAttribute::new,
					(rra, rr) -> rr.resRef = rra.getResourceRef());
		}
		else if(a instanceof de.bellero.adept2.model.resourcemodel.SensorAttribute)
		{
			ret = toIlm((de.bellero.adept2.model.resourcemodel.SensorAttribute)a, SensorAttribute::new,
					(sa, s) -> s.sensor = toIlm(sa.getSensor()));
		}
		else if(a instanceof de.bellero.adept2.model.resourcemodel.TimeTriggerAttribute)
		{
			ret = toIlm((de.bellero.adept2.model.resourcemodel.TimeTriggerAttribute)a, TimeTriggerAttribute::new,
					(tta, tt) -> tt.timeTrigger = toIlm(tta.getTimeTrigger()));
		}
		else if(a instanceof de.bellero.adept2.model.resourcemodel.ValueAttribute)
		{
			ret = toIlm((de.bellero.adept2.model.resourcemodel.ValueAttribute)a, ValueAttribute::new,
					(va, v) -> v.value = toIlm(va.getValue()));
		}
		return ret;
	}
	
	/**
	 * Transforms {@code de.bellero.adept2.model.resourcemodel.AttributeList<T>} of generic type {@code T} into ILM
	 * {@link AttributeList}.
	 * 
	 * @param al The {@code AttributeList<T>} to transform
	 * @return The ILM attribute list
	 * @throws NullPointerException If {@code al} is null
	 */
	private static AttributeList toIlm(
			de.bellero.adept2.model.resourcemodel.AttributeList<? extends de.bellero.adept2.model.resourcemodel.Attribute> al)
	{
		AttributeList ret = new AttributeList();
		ret.name = al.getName();
		ret.desc = al.getDescription();
		// This simple name is what fromIlm of the attribute list matches on.
		ret.innerTypeClass = al.getInnerType().getSimpleName();
		ret.inheritance = al.getInheritance();
		List<? extends de.bellero.adept2.model.resourcemodel.Attribute> list = al.getAttributes();
		// An empty list is left null. fromIlm treats a null list as empty, so both round-trip to
		// no attributes.
		if(!list.isEmpty())
			ret.attributes = CollectionTools.transformList(list, a -> toIlm(a));
		return ret;
	}
	
	/**
	 * Transforms {@code de.bellero.adept2.model.resourcemodel.Poi} into ILM {@link Poi}.
	 * 
	 * @param poi The {@code Poi} to transform
	 * @return The ILM POI wrapper
	 * @throws NullPointerException If {@code poi} is null
	 */
	private static Poi toIlm(de.bellero.adept2.model.resourcemodel.Poi poi) throws IOException
	{
		Poi ret = new Poi();
		ret.udtValue = toIlm(poi.getValue());
		return ret;
	}
	
	/**
	 * Transforms {@code de.bellero.adept2.model.resourcemodel.ProcessStartRef} into ILM {@link ProcessStartRef}.
	 * 
	 * @param psr The {@code ProcessStartRef} to transform
	 * @return The ILM process start reference
	 * @throws NullPointerException If {@code psr} is null
	 */
	private static ProcessStartRef toIlm(de.bellero.adept2.model.resourcemodel.ProcessStartRef psr)
	{
		ProcessStartRef ret;
		if(psr instanceof de.bellero.adept2.model.resourcemodel.ProcessTrigger)
		{
			// The subtype is tested first so on and off rules are kept.
			ret = new ProcessTrigger();
			((ProcessTrigger)ret).onRule = ((de.bellero.adept2.model.resourcemodel.ProcessTrigger)psr).getOnRule();
			((ProcessTrigger)ret).offRule = ((de.bellero.adept2.model.resourcemodel.ProcessTrigger)psr).getOffRule();
		}
		else
			ret = new ProcessStartRef();
		ret.template = toIlm(psr.getTemplate());
		// An empty set of started instances stays null, matching the null check in
		// fillProcessStartRef.
		if(!psr.getStartedInstances().isEmpty())
			ret.startedInsts = new ArrayList<>(psr.getStartedInstances());
		return ret;
	}
	
	/**
	 * Transforms {@code de.bellero.adept2.model.resourcemodel.ProcessTemplateRef} into ILM {@link ProcessTemplateRef}.
	 * 
	 * @param template The {@code ProcessTemplateRef} to transform
	 * @return The ILM process template reference or {@code null} if {@code template} is of no known type
	 */
	private static ProcessTemplateRef toIlm(de.bellero.adept2.model.resourcemodel.ProcessTemplateRef template)
	{
		ProcessTemplateRef ret = null;
		if(template instanceof de.bellero.adept2.model.resourcemodel.ProcessTemplateRef.DirectTemplate)
		{
			ret = new DirectTemplate();
			((DirectTemplate)ret).templId = ((de.bellero.adept2.model.resourcemodel.ProcessTemplateRef.DirectTemplate)template).getTemplateId();
		}
		else if(template instanceof de.bellero.adept2.model.resourcemodel.ProcessTemplateRef.TemplFromProcessType)
		{
			ret = new TemplFromProcessType();
			((TemplFromProcessType)ret).type = ((de.bellero.adept2.model.resourcemodel.ProcessTemplateRef.TemplFromProcessType)template).getType();
			((TemplFromProcessType)ret).version = ((de.bellero.adept2.model.resourcemodel.ProcessTemplateRef.TemplFromProcessType)template).getVersion();
		}
		return ret;
	}
	
	/**
	 * Transforms {@code de.bellero.adept2.model.resourcemodel.Sensor} into ILM {@link Sensor}.
	 * 
	 * @param sensor The {@code Sensor} to transform
	 * @return The ILM sensor
	 * @throws NullPointerException If {@code sensor} is null
	 */
	private static Sensor toIlm(de.bellero.adept2.model.resourcemodel.Sensor sensor)
	{
		Sensor ret = new Sensor();
		ret.broker = sensor.getBroker();
		ret.topic = sensor.getTopic();
		ret.dataType = sensor.getDataType();
		ret.format = sensor.getFormat();
		ret.value = ObjectTools.transformNullSafe(sensor.getValue(), v -> toIlm(v));
		// The cast holds only when the value is an API ProcessTrigger, since only then does toIlm
		// create an ILM ProcessTrigger.
		ret.processTrigger = ObjectTools.transformNullSafe(sensor.getProcessTrigger(), pt -> (ProcessTrigger)toIlm(pt));
		return ret;
	}
	
	/**
	 * Transforms {@code de.bellero.adept2.model.resourcemodel.Value} into ILM {@link Value}.
	 * 
	 * @param v The {@code Value} to transform
	 * @return The ILM value
	 * @throws NullPointerException If {@code v} or {@code v.getType()} is null
	 */
	private static Value toIlm(de.bellero.adept2.model.resourcemodel.Value v)
	{
		Value ret = new Value();
		ret.type = v.getType();
		// For a null value, value, uriValue and udtValue all stay null, which fromIlm reads back
		// as setNull.
		if(!v.isNull())
		{
			switch(ret.type)
			{
				case INTEGER:
					// Double.toString may print exponent form, such as "1.0E10", which
					// Double.parseDouble reads back.
					ret.value = Long.toString(v.getInteger());
					break;
				case FLOAT:
					ret.value = Double.toString(v.getFloat());
					break;
				case STRING:
					ret.value = v.getString();
					break;
				case BOOLEAN:
					ret.value = Boolean.toString(v.getBoolean());
					break;
				case DATE:
					ret.value = ResModelTools.dateTimeToString(v.getDate());
					break;
				case URI:
					ret.uriValue = v.getUri();
					break;
				case USERDEFINED:
				{
					de.bellero.adept2.model.resourcemodel.IdentifiedUdtValue udt = v.getUdt();
					if(udt != null)
					{
						try
						{
							ret.udtValue = toIlm(udt);
							// This break skips the reference fallback below. Without it, an
							// embedded UDT value would be overwritten by the result of getUdtRef.
							break;
						}
						catch(IOException ioe)
						{
							String msg = "Retrieving value of UDT '%1$s' (of Value) or Base64-encoding it for UdtValue ILM failed.";
							msg = String.format(msg, udt.getUserDefinedType());
							throw new UncheckedIOException(msg, ioe);
						}
					}
					// This is reached only when no embedded UDT exists. The first element of the
					// pair is the reference and the second is the UDT name; a null reference
					// yields a null udtValue (see toIlm(String, String)).
					Pair<String, String> pair = v.getUdtRef();
					ret.udtValue = toIlm(pair.getFirst(), pair.getSecond());
					break;
				}
				// Other types write nothing, so they read back as null values.
				default:
					break;
			}
		}
		return ret;
	}
	
	/**
	 * Transforms {@code de.bellero.adept2.model.resourcemodel.TimeTrigger} into ILM {@link TimeTrigger}.
	 * 
	 * @param tt The {@code TimeTrigger} to transform
	 * @return The ILM time trigger
	 * @throws NullPointerException If {@code tt} is null
	 */
	private static TimeTrigger toIlm(de.bellero.adept2.model.resourcemodel.TimeTrigger tt)
	{
		TimeTrigger ret;
		if(tt instanceof de.bellero.adept2.model.resourcemodel.TimedProcessTrigger)
		{
			ret = new TimedProcessTrigger();
			de.bellero.adept2.model.resourcemodel.TimedProcessTrigger tpt = (de.bellero.adept2.model.resourcemodel.TimedProcessTrigger)tt;
			((TimedProcessTrigger)ret).template = toIlm(tpt.getTemplate());
			// An empty set stays null, as for plain process start references.
			if(!tpt.getStartedInstances().isEmpty())
				((TimedProcessTrigger)ret).startedInsts = new ArrayList<>(tpt.getStartedInstances());
			((TimedProcessTrigger)ret).onRule = tpt.getOnRule();
			((TimedProcessTrigger)ret).offRule = tpt.getOffRule();
		}
		else
			ret = new TimeTrigger();
		ret.date = tt.getDate();
		// Duration.toString always starts with "PT" (one day prints as "PT24H") and
		// Period.toString starts with "P" but not "PT" ("P0D" for zero), so fromIlm(String) sends
		// each string back to the same type.
		ret.period = ObjectTools.transformNullSafe(tt.getPeriod(), p -> p.toString());
		ret.relToPrevStart = tt.relativeToPreviousStart();
		return ret;
	}
	
	/**
	 * Transforms type {@code T} of {@link de.bellero.adept2.model.resourcemodel.Attribute} into composite ILM type
	 * of {@link Attribute}.
	 * 
	 * @param a The {@code Attribute} to transform
	 * @param create The supplier of the composite
	 * @param transformation The transformation to apply on {@code a}
	 * @return The ILM attribute
	 * @throws NullPointerException If one of the parameters is null
	 */
	protected static <T extends de.bellero.adept2.model.resourcemodel.Attribute,
			I extends Attribute> I toIlm(T a, Supplier<I> create, BiConsumer<T, I> transformation)
	{
		// The type-specific value is filled before name and description, so the transformation
		// cannot overwrite them.
		I ret = create.get();
		transformation.accept(a, ret);
		ret.name = a.getName();
		ret.desc = a.getDescription();
		return ret;
	}
}
