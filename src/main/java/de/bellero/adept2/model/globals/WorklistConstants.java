/*
 * Holds worklist string keys, update and state enums, and the priority scale. Priority.toString
 * turns any int priority into a localized label, using GlobalMessagesLoader messages keyed by
 * constant names, and valueLabels applies it to every Priority constant.
 */
package de.bellero.adept2.model.globals;

import de.bellero.adept2.util.i18n.Messages;

import java.util.Locale;

import nl.GlobalMessagesLoader;

public class WorklistConstants
{

  public static final String ESCALATED_DUE_TO_PROBLEMS = "EscalatedDueToProblems";

  public static final String ESCALATED_DUE_TO_EMPTY_SUBSTITUTION = "EscalatedDueToEmptySubstitution";

  public final static String DISTRIBUTION_WEIGHT = "DistributionWeight";

  /** Update mode for listener at the worklist-service: push to the client or poll the client. */
  public abstract static class UpdateMode
  {
    public final static String PUSH = "PUSH";
    public final static String POLL = "POLL";
  }

  /**
   * hardUpdateTypes returns ADDED, CHANGED and REMOVED, while softUpdateTypes returns only the two
   * combined kinds; each call builds a new array.
   */
  public static enum WorklistItemUpdateType
  {
    CHANGED, ADDED, REMOVED, ADDED_OR_CHANGED, REMOVED_OR_NOTHING;

    public static WorklistItemUpdateType[] hardUpdateTypes()
    {
      return new WorklistItemUpdateType[] { ADDED, CHANGED, REMOVED };
    }

    public static WorklistItemUpdateType[] softUpdateTypes()
    {
      return new WorklistItemUpdateType[] { ADDED_OR_CHANGED, REMOVED_OR_NOTHING };
    }

  }

  public static enum WorklistItemState
  {
    AVAILABLE, ASSIGNED, STARTED, SUSPENDED, ENQUIRED
  };

  /**
   * Levels are spaced 1000 apart in declaration order, so a level's index equals its priority
   * divided by 1000, which the label lookup in toString relies on.
   */
  public static enum Priority
  {
    NOT_SET(    0),
    ON_HOLD(   1*1000),
    VERY_LOW(  2*1000),
    LOW(       3*1000),
    NORMAL(    4*1000),
    HIGH(      5*1000),
    URGENT(    6*1000),
    ACTION_REQUIRED(    7*1000);

    private int priority = 0;

    Priority(int p)
    {
      this.priority = p;
    }

    public int getPriority()
    {
      return this.priority;
    }

    public static String toString(int priority, Locale locale)
    {
      Messages messages = GlobalMessagesLoader.forLocale(locale);
      // The order of this array must match the declaration order and the 1000-step spacing, since
      // the loop index picks the label from it.
      final String[] PRIOS = {messages.getString(Priority.NOT_SET.name()),
                              messages.getString(Priority.ON_HOLD.name()),
                              messages.getString(Priority.VERY_LOW.name()),
                              messages.getString(Priority.LOW.name()),
                              messages.getString(Priority.NORMAL.name()),
                              messages.getString(Priority.HIGH.name()),
                              messages.getString(Priority.URGENT.name()),
                              messages.getString(Priority.ACTION_REQUIRED.name())};
      // Anything above 7000, such as 7500, becomes "> " followed by the ACTION_REQUIRED label.
      if (priority > ACTION_REQUIRED.getPriority()) return new StringBuilder().append("> ").append(PRIOS[7]).toString();
      int remaining = priority;

      String res = "";
      int cur = 0;
      // Each pass takes 1000 off and moves one label up, so a value in the band k*1000 to
      // k*1000+999 ends on label k. For example, 4500 passes through 3500, 2500, 1500, 500 and
      // -500, leaving NORMAL; 3001 leaves LOW. A negative priority skips the loop, leaving cur at
      // 0.
      while (remaining >= 0 && cur < 8)
      {
        remaining -= 1000;
        res = PRIOS[cur];
        cur++;
      }

      if (remaining > 0)
      {
        if (cur > 0) res = new StringBuilder().append(res).append(" < ").append(PRIOS[cur]).toString();
        else
          res = new StringBuilder().append("< ").append(PRIOS[0]).toString();
      }
      else if (cur == 0) res = new StringBuilder().append("< ").append(PRIOS[0]).toString();

      return res;
    }

    public static String[] valueLabels(Locale locale)
    {
      // Each constant's value is an exact multiple of 1000, so each label is just its translated
      // name.
      String[] res = new String[Priority.values().length];
      for (int i = 0; i < Priority.values().length; i++)
        res[i] = toString(Priority.values()[i].getPriority(), locale);

      return res;
    }

  };

  public static enum DistributionMethod
  {
    ALL, ROUND_ROBIN, LOAD_BALANCING
  };

  /** 
   * Contains a list of known activity storage types 
   */
  public static final class ActivityReferenceTypes {

    /** An ADEPT2 managed activity */
    public static final String ADEPT2Activity = "de.bellero.ADEPT2ActivityReference";
    
    /** Reference type of an LWP activity */
    public static final String LWPActivity = "de.bellero.LWPActivityReference";

    /** Reference type of a TLP instance */
    public static final String TLPInstance = "de.bellero.TLPInstanceReference";
    
    /** A reference to a group of activities */
    public static final String ActivityGroupReference = "de.bellero.ActivityGroupReference";

    // prevent instantiation
    private ActivityReferenceTypes() {               
    }
    
  }
  
}
