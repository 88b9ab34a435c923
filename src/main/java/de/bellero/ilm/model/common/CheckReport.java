/*
 * ILM model of a check report. It holds an overall result, a base URI, a language tag and numbered
 * entries, each with a check ID, result type, message, affected element URIs and localised
 * messages. Jackson chooses the concrete class by deduction from the properties present, with
 * ChangeReport registered as the subtype.
 */
package de.bellero.ilm.model.common;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeResolver;

import de.bellero.adept2.model.processmodel.ChangeReport;
import de.bellero.ilm.util.jackson.MostCommonTypeResolverBuilder;

import java.io.Serializable;
import java.net.URI;
import java.util.List;
import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * The ILM counterpart of the AdeptFlex/BelleRo BPM Suite <code>CheckReport</code>.
 */
@XmlType(name="CheckReport")
@XmlSeeAlso({ChangeReport.class})
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonTypeResolver(MostCommonTypeResolverBuilder.class)
@JsonSubTypes({
	@JsonSubTypes.Type(ChangeReport.class),
})
public class CheckReport implements Serializable {
	private static final long serialVersionUID = 1L;
	
	// Set from the runtime class's simple name, so a ChangeReport instance carries "ChangeReport"
	// here.
	@Size(min = 1) // subclasses present as non-null and non-empty
	public String subClass = getClass().getSimpleName();
	
	@XmlElement(required=true)
	@NotNull
	public de.bellero.adept2.util.CheckReport.ResultType overallResult;
	
	// The list itself may be null, but each entry must be non-null and is validated in depth
	// through @Valid.
	public List<@NotNull @Valid Entry> entries;
	
	/** The base (process) URI of the relation. */
	public URI base;
	
	/**
	 * @see de.bellero.adept2.util.CheckReport
	 */
	@XmlElement(required=true)
	@NotBlank
	public String langTag;
	
	@XmlType(name="Entry")
	public static class Entry implements Serializable {
		private static final long serialVersionUID = 1L;
		
		@XmlElement(required=true)
		@NotNull
		public Integer entryNumber;
		
		@XmlElement(required=true)
		@NotNull
		public String checkId;
		
		@XmlElement(required=true)
		@NotNull
		public de.bellero.adept2.util.CheckReport.ResultType resultType;
		
		@XmlElement(required=true)
		@NotNull
		public String message;
		
		/**
		 * May be null; any listed URI must be non-null.
		 */
		public List<@NotNull URI> affectedElements;
		
		/**
		 * Keys must be non-blank and values non-empty; the wrapping element may be nil.
		 */
		@XmlElementWrapper(nillable=true)
		public Map<@NotBlank String, @NotEmpty String> localisedMessage;
	}

}
