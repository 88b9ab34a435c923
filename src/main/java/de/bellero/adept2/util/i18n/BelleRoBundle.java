/*
 * Serves as a resource bundle whose single entry maps the canonical name of PublicHolidays to an
 * implementing class, and each lookup of that entry returns a new instance of the class. Subclass
 * constructors replace the class, so the locale-specific bundle that ResourceBundle picks decides
 * which holiday implementation callers receive. A static helper lists bundle name suffixes for a
 * locale from most to least specific.
 */
package de.bellero.adept2.util.i18n;

import de.bellero.adept2.util.LoggerTools;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.pelnemex.LocalPublicHolidays;
import nl.pelnemex.PublicHolidays;

/** The ResouceBundle provides public holidays that actually are
 * implemented by {@link LocalPublicHolidays}.
 */
@Deprecated
public class BelleRoBundle extends ResourceBundle {

	protected final Logger logger = LoggerTools.getLogger( this );
	/**
	 * Key is a canonical class name and value the class instantiated on lookup; subclass
	 * constructors overwrite the entry put here, which works because this constructor runs before
	 * theirs.
	 */
	protected Map<String, Class<?>> i18nClasses;

	public BelleRoBundle() {
		// This map is not expected to grow large during runtime, hence 1 position.
		i18nClasses = new HashMap<String, Class<?>>(1);
		i18nClasses.put( PublicHolidays.class.getCanonicalName(), LocalPublicHolidays.class );
	}

	@Override
	public Enumeration<String> getKeys() {
		return new Enumeration<String>() {
			int current = 0;
			String[] keys;

			{
				// Keys are copied once when the enumeration is created, so later changes to the
				// map do not affect it.
				keys = i18nClasses.keySet().toArray( new String[i18nClasses.size()] );
			}

			@Override
			public boolean hasMoreElements() {
				if( current < keys.length )
					return true;
				else
					return false;
			}

			@Override
			public String nextElement() {
				return keys[current++];
			}
		};
	}

	@Override
	protected Object handleGetObject( String key ) {
		Object ret = null;
		Class<?> cls = i18nClasses.get( key );
		if( cls != null ) {
			try {
				// Each lookup creates a new object through the no-argument constructor; an unknown
				// key leaves null, which lets ResourceBundle go on to search the parent chain.
				ret = cls.newInstance();
			} catch( InstantiationException ie ) {
				logger.log(
					Level.SEVERE,
					String.format(
						"Can not instantiate i18n-class '%1$s' for '%2$s' since it is not instantiable. Delegating to the parent bundle.",
						cls,
						key ), ie );
				ret = parent.getObject( key );
			} catch( IllegalAccessException iae ) {
				logger.log(
					Level.SEVERE,
					String.format(
						"Can not access the (constructor of) i18n-class'%1$s' for '%2$s'. Delegating to the parentbundle.",
						cls,
						key ), iae );
				ret = parent.getObject( key );
			}
		}
		return ret;
	}

	@Deprecated
	public static List<String> getBundleNames( Locale locale ) {
		List<String> result = new ArrayList<String>( 4 );

		// Suffixes are added from most to least specific; for example de_DE_BW yields de_DE_BW,
		// de_DE, de, and then the root locale's name.
		boolean languageSet = (locale.getLanguage().length() != 0);
		boolean countrySet = (locale.getCountry().length() != 0);
		boolean variantSet = (locale.getVariant().length() != 0);

		// the bundle name for the complete locale
		if( variantSet ) {
			result.add( locale.toString() );
		}

		// the bundle name for the locale without variant
		if( countrySet ) {
			locale = new Locale( locale.getLanguage(), locale.getCountry() );
			result.add( locale.toString() );
		}

		// the bundle name for the locale without country
		if( languageSet ) {
			locale = new Locale( locale.getLanguage() );
			result.add( locale.toString() );
		}

		// the root bundle
		locale = Locale.ROOT;
		result.add( locale.toString() );

		return result;
	}
}
