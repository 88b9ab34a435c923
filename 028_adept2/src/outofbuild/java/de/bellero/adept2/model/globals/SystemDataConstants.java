/*
 * Defines fixed UUIDs for system data identifiers and the names of built-in user-defined types,
 * and it builds and parses the names of list types. The static initializer registers every
 * identifier UUID with SystemIdentifier under a dotted name, once, when the class is initialized.
 * The four getUdtName methods write list type names from the two %s patterns. getInnerType splits
 * such a name back into its element AdeptDataType and, for user-defined elements, the inner type
 * name. All members are static and the constructor is private, so the class is never instantiated.
 */
package de.bellero.adept2.model.globals;

import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.types.Pair;

import java.util.UUID;

public final class SystemDataConstants
{
    /*
     * Identifier IDs
     */

    public static final UUID   IDENTIFIER_ID_TEMPLATE_SUPERVISOR_AGENT        = new UUID(81985529216486895L, 32932572349105940L);
    /**
     * Every ID in this block has the same most significant 64 bits as the one above, so only the
     * low half tells them apart. UUID equality compares both halves.
     */
    public static final UUID   IDENTIFIER_ID_TEMPLATE_SUPERVISOR_ORGPOSITION   = new UUID(81985529216486895L, 33013250307196948L);
    public static final UUID   IDENTIFIER_ID_INSTANCE_SUPERVISOR_AGENT         = new UUID(81985529216486895L, 5910974584882964L);
    public static final UUID   IDENTIFIER_ID_INSTANCE_SUPERVISOR_ORGPOSITION   = new UUID(81985529216486895L, 5991652542973972L);
    public static final UUID   IDENTIFIER_ID_INSTANCE_INITIATOR_AGENT          = new UUID(81985529216486895L, 4785074678040340L);
    public static final UUID   IDENTIFIER_ID_INSTANCE_INITIATOR_ORGPOSITION    = new UUID(81985529216486895L, 4865752636131348L);
    public static final UUID   IDENTIFIER_ID_INSTANCE_CREATION_DATE            = new UUID(81985529216486895L, 8098128373171315L);
    public static final UUID   IDENTIFIER_ID_NODE_PERFORMING_AGENT             = new UUID(81985529216486895L, 37717646953187092L);
    public static final UUID   IDENTIFIER_ID_NODE_PERFORMING_ORGPOSITION       = new UUID(81985529216486895L, 37798324911278100L);
    public static final UUID   IDENTIFIER_ID_NODE_STAFF_ASSIGNMENT_RULE        = new UUID(81985529216486895L, 37814060210001544L);
    public static final UUID   IDENTIFIER_ID_NODE_TERMINATION                  = new UUID(81985529216486895L, 37725586147926276L);

    /**
     * This second block uses -1 as the most significant half for every entry, which keeps its IDs
     * apart from the first block whatever the low halves are.
     */
    public static final UUID   IDENTIFIER_ID_NODE_ID                           = new UUID(-1L, 36028797018963997L);
    public static final UUID   IDENTIFIER_ID_NODE_ITERATION                    = new UUID(-1L, 36028797018963991L);
    public static final UUID   IDENTIFIER_ID_IS_ACTIVITY                       = new UUID(-1L, 36028797018969370L);
    public static final UUID   IDENTIFIER_ID_EC_NAME                           = new UUID(-1L, 36028797022915214L);
    public static final UUID   IDENTIFIER_ID_EBP_TYPE                          = new UUID(-1L, 38966692088381469L);
    public static final UUID   IDENTIFIER_ID_NODE_NAME                         = new UUID(-1L, 2251799813704334L);
    public static final UUID   IDENTIFIER_ID_TEMPLATE_ID                       = new UUID(-1L, 31525197391593501L);
    public static final UUID   IDENTIFIER_ID_TEMPLATE_NAME                     = new UUID(-1L, 1970324836993678L);
    public static final UUID   IDENTIFIER_ID_INSTANCE_ID                       = new UUID(-1L, 4503599627370525L);
    public static final UUID   IDENTIFIER_ID_INSTANCE_LOG_ID                   = new UUID(-1L, 4503599627372317L);
    public static final UUID   IDENTIFIER_ID_INSTANCE_NAME                     = new UUID(-1L, 4503599627389582L);
    public static final UUID   IDENTIFIER_ID_DATA_CONTEXT                      = new UUID(-1L, 61495685543394919L);
    public static final UUID   IDENTIFIER_ID_ACTIVITY_ERROR_CODE               = new UUID(-1L, 38966754499674334L);
    public static final UUID   IDENTIFIER_ID_ACTIVITY_ERROR_STATE              = new UUID(-1L, 38966754499983998L);
    public static final UUID   IDENTIFIER_ID_ACTIVITY_ERROR_MESSAGE            = new UUID(-1L, 38966754499645013L);
    public static final UUID   IDENTIFIER_ID_ACTIVITY_ERROR_COUNT              = new UUID(-1L, 38966754500083799L);

