package de.bellero.ilm.ws.rest.base.service.openapi;

import com.fasterxml.jackson.core.type.ResolvedType;
import com.fasterxml.jackson.databind.type.SimpleType;

import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.OperationResponses;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.ilm.util.IlmException;
import de.bellero.ilm.util.WrappingException;

import io.swagger.v3.core.converter.AnnotatedType;
import io.swagger.v3.core.converter.ModelConverter;
import io.swagger.v3.core.converter.ModelConverterContext;
import io.swagger.v3.core.util.ReflectionUtils;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.media.ComposedSchema;
import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.responses.ApiResponses;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.validation.constraints.DecimalMax;
import javax.validation.constraints.DecimalMin;
import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.Negative;
import javax.validation.constraints.NegativeOrZero;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;
import javax.validation.constraints.Positive;
import javax.validation.constraints.PositiveOrZero;
import javax.validation.constraints.Size;

import org.hibernate.validator.internal.util.annotation.AnnotationDescriptor;
import org.hibernate.validator.internal.util.annotation.AnnotationFactory;

/**
 * Enriches the documentation with information obtained from the Java code, such as
 * validation, {@link Default}, {@link OperationResponse} and {@link OperationResponses} annotations.<br>
 * <br>
 * Furthermore, it ensures that byte arrays are resolved as strings with format "byte" (that is, Base64-encoded) in
 * contrast to the default resolving which outputs byte arrays as arrays of integers.<br>
 * <br>
 * This converter is also responsible to set a default response code of 204 for "void"-returning REST methods
 * and a default response of 200 for all other REST methods, as well as adding responses for server errors
 * (response code -51010).
 *
 */
public class Enricher implements ModelConverter {

	/** The {@link OperationResponse#statusCode() response code} for server errors for which no specific exception exists. */
	public static final int DEFAULT_SERVER_ERROR_RESPONSE_CODE = -51010;

	/** The generated key used to group all {@link #DEFAULT_SERVER_ERROR_RESPONSE_CODE}s together. */
	protected static final String DEFAULT_SERVER_ERROR_RESPONSE = "5XX";
	/**
	 * Map used to replace placeholders in {@link Default @Default} annotations with the intended values.
	 *
	 */
	protected final Map<String, String> defValueRepl;

	/**
	 * The map is kept by reference, so later changes to it affect default value replacement.
	 */
	public Enricher(Map<String, String> defValueRepl) {
		this.defValueRepl = defValueRepl;
	}

	/* GENERAL data */

