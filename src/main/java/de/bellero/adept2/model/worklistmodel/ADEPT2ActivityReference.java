/*
 * Extends the EBP reference with the data needed to start an activity: the name of the executable
 * component, the GUI context ID and the view-only flag. The constructors fill the superclass
 * either from explicit identifiers or from an instance reference plus an activity instance. Each
 * one passes the fixed reference type string. The two strings go through StringTools.intern on
 * construction and again after deserialization, so both paths store them the same way.
 */
package de.bellero.adept2.model.worklistmodel;

import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.util.StringTools;

import java.net.URI;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Referenz auf eine Aktivitaet einer Prozessinstanz, mit dem Namen der ausfuehrbaren Komponente, der
 * GUIContextID und der Angabe, ob die Aktivitaet eine reine Ansicht unterstuetzt.
 */
public class ADEPT2ActivityReference extends ADEPT2EBPReference
{
	private static final long serialVersionUID = 1L;

	/** Der Typ dieser Referenz. */
	public static final String ACTIVITY_REFERENCE_TYPE = "de.bellero.ADEPT2ActivityReference";

	/** Der Name der ausfuehrbaren Komponente. */
	private String executableComponentName;

	/** Die GUIContextID. */
	private String guiContextID;

	/** Ob die Aktivitaet eine reine Ansicht unterstuetzt. */
	private final boolean supportsViewOnly;

	/**
	 * Every value is given explicitly. The reference type passed on is always
	 * ACTIVITY_REFERENCE_TYPE, whatever EBPType is given.
	 */
	public ADEPT2ActivityReference(EBPType type, UUID instanceId, UUID instanceLogId, UUID baseTemplateId, int nodeId,
		int iteration, String executableComponentName, String guiContextID, boolean supportsViewOnly,
		URI[] executionManagerUris, URI[] runtimeManagerUris, ExecutionControlProperties executionControlProperties,
		Map<String, String> userAttributes)
	{
		super(type, instanceId, instanceLogId, baseTemplateId, nodeId, iteration, executionManagerUris, runtimeManagerUris,
			executionControlProperties, ACTIVITY_REFERENCE_TYPE, userAttributes);
		this.executableComponentName = StringTools.intern(executableComponentName);
		this.guiContextID = StringTools.intern(guiContextID);
		this.supportsViewOnly = supportsViewOnly;
	}

	/**
	 * Erzeugt eine Referenz auf eine Aktivitaet einer Instanz vom Typ {@link EBPType#ACTIVITY} ohne
	 * Runtime-Manager-URIs.
	 */
	public ADEPT2ActivityReference(UUID instanceId, UUID instanceLogId, UUID baseTemplateId, int nodeId, int iteration,
		String executableComponentName, String guiContextID, URI[] executionManagerUris,
		ExecutionControlProperties executionControlProperties, Map<String, String> userAttributes, boolean supportsViewOnly)
	{
		// Delegates with null runtime manager URIs. The view-only flag is the last parameter here,
		// but it moves in front of the URIs in the delegated call.
		this(EBPType.ACTIVITY, instanceId, instanceLogId, baseTemplateId, nodeId, iteration, executableComponentName, guiContextID,
			supportsViewOnly, executionManagerUris, null, executionControlProperties, userAttributes);
	}

	/**
	 * Erzeugt die Referenz aus der Referenz und der Instanz der Aktivitaet.
	 */
	public ADEPT2ActivityReference(EBPInstanceReference ebpIR, ActivityInstance activityInstance, Map<String, String> userAttributes)
	{
		// The superclass takes the instance-level data from ebpIR and activityInstance. The
		// activity fields below are read from activityInstance, so it must not be null.
		super(ebpIR, activityInstance, ACTIVITY_REFERENCE_TYPE, userAttributes);
		this.executableComponentName = StringTools.intern(activityInstance.getExecutableComponentName());
		this.guiContextID = StringTools.intern(activityInstance.getGUIContextID());
		this.supportsViewOnly = activityInstance.supportsViewOnly();
	}

	@Override
	public String getExecutableComponentName()
	{
		return executableComponentName;
	}

	@Override
	public String getGUIContextID()
	{
		return guiContextID;
	}

	/**
	 * @return ob die Aktivitaet eine reine Ansicht unterstuetzt
	 */
	public boolean supportsViewOnly()
	{
		return supportsViewOnly;
	}

	@Override
	public boolean equals(Object otherObject)
	{
		// super.equals first decides on the shared reference data. The instanceof check then
		// rejects a plain EBP reference that matches that data, and only then are the three
		// activity fields compared.
		if (!super.equals(otherObject) || !(otherObject instanceof ADEPT2ActivityReference))
		{
			return false;
		}
		ADEPT2ActivityReference other = (ADEPT2ActivityReference) otherObject;
		return Objects.equals(executableComponentName, other.executableComponentName)
			&& Objects.equals(guiContextID, other.guiContextID) && supportsViewOnly == other.supportsViewOnly;
	}

	@Override
	public int hashCode()
	{
		// Uses only the superclass hash. Objects that are equal here also pass super.equals, so
		// their hashes match as the equals contract requires.
		return super.hashCode();
	}

	/**
	 * Deserialization hook: restores the fields in the default way, then runs the two strings
	 * through StringTools.intern again, because deserialization bypasses the constructors.
	 */
	private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		executableComponentName = StringTools.intern(executableComponentName);
		guiContextID = StringTools.intern(guiContextID);
	}
}
