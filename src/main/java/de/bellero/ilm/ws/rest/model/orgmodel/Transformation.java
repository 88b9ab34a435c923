/*
 * Converts entities between REST input, the core entity model and the REST Entity output. Incoming
 * attributes arrive either as a map of JSON-style objects or as a multivalued map of strings. Both
 * fillEntity variants keep every value as text in allAttrs. They also sort each value into typed
 * maps for integers, floating-point numbers and instants. toRest reverses this by merging the
 * typed maps back over the text map. A second toRest converts a whole initial iterator page,
 * entity by entity.
 */
package de.bellero.ilm.ws.rest.model.orgmodel;

import de.bellero.adept2.util.CollectionTools;
import de.bellero.adept2.util.ObjectTools;
import de.bellero.ilm.model.orgmodel.EntityType;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalQueries;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import javax.ws.rs.core.MultivaluedMap;

public class Transformation {

	public static de.bellero.ilm.model.orgmodel.Entity fromRest(Long id, EntityType entType,
	  Map<String, Object> attrs) {
		de.bellero.ilm.model.orgmodel.Entity ret = new de.bellero.ilm.model.orgmodel.Entity();
		ret.id = id;
		return fillEntity(entType, attrs, ret);
	}

	public static de.bellero.ilm.model.orgmodel.Entity fromRest(EntityType entType, Map<String, Object> attrs) {
		return fillEntity(entType, attrs, new de.bellero.ilm.model.orgmodel.Entity());
	}

	/**
	 * Returns ret unchanged when it is null. Otherwise the type is set even when attrs is null.
	 * Each typed map is assigned only if it received at least one entry, so an entity without
	 * numbers keeps whatever intAttrs and floatAttrs it already had.
	 */
	protected static <T extends de.bellero.ilm.model.orgmodel.Entity> T fillEntity(EntityType entType,
	  Map<String, Object> attrs, T ret) {
		if (ret != null) {
			ret.type = entType;
			if (attrs != null) {
				ret.allAttrs = new HashMap<>(attrs.size());
				Map<String, Long> intAttrs = new HashMap<>(attrs.size());
				Map<String, Double> floatAttrs = new HashMap<>(attrs.size());
				Map<String, Instant> dateAttrs = new HashMap<>(attrs.size());
				for (Map.Entry<String, Object> attr : attrs.entrySet()) {
					String attrName = attr.getKey();
					Object value = attr.getValue();
					if (value == null) {
						ret.allAttrs.put(attrName, null);
					} else {
						ret.allAttrs.put(attrName, value.toString());
						// Every number lands in both typed maps, and longValue truncates
						// fractions: 2.7 becomes 2 in intAttrs and 2.7 in floatAttrs. Values of
						// other types, such as Boolean, keep only their text, for example "true".
						if (value instanceof Number) {
							intAttrs.put(attrName, ((Number) value).longValue());
							floatAttrs.put(attrName, ((Number) value).doubleValue());
						} else if (value instanceof String) {
							try {
								// ISO_DATE_TIME accepts values with or without an offset. A value
								// without a zone is read as UTC. A string that fails to parse
								// stays only in allAttrs.
								TemporalAccessor tempAcc = DateTimeFormatter.ISO_DATE_TIME.parse((String) value);
								ZonedDateTime zdt;
								if (tempAcc.query(TemporalQueries.zone()) == null) {
									zdt = ZonedDateTime.of(LocalDateTime.from(tempAcc), ZoneOffset.UTC);
								} else {
									zdt = ZonedDateTime.from(tempAcc);
								}
								dateAttrs.put(attrName, zdt.toInstant());
							} catch (DateTimeParseException e) {
								// not a date attribute
							}
						}
					}
				}
				if (!intAttrs.isEmpty()) {
					ret.intAttrs = intAttrs;
				}
				if (!floatAttrs.isEmpty()) {
					ret.floatAttrs = floatAttrs;
				}
				if (!dateAttrs.isEmpty()) {
					ret.dateAttrs = dateAttrs;
				}
			}
		}
		return ret;
	}

	public static de.bellero.ilm.model.orgmodel.Entity fromRest(Long id, EntityType entType,
	  MultivaluedMap<String, String> attrs) {
		de.bellero.ilm.model.orgmodel.Entity ret = new de.bellero.ilm.model.orgmodel.Entity();
		ret.id = id;
		return fillEntity(entType, attrs, ret);
	}

	public static de.bellero.ilm.model.orgmodel.Entity fromRest(EntityType entType,
	  MultivaluedMap<String, String> attrs) {
		return fillEntity(entType, attrs, new de.bellero.ilm.model.orgmodel.Entity());
	}

