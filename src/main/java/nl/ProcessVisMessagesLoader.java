package nl;

import de.bellero.adept2.util.i18n.Messages;
import de.bellero.adept2.util.i18n.MessagesProvider;

import java.util.Locale;
import java.util.function.Function;

/**
 * A utility class for loading locale specific messages for the module
 * "ProcessVisualization".
 */
public final class ProcessVisMessagesLoader {

	public static final String DIALOGUE_SUPERVISOR_QA_SELECTION_PREFIX = "SupervisorQA.";

	public static final String CHANGE_NODE_PROPERTY_SYSTEM_DEP_IMPOSSIBLE = "ChangeNodeProperty.UpdateNodeSystemDependencyNotPossible";

	public static final String NODE_PROPERTY_NAME = "NodeProperty.Name";
	public static final String NODE_PROPERTY_DESCRIPTION = "NodeProperty.Description";
	public static final String NODE_PROPERTY_SAR = "NodeProperty.StaffAssignmentRule";
	public static final String NODE_PROPERTY_GROUP_NAME = "NodeProperty.GroupName";

	/** The class name for loading the message resource bundles. */
	private static final String LOADER_CLASS = "nl.ProcessVisMessages";

	/** The message provider. */
	private static final MessagesProvider msgProvider;

	static {
		try {
			// The bundle class is looked up by name, so it only has to be present at runtime. If
			// it is absent, this initializer throws, so the first use of this class fails with
			// ExceptionInInitializerError and every later use with NoClassDefFoundError.
			msgProvider = new MessagesProvider(Class.forName(LOADER_CLASS));
		} catch (ClassNotFoundException cnfe) {
			String msg = "Unable to find class '%s' for loading resource bundles. "
					+ "Are the corresponding localisation/branding libraries/fragments in the classpath?";
			msg = String.format(msg, LOADER_CLASS);
			throw new RuntimeException(msg, cnfe);
		}
	}

	/**
	 * Returns the correct locale specific message provider for the given
	 * {@code locale}.
	 *
	 * @param locale The locale to provide message for.
	 * @return The messages for the given locale.
	 */
	public static Messages forLocale(Locale locale) {
		return msgProvider.forLocale(locale);
	}

	/**
	 * Returns a function for obtaining the locale specific message providers.
	 *
	 * @return The registered message provider function.
	 */
	public static Function<Locale, Messages> getProvider() {
		// Every call returns the same shared provider instance, typed only as a function from
		// locale to messages.
		return msgProvider;
	}
}
