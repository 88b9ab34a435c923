package de.bellero.adept2.model.resourcemodel.xml;

import de.bellero.adept2.model.common.xml.XPathVariableProvider;
import de.bellero.adept2.util.types.Pair;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.sf.saxon.s9api.ItemType;
import net.sf.saxon.s9api.OccurrenceIndicator;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmEmptySequence;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;

/**
 * {@link XPathVariableProvider} to add resource specific variables to an XPath expression.<br>
 * Supported variables:
 * <ul>
 * <li>resource.id - (string) The unique (resource model) resource ID of the resource to which the attribute for the formula/autotext is valid.</li>
 * <li>resource.name - (string) The name of the resource to which the attribute for the formula/autotext is valid.</li>
 * <li>resource.path - (string) An XPath up to the (direct) parent resource of the attribute the formula/autotext is valid for.</li>
 * <li>attribute.name - (string) The name of the attribute to which the formula/autotext is valid.</li>
 * <li>attribute.path - (string) An XPath up to the owning attribute of the formula/autotext .</li>
 * <li>sensor.value - (node) The value node of the first sensor of the attribute, if the attribute has a sensor.</li>
 * </ul>
 * 
 */
public class XPathResourceContextProvider extends XPathVariableProvider {

	public final static String VARIABLE_RESOURCE_ID = "resource.id";
	public final static String VARIABLE_RESOURCE_NAME = "resource.name";
	public final static String VARIABLE_RESOURCE_PATH = "resource.path";

	public final static String VARIABLE_ATTRIBUTE_NAME = "attribute.name";
	public final static String VARIABLE_ATTRIBUTE_PATH = "attribute.path";

	public final static String VARIABLE_SENSOR_VALUE = "sensor.value";

	protected final XdmNode resource;
	protected final XdmNode attribute;
	/**
	 * Set only by getVariables, so sensor.value can be read only after getVariables has found a
	 * sensor.
	 */
	protected XdmNode sensor;

	public XPathResourceContextProvider(XdmNode node) {
		Pair<XdmNode, XdmNode> pair = getParents(node);
		resource = pair.getFirst();
		attribute = pair.getSecond();
	}

	/**
	 * Walks upward from the node itself and stops at the first resource. ret2 is overwritten on
	 * each attribute, so the attribute closest to the resource wins. Example: node in attribute A2
	 * inside attribute A1 inside resource R gives (R, A1). Without a resource the result is (null,
	 * last attribute seen).
	 */
	protected Pair<XdmNode, XdmNode> getParents(XdmNode node) {
		XdmNode ret1 = null;
		XdmNode ret2 = null;
		QName resName = new QName("http://workflow.example/model/resourcemodel", "resource");
		QName attrName = new QName("http://workflow.example/model/resourcemodel", "attribute");
		while(node != null && ret1 == null){
			if (resName.equals(node.getNodeName())) {
				ret1 = node;
			} else if (attrName.equals(node.getNodeName())) {
				ret2 = node;
			}
			node = node.getParent();
		}
		return new Pair<>(ret1, ret2);
	}

	@Override
	protected Map<QName, Pair<ItemType, OccurrenceIndicator>> getVariables() {
		// Attribute variables need a resource as well. sensor.value also needs an attribute with a
		// sensor child.
		Map<QName, Pair<ItemType, OccurrenceIndicator>> ret = new HashMap<>(5);
		if (resource != null) {
			ret.put(new QName("http://workflow.example/model/resourcemodel", VARIABLE_RESOURCE_ID), new Pair<>(ItemType.STRING, OccurrenceIndicator.ONE));
			ret.put(new QName("http://workflow.example/model/resourcemodel", VARIABLE_RESOURCE_NAME), new Pair<>(ItemType.STRING, OccurrenceIndicator.ONE));
			ret.put(new QName("http://workflow.example/model/resourcemodel", VARIABLE_RESOURCE_PATH), new Pair<>(ItemType.STRING, OccurrenceIndicator.ONE));

			if (attribute != null) {
				ret.put(new QName("http://workflow.example/model/resourcemodel", VARIABLE_ATTRIBUTE_NAME), new Pair<>(ItemType.STRING, OccurrenceIndicator.ONE));
				ret.put(new QName("http://workflow.example/model/resourcemodel", VARIABLE_ATTRIBUTE_PATH), new Pair<>(ItemType.STRING, OccurrenceIndicator.ONE));

				// Only the first sensor child is used.
				Iterator<XdmNode> sensIt = attribute.children("http://workflow.example/model/resourcemodel", "sensor").iterator();
				if (sensIt.hasNext()) {
					sensor = sensIt.next();
					ret.put(new QName("http://workflow.example/model/resourcemodel", VARIABLE_SENSOR_VALUE), new Pair<>(ItemType.ANY_NODE, OccurrenceIndicator.ONE));
				}
			}
		}
		return ret;
	}

	@Override
	protected XdmValue getVariableValue(QName variable) {
		XdmValue o;
		if (VARIABLE_RESOURCE_ID.equals(variable.getLocalName())) {
			o = new XdmAtomicValue(resource.attribute("id"));
		} else if (VARIABLE_RESOURCE_NAME.equals(variable.getLocalName())) {
			XdmNode nameNode = resource.children("http://workflow.example/model/resourcemodel", "name").iterator().next();
			o = new XdmAtomicValue(nameNode.getStringValue());
		} else if (VARIABLE_RESOURCE_PATH.equals(variable.getLocalName())) {
			o = new XdmAtomicValue(XmlHelper.getXPathToRootName(resource));

		} else if (VARIABLE_ATTRIBUTE_NAME.equals(variable.getLocalName())) {
			XdmNode nameNode = attribute.children("http://workflow.example/model/resourcemodel", "name").iterator().next();
			o = new XdmAtomicValue(nameNode.getStringValue());
		} else if (VARIABLE_ATTRIBUTE_PATH.equals(variable.getLocalName())) {
			o = new XdmAtomicValue(XmlHelper.getXPathToRootName(attribute));

		} else if (VARIABLE_SENSOR_VALUE.equals(variable.getLocalName())) {
			o = sensor.children("http://workflow.example/model/resourcemodel", "value").iterator().next();
		} else {
			// Unknown variable names yield the empty sequence.
			o = XdmEmptySequence.getInstance();
		}
		return o;
	}
}
