package de.bellero.adept2.util.i18n;

import nl.pelnemex.LocalPublicHolidays_de_DE_BW;
import nl.pelnemex.PublicHolidays;

/** The ResouceBundle provides public holidays that actually are
 * implemented by {@link LocalPublicHolidays_de_DE_BW}.
 */
@Deprecated
public class BelleRoBundle_de_DE_BW extends BelleRoBundle {

	/**
	 * This overwrites the entry the superclass constructor put under the same key.
	 */
	public BelleRoBundle_de_DE_BW() {
		// Replaces the default public holidays.
		i18nClasses.put( PublicHolidays.class.getCanonicalName(), LocalPublicHolidays_de_DE_BW.class );
	}
}
