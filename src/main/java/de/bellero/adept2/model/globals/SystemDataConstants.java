package de.bellero.adept2.model.globals;

import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.Triple;

import java.util.UUID;

/**
 * Constants for the system data context terms and for UDT names, plus helpers that build and parse
 * list UDT names. Loading this class registers every identifier with SystemIdentifier.
 */
public final class SystemDataConstants
{
  /**
   * Identifier for the template supervisor agent context term.
   */
  public static final UUID IDENTIFIER_ID_TEMPLATE_SUPERVISOR_AGENT = new UUID(81985529216486895L, 32932572349105940L);

  /**
   * Identifier for the template supervisor org-position context term.
   */
  public static final UUID IDENTIFIER_ID_TEMPLATE_SUPERVISOR_ORGPOSITION = new UUID(81985529216486895L,
      33013250307196948L);

  /**
   * Identifier for the instance supervisor agent context term.
   */
  public static final UUID IDENTIFIER_ID_INSTANCE_SUPERVISOR_AGENT = new UUID(81985529216486895L, 5910974584882964L);

  /**
   * Identifier for the instance supervisor org-position context term.
   */
  public static final UUID IDENTIFIER_ID_INSTANCE_SUPERVISOR_ORGPOSITION = new UUID(81985529216486895L,
      5991652542973972L);

  /**
   * Identifier for the instance initiator agent context term.
   */
  public static final UUID IDENTIFIER_ID_INSTANCE_INITIATOR_AGENT = new UUID(81985529216486895L, 4785074678040340L);

  /**
   * Identifier for the instance initiator org-position context term.
   */
  public static final UUID IDENTIFIER_ID_INSTANCE_INITIATOR_ORGPOSITION = new UUID(81985529216486895L,
      4865752636131348L);

  /**
   * Identifier for the instance creation date context term.
   */
  public static final UUID IDENTIFIER_ID_INSTANCE_CREATION_DATE = new UUID(81985529216486895L, 8098128373171315L);

  /**
   * Identifier for the node performing agent context term.
   */
  public static final UUID IDENTIFIER_ID_NODE_PERFORMING_AGENT = new UUID(81985529216486895L, 37717646953187092L);

  /**
   * Identifier for the node performing org-postition context term.
   */
  public static final UUID IDENTIFIER_ID_NODE_PERFORMING_ORGPOSITION = new UUID(81985529216486895L, 37798324911278100L);

  /**
   * Identifier for the node staff-assignment-rule context term.
   */
  public static final UUID IDENTIFIER_ID_NODE_STAFF_ASSIGNMENT_RULE = new UUID(81985529216486895L, 37814060210001544L);

  /**
   * Identifier for the node termination date context term.
   */
  public static final UUID IDENTIFIER_ID_NODE_TERMINATION = new UUID(81985529216486895L, 37725586147926276L);

  /**
   * Identifier for node-id context term.
   */
  public static final UUID IDENTIFIER_ID_NODE_ID = new UUID(-1, 36028797018963997L);

  /**
   * Identifier for node-iteration context term.
   */
  public static final UUID IDENTIFIER_ID_NODE_ITERATION = new UUID(-1, 36028797018963991L);

  /**
   * Identifier for isActivity() context term.
   */
  public static final UUID IDENTIFIER_ID_IS_ACTIVITY = new UUID(-1, 36028797018969370L);

  /**
   * Identifier for executable-component-name data context term.
   */
  public static final UUID IDENTIFIER_ID_EC_NAME = new UUID(-1, 36028797022915214L);

  /**
   * Identifier for ebp-type data context term.
   */
  public static final UUID IDENTIFIER_ID_EBP_TYPE = new UUID(-1, 38966692088381469L);

  /**
   * The name of the node as a string data context term.
   */
  public static final UUID IDENTIFIER_ID_NODE_NAME = new UUID(-1, 2251799813704334L);

  /**
   * The id of the template this instance belongs to as a string data context term.
   */
  public static final UUID IDENTIFIER_ID_TEMPLATE_ID = new UUID(-1, 31525197391593501L);

