package de.bellero.ilm.model.datamanagement;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeResolver;

import de.bellero.ilm.util.jackson.MostCommonTypeResolverBuilder;

import java.util.UUID;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/** Superclass of all Classes that handle data in the context of an activity. It holds all information needed to identify the instance and the node this connection refers to. */
@XmlType(name = "ActivityDataContainer")
@XmlSeeAlso({ ReadingDataContainer.class, WritingDataContainer.class })
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonTypeResolver(MostCommonTypeResolverBuilder.class)
@JsonSubTypes({ @JsonSubTypes.Type(ReadingDataContainer.class), @JsonSubTypes.Type(WritingDataContainer.class) })
public abstract class ActivityDataContainer extends DataContainer
	{

	// Jackson picks the concrete subtype from the properties present. Reading and writing
	// containers differ only in their own fields, so each subclass needs at least one property the
	// other lacks.
	private static final long serialVersionUID = 1L;

	/** Is the ActivityDataContainer to be treated as read only? @see de.bellero.adept2.model.datamanagement.DataContainer#isReadOnly() */
	@NotNull
	@XmlElement(required = true)
	public Boolean				readOnly;

	/** ID of the process instance this container is related to. */
	@NotNull
	@XmlElement(required = true)
	public UUID					instanceId;

	/** ID of the node this container is related to. */
	@NotNull
	@XmlElement(required = true)
	public Integer				nodeId;

	/** IterationID of the node this container is related to. */
	@NotNull
	@XmlElement(required = true)
	public Integer				nodeIteration;

	}
