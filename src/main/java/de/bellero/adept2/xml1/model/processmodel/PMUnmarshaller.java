/*
 * Rebuilds an EBPInstanceReference from the child elements of a DOM node. GLBUnmarshaller or
 * BasicUnmarshaller decodes each recognised tag into a local variable. After the loop, the
 * presence of runtime manager URIs decides which ProcessModelFactory overload creates the
 * reference. The class keeps no state.
 */
package de.bellero.adept2.xml1.model.processmodel;

import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.util.xml.XMLHelperTools;
import de.bellero.adept2.xml1.model.globals.GLBUnmarshaller;
import de.bellero.adept2.xml1.util.BasicUnmarshaller;

import java.net.URI;
import java.util.UUID;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Utility class for unmarshalling {@code ProcessModel} classes, the counterpart of {@link PMMarshaller}.
 */
public class PMUnmarshaller
{

	/**
	 * Unmarshals an {@link EBPInstanceReference} from the child elements of the given node, as
	 * written by {@link PMMarshaller#marshalEBPInstanceReference}. A missing instance log ID gives
	 * <code>null</code>; missing runtime manager URIs give a reference without them.
	 * 
	 * @param pmf
	 *            the factory creating the reference
	 * @param node
	 *            the node holding the reference elements
	 * @return the {@link EBPInstanceReference}
	 */
	public static EBPInstanceReference unmarshalEBPInstanceReference(ProcessModelFactory pmf, Node node)
	{
		// Defaults for absent elements: the type, the IDs and the URI arrays stay null, and the
		// node ID and iteration stay 0.
		EBPType type = null;
		UUID instanceID = null;
		UUID instanceLogID = null;
		UUID baseTemplateID = null;
		int nodeID = 0;
		int iteration = 0;
		URI[] emURIs = null;
		URI[] rmURIs = null;

		// Walks from the first child via nextElement until null. Unknown tags are ignored, and a
		// repeated tag overwrites the earlier value.
		for (Element element = XMLHelperTools.getElement(node.getFirstChild()); element != null; element = XMLHelperTools.nextElement(element))
		{
			// Each branch hands the whole element to a decoder, so the parsing rules and failures
			// come from GLBUnmarshaller and BasicUnmarshaller.
			if (XMLHelperTools.hasTagName(element, "ebpType"))
				type = GLBUnmarshaller.unmarshalEBPType(element);
			else if (XMLHelperTools.hasTagName(element, "instanceID"))
				instanceID = BasicUnmarshaller.unmarshalUUID(element);
			else if (XMLHelperTools.hasTagName(element, "instanceLogId"))
				instanceLogID = BasicUnmarshaller.unmarshalUUID(element);
			else if (XMLHelperTools.hasTagName(element, "baseTemplateID"))
				baseTemplateID = BasicUnmarshaller.unmarshalUUID(element);
			else if (XMLHelperTools.hasTagName(element, "nodeID"))
				nodeID = BasicUnmarshaller.unmarshalInteger(element);
			else if (XMLHelperTools.hasTagName(element, "iteration"))
				iteration = BasicUnmarshaller.unmarshalInteger(element);
			else if (XMLHelperTools.hasTagName(element, "emURIs"))
				emURIs = BasicUnmarshaller.unmarshalURIArray(element);
			else if (XMLHelperTools.hasTagName(element, "rmURIs"))
				rmURIs = BasicUnmarshaller.unmarshalURIArray(element);
		}

		// If rmURIs is still null after the loop, for example when the element is missing, the
		// overload without runtime manager URIs is used; otherwise both URI arrays are passed.
		if (rmURIs == null)
			return pmf.createEBPInstanceReference(type, instanceID, instanceLogID, baseTemplateID, nodeID, iteration, emURIs);
		return pmf.createEBPInstanceReference(type, instanceID, instanceLogID, baseTemplateID, nodeID, iteration, emURIs, rmURIs);
	}
}
