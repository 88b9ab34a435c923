package de.bellero.adept2.core.client;

import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.util.HashCalc;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * An internal implementation of {@link ClientSessionFactory} that decorates
 * another {@link ClientSessionFactory} and adds additional session attributes.
 *
 */
public class AddAttrSessionFactory implements ClientSessionFactory {

	private static final long serialVersionUID = 8262597470226918785L;

	// the ClientSessionFactory we decorate
	private final ClientSessionFactory csf;

	// the additional HashMap we have to add to the attributes in the session token
	private final HashMap<String,String> addAttr;

	/**
	 * Create a new {@link ClientSessionFactory} by wrapping another factory and
	 * adding extra data to the session attributes.
	 * @param csf factory that provides session tokens to be decorated
	 * @param additionalAttributes additional set of attributes
	 */
	public AddAttrSessionFactory(ClientSessionFactory csf, Map<String,String> additionalAttributes) {
		this.csf = csf;
		// Copied so that later changes to the caller's map do not reach this factory. A null map
		// throws a NullPointerException here.
		this.addAttr = new HashMap<>(additionalAttributes);
	}

	@Override
	public RichAgent getAuthenticatedAgent() {
		return this.csf.getAuthenticatedAgent();
	}

	@Override
	public void setClientURIs(URI[] clientURIs) {
		this.csf.setClientURIs(clientURIs);
	}

	@Override
	public SessionToken getSessionToken(URI[] callingComponent) {
		return this.csf.getSessionToken(callingComponent, addAttr);
	}

	@Override
	public SessionToken getSessionToken(URI[] callingComponent, Map<String,String> additionalAttributes) {
		// Built fresh on each call so addAttr is never modified. On a duplicate key the caller's
		// value replaces this factory's value.
		Map<String,String> complAttr = new HashMap<String,String>(this.addAttr);
		if (additionalAttributes != null) {
			complAttr.putAll(additionalAttributes);
		}
		return this.csf.getSessionToken(callingComponent, complAttr);
	}

	@Override
	public SessionToken getSessionToken() {
		return this.csf.getSessionToken(addAttr);
	}

	@Override
	public SessionToken getSessionToken(Map<String,String> additionalAttributes) {
		Map<String,String> complAttr = new HashMap<String,String>(this.addAttr);
		if (additionalAttributes != null) {
			complAttr.putAll(additionalAttributes);
		}
		return this.csf.getSessionToken(complAttr);
	}

	public boolean subEquals(Object obj) {
		// Requires the exact same class, so a subclass instance never equals this one.
		boolean ret = (obj != null) && (getClass().equals(obj.getClass()));
		if(!ret){
			return ret;
		}
		AddAttrSessionFactory other = (AddAttrSessionFactory) obj;

		ret &= HashCalc.equals(this.csf, other.csf);
		ret &= HashCalc.equals(addAttr, other.addAttr);

		return ret;
	}

	public int subHashCode() {
		// Uses the same fields as subEquals, so instances that subEquals treats as equal get the
		// same hash.
		HashCalc hash = new HashCalc(getClass());

		hash.feed( this.csf );
		hash.feed( addAttr );

		return hash.hashCode();
	}

}
