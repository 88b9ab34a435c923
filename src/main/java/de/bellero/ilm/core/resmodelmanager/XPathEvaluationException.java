package de.bellero.ilm.core.resmodelmanager;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.ilm.util.IlmException;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * The ILM version of a {@link de.bellero.adept2.core.resmodelmanager.XPathEvaluationException}.
 */
@XmlType(name="XPathEvaluationException")
@XmlSeeAlso({})
@JsonSubTypes({})
public class XPathEvaluationException extends IlmException {
	private static final long serialVersionUID = 1L;
	
	@XmlElement(required=true)
	@NotNull
	public String xpath;
	
	/** Default constructor. */
	public XPathEvaluationException() {
		// Leaves xpath null even though it is required. JAXB needs a no-argument constructor and
		// fills the fields afterwards.
		super();
	}

	/**
	 * Creates a new, fully initialised instance of the respective ILM exception from an AdeptFlex
	 * one.
	 * @param xee The AdeptFlex exception to be wrapped.
	 */
	public XPathEvaluationException(@NotNull de.bellero.adept2.core.resmodelmanager.XPathEvaluationException xee) {
		super(xee);
		// Copies the expression so it can be transferred without the AdeptFlex exception type.
		xpath = xee.getXpath();
	}

}