	/**
	 * Enriches the responses section of the given {@code Operation} with the responses declared in
	 * the method's {@link OperationResponse} annotations.
	 *
	 * @param op The {@code Operation} to enrich.
	 * @param method The corresponding method, assumed to not be {@code null}.
	 * @param classResponses A set of responses defined over the class level.
	 * @param createOp A function to create a new {@code Operation} object with the given responses.
	 *
	 * @return The new {@code Operation}.
	 */
	public Operation addDeclaredResponses(Operation op, Method method, ApiResponse[] classResponses,
			Function<ApiResponse[],Operation> createOp) {
		// op is only read for its default response; the returned Operation is the one built by
		// createOp.
		Operation ret = op;

		// 1. obtain default success response
		// 1.1 default response of the operation
		Optional<io.swagger.v3.oas.models.responses.ApiResponse> defResponse
				= Optional.ofNullable(ret.getResponses()).map(r -> r.getDefault());
		// 1.2 first content entry of the default response
		Optional<Map.Entry<String,MediaType>> entry
				= defResponse
				.map(r -> r.getContent())
				.map(c -> c.entrySet())
				.map(v -> v.iterator().next());
		// 1.3 media type determined by default behaviour
		String mediaType = entry.map(e -> e.getKey()).orElse("application/json");
		// 1.4 final return value schema
		Schema<?> defSchema = entry.map(e -> e.getValue()).map(m -> m.getSchema()).orElse(null);

		// 2. apply validation annotations of the method to the default schema
		applyValidationAnnotations(method.getDeclaredAnnotations(), defSchema);

		// 3. transform declared annotations into corresponding ApiResponse declarations
		List<OperationResponse> declaredResponses = getDeclaredResponses(method);
		// The second element is true if any declared response has replacesDefault set.
		Pair<ApiResponse[], Boolean> pair = joinResponses(declaredResponses, mediaType, classResponses);

		// 4. create the operation with the joined responses
		ret = createOp.apply(pair.getFirst());

		// 5. overwrite response content if declared with a DefaultResponsePlaceholder
		applyDefaultResponseSchema(ret, defSchema, declaredResponses);

		// 6. if not declared by user, an Operation only has a default success response
		ApiResponses responses = ret.getResponses();
		// The default response is copied to a status code only when no declared response replaces
		// the default.
		if (!pair.getSecond()) {
			// 6.1 it may not be specified with @OperationResponse so the response has to be
			// set to void if the method is void
			String codeString;
			// No schema in the default response is taken as a void method, giving 204. Otherwise
			// the code is 200.
			if (null != defSchema) codeString = Integer.toString(200);
			else codeString = Integer.toString(204);

			// 6.2 then, put in the existing default response
			if (!responses.containsKey(codeString))
				responses.put(codeString, defResponse.get());
		}

		// 7. to allow multiple 5xx replies, the server error response is set to 5xx instead of its intended number
		String codeString = Integer.toString(DEFAULT_SERVER_ERROR_RESPONSE_CODE);
		// The key "-51010" is renamed to "5XX" so that server errors appear under one grouped
		// code.
		if (responses.containsKey(codeString))
			responses.put(DEFAULT_SERVER_ERROR_RESPONSE, responses.remove(codeString));

		// 8. set defaults to null (should not be present)
		responses.setDefault(null);

		return ret;
	}

	/**
	 * Returns the list of responses declared via {@link OperationResponses} or {@link OperationResponse} annotations
	 * on the specified {@code method}.<br>
	 * <br>
	 * This method ensures that a response with
	 * code {@code -51010} is added with type {@code IlmException.class} unless it already exists.
	 *
	 * @param m A non-{@code null} method reference.
	 *
	 * @return The response definitions.
	 */
	protected List<OperationResponse> getDeclaredResponses(Method m) {
		List<OperationResponse> ret = null;
		/** see {@link OperationResponses} */
		OperationResponses container = ReflectionUtils.getAnnotation(m, OperationResponses.class);
		if(null != container) {
			OperationResponse[] value = container.value();
			// An empty container leaves ret null, so only the generated server error response is
			// returned. A present container also means repeatable annotations are not read.
			if(null != value && 0 < value.length)
				ret = Arrays.asList(value);
		} else {
			/** see {@link OperationResponse} */
			ret = ReflectionUtils.getRepeatableAnnotations(m, OperationResponse.class);
		}

		// The server error response is added only if no declared response already uses
		// DEFAULT_SERVER_ERROR_RESPONSE_CODE.
		boolean addDefaultErrorResponse = true;
		if (null!=ret) {
			for(OperationResponse resp: ret)
				if(DEFAULT_SERVER_ERROR_RESPONSE_CODE==resp.statusCode()) {
					addDefaultErrorResponse = false;
					break;
				}
		}
		if (addDefaultErrorResponse) {
			if (null==ret)
				ret = new ArrayList<>(1);
			else {
				// The list is copied because Arrays.asList returns a fixed-size list and add would
				// throw.
				List<OperationResponse> oldRet = ret;
				ret = new ArrayList<>(oldRet.size() + 1);
				ret.addAll(oldRet);
			}
			// Only three attributes are given here; all others keep the defaults of
			// OperationResponse.
			Map<String, Object> map = new HashMap<>(3);
			map.put("statusCode", DEFAULT_SERVER_ERROR_RESPONSE_CODE);
			map.put("value", new Class[] { IlmException.class });
			map.put("description", "Server error response for which no specific exception exists.");
			ret.add(createAnnotationInstance(OperationResponse.class, map));
		}
		return ret;
	}


