package de.bellero.adept2.model.communication.webservice;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Locale;

/**
 * Indicates the minimum {@link ApiLevel.Level api level} needed to access the method that is
 * annotated with this annotation.<br/>
 * If used on a class, child classes inherit the level automatically. Individual methods can
 * however override the level of the class.
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface ApiLevel {

	/**
	 * The API Level Levels.
	 */
	public enum Level {
		/** The basic API Level. */
		BASIC(0),
		/** The plus API Level. */
		PLUS(1),
		/** The advanced API Level. */
		ADVANCED(2),
		/** The expert API Level. */
		EXPERT(3),
		/** The full API Level. */
		FULL(4);

		/**
		 * The values 0 to 4 follow declaration order, and fromString maps the same numbers.
		 */
		private final int level;

		Level(int level) {
			this.level = level;
		}

		/**
		 * Returns the level as int.
		 *
		 * @return the int value of this level.
		 */
		public int intValue() {
			return this.level;
		}

		/**
		 * Creates the API Level from the given name. This name may either be the name or the int
		 * value. Not case sensitive.
		 *
		 * @param s
		 *          The representation of the API Level.
		 * @return The API Level or null, if it was not found.
		 */
		public static Level fromString(String s) {
			Level ret = null;
			if (s != null) {
				try {
					// try int value
					switch (Integer.parseInt(s)) {
					case 0:
						ret = BASIC;
						break;
					case 1:
						ret = PLUS;
						break;
					case 2:
						ret = ADVANCED;
						break;
					case 3:
						ret = EXPERT;
						break;
					case 4:
						ret = FULL;
						break;
					default:
						break;
					}
				} catch (NumberFormatException nfe) {
					// try names
					s = s.toUpperCase(Locale.ENGLISH);
					if (BASIC.name().equals(s))
						ret = BASIC;
					else if (PLUS.name().equals(s))
						ret = PLUS;
					else if (ADVANCED.name().equals(s))
						ret = ADVANCED;
					else if (EXPERT.name().equals(s))
						ret = EXPERT;
					else if (FULL.name().equals(s))
						ret = FULL;
				}
			}

			// Null for null input, for an unknown name and for an out-of-range number.
			return ret;
		}
	}

	/**
	 * The default api level is {@link Level#BASIC}
	 */
	public static final Level DEFAULT_API_LEVEL = Level.BASIC;

	/**
	 * The api level. The default is {@link Level#BASIC}.
	 *
	 * @return The api level.
	 */
	public Level value() default Level.BASIC;

}
