package de.bellero.adept2.model.worklistmodel;

import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.changetracking.ChangedProperty;
import de.bellero.adept2.model.common.defaultimplementation.SerialisableUserAttributeContainer;
import de.bellero.adept2.model.execution.ExecutableBusinessProcessInstance;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.util.StringTools;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Referenz auf eine Aktivitaet einer EBP, ergaenzt um die beiden Eigenschaften ExecutableComponentName und GUIContextID.<br>
 * <br>
 * <b>ExecutableComponentName:</b><br>
 * Diese Eigenschaft spezifiziert, welchen Namen die ExecutableComponent besitzt, zu der die EBPInstance bzw. der Node dieser Aktivitaet gehoert.<br>
 * <br>
 * <b>GUIContextID:</b><br>
 * Diese Eigenschaft spezifiziert den aktuellen GUIContext einer Aktivitaet.<br>
 * <br>
 */
public abstract class ADEPT2EBPReference extends SerialisableUserAttributeContainer implements EBPInstanceReference, ActivityReference, Adept2EbpRefProperties {

	private static final long serialVersionUID = 5047437616629799867L;

	/**
	 * Das Lock fuer synchronisierte Zugriffe
	 */
	protected transient ReadWriteLock lock;

	/**
	 * Die Menge der geaenderten Properties sammelt alle Aenderungen, die ueber die setXXX-Methoden dieser Klasse
	 * durchgefuehrt werden.
	 */
	protected transient Set<ChangedProperty<? extends Serializable>> changedProperties;

	/**
	 * Die InstanceID der Instanz. Diese Variable muss immer gesetzt sein.
	 */
	private final UUID instanceID;

	/**
	 * Die InstanceLogID der Instanz. Diese Variable muss immer gesetzt sein.
	 */
	private final UUID instanceLogId;

	/**
	 * Die BaseTemplateID der Instanz. Diese Variable muss immer gesetzt sein.
	 */
	private final UUID baseTemplateID;

	/**
	 * Die NodeID des Nodes in der Instanz.
	 */
	private final int nodeID;

	/**
	 * Die Iteration des Nodes in der Instanz.
	 */
	private final int iteration;

	/**
	 * Spezifiziert, ob es sich bei der referenzierten EBP um eine EBPInstance oder EBPTemplate handelt.
	 */
	private final EBPType type;

	/**
	 * Die URIs des ExecutionManagers, der der EBP zugeordnet ist. Ob die EBP bei diesem ExecutionManager liegt, ist nicht gewaehrleistet.
	 */
	private final URI[] executionManagerURIs;

	/**
	 * Enthaelt technische Eigenschaften der Ausfuehrungskontrolle der EBP, falls gesetzt.
	 */
	private final ExecutionControlProperties executionControlProperties;

	/**
	 * Die URIs des RuntimeManagers, der der EBP zugeordnet ist. Ob die EBP bei diesem RuntimeManager liegt, ist nicht gewaehrleistet.
	 */
	private URI[] runtimeManagerURIs = null;

	/**
	 * Der Typ der Aktivitaetsreferenz.<br>
	 */
	private String activityReferenceType;

	/**
	 * Erstellt eine neue Referenz aus den gegebenen Werten.
	 *
	 * @param type
	 * 		Der Typ der Referenz
	 * @param instanceId
	 * 		Die InstanceID
	 * @param instanceLogId
	 * 		Die InstanceLogID
	 * @param baseTemplateId
	 * 		Die BaseTemplateID
	 * @param nodeId
	 * 		Die NodeID
	 * @param iteration
	 * 		Die Node-Iteration
	 * @param executionManagerUris
	 * 		Die URI(s) des ExecutionManagers; es wird eine Kopie gespeichert.
	 * @param runtimeManagerUris
	 * 		Die URI(s) des RuntimeManagers; es wird eine Kopie gespeichert.
	 * @param executionControlProperties
	 * 		Die aktuellen Properties zur (technischen) Execution der Instanz/Template, NULL ist möglich.
	 * @param activityReferenceType
	 * 		Der Aktivitaetstyp der Aktivitaetsreferenz.
	 * @param userAttributes
	 * 		Die Benutzerattribute.
	 */
	public ADEPT2EBPReference(EBPType type, UUID instanceId, UUID instanceLogId, UUID baseTemplateId, int nodeId, int iteration, URI[] executionManagerUris, URI[] runtimeManagerUris, ExecutionControlProperties executionControlProperties, String activityReferenceType, Map<String, String> userAttributes) {
		super(userAttributes);

		// Both fields are transient, so readObject has to create them again. Keep the two places
		// in step.
		this.lock = new ReentrantReadWriteLock();
		this.changedProperties = new HashSet<>();

		// Interning is repeated in readObject, so deserialized references are handled the same
		// way.
		this.activityReferenceType = StringTools.intern(activityReferenceType);

		this.instanceID = instanceId;
		this.instanceLogId = instanceLogId;
		this.baseTemplateID = baseTemplateId;
		this.nodeID = nodeId;
		this.iteration = iteration;
		this.type = type;

		// Stores a copy, so later changes to the caller's array do not leak in. Null stays null,
		// and the getters copy again on the way out.
		if (executionManagerUris != null) {
			this.executionManagerURIs = executionManagerUris.clone();
		} else {
			this.executionManagerURIs = null;
		}

		// Not final, because setRuntimeManagerURIs may replace the array later.
		if (runtimeManagerUris != null) {
			this.runtimeManagerURIs = runtimeManagerUris.clone();
		}

		this.executionControlProperties = executionControlProperties;
	}

