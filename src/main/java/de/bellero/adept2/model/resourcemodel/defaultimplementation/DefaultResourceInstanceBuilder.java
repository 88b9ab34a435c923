/*
 * Resolves an ordered chain of resources, from root to most specific, into one resource instance.
 * The add methods fill a shared list in path order, and build walks it from first to last, so a
 * later resource's attributes override an earlier one's by name. Attribute lists are instead
 * combined according to the later list's inheritance mode by appendAttributeList and
 * mergeAttributeList, which recurse into nested lists. The last resource in the chain supplies the
 * instance's name, description and, optionally, its subresources.
 */
package de.bellero.adept2.model.resourcemodel.defaultimplementation;

import de.bellero.adept2.model.resourcemodel.Attribute;
import de.bellero.adept2.model.resourcemodel.AttributeList;
import de.bellero.adept2.model.resourcemodel.Resource;
import de.bellero.adept2.model.resourcemodel.ResourceInstance;
import de.bellero.adept2.model.resourcemodel.builder.AttributeListBuilder;
import de.bellero.adept2.model.resourcemodel.builder.ResourceInstanceBuilder;
import de.bellero.adept2.model.resourcemodel.builder.ResourceModelFactory;
import de.bellero.adept2.util.CollectionTools;
import de.bellero.adept2.util.types.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Default implementation of {@link ResourceInstanceBuilder}.
 * 
 */
public class DefaultResourceInstanceBuilder implements ResourceInstanceBuilder {

	/**
	 * Used only to create a fresh attribute list builder when an inherited list is not already a
	 * builder.
	 */
	protected final ResourceModelFactory factory;

	/**
	 * Path entries in root-first order; each name is read once when the resource is added and
	 * reused for the path and error messages.
	 */
	protected final List<Pair<String, Resource>> resources;

	/**
	 * @param factory
	 *            the responsible factory.
	 */
	public DefaultResourceInstanceBuilder(ResourceModelFactory factory) {
		this.factory = factory;
		this.resources = new LinkedList<>();
	}

	@Override
	public List<String> getName() {
		// Yields the cached names in path order, for example root then child.
		return CollectionTools.transformList(resources, Pair::getFirst);
	}

	@Override
	public ResourceInstanceBuilder addSubResource(Resource res) {
		// Appends at the end, so the resource becomes the most specific one whose attributes win
		// in build.
		this.resources.add(new Pair<>(res.getName(), res));
		return this;
	}

	@Override
	public ResourceInstanceBuilder addParentResource(Resource res) {
		// Inserts at index 0, so the resource becomes the new root and its attributes can be
		// overridden by all others.
		this.resources.add(0, new Pair<>(res.getName(), res));
		return this;
	}

	@Override
	public ResourceInstanceBuilder clearResources() {
		this.resources.clear();
		return this;
	}

	@Override
	public ResourceInstance build(boolean includeSubs) {
		Map<String, Attribute> merging = new HashMap<>();
		Resource curr = null;
		// Checked up front because an empty chain would leave curr null when the result is
		// created.
		if (this.resources.isEmpty()) {
			String msg = "No resource has been added yet, cannot build a ResourceInstance.";
			throw new IllegalArgumentException(msg);
		}

		List<String> path = new ArrayList<>(this.resources.size());
		for (Pair<String, Resource> res : this.resources) {
			path.add(res.getFirst());
			curr = res.getSecond();

			for (Map.Entry<String, Attribute> attr : curr.getAttributes().entrySet()) {
				String aName = attr.getKey();
				Attribute currAttr = attr.getValue();
				Attribute parentAttr = merging.get(aName);
				// A first occurrence or a non-list value simply replaces what came before, even if
				// the earlier value was a list.
				if (parentAttr == null || !(currAttr instanceof AttributeList)) {
					merging.put(aName, currAttr);
					continue;
				}

				@SuppressWarnings("unchecked")
				AttributeList<Attribute> currAttrList = (AttributeList<Attribute>) currAttr;
				// A list cannot inherit from a plain attribute, so the chain is rejected rather
				// than silently replaced.
				if (!(parentAttr instanceof AttributeList)) {
					String msg = "The attribute '%s' of type '%s' is an attribute list in sub resource '%s'. The inheritance does not work.";
					msg = String.format(msg, aName, parentAttr.getClass().getSimpleName(), res.getFirst());
					throw new IllegalArgumentException(msg);
				}

				@SuppressWarnings("unchecked")
				AttributeList<Attribute> parentAttrList = (AttributeList<Attribute>) parentAttr;
				// The mode comes from the later list; for example, parent [a,b] and child [c] with
				// APPEND give [a,b,c], and with REPLACE give [c].
				switch (currAttrList.getInheritance()) {
					case APPEND:
						merging.put(aName, appendAttributeList(currAttrList, parentAttrList));
						break;
					case MERGE:
						merging.put(aName, mergeAttributeList(res.getFirst(), currAttrList, parentAttrList));
						break;
					case REPLACE:
						merging.put(aName, currAttrList);
						break;
				}
			}
		}

		ResourceInstance ret;
		// curr holds the last resource of the chain here.
		if (includeSubs) {
			ret = new DefaultResourceInstance(path, curr.getName(), curr.getDescription(), merging,
					curr.getSubresources());
		} else {
			ret = new DefaultResourceInstance(path, curr.getName(), curr.getDescription(), merging, null);
		}

		return ret;
	}

