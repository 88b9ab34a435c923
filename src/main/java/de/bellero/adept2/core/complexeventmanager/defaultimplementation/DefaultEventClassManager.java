/*
 * Keeps the event class registry as a tree rooted at a base class that the constructor creates.
 * Each class's parent ID is stored in parentClasses, and the classes each source produces are
 * recorded in sources. When a class is registered, its classification list is computed: its parent
 * followed by that parent's ancestors up to the root. This list is passed to the event model
 * factory. Matching walks the same tree: a description matches a class when the description's
 * class is that class or one of its ancestors and the class declares every required attribute.
 * Matching against an event also runs each attribute matcher on the event's value. Class data is
 * guarded by the eventClasses lock and source data by the sources lock.
 */
package de.bellero.adept2.core.complexeventmanager.defaultimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.complexeventmanager.EventClassManager;
import de.bellero.adept2.core.complexeventmanager.EventSource;
import de.bellero.adept2.model.eventmodel.EventAttributeMatcher;
import de.bellero.adept2.model.eventmodel.EventClass;
import de.bellero.adept2.model.eventmodel.EventDescription;
import de.bellero.adept2.model.eventmodel.EventModelFactory;
import de.bellero.adept2.model.eventmodel.EventReference;
import de.bellero.adept2.model.eventmodel.defaultimplementation.DefaultEventClass;
import de.bellero.adept2.util.ArgChecks;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * This is the default implementation of the event class manager.
 * 
 */
