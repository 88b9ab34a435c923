package de.bellero.adept2.core.updatemanager;

import de.bellero.adept2.base.service.ADEPT2Service;

/**
 * <p>To achieve the fact-change independence of GUIs, this component allows to subscribe for changes in the core and
 * informs client applications about such changes, which is termed <em>(change) notification</em>. Each core component
 * that has an object tree of properties is associated with a set of properties that it uses. GUIs can then subscribe to
 * properties and will receive updates if these properties change. For example, if we register for property
 * {@link NodeProperties#NODE_NAME} of object with ID <code>XY</code> and {@link #firePropertyChange} is called with
 * <code>XY</code> as object ID, {@link NodeProperties#NODE_NAME} and 'newName' as parameters, then this class tracks
 * that the node's name change and notifies the respective clients once {@link #sendPropertyChanges()} is called.</p>
 *
 * <p>In addition to simple property updates, the whole data structure of an object can be replaced. This can be
 * notified to the clients by firing the property {@link ProcessProperties#OBJECT_REPLACED}. This generates
 * notifications for all components that are subodinates of the affected object. For instance, changing property
 * {@link ProcessProperties#OBJECT_REPLACED} triggers notifications for all properties of the respective object.</p>
 *
 * <p>If a client application receives a property change notification, it will first register if there any of the
 * notified properties has already been read recently. Here the data changes and clients freshly read the new data -
 * which will also mark the properties as read. Due to the fact that all properties are registered for update centrally,
 * the core can efficiently recognise if multiple updates on the same property are sent to the client. Instead of
 * sending multiple updates with out-dated information to the client application, the core will only submit the latest
 * change in order to keep the number of notifications to get back to the current state as low as possible.</p>
 *
 * @note	Updates should only be collected during transaction commit, in order to avoid that external listeners
 *          recognise intermediate update messages based on state in between two operations contained in the same
 *          transaction.
 */
public interface UpdateManager extends ADEPT2Service
{
	/**
	 * A ready-made priority for the three-argument addListener; listeners registered with a higher
	 * value are called before those registered at this one.
	 */
	public static final int DEFAULT_PRIORITY = 10000;

	/**
	 * An <tt>ActivityState</tt> change may also result in a name change of the activity otherwise receivers of
	 * property changes may use {@link NodeProperties#NODE_NAME} instead.
	 */
	public static final String ACTIVITY_STATE = "ActivityState";

	/**
	 * Register one listener to listen for changes of a set of properties. One listener
	 * should only register once for one property.
	 *
	 * @param property The name of the property this listener listens for.
	 * @param listener The listener that listens for changes.
	 */
	public void addListener(Object property, ChangeListener listener);

	/**
	 * Define the priority along with the registration. Listeners will be called according to their
	 * priority in descending order.
	 *
	 * @param priority listeners with a higher priority will be called earlier
	 */
	public void addListener(Object property, ChangeListener listener, int priority);

	/**
	 * Unregister one listener from a property. If all listeners of a property have
	 * unregistered, the property will not be included in further updates.
	 */
	public void removeListener(Object property, ChangeListener listener);

	/**
	 * This method registers a property for further processing. There is no guarantee that the property
	 * {@code propertyName} of {@code objectId} changed, the UpdateManager looks at all notified properties
	 * only once during {@link #sendPropertyChanges()}.
	 *
	 * @param objectID     The ID of the object whose property changed.
	 * @param propertyName The property that has changed.
	 */
	public void firePropertyChange(Object objectID, Object propertyName);

	/**
	 * Same as the two-argument form, but also passes the new value on; values are not compared, so
	 * firing an unchanged value still yields a notification.
	 */
	public void firePropertyChange(Object objectID, Object propertyName, Object newValue);

	/**
	 * Firing equal old and new values does not suppress the notification, since
	 * sendPropertyChanges never compares values.
	 */
	public void firePropertyChange(Object objectID, Object propertyName, Object oldValue, Object newValue);

