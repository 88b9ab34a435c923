package l10n.de.bellero.adept2.ui.apps;

/**
 * Each value must match a key in the AppsMessages properties files exactly. The constant name
 * itself is never looked up.
 */
public interface AppsMessageKeys
{
  /** Warning message that this is a pre-release */
  String THIS_IS_A_PRE_RELEASE = "ThisIsAPreRelease";

}
