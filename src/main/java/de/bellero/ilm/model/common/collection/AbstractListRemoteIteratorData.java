package de.bellero.ilm.model.common.collection;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.bellero.ilm.model.common.AbstractRemoteIteratorData;

import java.util.List;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Abstract base class used for the {@link RemoteIteratorHandler}
 * 
 * @param <T>
 *            The list entry data type
 */
public abstract class AbstractListRemoteIteratorData<T> extends AbstractRemoteIteratorData {

	private static final long serialVersionUID = 1L;

	/**
	 * Both annotations keep this generic accessor out of the XML and JSON forms, so it adds no
	 * property of its own when serialized.
	 */
	@XmlTransient
	@JsonIgnore
	public abstract List<@Valid T> getContentAbstract();

	public abstract void setContentAbstract(List<@Valid T> content);
}
