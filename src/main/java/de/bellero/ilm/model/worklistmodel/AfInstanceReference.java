package de.bellero.ilm.model.worklistmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeResolver;

import de.bellero.ilm.util.jackson.MostCommonTypeResolverBuilder;

import java.net.URI;
import java.util.List;
import java.util.UUID;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Represents a reference to an BelleRo instance.
 */
@XmlType(name ="AfInstanceReference")
@XmlSeeAlso({ AfEbpReference.class })
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonTypeResolver(MostCommonTypeResolverBuilder.class)
@JsonSubTypes({@JsonSubTypes.Type(AfEbpReference.class) })
public class AfInstanceReference extends ActivityReference
{
	// All four fields are required non-null. executionManagerUris may still be empty to mean no
	// particular ExecutionManager, and its elements must be non-null. Deduction chooses
	// AfEbpReference over this class when that class's additional properties are present.
	private static final long serialVersionUID = 1L;

	/**
	 * The instance ID (BelleRo ID of the process instance to which the activity instance belongs). <br>
	 * <br>
	 * This is the ID of the current process instance. Note that in contrast to that {@link #instanceLogId}
	 * contains the ID of the original process instance (just for informational purposes) if the instance is a
	 * copy of an original instance.
	 */
	@NotNull
	@XmlElement(required = true)
	public UUID instanceId;

	/**
	 * The instance log ID, i.e. the BelleRo ID of the original process instance to which the activity instance
	 * belongs. The ID will be set for both, the original process instance and for its copies.
	 */
	@NotNull
	@XmlElement(required = true)
	public UUID instanceLogId; 
		
	/**
	 * The template ID of the template to which the activity belongs.
	 */
	@NotNull
	@XmlElement(required = true)
	public UUID baseTemplateId;
	
	/**
	 * The URIs of the ExecutionManagers that this reference can be used on. Can be empty if the 
	 * reference does not specify on which ExecutionManager it should be used
	 * or a list of {@link URI}s otherwise.
	 * 
	 * <p>
	 * Note that unmanaged activities and user tasks are normally only associated with a single exec. mgr.,
	 * while the list of exec. mgr. for managed activities might contain several entries.
	 * </p>
	 */
	@NotNull
	@XmlElement(required = true)
	public List<@NotNull URI> executionManagerUris;
	
}
