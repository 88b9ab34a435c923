/*
 * Converts org model data between the adept2 model classes and this package's ILM classes. Entity
 * types map across by enum constant name. Entities go towards adept2 by walking the attribute
 * metadata and reading each attribute from the map that matches its data type. They come back by
 * walking the entity's attribute names, putting a string form of each into allAttrs and typed
 * values into per-type maps. Policy reports and password estimations convert only towards ILM,
 * field by field.
 */
package de.bellero.ilm.model.orgmodel;

import de.bellero.adept2.core.orgmodelmanager.AttributeMetaData;
import de.bellero.adept2.core.orgmodelmanager.OrgModelException;
import de.bellero.adept2.model.orgmodel.DataType;
import de.bellero.adept2.model.orgmodel.PasswordStrength;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.CollectionTools;
import de.bellero.adept2.util.types.Pair;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

public class Transformation
{
	/**
	 * Matches by constant name, so valueOf throws IllegalArgumentException if the other enum lacks
	 * that name.
	 */
	public static EntityType toIlm(de.bellero.adept2.model.orgmodel.EntityType type)
	{
		return EntityType.valueOf(type.name());
	}
	
	public static de.bellero.adept2.model.orgmodel.EntityType fromIlm(EntityType type)
	{
		return de.bellero.adept2.model.orgmodel.EntityType.valueOf(type.name());
	}
	
	public static de.bellero.adept2.model.orgmodel.Entity fromIlm(TransientEntity entity, AttributeMetaData amd)
	{
		de.bellero.adept2.model.orgmodel.Entity ret = new de.bellero.adept2.model.orgmodel.Entity(fromIlm(entity.type), amd.getCount());
		return fillEntity(entity, amd, ret);
	}
	
	/**
	 * The id is set first; fillEntity overwrites it only if the metadata lists an INTEGER
	 * attribute "id" that also appears in intAttrs.
	 */
	public static de.bellero.adept2.model.orgmodel.Entity fromIlm(Entity entity, AttributeMetaData amd)
	{
		de.bellero.adept2.model.orgmodel.Entity ret = new de.bellero.adept2.model.orgmodel.Entity(fromIlm(entity.type), amd.getCount());
		ret.setInteger("id", entity.id);
		return fillEntity(entity, amd, ret);
	}
	
	/**
	 * Attributes missing from the matching map are left untouched on ret, while a key present with
	 * a null value becomes an explicit null. INTEGER, FLOAT and TIMESTAMP read only their typed
	 * maps, so a value given only as a string in allAttrs is not applied for those types.
	 */
	protected static de.bellero.adept2.model.orgmodel.Entity fillEntity(TransientEntity entity, AttributeMetaData amd,
		de.bellero.adept2.model.orgmodel.Entity ret)
	{
		for (AttributeMetaData.MetaDataElement attr : amd)
		{
			String attrName = attr.getName();
			DataType dt = attr.getDataType();
			switch (dt)
			{
				case NULL:
					ret.setNull(attrName);
					break;
				case INTEGER:
					if (entity.intAttrs != null && entity.intAttrs.containsKey(attrName))
					{
						Long value = entity.intAttrs.get(attrName);
						if (value != null)
						{
							ret.setInteger(attrName, value);
						}
						else
						{
							ret.setNull(attrName);
						}
					}
					break;
				case FLOAT:
					if (entity.floatAttrs != null && entity.floatAttrs.containsKey(attrName))
					{
						Double value = entity.floatAttrs.get(attrName);
						if (value != null)
						{
							ret.setFloat(attrName, value);
						}
						else
						{
							ret.setNull(attrName);
						}
					}
					break;
				case STRING:
					if (entity.allAttrs != null && entity.allAttrs.containsKey(attrName))
					{
						String value = entity.allAttrs.get(attrName);
						if (value != null)
						{
							ret.setString(attrName, value);
						}
						else
						{
							ret.setNull(attrName);
						}
					}
					break;
				case TIMESTAMP:
					if (entity.dateAttrs != null && entity.dateAttrs.containsKey(attrName))
					{
						Instant value = entity.dateAttrs.get(attrName);
						if (value != null)
						{
							// Converting to Date keeps millisecond precision only, so any finer
							// fraction of the Instant is dropped.
							ret.setDate(attrName, new Date(value.toEpochMilli()));
						}
						else
						{
							ret.setNull(attrName);
						}
					}
					break;
				// Any data type without its own case aborts the whole conversion with an
				// OrgModelException.
				default:
					String msg = "'%1$s' is no valid data type for the entity attribute '%2$s'.";
					msg = String.format(msg, dt, attrName);
					throw new OrgModelException(msg);
			}
		}
		return ret;
	}
	
	public static Entity toIlm(de.bellero.adept2.model.orgmodel.Entity entity, AttributeMetaData amd) throws OrgModelException
	{
		Entity ret = new Entity();
		// If the attribute names include "id", fillEntity also copies it into allAttrs and
		// intAttrs.
		ret.id = entity.getInteger("id");
		return fillEntity(entity, amd, ret);
	}
	