    /* 
     * UDT Names
     */

    public static final String UDT_NAME_DATA_CONTEXT      = "Data Context";

    public static final String UDT_NAME_LOCALISATION_DATA = "LocalisationData";

    public static final String UDT_NAME_CONTAINER         = "container";
    public static final String UDT_NAME_SUBTABLE          = "subtable";

    public static final String UDT_NAME_FILE              = "File";
    public static final String UDT_NAME_FILE_UDT          = "FileUDT";
    public static final String UDT_NAME_LIST_UDT          = "List";
    /**
     * The %s is filled by getUdtNameListUdtOfSimpleType and getUdtNameListUdtOfUdt. getInnerType
     * parses the result back and treats the final character as the closing '>'.
     */
    public static final String UDT_NAME_PATTERN_LIST_UDT  = "List<%s>";
    public static final String UDT_NAME_SER_LIST          = "java.util.List";
    /**
     * Same shape as the List pattern but with the qualified prefix; the getUdtNameListOf methods
     * use it.
     */
    public static final String UDT_NAME_PATTERN_SER_LIST  = "java.util.List<%s>";

    public static final String getUdtNameListUdtOfSimpleType(AdeptDataType innerType)
    {
        // The format uses innerType's toString, while getInnerType parses the element back with
        // valueOf, which matches name(). Round trips therefore rely on the two strings being
        // equal.
        return String.format(UDT_NAME_PATTERN_LIST_UDT, innerType);
    }

    public static final String getUdtNameListUdtOfUdt(String innerType)
    {
        String it;
        // For an inner type with a value, such as "Address", the result is
        // "List<USERDEFINED,Address>". Otherwise it is "List<USERDEFINED>", which getInnerType
        // reads as element type USERDEFINED with no inner name.
        if (StringTools.hasValue(innerType))
        {
            it = String.format("%s,%s", AdeptDataType.USERDEFINED.name(), innerType);
        }
        else
        {
            it = AdeptDataType.USERDEFINED.name();
        }

        return String.format(UDT_NAME_PATTERN_LIST_UDT, it);
    }

    public static final String getUdtNameListOfSimpleType(AdeptDataType innerType)
    {
        // Same as getUdtNameListUdtOfSimpleType, but with the "java.util.List" prefix, for example
        // "java.util.List<INTEGER>".
        return String.format(UDT_NAME_PATTERN_SER_LIST, innerType);
    }

    public static final String getUdtNameListOfUdt(String innerType)
    {
        String it;
        // Mirrors getUdtNameListUdtOfUdt: "Address" gives "java.util.List<USERDEFINED,Address>",
        // and no value gives "java.util.List<USERDEFINED>".
        if (StringTools.hasValue(innerType))
        {
            it = String.format("%s,%s", AdeptDataType.USERDEFINED.name(), innerType);
        }
        else
        {
            it = AdeptDataType.USERDEFINED.name();
        }

        return String.format(UDT_NAME_PATTERN_SER_LIST, it);
    }

