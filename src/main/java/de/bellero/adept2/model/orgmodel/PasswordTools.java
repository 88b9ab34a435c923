/*
 * Scores a password with zxcvbn and wraps the result with text for a given locale. measurePassword
 * runs a new measurement, and the private PasswordStrength constructor turns the numeric score
 * into a localized label and copies the localized warning and suggestions from the zxcvbn
 * feedback. Instances cannot be changed after they are built.
 */
package de.bellero.adept2.model.orgmodel;

import com.nulabinc.zxcvbn.Feedback;
import com.nulabinc.zxcvbn.Strength;
import com.nulabinc.zxcvbn.Zxcvbn;

import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.i18n.Messages;

import java.util.Locale;

import nl.GlobalMessagesLoader;

/**
 * Computes a normalised strength of a given password using <code>zxcvbn</code>.
 */
@Deprecated( since = "14.5.0", forRemoval = true )
public class PasswordTools {
  
  /**
   * A new Zxcvbn is created on each call, so calls share no state.
   */
  public static final PasswordStrength measurePassword(String password, Locale locale) {
    Zxcvbn zxcvbn = new Zxcvbn();
    Strength strength = zxcvbn.measure(password);
    return new PasswordStrength(strength, locale);
  }

  public static final class PasswordStrength {

    private final int score;
    private final String strength;
    private final String warning;
    private final String suggestions;
    
    /**
     * The constructor is private, so instances come only from measurePassword.
     */
    private PasswordStrength(Strength strength, Locale locale) {
      Messages messages = GlobalMessagesLoader.forLocale(locale);
      this.score = strength.getScore();
      // Scores 0 to 4 each map to a message key, so a score of 3 reads "PSE.Strong". Any other
      // score leaves the label empty.
      switch(score){
        case 0 : this.strength = messages.getString("PSE.Weak"); break;
        case 1 : this.strength = messages.getString("PSE.Fair"); break;
        case 2 : this.strength = messages.getString("PSE.Good"); break;
        case 3 : this.strength = messages.getString("PSE.Strong"); break;
        case 4 : this.strength = messages.getString("PSE.VeryStrong"); break;
        default : this.strength = "";
      }
      Feedback feedback = strength.getFeedback();
      this.warning = feedback.getWarning( locale );
      // Suggestions are joined with newlines, so two suggestions become one two-line string.
      this.suggestions = StringTools.join( "\n", feedback.getSuggestions( locale ) );
    }

    public int getScore() {
      return score;
    }

    public String getStrength() {
      return strength;
    }

    public String getWarning() {
      return warning;
    }

    public String getSuggestions() {
      return suggestions;
    }
  }

}
