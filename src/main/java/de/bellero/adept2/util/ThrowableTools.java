package de.bellero.adept2.util;

import java.util.Collection;

/**
 * Tools related to be used with exceptions. This includes merging multiple exceptions into a single one to deliver multiple
 * exceptions as single result.
 */
public class ThrowableTools {

	/**
	 * Merges all throwables in the passed collection into a single exception. The exception selection is generic and
	 * it uses first an {@link Error} if present, then the first exception that is no {@link RuntimeException} if present,
	 * and then the first {@link RuntimeException}. Any other exception becomes suppressed
	 * ({@link Throwable#addSuppressed(Throwable)}).
	 *
	 * @param throwables
	 *            Throwables to be merged into one exception preferring {@link Error} and checked exceptions
	 *
	 * @return One exception containing all the other as suppressed ones
	 */
	public static Throwable merge(Collection<Throwable> throwables) {
		Throwable critical = null;

		// The first Error wins at once. Otherwise the first checked exception (a plain Throwable
		// counts as checked) replaces an earlier RuntimeException but not another checked one. An
		// empty collection yields null.
		for (Throwable t : throwables) {
			if (t instanceof Error) {
				critical = t;
				break;
			} else if (t instanceof RuntimeException) {
				if (critical == null) {
					critical = t;
				}
			} else if (critical == null || critical instanceof RuntimeException) {
				critical = t;
			}
		}

		return merge(critical, throwables);
	}

	/**
	 * Merges all throwables in the passed collection into a single exception that is returned as result.
	 *
	 * @param <T>
	 *            the type of the exception to return
	 * @param selected
	 *            the throwable that becomes returned as a result
	 * @param throwables
	 *            the collection of throwables that are merged into a single one; must contain the <code>selected</code> exception
	 *
	 * @return the given selected that is returned as a result but now all other exceptions of the <code>throwables</code>
	 *         collection are suppressed by this exceptions ({@link Throwable#addSuppressed(Throwable)})
	 */
	public static <T extends Throwable> T merge(T selected, Collection<Throwable> throwables) {
		for (Throwable t : throwables) {
			// The identity check keeps selected from being added to itself, which addSuppressed
			// rejects with IllegalArgumentException.
			if (selected != t) {
				selected.addSuppressed(t);
			}
		}
		return selected;
	}

}