    /**
     * Extracts the element type from a list UDT name, or returns {@code null} if the name is not a list name.
     */
    public static Pair<AdeptDataType, String> getInnerType(String udtName)
    {
        // Stays null for any name that is neither list form, so a non-list differs from a list
        // with no element part. udtName must not be null, since startsWith would throw.
        Pair<AdeptDataType, String> ret = null;

        int prefix = 0;
        // Only the bare name or the name followed by '<' matches. The prefix adds 1 for the '<'.
        // Example: "List<INTEGER>" gives prefix 5.
        if (udtName.startsWith(UDT_NAME_LIST_UDT + "<") || udtName.equals(UDT_NAME_LIST_UDT))
        {
            prefix = UDT_NAME_LIST_UDT.length() + 1;
        }
        else if (udtName.startsWith(UDT_NAME_SER_LIST + "<") || udtName.equals(UDT_NAME_SER_LIST))
        {
            // Example: "java.util.List<INTEGER>" gives 14 + 1 = 15. Since "java.util.List" does
            // not start with "List", the order of the two branches does not matter.
            prefix = UDT_NAME_SER_LIST.length() + 1;
        }

        if (prefix > 0)
        {
            AdeptDataType adt = null;
            String innerUdtName = null;

            // A bare name skips this block ("List" has length 4 and prefix 5). It then yields a
            // pair whose two parts are both null.
            if (prefix < udtName.length())
            {
                // Removes the prefix and the last character: "List<INTEGER>" has length 13, so
                // substring(5, 12) gives "INTEGER". The last character is removed without checking
                // that it is '>'.
                innerUdtName = udtName.substring(prefix, udtName.length() - 1);

                // A user-defined element carries its type name after "USERDEFINED,":
                // "USERDEFINED,Address" yields USERDEFINED and "Address". A bare "USERDEFINED" has
                // no comma, so it goes to valueOf below and yields USERDEFINED with a null inner
                // name.
                if (innerUdtName.startsWith(AdeptDataType.USERDEFINED + ","))
                {
                    adt = AdeptDataType.USERDEFINED;
                    innerUdtName = innerUdtName.substring(AdeptDataType.USERDEFINED.name().length() + 1);
                }
                else
                {
                    // valueOf throws IllegalArgumentException for anything that is not an
                    // AdeptDataType constant name, including the empty element left by "List<>".
                    adt = AdeptDataType.valueOf(innerUdtName);
                    innerUdtName = null;
                }
            }

            ret = new Pair<>(adt, innerUdtName);
        }

        return ret;
    }

    /*
     * Private Constructor
     */

    private SystemDataConstants()
    {
    }