	/**
	 * Replaces {@code DefaultResponse}-{@link io.swagger.v3.oas.annotations.media.Content#schema() schemas} with the specified default schema
	 * for all responses with a {@link OperationResponse} where
	 * {@link ApiResponse#responseCode()} matches the response's {@link OperationResponse#statusCode() statusCode} and with at least
	 * one {@link OperationResponse#value() exception class} being {@link OperationResponse.DefaultResponsePlaceholder}.<br>
	 * <br>
	 * If the according response has only a single exception class, then the schema of the {@link MediaType} is replaced,
	 * otherwise only the entry in {@link ComposedSchema#getOneOf() oneOf} at the index of the placeholder in
	 * the response's {@link OperationResponse#value() exception classes}, as {@code distinguishClasses} orders them,
	 * is replaced.
	 *
	 * @param op The {@code Operation} to be updated.
	 * @param defSchema The {@link Schema} to replace the {@code DefaultResponsePlaceholder}s with.
	 * @param declaredResponses The list of declared responses.
	 */
	protected void applyDefaultResponseSchema(Operation op, Schema<?> defSchema, List<? extends OperationResponse> declaredResponses) {
		// Responses are keyed by the status code as a string, so 404 is looked up as "404".
		ApiResponses responses = op.getResponses();
		// match declared responses
		for (OperationResponse er: declaredResponses) {
			// match exception classes
			Class[] classes = distinguishClasses(er.value()).getFirst();
			// The index i of the placeholder is used as the index into the oneOf list that
			// joinResponses built from the same distinguished classes.
			for (int i=0; classes.length>i; ++i)
				if (OperationResponse.DefaultResponsePlaceholder.class.equals(classes[i])) {
					// ApiResponse matching declared response
					io.swagger.v3.oas.models.responses.ApiResponse ar = responses.get(Integer.toString(er.statusCode()));
					// MediaType for which the schema will be replaced
					Optional<MediaType> mt = Optional.ofNullable(ar)
							.map(r -> r.getContent())
							.map(c -> c.get("application/json"));
					// A response whose only class is the placeholder gets its whole JSON schema
					// replaced by defSchema.
					if (1==classes.length) {
						// only placeholder -> replace complete schema
						mt.ifPresent(m -> m.setSchema(defSchema));
					} else {
						// merge with data of specific (non default) exceptions
						Schema<?> s = mt.map(m -> m.getSchema()).orElse(null);
						// A response with several classes is expected to have produced a oneOf
						// schema, so the cast assumes ComposedSchema.
						if (null!=s)
							((ComposedSchema)s).getOneOf().set(i, defSchema);
					}
				}
		}
	}