	/**
	 * Erstellt eine neue Referenz aus den gegebenen Werten ohne RuntimeManager-URIs.
	 *
	 * @param type
	 * 		Der Typ der Referenz
	 * @param instanceId
	 * 		Die InstanceID
	 * @param instanceLogId
	 * 		Die InstanceLogID
	 * @param baseTemplateId
	 * 		Die BaseTemplateID
	 * @param nodeId
	 * 		Die NodeID
	 * @param iteration
	 * 		Die Node-Iteration
	 * @param executionManagerUris
	 * 		Die URI(s) des ExecutionManagers; es wird eine Kopie gespeichert.
	 * @param executionControlProperties
	 * 		Die aktuellen Properties zur (technischen) Execution der Instanz/Template, NULL ist möglich.
	 * @param activityReferenceType
	 * 		Der Aktivitaetstyp der Aktivitaetsreferenz.
	 * @param userAttributes
	 * 		Die Benutzerattribute.
	 */
	public ADEPT2EBPReference(EBPType type, UUID instanceId, UUID instanceLogId, UUID baseTemplateId, int nodeId, int iteration, URI[] executionManagerUris, ExecutionControlProperties executionControlProperties, String activityReferenceType, Map<String, String> userAttributes) {
		this(type, instanceId, instanceLogId, baseTemplateId, nodeId, iteration, executionManagerUris, null, executionControlProperties, activityReferenceType, userAttributes);
	}

	/**
	 * Erstellt eine neue Referenz aus der gegebenen EBPInstanceReference.
	 *
	 * @param ebpIR
	 * 		Das EBPInstanceReference-Objekt, dessen Werte uebernommen werden.
	 * @param ebpInstance
	 * 		Die ExecutableBusinessProcessInstance, deren technische Properties uebernommen werden (NULL ist nicht erlaubt!)
	 * @param activityReferenceType
	 * 		Der Aktivitaetstyp der Aktivitaetsreferenz.
	 * @param userAttributes
	 * 		Die Benutzerattribute.
	 */
	public ADEPT2EBPReference(EBPInstanceReference ebpIR, ExecutableBusinessProcessInstance ebpInstance, String activityReferenceType, Map<String, String> userAttributes) {
		// Both ebpIR and ebpInstance are dereferenced here, so passing null for either throws
		// NullPointerException.
		this(ebpIR.getType(), ebpIR.getInstanceID(), ebpIR.getInstanceLogId(), ebpIR.getBaseTemplateID(), ebpIR.getNodeID(), ebpIR.getNodeIteration(), ebpIR.getExecutionManagerURIs(),
				ebpIR.getRuntimeManagerURIs(), ebpInstance.getExecutionControlProperties(), activityReferenceType, userAttributes);
	}

	@Override
	public String getActivityReferenceType() {
		return activityReferenceType;
	}

	@Override
	public int getNodeIteration() {
		return this.iteration;
	}

	@Override
	public int getNodeID() {
		return this.nodeID;
	}

	@Override
	public UUID getInstanceID() {
		return this.instanceID;
	}

	@Override
	public UUID getInstanceLogId() {
		return this.instanceLogId;
	}

	@Override
	public UUID getBaseTemplateID() {
		return this.baseTemplateID;
	}

	@Override
	public EBPType getType() {
		return this.type;
	}

	@Override
	public URI[] getExecutionManagerURIs() {
		URI[] ret = null;

		if (this.executionManagerURIs != null) {
			ret = this.executionManagerURIs.clone();
		}

		return ret;
	}

	@Override
	public URI[] getRuntimeManagerURIs() {
		URI[] ret = null;

		if (this.runtimeManagerURIs != null) {
			ret = this.runtimeManagerURIs.clone();
		}

		return ret;
	}