public class DefaultEventClassManager
		extends AbstractADEPT2Service
		implements EventClassManager
{

	/**
	 * ID of the root class. It never appears as a key in parentClasses, so every hierarchy walk
	 * ends there.
	 */
	private static final String						BASE_EVENT_ID	= "de.bellero.adept2.model.eventmodel.BaseEvent";
	private final Map<String, EventClass>			eventClasses	= new HashMap<>();
	/**
	 * Maps each registered class ID to its direct parent ID; the base class has no entry.
	 */
	private final Map<String, String>				parentClasses	= new HashMap<>();
	/**
	 * Maps a class ID to the sources producing it; sets that become empty are removed, so a
	 * present key always means at least one source.
	 */
	private final Map<String, Set<EventSource>>		sources			= new HashMap<>();
	/**
	 * Read from the event manager in the constructor, so the event manager must create its factory
	 * before it builds this class manager.
	 */
	private EventModelFactory						eventModelFactory;

	public DefaultEventClassManager(Configuration configuration, Registry registry, DefaultEventManager defaultEventManager)
	{
		super(configuration, registry, DefaultEventClassManager.class);
		this.eventModelFactory = defaultEventManager.getEventModelFactory();

		// Created in the constructor so that every later registration without a parent can attach
		// to the root.
		createBaseEvent();
	}

	@Override
	public void init(URI[] myURIs, URI[] globalURIs) throws AbortServiceException
	{
		super.init(myURIs, globalURIs);

	}

	@Override
	public void shutdown(boolean emergency)
	{
		if (emergency)
		{
			emergencyShutdown();
		}
		else
		{
			shutdown();
		}
	}

	public void emergencyShutdown()
	{
		super.shutdown(true);
		signalShutdown(true);
	}

	public void shutdown()
	{
		super.shutdown(false);
		signalShutdown(false);
	}

	@Override
	public void start() throws AbortServiceException
	{
		super.start();
		signalStart();
	}

	private void createBaseEvent()
	{
		Map<String, Class<?>> knownAttributes = new HashMap<String, Class<?>>();
		// The root is built directly, with an empty classification and no attributes, instead of
		// through the model factory.
		EventClass eventClass = new DefaultEventClass(BASE_EVENT_ID, "Base Event", "Root Event of the Event hierarchy!", new ArrayList<String>(), knownAttributes);
		eventClasses.put(eventClass.getEventClassID(), eventClass);
	}

	@Override
	public EventClass createAndRegisterEventClass(String eventClassID, String name, String description, Map<String, Class<?>> knownAttributes, String parentClassID)
	{
		ArgChecks.checkForNull(eventClassID, "eventClassID");
		ArgChecks.checkForNull(name, "name");
		ArgChecks.checkForNull(knownAttributes, "knownAttributes");
		ArgChecks.checkForNulls(knownAttributes, "knownAttributes");

		// Duplicate IDs are rejected, and this includes the base ID.
		if (isEventClassKnown(eventClassID)) {
			throw new IllegalArgumentException(String.format("Event Class '%1$s' already registered!", eventClassID));
		}

		String parentID;
		
		// A null or empty parent ID attaches the class to the root; a non-empty parent must
		// already be registered.
		if (parentClassID != null && parentClassID.length() > 0) {
			if (!isEventClassKnown(parentClassID))
				throw new IllegalArgumentException(String.format("Event Class '%1$s' unknown!", parentClassID));

			parentID = parentClassID; 
		} else {
			parentID = BASE_EVENT_ID;
		}

		// Example: registering D with parent C, where C's parent is B and B's parent is the base,
		// gives the list C, B, base. The new class itself is not in its list.
		List<String> classification = getEventClassHierarchy(parentID);

		// A null description is stored as an empty string.
		EventClass eventClass = getEventModelFactory().createEventClass(eventClassID, name, description != null ? description : "", classification,
				knownAttributes);

		// Both maps are updated under one lock, so hierarchy walks never see a class without its
		// parent link.
		synchronized (eventClasses) {
			eventClasses.put(eventClass.getEventClassID(), eventClass);
			parentClasses.put(eventClassID, parentID);
		}

		return eventClass;
	}

	protected EventModelFactory getEventModelFactory()
	{
		return eventModelFactory;
	}

	/**
	 * Starts with the given ID itself and follows parent links until an ID has no parent, which is
	 * the base or an unregistered ID. An unregistered ID therefore yields a list holding only that
	 * ID.
	 */
	private List<String> getEventClassHierarchy(String classID)
	{
		List<String> classification = new ArrayList<String>();
		String parentClassID = classID;

		while (parentClassID != null) {
			classification.add(parentClassID);
			synchronized (eventClasses) {
				parentClassID = parentClasses.get(parentClassID);
			}
		}
		return classification;
	}

	/**
	 * Finds only direct children, by scanning every parent link, so the cost grows with the number
	 * of registered classes.
	 */
	private Set<String> getChildEventClasses(String classID)
	{
		Set<String> cls = new HashSet<>();
		synchronized (eventClasses) {
			for (Map.Entry<String, String> p : parentClasses.entrySet()) {
				if (p.getValue().equals(classID))
					cls.add(p.getKey());
			}
			return cls;
		}
	}

	@Override
	public EventClass getEventClass(String eventClassID)
	{
		EventClass ec;
		synchronized (eventClasses) {
			ec = eventClasses.get(eventClassID);
		}

		return ec;
	}

	/**
	 * This assumes the most precise EventClass is either
	 * {@link de.bellero.adept2.model.eventmodel.EventDescription#getEventClassID()} itself or one of its children.
	 * Because
	 * if it is a child the class then the
	 * {@link de.bellero.adept2.model.eventmodel.EventDescription#getEventClassID()} has to match.
	 * 
	 */
	@Override
	public EventClass getNearestEventClass(EventDescription eventDescription)
	{
		// An unregistered description class gives null without any search.
		EventClass eventClass = getEventClass(eventDescription.getEventClassID());
		if (eventClass == null)
			return null;

		if (isMatch(eventDescription, eventClass))
			return eventClass;

		// Breadth-first search of the descendants, returning the first one that declares all
		// required attributes. A shallower class wins over a deeper one, but the order among
		// siblings follows HashSet iteration and is not fixed.
		Queue<String> childs = new LinkedList<String>();
		childs.addAll(getChildEventClasses(eventClass.getEventClassID()));

		while (!childs.isEmpty()) {
			String eventClassID = childs.poll();
			eventClass = getEventClass(eventClassID);
			if (isMatch(eventDescription, eventClass))
				return eventClass;

			childs.addAll(getChildEventClasses(eventClassID));
		}

		return null;
	}

	@Override
	public Set<String> getRegisteredEventClassIDs()
	{
		Set<String> set;
		synchronized (eventClasses) {
			// Copies the keys under the lock, so the caller gets an unmodifiable snapshot that
			// later registrations do not change.
			set = Collections.unmodifiableSet(new HashSet<String>(eventClasses.keySet()));
		}

		return set;
	}

	@Override
	public Set<EventClass> getRegisteredEventClasses()
	{
		Set<EventClass> set;
		synchronized (eventClasses) {
			set = Collections.unmodifiableSet(new HashSet<EventClass>(eventClasses.values()));
		}

		return set;
	}

	@Override
	public boolean isEventClassKnown(EventDescription eventDescription)
	{
		synchronized (eventClasses) {
			// True when any registered class matches: that class is the description's class or one
			// of its descendants, and it declares every required attribute.
			for (EventClass e : eventClasses.values()) {
				if (isMatch(eventDescription, e))
					return true;
			}
		}
		return false;
	}

	@Override
	public boolean isEventClassKnown(String eventClassID)
	{
		ArgChecks.checkForNull(eventClassID, "eventClassID");

		boolean containsKey;
		synchronized (eventClasses) {
			containsKey = eventClasses.containsKey(eventClassID);
		}

		return containsKey;
	}

	@Override
	public boolean isMatch(EventDescription eventDescription, EventClass eventClass)
	{
		ArgChecks.checkForNull(eventDescription, "eventDescription");
		ArgChecks.checkForNull(eventClass, "eventClass");

		// Example: if class C has the hierarchy C, B, A, base, a description for B matches C when
		// C declares the required attributes. A description for C does not match class B, whose
		// hierarchy is B, A, base.
		List<String> classification = getEventClassHierarchy(eventClass.getEventClassID());

		if (!classification.contains(eventDescription.getEventClassID())) {
			return false;
		}

		// Only attribute names are checked here; their values are checked by the overload that
		// takes an EventReference.
		for (String attrib : eventDescription.getRequiredAttributes().keySet()) {
			if (!eventClass.getAttributes().keySet().contains(attrib)) {
				return false;
			}
		}
		return true;
	}

	public boolean isMatch(EventDescription eventDescription, EventReference event)
	{
		ArgChecks.checkForNull(eventDescription, "eventDescription");
		ArgChecks.checkForNull(event, "event");

		// For an event whose class is not registered, getEventClass returns null, and that null
		// reaches the argument check in the inner isMatch.
		EventClass eventClass = getEventClass(event.getEventClassID());
		if (!isMatch(eventDescription, eventClass))
			return false;

		for (Map.Entry<String, EventAttributeMatcher> a : eventDescription.getRequiredAttributes().entrySet()) {
			// Each matcher receives whatever getAttribute returns for the key, including when the
			// event does not carry that attribute.
			Object attribute = event.getAttribute(a.getKey());

			if (!a.getValue().match(attribute))
				return false;
		}

		return true;
	}

	@Override
	public boolean isSubClassOf(String subClassID, String parentClassID)
	{
		// Both IDs must be registered, or the result is false. The walk counts a class as a
		// subclass of itself; for example, isSubClassOf(C, A) visits C, B, A and returns true.
		if (isEventClassKnown(subClassID) && isEventClassKnown(parentClassID)) {
			String tmp = subClassID;
			do {
				if (tmp.equals(parentClassID))
					return true;
				else
					tmp = parentClasses.get(tmp);
			} while (tmp != null);
		}

		return false;
	}

	/**
	 * Logs only when the first source appears for a class; adding the same source again leaves the
	 * set unchanged.
	 */
	void addSource(String eventClassID, EventSource source)
	{
		synchronized (sources) {
			Set<EventSource> set = sources.get(eventClassID);
			if (set == null) {
				set = new HashSet<>();
				sources.put(eventClassID, set);
				logger.log(Level.INFO, String.format("Event Source %1$s registered as Source for Event Class %2$s", source.getID(), eventClassID));
			}

			set.add(source);
		}
	}

	public void addSource(EventSource source)
	{

		// The lock is held across the whole loop, so a source's classes all appear together. The
		// nested calls take the same monitor again, which Java allows.
		synchronized (sources) {
			for (EventClass eventClass : source.getProducedEventClasses()) {
				addSource(eventClass.getEventClassID(), source);
			}
		}

	}

	void removeSource(String eventClassID, EventSource source)
	{
		synchronized (sources) {
			Set<EventSource> set = sources.get(eventClassID);
			if (set != null) {
				set.remove(source);

				// Dropping empty sets keeps isSourceRegistered false for classes whose sources
				// have all gone.
				if (set.size() == 0) {
					sources.remove(eventClassID);
				}
			}
		}
	}

	public void removeSource(EventSource source)
	{
		synchronized (sources) {
			for (EventClass eventClass : source.getProducedEventClasses()) {
				removeSource(eventClass.getEventClassID(), source);
			}
		}
	}

	@Override
	public boolean isSourceRegistered(EventClass eventClass)
	{
		return isSourceRegistered(eventClass.getEventClassID());
	}

	@Override
	public boolean isSourceRegistered(String eventClassID)
	{
		boolean z;
		synchronized (sources) {
			Set<EventSource> set = sources.get(eventClassID);

			// The lookup uses the exact class ID, so a source recorded for a child class does not
			// make its parent count as sourced.
			z = set != null && set.size() > 0;
		}

		return z;
	}
}