	/**
	 * Unlike the map variant, this one does nothing at all when attrs is null; it does not even
	 * set the type. A null or empty value list stores a null text.
	 */
	protected static <T extends de.bellero.ilm.model.orgmodel.Entity> T fillEntity(EntityType entType,
	  MultivaluedMap<String, String> attrs, T ret) {
		if (ret != null && attrs != null) {
			ret.type = entType;
			ret.allAttrs = new HashMap<>(attrs.size());
			Map<String, Long> intAttrs = new HashMap<>(attrs.size());
			Map<String, Double> floatAttrs = new HashMap<>(attrs.size());
			Map<String, Instant> dateAttrs = new HashMap<>(attrs.size());
			for (Map.Entry<String, List<String>> attr : attrs.entrySet()) {
				String attrName = attr.getKey();
				// only the first value of each attribute is used
				String value = Optional.ofNullable(attr.getValue()).filter(l -> !l.isEmpty()).map(l -> l.get(0))
				  .orElse(null);
				ret.allAttrs.put(attrName, value);

				if (value != null) {
					// Parsing tries double first, then long. It tries a date only when the double
					// parse failed. "42" yields 42.0 and 42. "2.5" and "1e3" yield only a float,
					// because the long parse fails after doubleParsed is set. "abc" falls through
					// to the date parse.
					boolean doubleParsed = false;
					try {
						floatAttrs.put(attrName, Double.parseDouble(value));
						doubleParsed = true;
						intAttrs.put(attrName, Long.parseLong(value));
					} catch (NumberFormatException e) {
						if (!doubleParsed) {
							try {
								TemporalAccessor tempAcc = DateTimeFormatter.ISO_DATE_TIME.parse(value);
								ZonedDateTime zdt;
								if (tempAcc.query(TemporalQueries.zone()) == null) {
									zdt = ZonedDateTime.of(LocalDateTime.from(tempAcc), ZoneOffset.UTC);
								} else {
									zdt = ZonedDateTime.from(tempAcc);
								}
								dateAttrs.put(attrName, zdt.toInstant());
							} catch (DateTimeParseException pe) {
								// not a date
							}
						}
					}
				}
			}
			if (!intAttrs.isEmpty()) {
				ret.intAttrs = intAttrs;
			}
			if (!floatAttrs.isEmpty()) {
				ret.floatAttrs = floatAttrs;
			}
			if (!dateAttrs.isEmpty()) {
				ret.dateAttrs = dateAttrs;
			}
		}
		return ret;
	}

	/**
	 * Returns null for a null entity. The text copy of allAttrs is overwritten in turn by the int,
	 * float and date values, so the later maps win. An attribute present in both intAttrs and
	 * floatAttrs, such as 42, comes out as 42.0. Instants leave as ISO_INSTANT text in UTC.
	 */
	public static Entity toRest(de.bellero.ilm.model.orgmodel.Entity entity) {
		Entity ret = null;
		if (entity != null) {
			ret = new Entity();
			ret.id = entity.id;
			ret.type = entity.type;
			ret.attrs = new HashMap<>(entity.allAttrs);
			takeOver(entity.intAttrs, ret.attrs, null);
			takeOver(entity.floatAttrs, ret.attrs, null);
			takeOver(entity.dateAttrs, ret.attrs, i -> DateTimeFormatter.ISO_INSTANT.format(i));
		}
		return ret;
	}

	// Puts the typed attribute values into the target map, transformed if a transformation is given.
	private static <T> void takeOver(Map<String, T> source, Map<String, Object> target,
	  Function<T, Object> transformation) {
		if (source != null) {
			for (Map.Entry<String, T> attr : source.entrySet()) {
				String attrName = attr.getKey();
				T value = attr.getValue();
				// Without a transformation, the typed object itself (a Long or a Double) replaces
				// the text value under the same name.
				if (transformation == null) {
					target.put(attrName, value);
				} else {
					target.put(attrName, ObjectTools.transformNullSafe(value, transformation));
				}
			}
		}
	}

	/**
	 * Copies the iterator id, the alive time and the closed, snapshot and forward-only flags, then
	 * converts each entity with toRest. A null entity list leaves the REST content unset.
	 */
	public static EntityInitialRemoteIteratorData toRest(
	  de.bellero.ilm.model.orgmodel.EntityInitialRemoteIteratorData rid) {
		EntityInitialRemoteIteratorData ret = null;
		if (rid != null) {
			ret = new EntityInitialRemoteIteratorData();
			ret.iteratorId = rid.iteratorId;
			ret.remAliveTime = rid.remAliveTime;
			ret.closed = rid.closed;
			ret.snapshot = rid.snapshot;
			ret.forwardOnly = rid.forwardOnly;

			List<de.bellero.ilm.model.orgmodel.Entity> entities = rid.getContentAbstract();
			if (entities != null) {
				ret.setContentAbstract(CollectionTools.transformList(entities, Transformation::toRest));
			}
		}
		return ret;
	}

}
