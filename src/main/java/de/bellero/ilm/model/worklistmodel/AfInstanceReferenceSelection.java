package de.bellero.ilm.model.worklistmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeResolver;

import de.bellero.ilm.util.CollectionUriFilter;
import de.bellero.ilm.util.UuidFilter;
import de.bellero.ilm.util.jackson.MostCommonTypeResolverBuilder;

import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/** 
 * superclass for all reference selections used for filtering in the ILM.
 */
@XmlType(name ="AfInstanceReferenceSelection")
@XmlSeeAlso({ AfEbpReferenceSelection.class })
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonTypeResolver(MostCommonTypeResolverBuilder.class)
@JsonSubTypes({@JsonSubTypes.Type(AfEbpReferenceSelection.class) })
public class AfInstanceReferenceSelection extends ActivityReferenceFilter.ActivityReferenceSelection {
	
	// Root of the reference selection hierarchy below ActivityReferenceSelection. Like the other
	// levels, it names only its direct subclass in @XmlSeeAlso and @JsonSubTypes. A new subclass
	// must be registered there, or deduction and JAXB will not know it.
	private static final long serialVersionUID = 1L;

	/**
	 * The instance ID (BelleRo ID of the process instance to which the activity instance belongs).
	 * <br><br>
	 * This is the ID of the current process instance. Note that in contrast to that instanceLogId
	 * contains the ID of the original process instance (just for informational purposes) if the instance is
	 * a copy of an original instance.
	 */
	public UuidFilter instanceId;
	
	/**
	 * The instance log ID, i.e. the BelleRo ID of the original process instance to which the 
	 * activity instance belongs.
	 * The ID will be set for both, the original process instance and for its copies.
	 */
	public UuidFilter instanceLogId;
	
	/**
	 * The template ID of the template to which the activity belongs.
	 */
	public UuidFilter baseTemplateId;
	
	/**
	 * The URIs of the ExecutionManagers that this reference can be used on. Can be empty if 
	 * this selection does not have a constraint on the ExecutionManagers that this reference can be used on, 
	 * or a list of {@link URI}s otherwise.
	 * 
	 * <p>
	 * Note that unmanaged activities and user tasks are normally only associated with a single exec. mgr.,
	 * while the list of exec. mgr. for managed activities might contain several entries.
	 * </p>
	 */
	public CollectionUriFilter executionManagerUris;

}
