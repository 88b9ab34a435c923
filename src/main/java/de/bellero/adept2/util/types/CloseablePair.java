/*
 * Lets a pair of resources be closed together. close walks over the first value and then the
 * second and closes each one that is AutoCloseable, skipping null and other values. A checked
 * failure of the first close is held back until the second close has been tried.
 */
package de.bellero.adept2.util.types;

import java.io.Closeable;
import java.io.IOException;

/**
 * {@link Pair} to be used as resource: closing it closes each of its values that is {@link AutoCloseable},
 * first the first, then the second one (also if closing the first one failed).
 */
public class CloseablePair<A, B> extends Pair<A, B> implements Closeable {

	public CloseablePair(A first, B second) {
		super(first, second);
	}

	@Override
	public void close() throws IOException {
		IOException ex = null;
		for (Object o : new Object[] { first, second }) {
			if (o instanceof AutoCloseable) {
				try {
					((AutoCloseable) o).close();
				} catch (IOException e) {
					ex = addTo(ex, e);
				} catch (RuntimeException e) {
					throw e;
				} catch (Exception e) {
					// Checked exceptions other than IOException are wrapped so that close keeps
					// its IOException signature.
					ex = addTo(ex, new IOException(e));
				}
			}
		}
		if (ex != null) {
			throw ex;
		}
	}

	private static IOException addTo(IOException ex, IOException e) {
		// The first failure is the one thrown and later ones are attached to it as suppressed; if
		// both values fail, the first's exception carries the second's.
		if (ex == null) {
			return e;
		}
		ex.addSuppressed(e);
		return ex;
	}
}