  /**
   * The name of the template this instance belongs to as a string data context term.
   */
  public static final UUID IDENTIFIER_ID_TEMPLATE_NAME = new UUID(-1, 1970324836993678L);

  /**
   * The instance id of this instance as a string data context term.
   */
  public static final UUID IDENTIFIER_ID_INSTANCE_ID = new UUID(-1, 4503599627370525L);

  /**
   * The instance log id of this instance as a string data context term.
   */
  public static final UUID IDENTIFIER_ID_INSTANCE_LOG_ID = new UUID(-1, 4503599627372317L);

  /**
   * The name of this instance as a string data context term.
   */
  public static final UUID IDENTIFIER_ID_INSTANCE_NAME = new UUID(-1, 4503599627389582L);

  /**
   * The entire data context of the process instance.
   */
  public static final UUID IDENTIFIER_ID_DATA_CONTEXT = new UUID(-1, 61495685543394919L);

  /**
   * The error code.
   */
  public static final UUID IDENTIFIER_ID_ACTIVITY_ERROR_CODE = new UUID(-1, 38966754499674334L);

  /**
   * The state of the corresponding activity.
   */
  public static final UUID IDENTIFIER_ID_ACTIVITY_ERROR_STATE = new UUID(-1, 38966754499983998L);

  /**
   * The internal error message.
   */
  public static final UUID IDENTIFIER_ID_ACTIVITY_ERROR_MESSAGE = new UUID(-1, 38966754499645013L);

  /**
   * The error count.
   */
  public static final UUID IDENTIFIER_ID_ACTIVITY_ERROR_COUNT = new UUID(-1, 38966754500083799L);

  /**
   * DataContext.
   */
  public final static String UDT_NAME_DATA_CONTEXT = "Data Context";

  /**
   * LocalisationData.
   */
  public final static String UDT_NAME_LOCALISATION_DATA = "LocalisationData";

  /**
   * container.
   */
  public final static String UDT_NAME_CONTAINER = "container";

  /**
   * subtable.
   */
  public final static String UDT_NAME_SUBTABLE = "subtable";

  /**
   * File.
   */
  public final static String UDT_NAME_FILE = "File";

  // The file UDT has a name, which is File now.
  @Deprecated
  public final static String UDT_NAME_FILE_UDT = "FileUDT";

  /** This is the UDT name of the list UDT */
  @Deprecated
  public final static String UDT_NAME_LIST_UDT = "List";

  /**
   * Filled by the list helpers, e.g. "List<USERDEFINED,Address>" for a list of the UDT named
   * Address.
   */
  @Deprecated
  public final static String UDT_NAME_PATTERN_LIST_UDT = "List<%s>";

  @Deprecated
  public final static String UDT_NAME_SER_LIST = "java.util.List";

  /**
   * Serialised counterpart, e.g. "java.util.List<USERDEFINED,Address>".
   */
  @Deprecated
  public final static String UDT_NAME_PATTERN_SER_LIST = "java.util.List<%s>";