	/**
	 * @param current
	 *            the current attribute list.
	 * @param parent
	 *            the parent attribute list.
	 * @return Returns an attribute list builder with the corresponding inheritance.
	 */
	protected AttributeList<Attribute> appendAttributeList(AttributeList<Attribute> current, AttributeList<Attribute> parent) {
		AttributeListBuilder<Attribute> ret;
		// A non-builder parent is copied so it stays unchanged; a builder parent is extended in
		// place.
		if (!(parent instanceof AttributeListBuilder)) {
			// parent is not a builder -> creating a new builder and adding the attributes
			ret = this.factory.createAttributeList(parent.getInnerType());
			for (Attribute a : parent.getAttributes()) {
				ret.addAttribute(a);
			}
		} else {
			ret = (AttributeListBuilder<Attribute>) parent;
		}

		for (Attribute a : current.getAttributes()) {
			ret.addAttribute(a);
		}
		// Marks the combined list so a further level that merges with it sees APPEND.
		ret.setInheritance(AttributeList.ListInheritance.APPEND);

		return ret;
	}

	/**
	 * @param resName
	 *            the name of the current resource, used only for error messages.
	 * @param current
	 *            the current attribute list.
	 * @param parent
	 *            the parent attribute list.
	 * @return Returns an attribute list builder with the corresponding inheritance.
	 */
	protected AttributeList<Attribute> mergeAttributeList(String resName, AttributeList<Attribute> current, AttributeList<Attribute> parent) {
		// Maps each parent entry name to its position; with duplicate names the later position
		// wins.
		Map<String, Integer> pIndex = new HashMap<>(parent.getAttributes().size());
		for (int i = 0; parent.getAttributes().size() > i; ++i) {
			Attribute parentA = parent.getAttributes().get(i);
			pIndex.put(parentA.getName(), i);
		}

		AttributeListBuilder<Attribute> ret;
		if (!(parent instanceof AttributeListBuilder)) {
			// parent is not a builder -> creating a new builder from the parent
			ret = this.factory.createAttributeList(parent);
		} else {
			ret = (AttributeListBuilder<Attribute>) parent;
		}

		for (Attribute a : current.getAttributes()) {
			// Names unknown to the parent are added after the parent's entries.
			if (!pIndex.containsKey(a.getName())) {
				ret.addAttribute(a);
				continue;
			}

			int index = pIndex.get(a.getName());
			// A plain attribute keeps the parent's position; for example, parent [x,y] and child
			// [y',z] give [x,y',z].
			if (!(a instanceof AttributeList)) {
				ret.setAttribute(index, a);
				continue;
			}

			// Nested lists recurse with the same rules, using the nested list's own mode.
			Attribute parentA = parent.getAttributes().get(index);
			if (!(parentA instanceof AttributeList)) {
				String msg = "The nested attribute '%s' of type '%s' is an attribute list in sub resource '%s'. The inheritance does not work.";
				msg = String.format(msg, a.getName(), parentA.getClass().getSimpleName(), resName);
				throw new IllegalArgumentException(msg);
			}

			@SuppressWarnings("unchecked")
			AttributeList<Attribute> al = (AttributeList<Attribute>) a;
			@SuppressWarnings("unchecked")
			AttributeList<Attribute> parentAl = (AttributeList<Attribute>) parentA;

			switch (al.getInheritance()) {
				case APPEND:
					ret.setAttribute(index, appendAttributeList(al, parentAl));
					break;
				case MERGE:
					ret.setAttribute(index, mergeAttributeList(resName, al, parentAl));
					break;
				case REPLACE:
					ret.setAttribute(index, al);
					break;
			}
		}

		// Marks the result so a further level sees MERGE.
		ret.setInheritance(AttributeList.ListInheritance.MERGE);

		return ret;
	}

}
