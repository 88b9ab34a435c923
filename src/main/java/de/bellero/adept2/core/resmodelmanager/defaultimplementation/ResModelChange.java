package de.bellero.adept2.core.resmodelmanager.defaultimplementation;

import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.model.resourcemodel.IdentifiedUdtValue;
import de.bellero.adept2.model.resourcemodel.Resource;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.IOException;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.logging.Logger;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Abstract super class for the resource model changes.
 */
abstract class ResModelChange implements BiFunction<Document, DefaultResModelChangeOperations, Pair<Node, String>> {
	
	/** The logger for resource model changes. */
	protected final Logger logger;
	
	/** The transaction the change is part of. */
	protected final UUID transaction;
	/** The ID of the element that is affected in the change. */
	protected final String affectedId;
	/** Function for determining the version of an element that is affected. Gets the resource model and ID. */
	protected final BiFunction<Node, String, UUID> getVersion;
	/** The version that was the current one when this change was added (optimistic locking). */
	protected final UUID version;
	
	/**
	 * Change adding a resource.
	 */
	public static class AddResource extends ManipulateResource {

		/** The ID of the resource that will be the parent of the new resource. */
		protected final String parentId;
		
		/**
		 * Creates a new instance of <code>ResModelChange.AddResource</code>. 
		 *
		 * @param transaction The ID of the transaction the change is part of.
		 * @param res The resource that is added.
		 * @param parentId The ID of the resource that will be the parent of the new resource
		 *                 or <code>null</code>, if the new resource should be added in the first level.
		 * @param getVersion Function for determining the version of an element (resource/UDT/variable).
		 *                   Gets the resource model element and ID (the ID allows to get the variable nodes).
		 */
		@Deprecated(since="15.0.0", forRemoval=true)
		public AddResource(UUID transaction, Resource res, String parentId, BiFunction<Node, String, UUID> getVersion) {
			// No stored node exists for an add, so the captured version is null. apply then
			// proceeds only while getVersion also reports null for the new ID.
			super(transaction, res, null, getVersion);
			this.parentId = parentId;
		}
		
		/**
		 * Creates a new instance of <code>ResModelChange.AddResource</code>. 
		 *
		 * @param transaction The ID of the transaction the change is part of.
		 * @param res The resource that is added.
		 * @param parentId The ID of the resource that will be the parent of the new resource
		 *                 or <code>null</code>, if the new resource should be added in the first level.
		 * @param getVersion Function for determining the version of an element (resource/UDT/variable).
		 *                   Gets the resource model element and ID (the ID allows to get the variable nodes).
		 * @param logService The LogService for creating class specific stuff.
		 */
		public AddResource(UUID transaction, Resource res, String parentId, BiFunction<Node, String, UUID> getVersion, LogService logService) {
			// No stored node exists for an add, so the captured version is null. apply then
			// proceeds only while getVersion also reports null for the new ID.
			super(transaction, res, null, getVersion, logService);
			this.parentId = parentId;
		}

		@Override
		protected Pair<Node, String> internalApply(Document doc, DefaultResModelChangeOperations rmc) {
			String err = null;
			Node parent = null;
			// A null parentId adds the resource at the first level, directly under the document
			// element.
			if (parentId == null) {
				parent = doc.getDocumentElement();
			} else {
				parent = rmc.getResourceElementForId(doc, parentId);
				// An unknown parent yields an error and adds nothing. In every case the returned
				// node is the parent, not the new resource.
				if (parent == null) {
					err = "Resource with ID '%1$s' is not in the resource model when adding the resource '%2$s' " +
							"as new child resource in transaction %3$s. Aborting transaction.";
					err = String.format(err, parentId, getAffectedId(), transaction);
				}
			}
			if (parent != null) {
				rmc.getExport().addResource(parent, res, transaction, logger);
			}
			return new Pair<Node, String>(parent, err);
		}
	}
	
	/**
	 * Change updating the attributes of a resource.
	 * Changes to the parent of a resource are implemented by the {@link MoveResource}.
	 */
	public static class UpdateResource extends ManipulateResource {