	@Override
	public void setRuntimeManagerURIs(URI[] runtimeManagerURI) {
		// A null argument is ignored, so URIs that are already set cannot be cleared this way. An
		// array equal to the current one records no change.
		if (runtimeManagerURI != null) {
			this.lock.writeLock().lock();

			try {
				if (!Arrays.equals(runtimeManagerURI, this.runtimeManagerURIs)) {
					this.changedProperties.add(RUNTIME_MANAGER_URIS);
					this.runtimeManagerURIs = runtimeManagerURI.clone();
				}
			} finally {
				this.lock.writeLock().unlock();
			}
		}
	}

	public ExecutionControlProperties getExecutionControlProperties() {
		return this.executionControlProperties;
	}

	/**
	 * Liefert den ausfuehrbaren Komponentennamen.
	 *
	 * @return
	 * 		Den ausfuehrbaren Komponentennamen oder NULL, falls dieser Wert nicht bekannt ist
	 */
	public abstract String getExecutableComponentName();

	/**
	 * Liefert die GUIContextID.
	 *
	 * @return
	 * 		Die aktuelle GUI-Context-ID oder NULL, falls dieser Wert nicht bekannt ist
	 */
	public abstract String getGUIContextID();

	@Override
	public boolean equals(Object otherObject) {
		boolean ret = false;

		if (otherObject instanceof EBPInstanceReference) {
			EBPInstanceReference otherEBP = (EBPInstanceReference) otherObject;

			// Any EBPInstanceReference can be equal to this one. Runtime manager URIs and
			// execution control properties take no part in equality. The three ids must be
			// non-null, or this line throws.
			ret = this.instanceID.equals(otherEBP.getInstanceID()) && this.instanceLogId.equals(otherEBP.getInstanceLogId()) && this.baseTemplateID.equals(otherEBP.getBaseTemplateID()) && this.nodeID == otherEBP.getNodeID() && this.iteration == otherEBP.getNodeIteration() && this.type == otherEBP.getType() && Arrays.equals(this.executionManagerURIs, otherEBP.getExecutionManagerURIs());

			// The component name and GUI context are compared only when the other object is also
			// an ADEPT2EBPReference.
			if (ret && otherObject instanceof ADEPT2EBPReference) {
				ADEPT2EBPReference aer = (ADEPT2EBPReference) otherObject;

				ret = Objects.equals(this.getExecutableComponentName(), aer.getExecutableComponentName()) && Objects.equals(this.getGUIContextID(), aer.getGUIContextID());
			}
		}

		return ret;
	}

	@Override
	public int hashCode() {
		// Uses only the fields that base equality compares, so it agrees with equals even when
		// component name or GUI context differ. XOR cancels equal values: nodeID 3 with iteration
		// 3 gives 3^3 = 0, the same as 0^0.
		int ret = this.instanceID.hashCode() ^ this.instanceLogId.hashCode() ^ this.baseTemplateID.hashCode() ^ this.nodeID ^ this.iteration ^ this.type.hashCode() ^ Arrays.hashCode(this.executionManagerURIs);

		return ret;
	}

	@Override
	public String toString() {
		// Base template id, type and runtime manager URIs are not shown.
		return String.format("%1$s, instanceID: %2$s, instanceLogID: %3$s, nodeID: %4$s, iteration: %5$s, ExecutionManager: %6$s", this.getClass().getSimpleName(), this.getInstanceID(), this.getInstanceLogId(), Integer.valueOf(this.getNodeID()), Integer.valueOf(this.getNodeIteration()), Arrays.toString(this.getExecutionManagerURIs()));
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// defaultReadObject restores the final fields. The transient lock and change set come back
		// null and must exist before any other method runs. Changes that were recorded before
		// serialization are not carried over.
		in.defaultReadObject();

		this.lock = new ReentrantReadWriteLock();
		this.changedProperties = new HashSet<>();
		this.activityReferenceType = StringTools.intern(activityReferenceType);
	}

	@Override
	public Set<ChangedProperty<? extends Serializable>> getChangedProperties(boolean reset) {
		// Takes the write lock, because a reset swaps the set.
		this.lock.writeLock().lock();

		try {
			Set<ChangedProperty<? extends Serializable>> ret;

			if (reset) {
				// On reset, the caller receives the live set and a fresh one starts collecting.
				// Without reset, the caller gets a copy that later changes do not affect.
				ret = this.changedProperties;

				this.changedProperties = new HashSet<>();
			} else {
				ret = new HashSet<>(this.changedProperties);
			}

			return ret;
		} finally {
			this.lock.writeLock().unlock();
		}
	}
}// End of ADEPT2EBPReference
