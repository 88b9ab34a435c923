/*
 * Builds references of the TLPI kind, which stand for a whole top level instance rather than one
 * activity. The superclass always receives fixed placeholder values and the type string that
 * WorklistFilters compares against.
 */
package de.bellero.adept2.model.worklistmodel;

import de.bellero.adept2.model.globals.EBPType;

import java.net.URI;
import java.util.Map;
import java.util.UUID;

/**
 * Referenz auf eine Prozessinstanz der obersten Ebene. Knoten und Iteration sind 0, es gibt weder
 * Runtime-Manager-URIs noch Ausfuehrungseigenschaften, ausfuehrbare Komponente oder GUIContext.
 */
public class TLPInstanceReference extends ADEPT2EBPReference
{
	private static final long serialVersionUID = 1L;

	/** Der Typ dieser Referenz. */
	public static final String ACTIVITY_REFERENCE_TYPE = "de.bellero.TLPInstanceReference";

	public TLPInstanceReference(UUID instanceId, UUID instanceLogId, URI[] executionManagerUris, UUID baseTemplateId,
		Map<String, String> userAttributes)
	{
		// The argument order differs from the superclass: here the execution manager URIs come
		// before the base template ID.
		super(EBPType.TLPI, instanceId, instanceLogId, baseTemplateId, 0, 0, executionManagerUris, null, null,
			ACTIVITY_REFERENCE_TYPE, userAttributes);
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
