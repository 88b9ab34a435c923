package de.bellero.adept2.model.globals;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A list of all system identifiers.
 * 
 */
public final class SystemIdentifier
{

  /**
   * The id of the identifier.
   */
  private UUID id;

  /**
   * The name of the identifier.
   */
  private String name;

  /**
   * A description of the identifier.
   */
  private String description;

  /**
   * Constructs a new system identifier.
   * 
   * @param id The id of the identifier.
   * @param name The name of the identifier.
   * @param description A description of the identifier.
   */
  private SystemIdentifier(UUID id, String name, String description)
  {
    this.id = id;
    this.name = name;
    this.description = description;
  }

  /**
   * Gets the id.
   * 
   * @return the id.
   */
  public UUID id()
  {
    return this.id;
  }

  /**
   * Gets the name.
   * 
   * @return the name.
   */
  public String name()
  {
    return this.name;
  }

  /**
   * Gets the description.
   * 
   * @return the description.
   */
  public String description()
  {
    return this.description;
  }

  /** List of all registered identifiers. */
  private static final List<SystemIdentifier> identifiers = new ArrayList<SystemIdentifier>();

  /**
   * Register a new system identifier.
   * 
   * @param id The id of the identifier.
   * @param name The name of the identifier.
   * @param description A description of the identifier.
   */
  static void register(UUID id, String name, String description)
  {
    // Duplicates are kept. The order is the order in which the classes are initialised.
    identifiers.add(new SystemIdentifier(id, name, description));
  }

  /**
   * Returns the system identifiers.
   * 
   * @return The system identifiers.
   */
  public static SystemIdentifier[] getSystemIdentifiers()
  {
    // Builds a fresh array on each call, so changes to it do not touch the registry.
    return identifiers.toArray(new SystemIdentifier[identifiers.size()]);
  }

  /**
   * Checks whether the given identifier is a system identifier.
   * 
   * @param identifierID The ID of the identifier.
   * @return <code>true</code> if the given identifier is a system identifier.
   */
  public static boolean isSystemIdentifier(UUID identifierID)
  {
    // Linear scan over all entries; null gives false.
    for (SystemIdentifier sysIdentifier : getSystemIdentifiers())
    {
      if (sysIdentifier.id().equals(identifierID))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Loads the classes with system identifiers to make sure they are all included in the returned array.
   * 
   */
  static
  {
    // The identifiers field is declared above, so it is initialised before this block; moved below
    // it, register would add to a null list. If one of these classes started the loading,
    // Class.forName returns at once for it on the same thread.
    loadClass("de.bellero.adept2.model.globals.CommonConstants");
    loadClass("de.bellero.adept2.model.globals.OrgModelConstants");
    loadClass("de.bellero.adept2.model.globals.SystemDataConstants");
    loadClass("de.bellero.adept2.model.globals.ProcessConstants");
  }

  /**
   * Loads the class with the given name.
   * 
   * @param className The name of the class
   */
  private static void loadClass(String className)
  {
    try
    {
      // forName initialises the class, which runs its register calls. A class that is not found is
      // skipped without error, and its identifiers stay unregistered.
      Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      // This class has to be found
    }
  }

}
