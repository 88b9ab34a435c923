/*
 * Pairs a clipboard payload with its Class, so a receiver can check or cast the object's type
 * after transfer. Both fields are final and set once in the constructor.
 */
package de.bellero.adept2.ui.dnd;

import java.io.Serializable;

/**
 * An object on the clipboard together with its type, transferred by {@link CPObjectTransfer}. The
 * object must be serialisable.
 *
 * @param <T>
 *            the type of the object
 */
public class ClipboardObject<T> implements Serializable {

	private static final long serialVersionUID = 3710251262189264617L;

	private final T object;

	private final Class<T> type;

	public ClipboardObject(T object, Class<T> type) {
		this.object = object;
		this.type = type;
	}

	public T getObject() {
		return object;
	}

	public Class<T> getType() {
		return type;
	}
}
