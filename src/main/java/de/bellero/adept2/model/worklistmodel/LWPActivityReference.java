/*
 * Builds activity references of the LWP kind and always passes the fixed type string to
 * ADEPT2EBPReference. Two of the constructors hand over EBPType.LWP with the IDs given, and the
 * third works from an existing instance reference and LWP instance. The overrides report that no
 * executable component and no GUI context exist, so callers must expect null from both. The type
 * string lets code tell these references apart by value.
 */
package de.bellero.adept2.model.worklistmodel;

import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.execution.LightWeightProcessInstance;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;

import java.net.URI;
import java.util.Map;
import java.util.UUID;

/**
 * Referenz auf eine Aktivitaet einer leichtgewichtigen Prozessinstanz. Sie hat keine ausfuehrbare
 * Komponente und keinen GUIContext.
 */
public class LWPActivityReference extends ADEPT2EBPReference
{
	private static final long serialVersionUID = 1L;

	/** Der Typ dieser Referenz. */
	public static final String ACTIVITY_REFERENCE_TYPE = "de.bellero.LWPActivityReference";

	public LWPActivityReference(UUID instanceId, UUID instanceLogId, UUID baseTemplateId, int nodeId, int iteration,
		URI[] executionManagerUris, URI[] runtimeManagerUris, ExecutionControlProperties executionControlProperties,
		Map<String, String> userAttributes)
	{
		super(EBPType.LWP, instanceId, instanceLogId, baseTemplateId, nodeId, iteration, executionManagerUris, runtimeManagerUris,
			executionControlProperties, ACTIVITY_REFERENCE_TYPE, userAttributes);
	}

	/**
	 * Erzeugt eine Referenz ohne Runtime-Manager-URIs.
	 */
	public LWPActivityReference(UUID instanceId, UUID instanceLogId, UUID baseTemplateId, int nodeId, int iteration,
		URI[] executionManagerUris, ExecutionControlProperties executionControlProperties, Map<String, String> userAttributes)
	{
		// Delegates to the full constructor with null runtime manager URIs, so both paths share
		// one superclass call.
		this(instanceId, instanceLogId, baseTemplateId, nodeId, iteration, executionManagerUris, null, executionControlProperties,
			userAttributes);
	}

	public LWPActivityReference(EBPInstanceReference ebpIR, LightWeightProcessInstance lwpInstance, Map<String, String> userAttributes)
	{
		// Builds the reference from an instance reference and an LWP instance instead of from
		// separate IDs. The type string is fixed as in the other constructors.
		super(ebpIR, lwpInstance, ACTIVITY_REFERENCE_TYPE, userAttributes);
	}

	@Override
	public String getExecutableComponentName()
	{
		return null;
	}

	@Override
	public String getGUIContextID()
	{
		return null;
	}
}
