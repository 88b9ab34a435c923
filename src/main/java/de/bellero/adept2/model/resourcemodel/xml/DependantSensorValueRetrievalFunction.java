package de.bellero.adept2.model.resourcemodel.xml;

import de.bellero.adept2.model.resourcemodel.Sensor;

import java.util.Collection;
import java.util.Collections;
import java.util.function.Function;
import java.util.logging.Logger;

import net.sf.saxon.s9api.XdmNode;

import org.w3c.dom.Node;

/**
 * {@link XPathFunction} that returns the value of a sensor. This function does not keep track of which sensor was read.
 * 
 */
public class DependantSensorValueRetrievalFunction extends SensorValueRetrievalFunction {

	/**
	 * Registers the function under the local name "depSensorValue".
	 */
	@Deprecated(since = "15.0.0", forRemoval = true)
	public DependantSensorValueRetrievalFunction(XmlImport<XdmNode> imp, XmlExport exp, Function<Node, XdmNode> dom2saxon) {
		super("depSensorValue", imp, exp, dom2saxon);
	}

	public DependantSensorValueRetrievalFunction(XmlImport<XdmNode> imp, XmlExport exp, Function<Node, XdmNode> dom2saxon,
			Logger logger) {
		super("depSensorValue", imp, exp, dom2saxon, logger);
	}

	/**
	 * Sensor reads are never recorded. trackSensors is a no-op, and getTrackedSensors always
	 * returns an empty, immutable set.
	 */
	@Override
	protected void valueRetrieved(Sensor s) {
		// just do nothing
	}

	@Override
	public void trackSensors() {
		//just do nothing
	}

	@Override
	public Collection<Sensor> getTrackedSensors() {
		return Collections.emptySet();
	}
}
