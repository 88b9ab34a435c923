/*
 * Makes a Triple serialisable although Triple itself is not. Serialisation writes the three values
 * by hand. Deserialisation first runs Triple's protected no-argument constructor, and readObject
 * then assigns the values in the order writeObject wrote them.
 */
package de.bellero.adept2.util.types;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * {@link Triple} that can be serialised. It is serialisable only if all values are (or are {@code null}).
 */
public class SerialisableTriple<A, B, C> extends Triple<A, B, C> implements Serializable {

	private static final long serialVersionUID = 1L;

	public SerialisableTriple(A first, B second, C third) {
		super(first, second, third);
	}

	/**
	 * defaultWriteObject writes none of the values, because they live in the superclass, which is
	 * not serialisable.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		out.writeObject(first);
		out.writeObject(second);
		out.writeObject(third);
	}

	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		first = (A) in.readObject();
		second = (B) in.readObject();
		third = (C) in.readObject();
	}
}