	/**
	 * Returns null unchanged when ret is null; otherwise fills type and attributes in place and
	 * returns the same instance.
	 */
	protected static <I extends TransientEntity> I fillEntity(de.bellero.adept2.model.orgmodel.Entity entity, AttributeMetaData amd, I ret)
		throws OrgModelException
	{
		
		if (ret != null)
		{
			ret.type = toIlm(entity.getType());
			ret.allAttrs = new HashMap<>(entity.getAttributeCount());
			// Type-specific values in addition to the string values in 'allAttrs'.
			Map<String, Long> intAttrs = new HashMap<>(entity.getAttributeCount());
			Map<String, Double> floatAttrs = new HashMap<>(entity.getAttributeCount());
			Map<String, Instant> dateAttrs = new HashMap<>(entity.getAttributeCount());
			for (String attrName : entity.getAttributeNames())
			{
				// Every attribute of the entity needs metadata; a name the metadata does not know
				// throws instead of being skipped.
				DataType dt = Optional.ofNullable(amd.get(attrName)).map(md -> md.getDataType()).orElse(null);
				if (dt == null)
				{
					String msg = "The data type of attribute '%1$s' of a %2$s entity is not provided.";
					msg = String.format(msg, attrName, entity.getType());
					throw new OrgModelException(msg);
				}
				switch (dt)
				{
					case NULL:
						ret.allAttrs.put(attrName, null);
						break;
					case STRING:
						if (entity.isNull(attrName))
						{
							ret.allAttrs.put(attrName, null);
						}
						else
						{
							String value = entity.getString(attrName);
							ret.allAttrs.put(attrName, value);
						}
						break;
					case INTEGER:
						if (entity.isNull(attrName))
						{
							intAttrs.put(attrName, null);
							ret.allAttrs.put(attrName, null);
						}
						else
						{
							Long value = entity.getInteger(attrName);
							intAttrs.put(attrName, value);
							// allAttrs holds the textual form of the value, for example Long 42
							// becomes "42" and Double 1.5 becomes "1.5".
							ret.allAttrs.put(attrName, value.toString());
						}
						break;
					case FLOAT:
						if (entity.isNull(attrName))
						{
							floatAttrs.put(attrName, null);
							ret.allAttrs.put(attrName, null);
						}
						else
						{
							Double value = entity.getFloat(attrName);
							floatAttrs.put(attrName, value);
							ret.allAttrs.put(attrName, value.toString());
						}
						break;
					case TIMESTAMP:
						if (entity.isNull(attrName))
						{
							dateAttrs.put(attrName, null);
							ret.allAttrs.put(attrName, null);
						}
						else
						{
							Instant value = entity.getDate(attrName).toInstant();
							dateAttrs.put(attrName, value);
							// Timestamps are stored as ISO-8601 instant text in UTC alongside the
							// Instant itself.
							ret.allAttrs.put(attrName, DateTimeFormatter.ISO_INSTANT.format(value));
						}
						break;
					default:
						String msg = "'%1$s' is no valid data type for the entity attribute '%2$s' ('%3$s').";
						msg = String.format(msg, dt, attrName, entity.get(attrName));
						throw new OrgModelException(msg);
				}
			}
			// Don't write empty maps which are no longer needed.
			if (!intAttrs.isEmpty())
			{
				ret.intAttrs = intAttrs;
			}
			if (!floatAttrs.isEmpty())
			{
				ret.floatAttrs = floatAttrs;
			}
			if (!dateAttrs.isEmpty())
			{
				ret.dateAttrs = dateAttrs;
			}
			return ret;
		}
		// Only reached when ret is null.
		return ret;
	}
	
	public static OrgPolicyReport toIlm(de.bellero.adept2.model.orgmodel.OrgPolicyReport opr)
	{
		OrgPolicyReport ret = new OrgPolicyReport();
		ret.overallResult = opr.getOverallResult();
		// The method reference resolves to the Entry overload, converting each entry along with
		// its ranges.
		ret.entries = CollectionTools.transformList(ArrayTools.toList(opr.getEntries()), Transformation::toIlm);
		return ret;
	}
	
	public static OrgPolicyReport.Entry toIlm(de.bellero.adept2.model.orgmodel.OrgPolicyReport.Entry e)
	{
		OrgPolicyReport.Entry ret = new OrgPolicyReport.Entry();
		ret.resultType = e.getResultType();
		ret.desc = e.getDescription();
		ret.ranges = CollectionTools.transformList(ArrayTools.toList(e.getRanges()), Transformation::toIlm);
		return ret;
	}
	
	public static OrgPolicyReport.Range toIlm(de.bellero.adept2.model.orgmodel.OrgPolicyReport.Range r)
	{
		OrgPolicyReport.Range ret = new OrgPolicyReport.Range();
		ret.beginColumn = r.getBeginColumn();
		ret.endColumn = r.getEndColumn();
		return ret;
	}
	
	public static PasswordEstimation toIlm(Pair<PasswordStrength.PasswordQuality, PasswordStrength> pair)
	{
		PasswordEstimation ret = new PasswordEstimation();
		ret.quality = pair.getFirst();
		PasswordStrength ps = pair.getSecond();
		// Without PasswordStrength details, only quality is set and score, guesses, problem and
		// suggestions stay null.
		if (ps != null)
		{
			ret.score = ps.getScore();
			ret.guesses = ps.getGuesses();
			ret.problem = ps.getProblem();
			ret.suggestions = CollectionTools.transformList(ps.getSuggestions(), Function.identity());
		}
		return ret;
	}
}