  /**
   * Registers the system identifiers.
   */
  static
  {
    // Runs after all UUID fields above are set, since static fields initialise in textual order
    // before this block. Each class load registers every term once, always with an empty
    // description.
    SystemIdentifier.register(IDENTIFIER_ID_TEMPLATE_SUPERVISOR_AGENT, "de.bellero.systemdata.TemplateSupervisorAgent",
        "");
    SystemIdentifier.register(IDENTIFIER_ID_TEMPLATE_SUPERVISOR_ORGPOSITION,
        "de.bellero.systemdata.TemplateSupervisorOrgPosition", "");
    SystemIdentifier.register(IDENTIFIER_ID_INSTANCE_SUPERVISOR_AGENT, "de.bellero.systemdata.InstanceSupervisorAgent",
        "");
    SystemIdentifier.register(IDENTIFIER_ID_INSTANCE_SUPERVISOR_ORGPOSITION,
        "de.bellero.systemdata.InstanceSupervisorOrgPosition", "");
    SystemIdentifier.register(IDENTIFIER_ID_INSTANCE_INITIATOR_AGENT, "de.bellero.systemdata.InstanceInitiatorAgent",
        "");
    SystemIdentifier.register(IDENTIFIER_ID_INSTANCE_INITIATOR_ORGPOSITION,
        "de.bellero.systemdata.InstanceInitiatorOrgPosition", "");
    SystemIdentifier.register(IDENTIFIER_ID_INSTANCE_CREATION_DATE, "de.bellero.systemdata.InstanceCreationDate", "");
    SystemIdentifier.register(IDENTIFIER_ID_NODE_PERFORMING_AGENT, "de.bellero.systemdata.NodePerformingAgent", "");
    SystemIdentifier.register(IDENTIFIER_ID_NODE_PERFORMING_ORGPOSITION,
        "de.bellero.systemdata.NodePerformingOrgPosition", "");
    SystemIdentifier.register(IDENTIFIER_ID_NODE_STAFF_ASSIGNMENT_RULE,
        "de.bellero.systemdata.NodeStaffAssignmentRule", "");
    SystemIdentifier.register(IDENTIFIER_ID_NODE_TERMINATION, "de.bellero.systemdata.NodeTerminationDate", "");
    SystemIdentifier.register(IDENTIFIER_ID_NODE_ID, "de.bellero.systemdata.NodeID", "");
    SystemIdentifier.register(IDENTIFIER_ID_NODE_ITERATION, "de.bellero.systemdata.NodeIteration", "");
    SystemIdentifier.register(IDENTIFIER_ID_IS_ACTIVITY, "de.bellero.systemdata.IsActivity", "");
    SystemIdentifier.register(IDENTIFIER_ID_EC_NAME, "de.bellero.systemdata.ExecutableComponentName", "");
    SystemIdentifier.register(IDENTIFIER_ID_EBP_TYPE, "de.bellero.systemdata.ActivityTypeID", "");
    SystemIdentifier.register(IDENTIFIER_ID_NODE_NAME, "de.bellero.systemdata.NodeName", "");
    SystemIdentifier.register(IDENTIFIER_ID_TEMPLATE_ID, "de.bellero.systemdata.TemplateID", "");
    SystemIdentifier.register(IDENTIFIER_ID_TEMPLATE_NAME, "de.bellero.systemdata.TemplateName", "");
    SystemIdentifier.register(IDENTIFIER_ID_INSTANCE_ID, "de.bellero.systemdata.InstanceID", "");
    SystemIdentifier.register(IDENTIFIER_ID_INSTANCE_LOG_ID, "de.bellero.systemdata.InstanceLogID", "");
    SystemIdentifier.register(IDENTIFIER_ID_INSTANCE_NAME, "de.bellero.systemdata.InstanceName", "");
    SystemIdentifier.register(IDENTIFIER_ID_DATA_CONTEXT, "de.bellero.systemdata.DataContext", "");
    SystemIdentifier.register(IDENTIFIER_ID_ACTIVITY_ERROR_CODE, "de.bellero.systemdata.ActivityErrorCode", "");
    SystemIdentifier.register(IDENTIFIER_ID_ACTIVITY_ERROR_STATE, "de.bellero.systemdata.ActivityErrorState", "");
    SystemIdentifier.register(IDENTIFIER_ID_ACTIVITY_ERROR_MESSAGE, "de.bellero.systemdata.ActivityErrorMessage", "");
    SystemIdentifier.register(IDENTIFIER_ID_ACTIVITY_ERROR_COUNT, "de.bellero.systemdata.ActivityErrorCount", "");
  }

  /**
   * Is the udt name indicating a list?
   * 
   * @param udtName the udt name
   * @return is it a list?
   */
  public static boolean isListUdt(String udtName)
  {
    // Only the prefix is checked, so "List" alone or followed by '<' counts. "java.util.List<...>"
    // does not, since it starts differently.
    return isListUdt(udtName, false);
  }