	/**
	 * Creates an array of {@link ApiResponse} from the specified {@link OperationResponse}s.
	 * The classes of each {@link OperationResponse#value() value} are added to the response as a {@code oneOf} set,
	 * or as the implementation in case of a single class.
	 *
	 * @param declaredResponses A non-{@code null} collection of responses.
	 * @param defMediaType The media type for responses that replace the default response.
	 * @param classResponses A set of class-level responses which may be {@code null}; these are put in front of the
	 * declared responses.
	 *
	 * @return A tuple of OpenAPI responses as single known array and a boolean that states whether it should
	 * replace the default response.
	 */
	protected Pair<ApiResponse[],Boolean> joinResponses(
			Collection<? extends OperationResponse> declaredResponses, String defMediaType, ApiResponse[] classResponses) {

		// will include space for statically declared server error responses
		ApiResponse[] ret = new ApiResponse[declaredResponses.size()];
		Boolean replace = Boolean.FALSE;

		int i=0;
		for (OperationResponse response: declaredResponses) {
			String mediaType;
			if (response.replacesDefault()) {
				replace = Boolean.TRUE;
				mediaType = defMediaType;
			} else
				mediaType = "application/json";

			Pair<Class<?>[],List<Class<?>>> pair = distinguishClasses(response.value());
			Class[] classes = pair.getFirst();

			Map<String,Object> values;
			// create Media Type
			io.swagger.v3.oas.annotations.media.Content jsonContent;
			// No classes means a void response, so Content is created without a schema.
			if (0 < classes.length) {
				// build schema instance with sub classes as oneOf/implementations
				Object schema;
				boolean isArray = false;
				// A single array class such as Foo[] becomes implementation Foo, wrapped in an
				// ArraySchema below.
				if (1 == classes.length) {
					isArray = classes[0].isArray();
					if (isArray)
						classes[0] = classes[0].getComponentType();
					// Map.of is immutable, so the branches below switch to a HashMap before
					// mediaType is put.
					values = Map.of("implementation", classes[0]);
				}
				else
					values = Map.of("oneOf", classes);

				schema = createAnnotationInstance(
					io.swagger.v3.oas.annotations.media.Schema.class,
					values);
				if (isArray) {
					values = Map.of("schema", schema);
					schema = createAnnotationInstance(
						ArraySchema.class,
						values);
					values = new HashMap<>(2);
					values.put("array", schema);
				} else {
					values = new HashMap<>(2);
					values.put("schema", schema);
				}
				values.put("mediaType", mediaType);

				// build Content instance from schema instance
				jsonContent = createAnnotationInstance(
					io.swagger.v3.oas.annotations.media.Content.class,
					values);

			} else
				// void return method -> no content
				jsonContent = createAnnotationInstance(
					io.swagger.v3.oas.annotations.media.Content.class,
					Collections.emptyMap());


			values = new HashMap<>(3);
			values.put("responseCode", Integer.toString(response.statusCode()));
			values.put("description", getDescription(response.description(), pair.getSecond()));

			// Text output is offered as a second content entry with a plain string schema next to
			// the JSON one.
			if (response.allowPlainText()) {
				// build schema for text return
				Map<String,Object> textValues = new HashMap<>(1);
				textValues.put("type", "string");
				Object schema = createAnnotationInstance(
					io.swagger.v3.oas.annotations.media.Schema.class,
					textValues);

				// build media type for text return
				textValues = new HashMap<>(2);
				textValues.put("mediaType", "text/plain");
				textValues.put("schema", schema);
				io.swagger.v3.oas.annotations.media.Content textContent = createAnnotationInstance(
					io.swagger.v3.oas.annotations.media.Content.class,
					textValues);

				values.put("content", ArrayTools.toArray(new io.swagger.v3.oas.annotations.media.Content[] { jsonContent, textContent }));
			} else
				values.put("content", ArrayTools.toArray(new io.swagger.v3.oas.annotations.media.Content[] { jsonContent }));

			ret[i++] = createAnnotationInstance(ApiResponse.class, values);
		}

		// Class-level responses are put in front, so the result has classResponses.length plus
		// declaredResponses.size() entries.
		if(null != classResponses)
			ret = ArrayTools.join(classResponses, ret);

		return new Pair<>(ret, replace);
	}

	/* DISTINGUISHING CLASSES */

