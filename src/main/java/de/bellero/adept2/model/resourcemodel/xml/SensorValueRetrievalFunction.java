/*
 * Implements an XPath function that takes exactly one sensor element. It unmarshals the element
 * into a Sensor through the import and passes that sensor to a subclass hook. The sensor's value
 * is then exported as a DOM "value" node and converted to a Saxon node for the result. Subclasses
 * decide through the three abstract methods whether read sensors are tracked.
 */
package de.bellero.adept2.model.resourcemodel.xml;

import de.bellero.adept2.model.common.xml.XPathFunction;
import de.bellero.adept2.model.resourcemodel.Sensor;
import de.bellero.adept2.model.resourcemodel.Value;
import de.bellero.adept2.util.LoggerTools;

import java.util.Collection;
import java.util.function.Function;
import java.util.logging.Logger;

import net.sf.saxon.s9api.ItemType;
import net.sf.saxon.s9api.OccurrenceIndicator;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;

import org.w3c.dom.Node;

/**
 * {@link XPathFunction} that returns the value of a sensor.
 * 
 */
public abstract class SensorValueRetrievalFunction extends XPathFunction {

	protected final Logger logger;
	protected final XmlImport<XdmNode> imp;
	protected final XmlExport exp;
	protected final Function<Node, XdmNode> dom2saxon;

	/**
	 * @deprecated since 15.0.0, use {@link #SensorValueRetrievalFunction(String, XmlImport, XmlExport, Function, Logger)} instead.
	 */
	@Deprecated(since = "15.0.0", forRemoval = true)
	protected SensorValueRetrievalFunction(String funcName, XmlImport<XdmNode> imp, XmlExport exp,
			Function<Node, XdmNode> dom2saxon) {
		// Declares the function in the resource model xml namespace with one element-node argument
		// and one element-node result.
		super(new QName("http://workflow.example/model/resourcemodel/xml", funcName), ItemType.ELEMENT_NODE, OccurrenceIndicator.ONE,
				ItemType.ELEMENT_NODE, OccurrenceIndicator.ONE);
		// Uses a logger for the concrete subclass.
		logger = LoggerTools.getLogger(getClass());
		this.imp = imp;
		this.exp = exp;
		this.dom2saxon = dom2saxon;
	}

	protected SensorValueRetrievalFunction(String funcName, XmlImport<XdmNode> imp, XmlExport exp,
			Function<Node, XdmNode> dom2saxon, Logger logger) {
		super(new QName("http://workflow.example/model/resourcemodel/xml", funcName), ItemType.ELEMENT_NODE, OccurrenceIndicator.ONE,
				ItemType.ELEMENT_NODE, OccurrenceIndicator.ONE);
		this.logger = logger;
		this.imp = imp;
		this.exp = exp;
		this.dom2saxon = dom2saxon;
	}

	public XdmValue call(XdmValue[] args) throws SaxonApiException {
		// Checks run in order: argument count, node kind, then local name; each failure becomes a
		// SaxonApiException.
		if (1 != args.length) {
			throw new SaxonApiException(String.format("%s only allows for one node as input parameter.", getName()));
		}

		if (!(args[0] instanceof XdmNode)) {
			throw new SaxonApiException(String.format("%s requires an XdmNode as input parameter.", getName()));
		}

		XdmNode node = (XdmNode) args[0];

		// Only the local name is compared, so a sensor element from any namespace passes.
		if (!"sensor".equals(node.getNodeName().getLocalName())) {
			String msg = "%s requires an XdmNode representing a sensor as input parameter. Make sure you provide the sensor attribute of a resource ('/sensor') and not the resource itself.";
			throw new SaxonApiException(String.format(msg, getName()));
		}

		// The resolver returns null for every id, so user-defined type names are not looked up
		// here.
		Sensor s = imp.unmarshalSensor(node, (id) -> null, logger);
		// The hook runs before the value check, so a sensor without a value is still reported to
		// it.
		valueRetrieved(s);

		Value v = s.getValue();
		if (v == null) {
			String msg = "%s did not retrieve a value for sensor ('%s/%s'. Please make sure the sensor is working and connected properly.";
			throw new SaxonApiException(String.format(msg, getName(), s.getBroker(), s.getTopic()));
		}
		Node n = exp.marshalValue("value", null, v); 
		try {
			XdmNode ret = dom2saxon.apply(n);
			return ret;
		} catch (RuntimeException re) {
			if(re.getCause() instanceof SaxonApiException) {
				throw (SaxonApiException) re.getCause();
			} else {
				throw re;
			}
		}
	}

	/**
	 * Called once per successful unmarshal with the sensor just read.
	 */
	protected abstract void valueRetrieved(Sensor s);

	public abstract void trackSensors();

	public abstract Collection<Sensor> getTrackedSensors();
}