  /**
   * Is the udt name indicating a list?
   * 
   * @param udtName the udt name
   * @param strict is it a strict syntax check?
   * @return is it a list?
   */
  public static boolean isListUdt(String udtName, boolean strict)
  {
    return isList(udtName, UDT_NAME_LIST_UDT, strict);
  }

  /**
   * Null is never a list. Without strict, only the prefix, alone or followed by '<', is compared.
   * Strict mode parses the name instead and does not consult type, since getInnerType accepts both
   * prefixes. A parse that throws IllegalArgumentException counts as no list.
   */
  private static boolean isList(String udtName, String type, boolean strict)
  {
    boolean ret = false;
    if (udtName != null)
    {
      ret = !strict && udtName.startsWith(type) && (udtName.length() == type.length() || udtName.charAt(type.length()) == '<');
      if (!ret && strict)
      {
        try
        {
          Triple<Boolean, AdeptDataType, String> triple = getInnerType(udtName, strict);
          // A USERDEFINED list needs an inner name that is non-blank after trimming, e.g.
          // "List<USERDEFINED,Address>".
          ret = triple.getFirst() && (triple.getSecond() != null)
              && (AdeptDataType.USERDEFINED != triple.getSecond()
                  || StringTools.trimToNull(triple.getThird()) != null);
        }
        catch (IllegalArgumentException e)
        {
        }
      }
    }
    return ret;
  }

  /**
   * Gets the udt name for lists of simple types.
   * 
   * @param innerType the inner type the list shall be about
   * @return the udt name
   */
  public final static String getUdtNameListUdtOfSimpleType(AdeptDataType innerType)
  {
    return String.format(UDT_NAME_PATTERN_LIST_UDT, innerType);
  }

  /**
   * Gets the udt name for lists of complex types (UDTs).
   * 
   * @param innerType the inner type the list shall be about
   * @return the udt name
   */
  public final static String getUdtNameListUdtOfUdt(String innerType)
  {
    String it;
    // Without a name, as StringTools.hasValue judges it, the result is the bare
    // "List<USERDEFINED>".
    if (StringTools.hasValue(innerType))
      it = String.format("%s,%s", AdeptDataType.USERDEFINED.name(), innerType);
    else
      it = AdeptDataType.USERDEFINED.name();
    return String.format(UDT_NAME_PATTERN_LIST_UDT, it);
  }

  public static boolean isSerialisedList(String udtName)
  {
    return isSerialisedList(udtName, false);
  }

  public static boolean isSerialisedList(String udtName, boolean strict)
  {
    return isList(udtName, UDT_NAME_SER_LIST, strict);
  }

  public final static String getUdtNameListOfSimpleType(AdeptDataType innerType)
  {
    return String.format(UDT_NAME_PATTERN_SER_LIST, innerType.name());
  }

  public final static String getUdtNameListOfUdt(String innerType)
  {
    // Same shape as the list UDT name, but with the "java.util.List" prefix.
    String it;
    if (StringTools.hasValue(innerType))
      it = String.format("%s,%s", AdeptDataType.USERDEFINED.name(), innerType);
    else
      it = AdeptDataType.USERDEFINED.name();
    return String.format(UDT_NAME_PATTERN_SER_LIST, it);
  }

  /**
   * Null when the name has no list prefix. Otherwise holds the element type and, for USERDEFINED,
   * the inner UDT name.
   */
  public static Pair<AdeptDataType, String> getInnerType(String udtName)
  {
    Triple<Boolean, AdeptDataType, String> triple = getInnerType(udtName, false);
    Pair<AdeptDataType, String> ret;
    if (!triple.getFirst())
      ret = null;
    else
      ret = new Pair<AdeptDataType, String>(triple.getSecond(), triple.getThird());
    return ret;
  }