	/**
	 * Distributes the specified set of exception classes into sets of classes that are and are not instances of
	 * {@link IlmException}.<br>
	 * <br>
	 * This method is needed while some classes may represent remote {@code Throwables} and would have
	 * to be handled based on their superclass {@link WrappingException}.
	 *
	 * @param value The array of (not necessarily unique) {@code Throwable} classes.
	 *
	 * @return A tuple of unique {@code Throwable} classes, among them only one wrapping class at most,
	 * and a list of other, non-unique {@code Throwable} classes.
	 */
	protected Pair<Class<?>[],List<Class<?>>> distinguishClasses(Class<?>[] value) {
		boolean wrappingAdded = false;
		List<Class<?>> relevant = new ArrayList<>(); // unique classes
		List<Class<?>> wrapped = new ArrayList<>(); // potentially not unique wrapped classes
		if(null != value && value.length > 0)
			for(Class<?> cls : value) {
				// Non-Throwable classes, such as return types, are kept as they are, including
				// duplicates.
				if(Throwable.class.isAssignableFrom(cls))
					if(IlmException.class.isAssignableFrom(cls)) {
						final boolean isWrapping = WrappingException.class.equals(cls);
						// A WrappingException given directly is added only if no wrapped class or
						// earlier WrappingException has already added one.
						if(!isWrapping || !wrappingAdded)
							relevant.add(cls);
						wrappingAdded |= isWrapping;
					} else {
						// Every Throwable that is not an IlmException is represented by a single
						// WrappingException entry. The original class is collected in the second
						// list, which getDescription uses. For example, {X, Y} with both outside
						// IlmException gives [WrappingException] and [X, Y].
						if(!wrappingAdded) {
							relevant.add(WrappingException.class);
							wrappingAdded = true;
						}
						wrapped.add(cls);
					}
				else
					relevant.add(cls);
			}
		return new Pair<>(relevant.toArray(new Class[relevant.size()]), wrapped);
	}

	/* GENERATING swagger */

	protected <T extends Annotation>
	T createAnnotationInstance(Class<T> annotClass, Map<String,Object> nonDefValues) {
		// Every attribute first gets its declared default so the built annotation answers all
		// members. Entries of nonDefValues then override by attribute name.
		AnnotationDescriptor.Builder<T> builder = new AnnotationDescriptor.Builder<>(annotClass);
		/* set attributes to their default values in case the attribute is not set again */
		for(Method method: annotClass.getDeclaredMethods())
			builder.setAttribute(method.getName(), method.getDefaultValue());

		/* add necessary information **/
		for(Map.Entry<String,Object> nonDefValue: nonDefValues.entrySet())
			builder.setAttribute(nonDefValue.getKey(), nonDefValue.getValue());

		/* build object */
		return AnnotationFactory.create(builder.build());
	}

	/**
	 * Creates a new description based on the given parameters.<br>
	 * <br>
	 * There is a hierarchic priority system;
	 * 1. if a description is given, it is used, else
	 * 2. details about {@link WrappingException}'s possible causes are returned, or
	 * 3. a predefined message is returned.
	 *
	 * @param description The default description which may be {@code null}.
	 * @param causedBy A (mutable) list of classes that may cause the {@link WrappingException},
	 * if that was the return type. If this is an empty list, the predefined message is used.
	 * @return A default description. Never {@code null} as the last step {@code 3.} ensures this.
	 */
	protected String getDescription(String description, List<Class<?>> causedBy) {
		String ret = description;
		// An empty description is treated like null.
		if(null == description || 0 >= description.length())
			if(null == causedBy || 0 >= causedBy.size())
				ret = "See corresponding Javadoc for details, especially the response type.";
			else {
				StringBuilder sb = new StringBuilder();
				sb.append("The WrappingException of this response may be caused by the following ");
				sb.append("exceptions of the underlying service: ");
				for(Class<?> cause : causedBy)
					sb.append(cause.getName()).append(", ");
				// This drops the comma of the trailing ", " and keeps the space, so "a.B, c.D, "
				// becomes "a.B, c.D ".
				sb.deleteCharAt(sb.length() - 2);
				ret = sb.toString();
			}
		return ret;
	}


	/* VALIDATION DATA */

