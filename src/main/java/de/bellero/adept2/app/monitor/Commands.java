package de.bellero.adept2.app.monitor;

/**
 * Symbolic IDs of the commands used by the Monitor.
 */
public final class Commands {
	/**
	 * The command ID for opening instance searches for scoped templates.
	 */
	public static final String OPEN_INSTANCE_SEARCH_FOR_TEMPLATES = "de.bellero.adept2.app.monitor.commands.OpenScopedInstanceSearch";

	/**
	 * The command ID for opening instance searches for a certain process type.
	 */
	public static final String OPEN_INSTANCE_SEARCH_FOR_PROCESS_TYPE = "de.bellero.adept2.app.monitor.commands.OpenProcessTypeInstanceSearch";

	/**
	 * The command ID for opening instance searches for all templates.
	 */
	public static final String OPEN_GLOBAL_INSTANCE_SEARCH = "de.bellero.adept2.app.monitor.commands.OpenGlobalInstanceSearch";

	/**
	 * The command ID for showing a certain instance.
	 */
	public static final String SHOW_INSTANCE = "de.bellero.adept2.app.monitor.commands.ShowInstance";

	/**
	 * This class is not supposed to be instantiated.
	 */
	private Commands() {}
}
