package de.bellero.adept2.util.shell.commands;

import de.bellero.adept2.util.shell.defaultimplementation.AbstractCommand;
import de.bellero.adept2.util.shell.defaultimplementation.AbstractCommandSet;

import java.util.HashMap;
import java.util.Map;

/**
 * Command-Set for all commands related to HashMaps.
 *
 *
 */
public class HashMapCommands extends AbstractCommandSet {
	/**
	 * Creates the HashMap command set.
	 */
	public HashMapCommands() {
		addCommand(new HashMapGetCommand());
		addCommand(new HashMapPutCommand());
		addCommand(new CreateHashMapCommand());
		addCommand(new HashMapRemoveCommand());
	}

	

	/**
	 * This command allows the interaction with HashMaps. HashMap can be created with the hashMap command.
	 *
	 */
	protected static class HashMapPutCommand extends AbstractCommand {
		/**
		 * Creates a Command that allows to add entries in a HashMap.
		 */
		public HashMapPutCommand() {
			super("hashMapPut", "Put a key / value pair in a HashMap");
			// Any Map implementation matches the first parameter, not only HashMap. Key and value
			// may be of any type.
			this.parameters = new Class<?>[] { Map.class, Object.class, Object.class };
		}

		@Override
		public Object runCommand(Map<Character, Object> options, Object[] parameters) {
			@SuppressWarnings("unchecked")
			Map<Object, Object> collection = (Map<Object, Object>) parameters[0];
			// The previous value for the key is replaced and discarded; the command always returns
			// null.
			collection.put(parameters[1], parameters[2]);
			return null;
		}

	}

	/**
	 * This command allows the interaction with HashMaps. HashMap can be created with the hashMap command.
	 *
	 */
	protected static class HashMapGetCommand extends AbstractCommand {
		/**
		 * Creates a Command that allows to retrieve entries stored in a HashMap.
		 */
		public HashMapGetCommand() {
			super("hashMapGet", "Get a value from a HashMap");
			this.parameters = new Class<?>[] { Map.class, Object.class };
		}

		@Override
		public Object runCommand(Map<Character, Object> options, Object[] parameters) {
			@SuppressWarnings("unchecked")
			Map<Object, Object> collection = (Map<Object, Object>) parameters[0];
			// Returns null both for an absent key and for a key mapped to null, so the two cases
			// cannot be told apart.
			return collection.get(parameters[1]);
		}

	}

	/**
	 * This command allows the interaction with HashMaps. HashMap can be created with the hashMap command.
	 *
	 */
	protected static class HashMapRemoveCommand extends AbstractCommand {
		/**
		 * Creates a Command that allows to remove entries stored in a HashMap.
		 */
		public HashMapRemoveCommand() {
			super("hashMapRemove", "Remove a value from a HashMap");
			this.parameters = new Class<?>[] { Map.class, Object.class };
		}

		@Override
		public Object runCommand(Map<Character, Object> options, Object[] parameters) {
			@SuppressWarnings("unchecked")
			Map<Object, Object> collection = (Map<Object, Object>) parameters[0];
			// Returns the removed value, or null if the key was absent.
			return collection.remove(parameters[1]);
		}

	}

	/**
	 * This command creates a HashMap.
	 *
	 */
	protected static class CreateHashMapCommand extends AbstractCommand {
		/**
		 * Creates a command that creates an empty HashMap typed [Object -> Object].
		 */
		public CreateHashMapCommand() {
			// No parameter types are set here. Each call returns a new, empty map, which the put,
			// get and remove commands can then use.
			super("hashMap", "Create a new HashMap object");
		}

		@Override
		public Object runCommand(Map<Character, Object> options, Object[] parameters) {
			return new HashMap<Object, Object>();
		}

	}

}