	/**
	 * Searches {@code Annotation}s describing validation rules which might be ported to the OpenAPI schema information.
	 * <br/>
	 * <br/>
	 * Supported are {@link NotNull}, {@link NotEmpty}, {@link Min}, {@link Max}, {@link DecimalMin}, {@link DecimalMax},
	 * {@link Positive}, {@link PositiveOrZero}, {@link Negative}, {@link NegativeOrZero}, {@link Size}, {@link Pattern}
	 * and {@link Default}.
	 *
	 * @param annots A array which may contain some of the supported annotations.
	 * @param schema The schema the validation information should be applied to.
	 */
	protected void applyValidationAnnotations(Annotation[] annots, Schema<?> schema) {
		// Nothing is applied without a schema or without annotations, for example for a void
		// method.
		if(null == schema || null == annots || 0 >= annots.length)
			return; // nothing given
		// interesting data
		BigDecimal min = null, max = null;
		Boolean minExclusive = null, maxExclusive = null;
		// minSize is applied only when NotNull or NotEmpty was found. With nullable input an empty
		// value is still accepted.
		boolean nullable = true; // indicates whether newly found, but unset minSize is irrelevant
		Integer minSize = null, maxSize = null; // arrays and strings
		String pattern = null, defaultValue = null;
		// loop annotations
		for(Annotation a : annots) {
			// Each chain handles one bound. If several annotations set the same bound, the last
			// one in the array wins.
			if(NotNull.class.equals(a.annotationType()))
				nullable = false;
			else if(Min.class.equals(a.annotationType()))
				min = new BigDecimal(((Min) a).value());
			else if(DecimalMin.class.equals(a.annotationType()))
				min = new BigDecimal(((DecimalMin) a).value());
			else if(Positive.class.equals(a.annotationType())) {
				// Positive means greater than 0, so the minimum is 0 and exclusive. PositiveOrZero
				// leaves exclusivity unset.
				min = new BigDecimal(0);
				minExclusive = Boolean.TRUE;
			}
			else if(PositiveOrZero.class.equals(a.annotationType()))
				min = new BigDecimal(0);

			if(Max.class.equals(a.annotationType()))
				max = new BigDecimal(((Max) a).value());
			else if(DecimalMax.class.equals(a.annotationType()))
				max = new BigDecimal(((DecimalMax) a).value());
			else if(Negative.class.equals(a.annotationType())) {
				max = new BigDecimal(0);
				maxExclusive = Boolean.TRUE;
			}
			else if(NegativeOrZero.class.equals(a.annotationType()))
				max = new BigDecimal(0);

			// NotEmpty sets minSize to 1 only if no Size seen earlier set it. A Size that comes
			// later overwrites it.
			if(NotEmpty.class.equals(a.annotationType()) && null == minSize) {
				nullable = false;
				minSize = 1;
			}

			if(Size.class.equals(a.annotationType())) {
				Size s = (Size) a;
				// 0 and Integer.MAX_VALUE are the defaults of Size, so they are treated as no
				// bound.
				if(0 < s.min())
					minSize = s.min();
				if(Integer.MAX_VALUE > s.max())
					maxSize = s.max();
			}

			if(Pattern.class.equals(a.annotationType()))
				pattern = ((Pattern) a).regexp();

			if (Default.class.equals(a.annotationType())) {
				defaultValue = ((Default) a).value();
				// The value is read again through OpenApiFilter.replaceAll so that placeholders
				// are substituted from defValueRepl.
				if (null != defaultValue)
					defaultValue = OpenApiFilter.replaceAll(() -> ((Default) a).value(), s -> {}, defValueRepl);
			}
		}
		// apply changes to schema
		setValueIfNotSet(min, schema::getMinimum, schema::setMinimum);
		setValueIfNotSet(minExclusive, schema::getExclusiveMinimum, schema::setExclusiveMinimum);
		setValueIfNotSet(max, schema::getMaximum, schema::setMaximum);
		setValueIfNotSet(maxExclusive, schema::getExclusiveMaximum, schema::setExclusiveMaximum);
		setValueIfNotSet(defaultValue, schema::getDefault, schema::setDefault);
		// An existing minLength makes this branch skip maxLength and pattern as well, not just
		// minSize.
		if("string".equals(schema.getType()) && null==schema.getMinLength()) {
			if(!nullable)
				setValueIfNotSet(minSize, schema::getMinLength, schema::setMinLength);
			setValueIfNotSet(maxSize, schema::getMaxLength, schema::setMaxLength);
			setValueIfNotSet(pattern, schema::getPattern, schema::setPattern);
		} else if("array".equals(schema.getType())) {
			if(!nullable)
				setValueIfNotSet(minSize, schema::getMinItems, schema::setMinItems);
			setValueIfNotSet(maxSize, schema::getMaxItems, schema::setMaxItems);
		}
	}