		/**
		 * Creates a new instance of <code>ResModelChange.UpdateResource</code>. 
		 *
		 * @param transaction The ID of the transaction the change is part of.
		 * @param res The updated resource.
		 * @param resNode The currently stored resource node (access t the element's variables).
		 * @param getVersion Function for determining the version of an element (resource/UDT/variable).
		 *                   Gets the resource model element and ID (the ID allows to get the variable nodes).
		 */
		@Deprecated(since="15.0.0", forRemoval=true)
		public UpdateResource(UUID transaction, Resource res, Node resNode, BiFunction<Node, String, UUID> getVersion) {
			super(transaction, res, resNode, getVersion);
		}
		
		/**
		 * Creates a new instance of <code>ResModelChange.UpdateResource</code>. 
		 *
		 * @param transaction The ID of the transaction the change is part of.
		 * @param res The updated resource.
		 * @param resNode The currently stored resource node (access t the element's variables).
		 * @param getVersion Function for determining the version of an element (resource/UDT/variable).
		 *                   Gets the resource model element and ID (the ID allows to get the variable nodes).
		 * @param logService The LogService for creating class specific stuff.
		 */
		public UpdateResource(UUID transaction, Resource res, Node resNode, BiFunction<Node, String, UUID> getVersion, LogService logService) {
			super(transaction, res, resNode, getVersion, logService);
		}

		@Override
		protected Pair<Node, String> internalApply(Document doc, DefaultResModelChangeOperations rmc) {
			// The error part of the pair is always null here. The node is whatever
			// updateResourceAttributes returns.
			Element ret = rmc.getResourceElementForId(doc, getAffectedId());
			ret = rmc.getExport().updateResourceAttributes(ret, res, transaction, logger);
			return new Pair<Node, String>(ret, null);
		}
	}
	
	/** Base class for changes with an affected resource. */
	public static abstract class ManipulateResource extends ResModelChange {

		/** The resource that holds the affected data. */
		protected final Resource res;
		
		/**
		 * Creates a new instance of <code>ResModelChange.ManipulateResource</code>.
		 *
		 * @param transaction The ID of the transaction the change is part of.
		 * @param res The resource holding the new data or being affected by the change.
		 * @param resNode The currently stored resource node or <code>null</code>, if the resource will be added.
		 * @param getVersion Function for determining the version of an element (resource/UDT/variable).
		 *                   Gets the resource model element and ID (the ID allows to get the variable nodes).
		 */
		@Deprecated(since="15.0.0", forRemoval=true)
		public ManipulateResource(UUID transaction, Resource res, Node resNode, BiFunction<Node, String, UUID> getVersion) {
			// res must be non-null, since its ID becomes the affected ID used for the version
			// lookup.
			super(transaction, res.getId(), resNode, getVersion);
			this.res = res;
		}
		
		/**
		 * Creates a new instance of <code>ResModelChange.ManipulateResource</code>.
		 *
		 * @param transaction The ID of the transaction the change is part of.
		 * @param res The resource holding the new data or being affected by the change.
		 * @param resNode The currently stored resource node or <code>null</code>, if the resource will be added.
		 * @param getVersion Function for determining the version of an element (resource/UDT/variable).
		 *                   Gets the resource model element and ID (the ID allows to get the variable nodes).
		 * @param logService The LogService for creating class specific stuff.
		 */
		public ManipulateResource(UUID transaction, Resource res, Node resNode, BiFunction<Node, String, UUID> getVersion, LogService logService) {
			// res must be non-null, since its ID becomes the affected ID used for the version
			// lookup.
			super(transaction, res.getId(), resNode, getVersion, logService);
			this.res = res;
		}		
	}
	
	/**
	 * Change moving a resource.
	 */
	public static class MoveResource extends ResModelChange {

		/** The ID of the old parent of the moved resource. */
		protected final String oldParentId;
		/** The ID of the new parent of the moved resource. */
		protected final String newParentId;
		
