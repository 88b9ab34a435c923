/*
 * Mirrors a lock conflict from the adept2 lock exception as an IlmException whose fields are plain
 * strings, so it can be mapped to XML and JSON; the copying constructor fills them, the
 * no-argument one leaves them null.
 */
package de.bellero.ilm.util;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.adept2.util.ObjectTools;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "LockException")
@XmlSeeAlso({})
@JsonSubTypes({})
public class LockException extends IlmException {
	private static final long serialVersionUID = 1L;

	@NotNull
	@XmlElement(required = true)
	public String lockedObject;

	public String lockOwner;

	@NotEmpty
	@XmlElement(required = true)
	public String lockType;

	public LockException() {
		/*
		 * Default constructor for JAXB etc.
		 */
	}

	public LockException(@NotNull de.bellero.adept2.util.LockException le) {
		super(le);
		// Locked object and owner are stored as their toString text, not as the objects
		// themselves.
		this.lockedObject = le.getLockedObject().toString();
		this.lockOwner = ObjectTools.transformNullSafe(le.getLockOwner(), o -> o.toString());
		this.lockType = le.getLockType();
	}

}