	/**
	 * Updates the schema's field via the provided function, if it exists and does not already have a value set.
	 * @param <T> The field's type.
	 * @param newValue The value to set.
	 * @param oldValue The corresponding getter function.
	 * @param setNew The corresponding setter function.
	 */
	private <T> void setValueIfNotSet(T newValue, Supplier<T> oldValue, Consumer<T> setNew) {
		// A null newValue changes nothing, so bounds that were not found leave the schema
		// untouched.
		Optional.ofNullable(newValue)
				.filter(v -> null == oldValue.get())
				.ifPresent(setNew);
	}


	/* NON-ANNOTATION METHODS */

	@Override
	public Schema resolve(AnnotatedType type, ModelConverterContext context, Iterator<ModelConverter> chain) {
		Schema ret = null;
		// Without a next converter in the chain, nothing is resolved and null is returned.
		if (chain.hasNext()) {
			// add the @Schema(format="byte") annotation to ensure byte arrays are resolved
			// as such instead of arrays of integers
			if(type.getType() instanceof ResolvedType) {
				ResolvedType rType = (ResolvedType) type.getType();
				if(rType.isArrayType()) {
					ResolvedType inner = rType.getContentType();
					// A primitive byte array without its own Schema or ArraySchema annotation is
					// resolved as String with format "byte".
					if(inner.isPrimitive() && byte.class.equals(inner.getRawClass())) {
						Annotation[] current = type.getCtxAnnotations();

						if(null == current || !Arrays.stream(current).anyMatch(
								a -> a instanceof io.swagger.v3.oas.annotations.media.Schema || a instanceof ArraySchema)) {
							// resolve as string and append the format annotation to the existing ones
							type.type(SimpleType.constructUnsafe(String.class));

							Annotation[] annot = new Annotation[1];
							Map<String,Object> values = new HashMap<>(1);
							values.put("format", "byte"); // add byte annotation
							annot[0] = createAnnotationInstance(io.swagger.v3.oas.annotations.media.Schema.class, values);

							// Existing context annotations are kept, and the generated one is
							// appended after them.
							if(null == current || 0 >= current.length)
								current = annot;
							else
								current = ArrayTools.join(current, annot);

							type.setCtxAnnotations(current);
							type.setSchemaProperty(true);
						}
					}
				}
			} else {
				Type innerType = type.getType();
				// A plain Class array, byte[] included, gets an ArraySchema with items of the
				// component type and minItems 1, unless already annotated with Schema or
				// ArraySchema.
				if (innerType instanceof Class){
					Class<?> cls = (Class<?>) innerType;
					if(cls.isArray()) {
						Annotation[] current = type.getCtxAnnotations();

						if (null == current || !Arrays.stream(current).anyMatch(
								a -> a instanceof io.swagger.v3.oas.annotations.media.Schema || a instanceof ArraySchema)) {

							Annotation[] annot = new Annotation[1];
							io.swagger.v3.oas.annotations.media.Schema inner = 
									createAnnotationInstance(
							io.swagger.v3.oas.annotations.media.Schema.class,
							Map.of(
									"implementation", cls.getComponentType()
							)
						);

						Map<String, Object> values = Map.of(
									"items", inner,
									"schema", inner,
									"minItems", 1
							);
							annot[0] = createAnnotationInstance(ArraySchema.class, values);

							if (null == current || 0 >= current.length)
								current = annot;
							else
								current = ArrayTools.join(current, annot);

							type.setCtxAnnotations(current);
							type.setSchemaProperty(true);
						}
					}
				}
			}

			// resolve basic schema
			ret = chain.next().resolve(type, context, chain);

			// add data for validation
			if (null!=ret)
				applyValidationAnnotations(type.getCtxAnnotations(), ret);
		}
		return ret;
	}

}