		/**
		 * Creates a new instance of <code>ResModelChange.MoveResource</code>.
		 *
		 * @param transaction The ID of the transaction the change is part of.
		 * @param resId The ID of the resource to be moved (resource affected by the change).
		 * @param oldParentId The ID of the old parent resource or <code>null</code>, if the resource is in the first level.
		 * @param newParentId The ID of the new parent resource or <code>null</code>, if the resource will be introduced into the first level.
		 * @param resNode The currently stored resource node.
		 * @param getVersion Function for determining the version of an element (resource/UDT/variable).
		 *                   Gets the resource model element and ID (the ID allows to get the variable nodes).
		 */
		@Deprecated(since="15.0.0", forRemoval=true)
		public MoveResource(UUID transaction, String resId, String oldParentId, String newParentId, Node resNode, BiFunction<Node, String, UUID> getVersion) {
			super(transaction, resId, resNode, getVersion);
			this.oldParentId = oldParentId;
			this.newParentId = newParentId;
		}
		
		/**
		 * Creates a new instance of <code>ResModelChange.MoveResource</code>.
		 *
		 * @param transaction The ID of the transaction the change is part of.
		 * @param resId The ID of the resource to be moved (resource affected by the change).
		 * @param oldParentId The ID of the old parent resource or <code>null</code>, if the resource is in the first level.
		 * @param newParentId The ID of the new parent resource or <code>null</code>, if the resource will be introduced into the first level.
		 * @param resNode The currently stored resource node.
		 * @param getVersion Function for determining the version of an element (resource/UDT/variable).
		 *                   Gets the resource model element and ID (the ID allows to get the variable nodes).
		 * @param logService The LogService for creating class specific stuff.
		 */
		public MoveResource(UUID transaction, String resId, String oldParentId, String newParentId, Node resNode, BiFunction<Node, String, UUID> getVersion, LogService logService) {
			super(transaction, resId, resNode, getVersion, logService);
			this.oldParentId = oldParentId;
			this.newParentId = newParentId;
		}

		@Override
		protected Pair<Node, String> internalApply(Document doc, DefaultResModelChangeOperations rmc) {
			String err = null;
			// All lookups happen before any modification. res is read from the document before n
			// is removed, and that Resource is what gets added again under the new parent.
			Node n = rmc.getResourceElementForId(doc, getAffectedId());
			Resource res = rmc.getResourceForId(doc, getAffectedId(), true);
			Resource oldParent = rmc.getResourceForId(doc, oldParentId, true);
			Node newParent = rmc.getResourceElementForId(doc, newParentId);
			// Checks run in order: old parent exists, new parent exists, resource is a subresource
			// of the old parent. Any failure returns an error and leaves the document unchanged.
			if (oldParentId != null && oldParent == null) {
				err = "Resource with ID '%1$s' is not in resource model when moving resource '%2$s' " +
						"from its children in transaction %3$s. Aborting transaction.";
				err = String.format(err, oldParentId, getAffectedId(), transaction);
			} else if (newParentId != null && newParent == null) {
				err = "Resource with ID '%1$s' is not in resource model when moving resource %2$s " +
						"as new child in transaction '%3$s'. Aborting transaction.";
				err = String.format(err, newParentId, getAffectedId(), transaction);
			} else if (oldParent != null && !oldParent.getSubresources().containsKey(getAffectedId())) {
				err = "Resource with ID '%1$s' is not a sub resource of resource '%2$s' when moving it to another parent resource " +
						"in transaction %3$s. Aborting transaction.";
				err = String.format(err, getAffectedId(), oldParentId, transaction);
			} else {
				// A null new parent means the first level. The document element is the insertion
				// point, and null is returned so callers see a first-level target as a null
				// parent.
				boolean toRoot = newParent == null;
				if (toRoot) {
					newParent = n.getOwnerDocument().getDocumentElement();
				}
				// The node is removed before being re-added, so the resource never appears twice.
				rmc.getExport().removeNode(n);
				newParent = rmc.getExport().addResource(newParent, res, transaction, logger);
				if (toRoot) {
					newParent = null;
				}
			}
			return new Pair<Node, String>(newParent, err);
		}		
	}
	
	/**
	 * Change removing a resource.
	 */
	public static class RemoveResource extends ResModelChange {

