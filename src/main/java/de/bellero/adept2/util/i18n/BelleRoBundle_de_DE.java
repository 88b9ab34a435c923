package de.bellero.adept2.util.i18n;

import nl.pelnemex.LocalPublicHolidays_de_DE;
import nl.pelnemex.PublicHolidays;

/** The ResouceBundle provides public holidays that actually are
 * implemented by {@link LocalPublicHolidays_de_DE}.
 */
@Deprecated
public class BelleRoBundle_de_DE extends BelleRoBundle {

	/**
	 * The superclass constructor runs first, so this overwrites its entry under the same key.
	 */
	public BelleRoBundle_de_DE() {
		// Replaces the default public holidays.
		i18nClasses.put( PublicHolidays.class.getCanonicalName(), LocalPublicHolidays_de_DE.class );
	}
}
