/*
 * Describes one data element across all templates of a process type at one template tree position.
 * Its identity for equals and hashCode is fixed at construction: ID, name, path, the
 * types-considered flag and the set of considered types. The templates holding it are added later
 * with addTemplate and kept in lookup maps keyed by template ID, plus a map grouped by type;
 * putTemplate keeps the grouped map and the type map consistent. Two comparators order elements by
 * path or by localised name.
 */
package de.bellero.adept2.model.monitor;

import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.DataElement;

import java.io.Serializable;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;

/**
 * A data element of a template tree: the data elements with the same ID and name at the same
 * position of the tree (given by the node IDs of the subprocess nodes leading from the root
 * template to the template holding it) in all templates of a process type. The element knows the
 * templates holding it, grouped by data type. Where types are considered, elements of different
 * types are different elements; otherwise the types of the templates may differ.
 */
public class TemplTreeDataElement implements Serializable {

	private static final long serialVersionUID = -4370521306167962807L;

	/**
	 * The IDs of the virtual system data elements, index-aligned with {@link #SYSTEM_DATA_DE_NAME}.
	 * Index 0: the instance name. The IDs are negative, so they are never taken by a data element
	 * of a template.
	 */
	public static final List<Integer> SYSTEM_DATA_DE_ID = Collections.unmodifiableList(Collections.singletonList(Integer.valueOf(-1)));

	/**
	 * The names of the virtual system data elements, index-aligned with {@link #SYSTEM_DATA_DE_ID}.
	 */
	public static final List<String> SYSTEM_DATA_DE_NAME = Collections.unmodifiableList(Collections.singletonList("Instance name"));

	private final int id;

	private final String name;

	private final List<Integer> templHierPath;

	private final boolean typesConsidered;

	/** The types that are part of the identity if types are considered, else empty. */
	private final Set<AdeptDataType> consideredTypes;

	/**
	 * Maps a type to the IDs of the templates where the element has that type. Each template ID is
	 * in exactly one group and no group is left empty; putTemplate keeps both rules.
	 */
	private final Map<AdeptDataType, Collection<UUID>> templates;

	/**
	 * Reverse of templates: template ID to its current type, used by putTemplate to find the group
	 * a template must leave.
	 */
	private final Map<UUID, AdeptDataType> dataTypes;

	/**
	 * Only holds templates where the element is USERDEFINED; addTemplate removes the entry when a
	 * template's type changes away from that.
	 */
	private final Map<UUID, String> udtNames;

	private final Map<UUID, UUID> identifiers;

	/**
	 * Creates the element for the given data element at the given position of the template tree.
	 * Types are not considered; the templates are added with {@link #addTemplate(UUID, DataElement)}.
	 */
	public TemplTreeDataElement(DataElement de, List<Integer> templHierPath) {
		// No templates are passed and types are not considered, so the considered-type set is
		// empty and addTemplate accepts any type.
		this(de.getID(), de.getName(), templHierPath, Collections.emptyMap(), null, null, false);
	}

	/**
	 * Creates an element with the given templates.
	 * 
	 * @param templates The templates holding the element, grouped by the data type it has there
	 * @param udtNames The UDT names of the templates where the element is USERDEFINED, may be null
	 * @param identifiers The identifiers of the element in the templates, may be null
	 * @param typesConsidered Whether the types of templates are part of the identity of the element
	 */
	public TemplTreeDataElement(int id, String name, List<Integer> templHierPath, Map<AdeptDataType, Collection<UUID>> templates,
			Map<UUID, String> udtNames, Map<UUID, UUID> identifiers, boolean typesConsidered) {
		if (name == null || templHierPath == null || templates == null) {
			throw new IllegalArgumentException("name, templHierPath and templates must not be null");
		}

		this.id = id;
		this.name = name;
		// The path is copied and wrapped, so changes to the caller's list cannot alter equals or
		// hashCode of this element.
		this.templHierPath = Collections.unmodifiableList(new ArrayList<>(templHierPath));
		this.typesConsidered = typesConsidered;
		this.templates = new HashMap<>();
		this.dataTypes = new HashMap<>();
		this.udtNames = new HashMap<>();
		this.identifiers = new HashMap<>();

		for (Entry<AdeptDataType, Collection<UUID>> entry : templates.entrySet()) {
			for (UUID templId : entry.getValue()) {
				// Goes through putTemplate, so a template ID listed under two types ends up only
				// in the group met last in the map's iteration order.
				putTemplate(templId, entry.getKey());
			}
		}
		// These maps are taken over as they are and are not checked against the templates map.
		if (udtNames != null) {
			this.udtNames.putAll(udtNames);
		}
		if (identifiers != null) {
			this.identifiers.putAll(identifiers);
		}

		// Fixed here and never grown later, and EnumSet.copyOf fails on an empty collection, hence
		// the isEmpty guard. Example: typesConsidered true with templates {USERDEFINED: [t1]}
		// gives {USERDEFINED}, so addTemplate later rejects a data element of any other type. With
		// no templates the set stays empty and any type is accepted.
		this.consideredTypes = typesConsidered && !templates.isEmpty() ? EnumSet.copyOf(templates.keySet())
				: EnumSet.noneOf(AdeptDataType.class);
	}

	private void putTemplate(UUID templId, AdeptDataType type) {
		AdeptDataType old = dataTypes.put(templId, type);
		// A template seen before with another type is moved: it is taken out of its old group,
		// which is dropped if it becomes empty, and then added to the new one.
		if (old != null && old != type) {
			templates.get(old).remove(templId);
			if (templates.get(old).isEmpty()) {
				templates.remove(old);
			}
		}
		templates.computeIfAbsent(type, t -> new LinkedHashSet<>()).add(templId);
	}