		/**
		 * Creates a new instance of <code>ResModelChange.RemoveResource</code>.
		 *
		 * @param transaction The ID of the transaction the change is part of.
		 * @param resId The ID of the resource to be removed (resource affected by the change).
		 * @param resNode The currently stored resource node.
		 * @param getVersion Function for determining the version of an element (resource/UDT/variable).
		 *                   Gets the resource model element and ID (the ID allows to get the variable nodes).
		 */
		@Deprecated(since="15.0.0", forRemoval=true)
		public RemoveResource(UUID transaction, String resId, Node resNode, BiFunction<Node, String, UUID> getVersion) {
			super(transaction, resId, resNode, getVersion);
		}
		
		/**
		 * Creates a new instance of <code>ResModelChange.RemoveResource</code>.
		 *
		 * @param transaction The ID of the transaction the change is part of.
		 * @param resId The ID of the resource to be removed (resource affected by the change).
		 * @param resNode The currently stored resource node.
		 * @param getVersion Function for determining the version of an element (resource/UDT/variable).
		 *                   Gets the resource model element and ID (the ID allows to get the variable nodes).
		 * @param logService The LogService for creating class specific stuff.
		 */
		public RemoveResource(UUID transaction, String resId, Node resNode, BiFunction<Node, String, UUID> getVersion, LogService logService) {
			super(transaction, resId, resNode, getVersion, logService);
		}

		@Override
		protected Pair<Node, String> internalApply(Document doc, DefaultResModelChangeOperations rmc) {
			Node ret = rmc.getResourceElementForId(doc, getAffectedId());
			try {
				// Collects the ID of the removed resource and of every nested resource while the
				// subtree is still in place, so references to any of them are removed too.
				NodeList resIds = rmc.query(ret, "./@id | .//:resource/@id");
				for (int i = 0; resIds.getLength() > i; i++) {
					// One query per collected ID. For example, a resource with two nested
					// resources leads to three removeRefs calls.
					String query = String.format(":resourceRef/text() = '%s'", resIds.item(i).getTextContent());
					removeRefs(doc, rmc, query);
				}
			} catch (XPathExpressionException xpee) {
				String msg = "Problems determining the IDs of the removed resources or the attributes referencing these resources.";
				throw new InternalServiceException(msg, xpee);
			}
			// The resource element itself is removed only after all references to it and its
			// nested resources are gone.
			ret = rmc.getExport().removeNode(ret);
			return new Pair<Node, String>(ret, null);
		}
	}
	
	/**
	 * Change removing a UDT.
	 */
	public static class RemoveUdt extends ResModelChange {
		
		/**
		 * Creates a new instance of <code>ResModelChange.RemoveUdt</code>.
		 *
		 * @param transaction The ID of the transaction the change is part of.
		 * @param udtId The ID of the UDT to be removed (user defined type affected by the change).
		 * @param udtNode The currently stored UDT node.
		 * @param getVersion Function for determining the version of an element (resource/UDT/variable).
		 *                   Gets the resource model element and ID (the ID allows to get the variable nodes).
		 */
		@Deprecated(since="15.0.0", forRemoval=true)
		protected RemoveUdt(UUID transaction, String udtId, Node udtNode, BiFunction<Node, String, UUID> getVersion) {
			super(transaction, udtId, udtNode, getVersion);
		}
		
		/**
		 * Creates a new instance of <code>ResModelChange.RemoveUdt</code>.
		 *
		 * @param transaction The ID of the transaction the change is part of.
		 * @param udtId The ID of the UDT to be removed (user defined type affected by the change).
		 * @param udtNode The currently stored UDT node.
		 * @param getVersion Function for determining the version of an element (resource/UDT/variable).
		 *                   Gets the resource model element and ID (the ID allows to get the variable nodes).
		 * @param logService The LogService for creating class specific stuff.
		 */
		protected RemoveUdt(UUID transaction, String udtId, Node udtNode, BiFunction<Node, String, UUID> getVersion, LogService logService) {
			super(transaction, udtId, udtNode, getVersion, logService);
		}

		@Override
		protected Pair<Node, String> internalApply(Document doc, DefaultResModelChangeOperations rmc) {
			Node ret = rmc.getUdtElementForId(doc, getAffectedId());
			try {
				// Attributes whose value refers to this UDT ID are removed before the UDT element
				// itself.
				String query = String.format(":value/:udt/text() = '%s'", getAffectedId());
				removeRefs(doc, rmc, query);
			} catch (XPathExpressionException xpee) {
				String msg = "Problems determining the POI attributes referencing the UDT '%s'.";
				msg = String.format(msg, getAffectedId());
				throw new InternalServiceException(msg, xpee);
			}
			ret = rmc.getExport().removeNode(ret);
			return new Pair<Node, String>(ret, null);
		}
	}
	
