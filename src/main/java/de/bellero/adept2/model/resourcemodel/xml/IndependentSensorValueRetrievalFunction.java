package de.bellero.adept2.model.resourcemodel.xml;

import de.bellero.adept2.model.resourcemodel.Sensor;

import java.util.Collection;
import java.util.HashSet;
import java.util.function.Function;
import java.util.logging.Logger;

import net.sf.saxon.s9api.XdmNode;

import org.w3c.dom.Node;

/**
 * {@link XPathFunction} that returns the value of a sensor. After {@link #trackSensors()} has been called, every sensor
 * read by the current thread is collected and can be retrieved (and reset) via {@link #getTrackedSensors()}.
 * 
 */
public class IndependentSensorValueRetrievalFunction extends SensorValueRetrievalFunction {

	/**
	 * Tracking is kept per thread, so concurrent evaluations collect separately.
	 */
	protected final ThreadLocal<Collection<Sensor>> trackedSensors;
	
	@Deprecated(since = "15.0.0", forRemoval = true)
	public IndependentSensorValueRetrievalFunction(XmlImport<XdmNode> imp, XmlExport exp, Function<Node, XdmNode> dom2saxon) {
		super("sensorValue", imp, exp, dom2saxon);
		this.trackedSensors = new ThreadLocal<>();
	}

	public IndependentSensorValueRetrievalFunction(XmlImport<XdmNode> imp, XmlExport exp, Function<Node, XdmNode> dom2saxon,
			Logger logger) {
		super("sensorValue", imp, exp, dom2saxon, logger);
		this.trackedSensors = new ThreadLocal<>();
	}

	@Override
	protected void valueRetrieved(Sensor s) {
		// Reads are ignored unless trackSensors was called on this thread since the last
		// getTrackedSensors.
		Collection<Sensor> coll = trackedSensors.get();
		if (coll != null) {
			coll.add(s);
		}
	}

	@Override
	public void trackSensors() {
		// Starts a fresh set, discarding anything collected earlier. Repeated reads of an equal
		// sensor are kept once.
		this.trackedSensors.set(new HashSet<>());
	}

	@Override
	public Collection<Sensor> getTrackedSensors() {
		// Returns null if tracking was never started. Removing ends tracking, so later reads are
		// not collected until trackSensors is called again.
		Collection<Sensor> ret = trackedSensors.get();
		trackedSensors.remove();
		return ret;
	}
}
