package de.bellero.ilm.model.worklistmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import java.util.UUID;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Reference to a {@link Group Group}.
 */
@XmlType(name = "GroupReference")
@XmlSeeAlso(value = {})
@JsonSubTypes(value = {})
public class GroupReference extends ActivityReference {

	// groupId and groupName are required both by Bean Validation and by the XML schema.
	// groupExecutionContext is optional.
	private static final long serialVersionUID = 1L;

	/** Group ID */
	@NotNull
	@XmlElement(required = true)
	public UUID groupId;

	/** Group name */
	@NotNull
	@XmlElement(required = true)
	public String groupName;

	/**
	 * Reference to the calling Block or Subprocess and the corresponding execution
	 * context
	 */
	public String groupExecutionContext;

}
