package de.bellero.ilm.model.worklistmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeResolver;

import de.bellero.ilm.model.common.ExecutionControlPropertiesFilter;
import de.bellero.ilm.model.filter.IntegerFilter;
import de.bellero.ilm.model.globals.EbpTypeFilter;
import de.bellero.ilm.util.CollectionUriFilter;
import de.bellero.ilm.util.jackson.MostCommonTypeResolverBuilder;

import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * represents selection filter for EBP references in the ILM.
 */
@XmlType(name = "AfEbpReferenceSelection")
@XmlSeeAlso(AfActivityReferenceSelection.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonTypeResolver(MostCommonTypeResolverBuilder.class)
@JsonSubTypes({ @JsonSubTypes.Type(AfActivityReferenceSelection.class) })
public class AfEbpReferenceSelection extends AfInstanceReferenceSelection {

	// Middle level of the selection hierarchy. Deduction resolves to this class when the JSON
	// contains its own properties (type, nodeId, nodeIteration, runtimeManagerUris,
	// execControlProps) but none of AfActivityReferenceSelection's. Each level lists only its
	// direct subclass, so a new subclass has to be added to both annotations above.
	private static final long serialVersionUID = 1L;

	/** Type of the referenced EBP instance  */
	public EbpTypeFilter type;
	
	/**
	 * The node ID in the BelleRo instance, if the task refers to an "ActivityInstance" 
	 * (or BlockInstance) in BelleRo. This node ID identifies the referred activity (or block) 
	 * in the (selected) template from which the instance was instantiated.
	 */
	public IntegerFilter nodeId;
	
	/**
	 * The node iteration ID in the BelleRo instance, if the task refers to an "ActivityInstance" 
	 * (or BlockInstance) in BelleRo. This node iteration ID identifies the referred activity (or block) 
	 * in the iteration in the referenced BelleRo process instance.
	 */
	public IntegerFilter nodeIteration;
	
	/**
	 * Contains the URIs for the Runtime Manager that should be able to resolve this reference (if not {@code null}).
	 * Typically this is only set if no {@link ExecutionManager} URI is given which runs the BelleRo Instance, e.g. 
	 * when directly referencing Smart Activity Instances.
	 */
	public CollectionUriFilter runtimeManagerUris;

	/**
	 * The execution control properties of the activity. The resume times of the properties might only
	 * be an approximation if the execution manager is not reachable.
	 */
	public ExecutionControlPropertiesFilter execControlProps;
	
}