  /**
   * First is whether the name has a list prefix. A non-list name yields its AdeptDataType if it is
   * one, else a null type and the name itself as inner UDT name. Null yields (false, null, null).
   */
  public static Triple<Boolean, AdeptDataType, String> getInnerType(String udtName, boolean strict)
  {
    AdeptDataType adt = null;
    String innerUdtName = null;
    int prefix = 0;

    if (udtName != null)
    {
      if (isListUdt(udtName, false))
      {
        // Plus one for the "<": "List<" skips 5 chars, "java.util.List<" skips 15.
        prefix = UDT_NAME_LIST_UDT.length() + 1;
      }
      else if (isSerialisedList(udtName, false))
      {
        prefix = UDT_NAME_SER_LIST.length() + 1;
      }
      else
      {
        try
        {
          adt = AdeptDataType.valueOf(udtName);
        }
        catch (IllegalArgumentException e)
        {
          innerUdtName = udtName;
        }
      }

      // "List<" alone is not longer than the prefix, so it counts as a list with no type. The last
      // char is dropped as ">" without checking it.
      if (prefix > 0 && udtName.length() > prefix)
      {
        // extract the inner type from these weird patterns:
        // List<..>, List<USERDEFINED,name>, java.util.List<..>, java.util.List<USERDEFINED,name>
        // remove the "List<" and the trailing ">"
        innerUdtName = udtName.substring(prefix, udtName.length() - 1);

        // "USERDEFINED,Address" leaves "Address". A bare "USERDEFINED" has no comma and goes to
        // valueOf below, giving USERDEFINED with no name.
        if (innerUdtName.startsWith(AdeptDataType.USERDEFINED + ","))
        {
          adt = AdeptDataType.USERDEFINED;
          innerUdtName = innerUdtName.substring(AdeptDataType.USERDEFINED.name().length() + 1);
          // In strict mode the name is cleared when it is itself a list of USERDEFINED without a
          // name, e.g. "List<USERDEFINED,List<USERDEFINED>>", so the result carries no inner name.
          if (strict && (StringTools.trimToNull(innerUdtName) != null))
          {
            Triple<Boolean, AdeptDataType, String> triple = getInnerType(innerUdtName, strict);
            if (triple.getFirst() && AdeptDataType.USERDEFINED == triple.getSecond()
                && StringTools.trimToNull(triple.getThird()) == null)
              innerUdtName = null;
          }
        }
        else
        {
          // valueOf throws IllegalArgumentException for anything but an AdeptDataType name, e.g. a
          // nested "List<...>". isList catches it, but getInnerType(String) and getInnerMostType
          // pass it on.
          adt = AdeptDataType.valueOf(innerUdtName);
          innerUdtName = null;
        }
      }
    }

    return new Triple<Boolean, AdeptDataType, String>(prefix > 0, adt, innerUdtName);
  }

  /**
   * Unwraps list names recursively down to the element type. "List<USERDEFINED,Address>" and a
   * plain "Address" that is no AdeptDataType name both give (USERDEFINED, "Address").
   */
  public static Pair<AdeptDataType, String> getInnerMostType(String udtName)
  {
    Triple<Boolean, AdeptDataType, String> type = getInnerType(udtName, false);
    String innerUdtName = type.getThird();
    Pair<AdeptDataType, String> ret;
    if (type.getFirst() && innerUdtName != null)
    {
      ret = getInnerMostType(innerUdtName);
      if (ret.getFirst() == null && ret.getSecond() == null)
        ret = new Pair<AdeptDataType, String>(AdeptDataType.USERDEFINED, ret.getSecond());
    }
    else
    {
      // A non-list name that is no AdeptDataType becomes USERDEFINED with that name. Null input
      // gives (null, null).
      AdeptDataType adt = type.getSecond();
      if (adt == null && udtName != null)
        adt = AdeptDataType.USERDEFINED;
      ret = new Pair<AdeptDataType, String>(adt, innerUdtName);
    }
    return ret;
  }

  /**
   * Hidden default constructor for utility classes.
   */
  private SystemDataConstants()
  {
    // constructor is not used
  }
}
