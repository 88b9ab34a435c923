package de.bellero.ilm.model.worklistmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.ilm.model.filter.StringFilter;
import de.bellero.ilm.util.UuidFilter;

import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/** Selection of group references */
@XmlType(name = "GroupReferenceSelection")
@XmlSeeAlso(value = {})
@JsonSubTypes(value = {})
public class GroupReferenceSelection extends ActivityReferenceFilter.ActivityReferenceSelection {

	// Adds optional filters for the three group fields to those inherited from
	// ActivityReferenceSelection. Any of them may be null.
	private static final long serialVersionUID = 1L;

	/** Filter for the ID of the Group */
	public UuidFilter groupId;

	/** Filter for the name of the Group */
	public StringFilter groupName;

	/** Filter for the Group execution context */
	public StringFilter groupExecutionContext;

}
