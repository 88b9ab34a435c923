package de.bellero.ilm.model.orgmodel;

import java.io.Serializable;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.PositiveOrZero;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The result/report of checking (org model) data against the org policies, consisting of an overall result and the single
 * entries.
 */
@XmlType(name = "OrgPolicyReport")
public class OrgPolicyReport implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * The engine's result type is used directly, with no ILM-specific mapping.
	 */
	@NotNull
	@XmlElement(required = true)
	public de.bellero.adept2.model.orgmodel.OrgPolicyReport.ResultType overallResult;
	
	/** The details including range(s) (possibly empty) */
	public List<@NotNull @Valid Entry> entries;
	
	@XmlType(name = "Entry")
	public static class Entry implements Serializable
	{
		private static final long serialVersionUID = 1L;
		
		@NotNull
		@XmlElement(required = true)
		public de.bellero.adept2.model.orgmodel.OrgPolicyReport.ResultType resultType;
		
		/** The description. */
		@NotNull
		@XmlElement(required = true)
		public String desc;
		
		/** The position of the problem based on a relative position of the original string. */
		@NotNull
		@XmlElement(required = true)
		public List<@Valid Range> ranges;
	}
	
	/**
	 * Both columns are zero or greater; these constraints do not relate beginColumn to endColumn.
	 */
	@XmlType(name = "Range")
	public static class Range implements Serializable
	{
		private static final long serialVersionUID = 1L;
		
		@NotNull
		@XmlElement(required = true)
		@PositiveOrZero
		public Integer beginColumn;
		
		@NotNull
		@XmlElement(required = true)
		@PositiveOrZero
		public Integer endColumn;
	}
}
