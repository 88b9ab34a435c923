package de.bellero.adept2.util.i18n;

/** The ResouceBundle provides the public holidays of
 * {@link BelleRoBundle}.
 */
@Deprecated
public class BelleRoBundle_en extends BelleRoBundle {

}