	/**
	 * Change adding a UDT.
	 */
	public static class AddUdt extends ResModelChange {
		
		/** The UDT to be added. */
		protected final IdentifiedUdtValue value;

		/**
		 * Creates a new instance of <code>ResModelChange.AddUdt</code>.
		 *
		 * @param transaction The ID of the transaction the change is part of.
		 * @param value The UDT to be added (user defined type affected by the change).
		 * @param udtNode The currently stored UDT node.
		 * @param getVersion Function for determining the version of an element (resource/UDT/variable).
		 *                   Gets the resource model element and ID (the ID allows to get the variable nodes).
		 */
		@Deprecated(since="15.0.0", forRemoval=true)
		public AddUdt(UUID transaction, IdentifiedUdtValue value, Node udtNode, BiFunction<Node, String, UUID> getVersion) {
			super(transaction, value.getId(), udtNode, getVersion);
			this.value = value;
		}
		
		/**
		 * Creates a new instance of <code>ResModelChange.AddUdt</code>.
		 *
		 * @param transaction The ID of the transaction the change is part of.
		 * @param value The UDT to be added (user defined type affected by the change).
		 * @param udtNode The currently stored UDT node.
		 * @param getVersion Function for determining the version of an element (resource/UDT/variable).
		 *                   Gets the resource model element and ID (the ID allows to get the variable nodes).
		 * @param logService The LogService for creating class specific stuff.
		 */
		public AddUdt(UUID transaction, IdentifiedUdtValue value, Node udtNode, BiFunction<Node, String, UUID> getVersion, LogService logService) {
			super(transaction, value.getId(), udtNode, getVersion, logService);
			this.value = value;
		}

		@Override
		protected Pair<Node, String> internalApply(Document doc, DefaultResModelChangeOperations rmc) {
			String msg = null;
			Node ret = null;
			try {
				// Adds or replaces the UDT under the document element. An IOException becomes the
				// error message with a null node instead of being thrown.
				ret = rmc.getExport().addOrUpdateUdt(doc.getDocumentElement(), value, transaction);
			} catch (IOException ioe) {
				msg = ioe.getMessage();
			}
			return new Pair<Node, String>(ret, msg);
		}
	}

	/**
	 * Creates a new instance of <code>ResModelChange</code>. 
	 * 
	 * @param transaction The ID of the transaction the change is part of.
	 * @param affectedId The ID of the element that is affected in the change.
	 * @param node The currently stored node.
	 * @param getVersion Function for determining the version of an element (resource/UDT/variable).
	 *                   Gets the resource model element and ID (the ID allows to get the variable nodes).
	 */
	@Deprecated(since="15.0.0", forRemoval=true)
	protected ResModelChange(UUID transaction, String affectedId, Node node, BiFunction<Node, String, UUID> getVersion) {
		logger = LoggerTools.getLogger(getClass());
		this.transaction = transaction;
		this.affectedId = affectedId;
		this.getVersion = ArgChecks.notNull(getVersion, "getVersion");
		// getVersion is mandatory, since it runs here and again in apply. The version is captured
		// once at construction from the stored node. Without a node it is null.
		version = node != null ? getVersion.apply(node, affectedId) : null;
	}
	
	/**
	 * Creates a new instance of <code>ResModelChange</code>. 
	 * 
	 * @param transaction The ID of the transaction the change is part of.
	 * @param affectedId The ID of the element that is affected in the change.
	 * @param node The currently stored node.
	 * @param getVersion Function for determining the version of an element (resource/UDT/variable).
	 *                   Gets the resource model element and ID (the ID allows to get the variable nodes).
	 * @param logService The LogService for creating class specific stuff.
	 */
	protected ResModelChange(UUID transaction, String affectedId, Node node, BiFunction<Node, String, UUID> getVersion, LogService logService) {
		// Here the logger comes from the given LogService instead of LoggerTools.
		this.logger = logService.getClassSpecificJulLogger(getClass());
		this.transaction = transaction;
		this.affectedId = affectedId;
		this.getVersion = ArgChecks.notNull(getVersion, "getVersion");
		version = node != null ? getVersion.apply(node, affectedId) : null;
	}
	
