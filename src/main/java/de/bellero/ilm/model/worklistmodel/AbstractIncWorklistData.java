/*
 * Abstract serializable base for incremental worklist data, generic in its item type. It carries a
 * worklist UUID, a required remaining alive time and a required closed flag. subClass is set per
 * instance to the runtime class's simple name, so a subclass AdminWorklist reports
 * "AdminWorklist". Each subclass supplies its items through the abstract flat getter and setter.
 * These are hidden from XML and JSON so that only the subclass's own list field is serialized, and
 * validation still cascades into each item.
 */
package de.bellero.ilm.model.worklistmodel;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Object representation of an {@link de.bellero.adept2.model.worklistmodel.AbstractIncWorklistData
 * AbstractIncWorklistData}.
 */
public abstract class AbstractIncWorklistData<T extends WorklistItem> implements Serializable {

	private static final long serialVersionUID = 1L;

	/** filled automatically with the {@link #getClass()}'s {@link Class#getSimpleName()} */
	@Size(min = 1)
	public String subClass = this.getClass().getSimpleName();

	/**
	 * @see de.bellero.adept2.model.worklistmodel.AbstractIncWorklistData#getWorklistId()
	 */
	public UUID incWlId;

	/**
	 * @see de.bellero.adept2.model.worklistmodel.AbstractIncWorklistData#getRemAliveTime()
	 */
	@NotNull
	@XmlElement(required = true)
	public Long remAliveTime;

	/**
	 * @see de.bellero.adept2.model.worklistmodel.AbstractIncWorklistData#isClosed()
	 */
	@NotNull
	@XmlElement(required = true)
	public Boolean closed;

	/**
	 * Returns the contained items as a simple list.
	 * @return The contained {@link WorklistItem} instances, or <code>null</code>
	 */
	@XmlTransient
	@JsonIgnore
	public abstract List<@Valid T> getItemsFlatAbstract();

	/**
	 * Sets the {@link #getItemsFlatAbstract() contained items} list to the specified list.
	 * @param itemsFlat A list of the contained items, or <code>null</code>
	 */
	@XmlTransient
	@JsonIgnore
	public abstract void setItemsFlatAbstract(List<@Valid T> itemsFlat);
}
