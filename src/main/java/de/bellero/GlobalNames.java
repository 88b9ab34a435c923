/*
 * Reads global strings from a resource bundle named after this class, loaded once at class
 * initialisation. Before Java 9 a UTF-8 control is passed, since default properties loading then
 * read ISO-8859-1.
 */
package de.bellero;

import de.bellero.adept2.util.JavaVersion;
import de.bellero.adept2.util.i18n.Utf8ResourceBundleControl;

import java.util.ResourceBundle;

public class GlobalNames
{
  private static ResourceBundle res;

  static
  {
    if (JavaVersion.getCurrent().satisfiesMinimumVersion("1.9"))
      res = ResourceBundle.getBundle(GlobalNames.class.getName());
    else
      res = ResourceBundle.getBundle(GlobalNames.class.getName(), new Utf8ResourceBundleControl());
  }

  public static String getCompanyName()
  {
    return res.getString("CompanyName");
  }

  public static String getString(String key)
  {
    // Unlike getCompanyName, which lets a lookup failure propagate, any exception here yields
    // null.
    String value = null;
    try
    {
      value = res.getString(key);
    }
    catch (Exception e)
    {
      // ignore
    }
    return value;
  }
}