	/**
	 * @return The ID of the element that is affected in the change.
	 */
	public String getAffectedId() {
		return affectedId;
	}
	
	/**
	 * Final, so every subclass goes through the version check before internalApply.
	 */
	@Override
	public final Pair<Node, String> apply(Document doc, DefaultResModelChangeOperations rmc) {
		// Optimistic locking: the current version is recomputed from the document at apply time.
		// For example, captured u1 but another commit made it u2, so an error is returned and
		// internalApply is not called. Objects.equals treats null and null as equal.
		UUID current = getVersion.apply(doc, affectedId);
		Pair<Node, String> ret;
		if (!Objects.equals(version, current)) {
			String err = "Cannot change '%1$s' in transaction %2$s since the resource/UDT has changed since "
					   + "creating the transaction: Version when creating: %3$s, version when committing (current version): %4$s. "
					   + "Please make sure that the change is still desired and perform it in a new transaction.";
			err = String.format(err, affectedId, transaction, version, current);
			ret = new Pair<Node, String>(null, err);
		} else {
			ret = internalApply(doc, rmc);
		}
		return ret;
	}
	
	/**
	 * Internally applies the change to the resource model.
	 * 
	 * @param doc Document representation of the current resource model.
	 * @param rmc The ResModelChangeOperations performing the change.
	 * 
	 * @return A pair with the changed resource model element (<code>null</code> in case the change was a deletion)
	 *         and the error message in case something goes wrong (<code>null</code>, if the change was successful).
	 */
	protected abstract Pair<Node, String> internalApply(Document doc, DefaultResModelChangeOperations rmc);
	
	/**
	 * Removes all attributes in the resource model that reference a removed UDT/resource.
	 * 
	 * @param doc Document representation of the current resource model.
	 * @param rmc The ResModelChangeOperations performing the change.
	 * @param attributePredicate The prefixed attribute predicate (e.g., {@code :resourceRef/text() = 'someId'})
	 *        that is used for query the POI attributes referencing the removed UDT/resource.
	 * 
	 * @throws XPathExpressionException If problems occur while modifying the nodes.
	 */
	protected static void removeRefs(Document doc, DefaultResModelChangeOperations rmc, String attributePredicate) throws XPathExpressionException {
		// Finds every attribute element anywhere in the document that matches the predicate.
		NodeList refs = rmc.query(doc, String.format("//:attribute[%s]", attributePredicate));
		for (int i = 0; refs.getLength() > i; i++) {
			Node current = refs.item(i);
			// The parent is taken before removal, because a DOM node that has been removed no
			// longer has a parent.
			Node parent = current.getParentNode();
			while (current != null) {
				rmc.getExport().removeNode(current);
				boolean removeParent = false;
				// A list attribute is removed once no 'attribute' child element remains. For
				// example, with two entries and one removed, the list stays.
				if (XMLHelperTools.hasTagName(parent, "listAttribute")) {
					NodeList siblings = parent.getChildNodes();
					removeParent = siblings == null;
					if (!removeParent) {
						removeParent = true;
						int j = 0;
						while (siblings.getLength() > j && removeParent) {
							removeParent = !XMLHelperTools.hasTagName(siblings.item(j), "attribute");
							j++;
						}
					}
				} else if (XMLHelperTools.hasTagName(parent, "attribute")) {
					// An enclosing attribute is removed when only name, description or non-element
					// children remain. current serves as the cursor here and is reassigned below.
					removeParent = true;
					current = parent.getFirstChild();
					while (current != null && removeParent) {
						removeParent = Node.ELEMENT_NODE != current.getNodeType() 
								|| XMLHelperTools.hasTagName(current, "name") 
								|| XMLHelperTools.hasTagName(current, "description");
						current = current.getNextSibling();
					}
				}
				// Removal climbs one level per pass and stops at the first ancestor that still has
				// other content.
				if (removeParent) {
					current = parent;
					parent = current.getParentNode();
				} else {
					current = null;
				}
			}
		}
	}
}
