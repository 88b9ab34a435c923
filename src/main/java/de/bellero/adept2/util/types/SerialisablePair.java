/*
 * Makes a pair serialisable even though Pair is not. Default serialisation skips the fields of a
 * non-serialisable superclass, so writeObject writes both values explicitly and readObject reads
 * them back in the same order.
 */
package de.bellero.adept2.util.types;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * {@link Pair} that can be serialised. It is serialisable only if both values are (or are {@code null}).
 *
 * @param <A> the type of the first value
 * @param <B> the type of the second value
 */
public class SerialisablePair<A, B> extends Pair<A, B> implements Serializable {

	private static final long serialVersionUID = 1L;

	public SerialisablePair(A first, B second) {
		super(first, second);
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		out.writeObject(first);
		out.writeObject(second);
	}

	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Must read first and then second, mirroring writeObject. The casts are unchecked, so a
		// value of the wrong type only shows up when it is used.
		in.defaultReadObject();
		first = (A) in.readObject();
		second = (B) in.readObject();
	}
}