	/**
	 * <p>This method needs to be called if all changes are submitted before sending them to the listeners.</p>
	 *
	 * <p>Please note that the UpdateManager doesn't compare the actual values of the properties to see if they differ.</p>
	 */
	public void sendPropertyChanges();


	/**
	 * Transaction boundaries as properties; per the note above, updates should be collected at
	 * commit so listeners never see state between two operations of one transaction.
	 */
	enum TransactionProperties
	{
		TRANSACTION_STARTED,
		TRANSACTION_LABEL,
		TRANSACTION_ENDED,
	}


	/**
	 * Besides the process attributes, this enum holds OBJECT_REPLACED, which applies to every
	 * subordinate of the object and not only to the process itself.
	 */
	enum ProcessProperties
	{
		PROCESS_NAME,
		PROCESS_DESCRIPTION,
		PROCESS_IN_DATA,
		PROCESS_OUT_DATA,
		PROCESS_SUPERVISOR_AGENT,
		PROCESS_SUPERVISOR_ORG_POSITION,
		PROCESS_TYPE,
		PROCESS_VERSION,
		PROCESS_TEMPLATEID,
		PROCESS_INSTANCEID,
		PROCESS_INITIATOR_ORG_POS,
		PROCESS_AGENT,
		PROCESS_DATA_ELEMENT,
		PROCESS_INSTANCE_NAME_TEMPLATE,
		PROCESS_USER_ATTRIB,
		PROCESS_PLUG_IN_DATA,
		PROCESS,

		/**
		 * If this property has been fired for and object ID, all components hosting object properties will remove
		 * the object id from their internal registries.
		 */
		OBJECT_REPLACED,
	}


	/**
	 * Property keys for nodes; like all constants here they are passed as the property argument of
	 * addListener and firePropertyChange.
	 */
	enum NodeProperties
	{
		NODE_TYPE,
		NODE_NAME,
		NODE_DESCRIPTION,
		NODE_STAFF_ASSIGNMENT_RULE,
		NODE_EXECUTABLE_BUSINES_PROCESS,
		NODE_AUTO_START,
		NODE_IN_EDGES,
		NODE_OUT_EDGES,
		NODE_USER_ATTRIB,
		NODE_IN_DATA,
		NODE_OUT_DATA,
		NODE_DECISION_CODE,
		NODE_CREATED,
		NODE_STATE,
		NODE_SYSTEM_WRITE_PARAMS,
		NODE_SYSTEM_READ_PARAMS,
		NODE_PLUG_IN_DATA,
		NODE_VISIBILITY,
		NODE_GROUP_NAME,
		NODE_GROUP_EXECUTION_CONTEXT,
	}


	/**
	 * Instance lifecycle events, fired as properties of the instance object.
	 */
	enum InstanceProperties
	{
		INSTANCE_ACTIVATED,
		INSTANCE_SUSPENDED,
		INSTANCE_RESUMED,
		INSTANCE_FINISHED,
		INSTANCE_FAILED,
	}


	enum EdgeProperties
	{
		EDGE_TYPE,
		EDGE_CODE,
		EDGE_STATE,
		EDGE_LABEL,
	}


	enum DataElementProperties
	{
		DE_TYPE,
		DE_NAME,
		DE_DESCRIPTION,
		DE_USER_TYPE,
		DE_READERS,
		DE_WRITERS,
		DE_SYSTEM_READERS,
		DE_SYSTEM_WRITERS,
		DE_IDENTIFIER,
		DE_PUBLIC,
		DE_VIRTUAL,
		DE_USER_ATTRIB,
		DE_PLUG_IN_DATA,
	}


	enum DataEdgeProperties
	{
		DEDGE_TYPE,
		DEDGE_OPTIONAL,
	}


	enum ActivityProperties
	{
		ACTIVITY_IN_DATA,
		ACTIVITY_OUT_DATA,
		ACTIVITY_USER_ATTRIB,
		ACTIVITY_EXECUTABLE_COMPONENT,
		ACTIVITY_META_DATA,
		ACTIVITY_CONFIGURATION_NAME,
	}
}
