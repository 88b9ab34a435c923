/*
 * Writes a Script or a ScriptException as a flat sequence of child elements in the scripts
 * namespace under the given DOM parent. Before creating any element, each method declares the scm
 * prefix on nsRoot. Type and body, or scriptType and scriptBody, are written unconditionally,
 * while the other fields are written only when non-null. Input values go through
 * BasicMarshaller.marshalValuesMap, which also declares the bsc prefix on the same nsRoot.
 */
package de.bellero.adept2.xml1.model.scripts;

import de.bellero.adept2.model.scripts.Script;
import de.bellero.adept2.model.scripts.ScriptException;
import de.bellero.adept2.xml1.util.BasicMarshaller;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SCMMarshaller {

	public static void marshalScript(Script script, Node parent, Element nsRoot) {
		Document doc = parent.getOwnerDocument();
		// Setting the same xmlns:scm attribute again on later calls only overwrites it, so
		// marshalling several scripts against one nsRoot leaves a single declaration.
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:scm", "http://bellero.de/adept2/xml1/model/scripts");
		Element child = doc.createElementNS("http://bellero.de/adept2/xml1/model/scripts", "scm:" + "type");
		child.setTextContent(script.getType());
		parent.appendChild(child);
		if (script.getName() != null) {
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/scripts", "scm:" + "name");
			child.setTextContent(script.getName());
			parent.appendChild(child);
		}
		if (script.getInputValues() != null) {
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/scripts", "scm:" + "inputValues");
			// The inputValues element is filled before it is attached, with one bsc:entry per key
			// in sorted key order.
			BasicMarshaller.marshalValuesMap(script.getInputValues(), child, nsRoot);
			parent.appendChild(child);
		}
		if (script.getExtensions() != null) {
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/scripts", "scm:" + "extensions");
			child.setTextContent(script.getExtensions());
			parent.appendChild(child);
		}
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/scripts", "scm:" + "body");
		child.setTextContent(script.getBody());
		parent.appendChild(child);
	}

	public static void marshalScriptException(ScriptException se, Node parent, Element nsRoot) {
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:scm", "http://bellero.de/adept2/xml1/model/scripts");
		// Only the message is optional here, so the scriptType and scriptBody elements are present
		// in every output.
		if (se.getMessage() != null) {
			Element child = doc.createElementNS("http://bellero.de/adept2/xml1/model/scripts", "scm:" + "message");
			child.setTextContent(se.getMessage());
			parent.appendChild(child);
		}
		Element child = doc.createElementNS("http://bellero.de/adept2/xml1/model/scripts", "scm:" + "scriptType");
		child.setTextContent(se.getScriptType());
		parent.appendChild(child);
		if (se.getScriptName() != null) {
			child = doc.createElementNS("http://bellero.de/adept2/xml1/model/scripts", "scm:" + "scriptName");
			child.setTextContent(se.getScriptName());
			parent.appendChild(child);
		}
		child = doc.createElementNS("http://bellero.de/adept2/xml1/model/scripts", "scm:" + "scriptBody");
		child.setTextContent(se.getScriptBody());
		parent.appendChild(child);
	}
}