    //Apparently static initializers need to be after the final variables.
    static
    {
        // Static initializers run in textual order, so every UUID field above already holds its
        // value here. This block runs once, when the class is initialized. Reading only the String
        // constants does not trigger it, because compile-time constants are inlined into the
        // reading code; touching a UUID field or calling a static method does. Every registration
        // passes an empty string as its third argument.
        SystemIdentifier.register(IDENTIFIER_ID_TEMPLATE_SUPERVISOR_AGENT,
                                  "de.bellero.systemdata.TemplateSupervisorAgent",
                                  "");
        SystemIdentifier.register(IDENTIFIER_ID_TEMPLATE_SUPERVISOR_ORGPOSITION,
                                  "de.bellero.systemdata.TemplateSupervisorOrgPosition",
                                  "");

        SystemIdentifier.register(IDENTIFIER_ID_INSTANCE_SUPERVISOR_AGENT,
                                  "de.bellero.systemdata.InstanceSupervisorAgent",
                                  "");
        SystemIdentifier.register(IDENTIFIER_ID_INSTANCE_SUPERVISOR_ORGPOSITION,
                                  "de.bellero.systemdata.InstanceSupervisorOrgPosition",
                                  "");
        SystemIdentifier.register(IDENTIFIER_ID_INSTANCE_INITIATOR_AGENT,
                                  "de.bellero.systemdata.InstanceInitiatorAgent",
                                  "");
        SystemIdentifier.register(IDENTIFIER_ID_INSTANCE_INITIATOR_ORGPOSITION,
                                  "de.bellero.systemdata.InstanceInitiatorOrgPosition",
                                  "");
        SystemIdentifier.register(IDENTIFIER_ID_INSTANCE_CREATION_DATE,
                                  "de.bellero.systemdata.InstanceCreationDate",
                                  "");

        SystemIdentifier.register(IDENTIFIER_ID_NODE_PERFORMING_AGENT,
                                  "de.bellero.systemdata.NodePerformingAgent",
                                  "");
        SystemIdentifier.register(IDENTIFIER_ID_NODE_PERFORMING_ORGPOSITION,
                                  "de.bellero.systemdata.NodePerformingOrgPosition",
                                  "");
        SystemIdentifier.register(IDENTIFIER_ID_NODE_STAFF_ASSIGNMENT_RULE,
                                  "de.bellero.systemdata.NodeStaffAssignmentRule",
                                  "");
        SystemIdentifier.register(IDENTIFIER_ID_NODE_TERMINATION,
                                  "de.bellero.systemdata.NodeTerminationDate",
                                  "");

        SystemIdentifier.register(IDENTIFIER_ID_NODE_ID,
                                  "de.bellero.systemdata.NodeID",
                                  "");
        SystemIdentifier.register(IDENTIFIER_ID_NODE_ITERATION,
                                  "de.bellero.systemdata.NodeIteration",
                                  "");
        SystemIdentifier.register(IDENTIFIER_ID_IS_ACTIVITY,
                                  "de.bellero.systemdata.IsActivity",
                                  "");
        SystemIdentifier.register(IDENTIFIER_ID_EC_NAME,
                                  "de.bellero.systemdata.ExecutableComponentName",
                                  "");
        SystemIdentifier.register(IDENTIFIER_ID_EBP_TYPE,
                                  "de.bellero.systemdata.ActivityTypeID",
                                  "");
        SystemIdentifier.register(IDENTIFIER_ID_NODE_NAME,
                                  "de.bellero.systemdata.NodeName",
                                  "");
        SystemIdentifier.register(IDENTIFIER_ID_TEMPLATE_ID,
                                  "de.bellero.systemdata.TemplateID",
                                  "");
        SystemIdentifier.register(IDENTIFIER_ID_TEMPLATE_NAME,
                                  "de.bellero.systemdata.TemplateName",
                                  "");
        SystemIdentifier.register(IDENTIFIER_ID_INSTANCE_ID,
                                  "de.bellero.systemdata.InstanceID",
                                  "");
        SystemIdentifier.register(IDENTIFIER_ID_INSTANCE_LOG_ID,
                                  "de.bellero.systemdata.InstanceLogID",
                                  "");
        SystemIdentifier.register(IDENTIFIER_ID_INSTANCE_NAME,
                                  "de.bellero.systemdata.InstanceName",
                                  "");
        SystemIdentifier.register(IDENTIFIER_ID_DATA_CONTEXT,
                                  "de.bellero.systemdata.DataContext",
                                  "");

        SystemIdentifier.register(IDENTIFIER_ID_ACTIVITY_ERROR_CODE,
                                  "de.bellero.systemdata.ActivityErrorCode",
                                  "");
        SystemIdentifier.register(IDENTIFIER_ID_ACTIVITY_ERROR_STATE,
                                  "de.bellero.systemdata.ActivityErrorState",
                                  "");
        SystemIdentifier.register(IDENTIFIER_ID_ACTIVITY_ERROR_MESSAGE,
                                  "de.bellero.systemdata.ActivityErrorMessage",
                                  "");
        SystemIdentifier.register(IDENTIFIER_ID_ACTIVITY_ERROR_COUNT,
                                  "de.bellero.systemdata.ActivityErrorCount",
                                  "");

    }
}