	/**
	 * Adds the template holding the given data element.
	 * 
	 * @throws IllegalArgumentException if types are considered and the data element has another type
	 */
	public synchronized void addTemplate(UUID templId, DataElement de) {
		AdeptDataType type = de.getDataType();
		// Throws before any map is touched, so a rejected template leaves this element unchanged.
		if (typesConsidered && !consideredTypes.isEmpty() && !consideredTypes.contains(type)) {
			String msg = "The data element '%s' (%d) of template %s has the type %s, but only %s are considered.";
			throw new IllegalArgumentException(String.format(msg, de.getName(), de.getID(), templId, type, consideredTypes));
		}

		putTemplate(templId, type);
		// Keeps udtNames in step with the type just stored; without the removal, a template that
		// stopped being USERDEFINED would still report its old UDT name.
		if (AdeptDataType.USERDEFINED == type) {
			udtNames.put(templId, de.getUDTName());
		} else {
			udtNames.remove(templId);
		}
		identifiers.put(templId, de.getIdentifierID());
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return The node IDs of the subprocess nodes from the root template to the template holding
	 *         the element; empty for the root template
	 */
	public List<Integer> getTemplHierPath() {
		return templHierPath;
	}

	/**
	 * @return The IDs of the templates holding this element, grouped by the type it has there
	 */
	public synchronized Map<AdeptDataType, Collection<UUID>> getTemplates() {
		// Each group is copied into a list, so callers see a snapshot that later addTemplate calls
		// do not change.
		Map<AdeptDataType, Collection<UUID>> ret = new HashMap<>();
		for (Entry<AdeptDataType, Collection<UUID>> entry : templates.entrySet()) {
			ret.put(entry.getKey(), Collections.unmodifiableCollection(new ArrayList<>(entry.getValue())));
		}
		return Collections.unmodifiableMap(ret);
	}

	/**
	 * @return The type of the element in the given template, null if the template does not hold it
	 */
	public synchronized AdeptDataType getDataType(UUID templId) {
		return dataTypes.get(templId);
	}

	/**
	 * @return The UDT name of the element in the given template, null if it is no USERDEFINED
	 *         element there
	 */
	public synchronized String getUdtName(UUID templId) {
		return udtNames.get(templId);
	}

	/**
	 * @return The identifier of the element in the given template, null if unknown
	 */
	public synchronized UUID getIdentifier(UUID templId) {
		return identifiers.get(templId);
	}

	/**
	 * @return Whether the types are part of the identity of this element
	 */
	public boolean typesConsidered() {
		return typesConsidered;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof TemplTreeDataElement)) {
			return false;
		}
		TemplTreeDataElement other = (TemplTreeDataElement) obj;
		// The template maps are left out, so addTemplate never changes equality or the hash code,
		// and an element stays findable in hash-based collections after templates are added.
		return id == other.id && name.equals(other.name) && templHierPath.equals(other.templHierPath)
				&& typesConsidered == other.typesConsidered && consideredTypes.equals(other.consideredTypes);
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, combined with the usual 31 multiplier.
		int ret = id;
		ret = 31 * ret + name.hashCode();
		ret = 31 * ret + templHierPath.hashCode();
		ret = 31 * ret + (typesConsidered ? 1 : 0);
		ret = 31 * ret + consideredTypes.hashCode();
		return ret;
	}

	@Override
	public String toString() {
		return name + " (" + id + ") " + templHierPath;
	}

	/**
	 * Orders the elements by their template hierarchy path (element-wise, a path before the paths
	 * it is a prefix of), then by ID and name.
	 */
	public static class TemplHierarchyPathComparator implements Comparator<TemplTreeDataElement>, Serializable {

		private static final long serialVersionUID = 1L;

		@Override
		public int compare(TemplTreeDataElement o1, TemplTreeDataElement o2) {
			// Example: [1, 2] against [1, 2, 5] has an equal common prefix, so the shorter path
			// comes first. [1, 3] against [1, 2, 5] is decided by 3 against 2 and comes after.
			List<Integer> p1 = o1.getTemplHierPath();
			List<Integer> p2 = o2.getTemplHierPath();
			int length = Math.min(p1.size(), p2.size());
			for (int i = 0; i < length; i++) {
				int ret = p1.get(i).compareTo(p2.get(i));
				if (ret != 0) {
					return ret;
				}
			}
			// Only elements with equal paths reach the ID comparison and then the name comparison.
			int ret = Integer.compare(p1.size(), p2.size());
			if (ret == 0) {
				ret = Integer.compare(o1.getId(), o2.getId());
			}
			if (ret == 0) {
				ret = o1.getName().compareTo(o2.getName());
			}
			return ret;
		}
	}

	/**
	 * Orders the elements by their names in the order of the given locale. Elements of the same
	 * name are ordered by {@link TemplHierarchyPathComparator}.
	 */
	public static class NameAscendingComparator implements Comparator<TemplTreeDataElement>, Serializable {

		private static final long serialVersionUID = 1L;

		private final Locale locale;

		/**
		 * Transient, so it is built from locale on the first compare after creation or after
		 * deserialisation.
		 */
		private transient Collator collator;

		public NameAscendingComparator(Locale locale) {
			// A null locale is replaced by the default locale at construction time, not at compare
			// time.
			this.locale = locale != null ? locale : Locale.getDefault();
		}

		@Override
		public int compare(TemplTreeDataElement o1, TemplTreeDataElement o2) {
			if (collator == null) {
				collator = Collator.getInstance(locale);
			}
			int ret = collator.compare(o1.getName(), o2.getName());
			if (ret == 0) {
				ret = new TemplHierarchyPathComparator().compare(o1, o2);
			}
			return ret;
		}
	}
}
