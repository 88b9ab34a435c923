package de.bellero.adept2.core.resmodelmanager.defaultimplementation;

import de.bellero.adept2.base.service.AbortTransactionException;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.resmodelmanager.ResModelChangeOperations;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.resourcemodel.IdentifiedUdtValue;
import de.bellero.adept2.model.resourcemodel.Resource;
import de.bellero.adept2.model.resourcemodel.builder.ResourceBuilder;
import de.bellero.adept2.model.resourcemodel.builder.ResourceModelFactory;
import de.bellero.adept2.model.resourcemodel.xml.DomImport;
import de.bellero.adept2.model.resourcemodel.xml.XmlExport;
import de.bellero.adept2.model.resourcemodel.xml.XmlHelper;
import de.bellero.adept2.model.resourcemodel.xml.XmlImport;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.UUIDTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.xml.NamespaceLookup;
import de.bellero.adept2.util.xml.XMLFormatException;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.logging.Logger;

import javax.xml.namespace.NamespaceContext;
import javax.xml.validation.Schema;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Default implementation for the operations to change the resource model.
 */
public class DefaultResModelChangeOperations
    extends AbstractSubService<DefaultResModelManager>
    implements ResModelChangeOperations {

	protected Document resModel;
	protected final Schema schema;

	protected final XmlImport<Element> dImport;
	protected final XPathFactory xpf;
	protected NamespaceContext nc;

	protected final XmlExport export;

	protected final ResourceModelFactory rmf;

	/**
	 * Maps each open transaction ID to its working copy of the model and the changes recorded so
	 * far. Operations on a transaction lock this map explicitly, because they read, apply and
	 * record as one unit.
	 */
	protected final Map<UUID, Pair<Document, List<ResModelChange>>> transactions;

	public DefaultResModelChangeOperations(DefaultResModelManager rmm, Document resModel, Schema schema, XmlExport export, ResourceModelFactory rmf) {

		super(rmm);
		this.resModel = resModel;
		this.schema = schema;

		this.dImport = new DomImport(rmf);
		this.xpf = XPathFactory.newInstance();
		this.nc = new NamespaceLookup(resModel);

		this.export = export;
		this.rmf = rmf;

		transactions = Collections.synchronizedMap(new HashMap<>());
	}

	/**
	 * Rejects a null transaction and one that was never started, already committed or rolled back.
	 */
	private void checkTransaction(UUID transaction) {

		ArgChecks.notNull(transaction, "transaction");
		if (!transactions.containsKey(transaction)) {
			String msg = "Transaction '%1$s' is unknown. Cannot perform change operation.";
			msg = String.format(msg, transaction);
			throw new IllegalArgumentException(msg);
		}
	}

	@Override
	public UUID startChangeTransaction(SessionToken session) {

		super.sessionActive(session);
		try {
			UUID ret = UUIDTools.createRandomUUID();
			synchronized (transactions) {
				// The deep clone is the transaction's working copy, so pending changes never touch
				// the committed resModel.
				transactions.put(ret, new Pair<Document, List<ResModelChange>>((Document) resModel.cloneNode(true), new ArrayList<ResModelChange>()));
			}
			return ret;
		}
		finally {
			super.sessionFinished(session);
		}
	}

	@Override
	public void commitChangeTransaction(SessionToken session, UUID transaction)
	    throws AbortTransactionException {

		// TODO: check if model changed in the meantime etc?
		// Fail as soon as one change cannot be applied; the whole result is validated at the end

		super.sessionActive(session);
		try {
			checkTransaction(transaction);
			try {
				// apply all changes and validate the result afterwards
				synchronized (transactions) {
					// The recorded changes are replayed onto a fresh deep copy of the current
					// committed model, not the working copy. Changes committed by other
					// transactions since this one started are therefore kept. The first change
					// that returns a message aborts the commit.
					Document newResModel = (Document) resModel.cloneNode(true);
					// The transaction is removed before replaying, so an aborted commit discards
					// it and it cannot be retried or rolled back.
					List<ResModelChange> changes = transactions.remove(transaction).getSecond();
					for (ResModelChange resModelChange : changes) {
						String msg = resModelChange.apply(newResModel, this).getSecond();
						if (msg != null) {
							throw new AbortTransactionException(session, msg);
						}
					}

					try {
						XMLHelperTools.validateDocument(newResModel, schema);
					}
					catch (XMLFormatException xmlfe) {
						String msg = "The changes of the resource model lead to an invalid XML structure. Refusing to change the model this way. Please adapt the changes.";
						throw new AbortTransactionException(session, msg, xmlfe);
					}

					// Changes have been done successfully
					this.resModel = newResModel;
					this.nc = new NamespaceLookup(newResModel);

					this.service.modelChanged(session, newResModel);
				}
			}
			finally {
				transactions.remove(transaction);
			}
		}
		finally {
			super.sessionFinished(session);
		}
	}

	@Override
	public void rollbackChangeTransaction(SessionToken session, UUID transaction) {

		super.sessionActive(session);
		try {
			// Unknown transactions are ignored silently, unlike in the other operations.
			transactions.remove(transaction);
		}
		finally {
			super.sessionFinished(session);
		}
	}

	@Override
	public Resource addResourceTo(SessionToken session, UUID transaction, Resource res, String parentId) {

		super.sessionActive(session);
		try {
			String resId = res.getId();
			Resource ret = null;
			checkTransaction(transaction);

			synchronized (transactions) {
				// get the document and check it
				Pair<Document, List<ResModelChange>> changes = transactions.get(transaction);
				Document doc = changes.getFirst();
				// A null parentId adds the resource without a parent, and then null is returned.
				if (parentId != null && getResourceElementForId(doc, parentId) == null) {
					String msg = "The (parent) resource with ID '%1$s' is unknown.";
					msg = String.format(msg, parentId);
					throw new IllegalArgumentException(msg);
				}
				if (getResourceElementForId(doc, resId) != null) {
					String msg = "The resource with ID '%1$s' is already known.";
					msg = String.format(msg, resId);
					throw new IllegalArgumentException(msg);
				}

				// apply changes
				ResModelChange rmc = new ResModelChange.AddResource(transaction, rmf.createResource(res), parentId, this::getResourceVersionForId, this.service);
				// Applied to the working copy at once, so later checks and lookups in the same
				// transaction see the new resource.
				rmc.apply(doc, this);
				changes.getSecond().add(rmc);

				// get the NEW resource element of the parent and prepare the return data structure
				if (parentId != null) {
					// The parent is re-read after the change so the returned resource includes the
					// added child.
					ret = getResourceForId(doc, parentId, false);
				}
			}
			return ret;
		}
		finally {
			super.sessionFinished(session);
		}

	}

	@Override
	public Resource updateResourceAttributes(SessionToken session, UUID transaction, Resource res) {

		ArgChecks.notNull(res, "res");

		super.sessionActive(session);
		try {
			// Get the new resource element from the model
			Node n = null;
			checkTransaction(transaction);
			String resId = res.getId();
			if (resId == null) {
				String msg = "Need a resource ID for updating an existing resource.";
				throw new IllegalArgumentException(msg);
			}

			synchronized (transactions) {
				// get the document and check it
				Pair<Document, List<ResModelChange>> changes = transactions.get(transaction);
				Document doc = changes.getFirst();
				n = getResourceElementForId(doc, resId);
				if (n == null) {
					String msg = "The resource with ID '%1$s' is unknown.";
					msg = String.format(msg, resId);
					throw new IllegalArgumentException(msg);
				}

				// apply changes
				ResModelChange rmc = new ResModelChange.UpdateResource(transaction, rmf.createResource(res), doc, this::getResourceVersionForId, this.service);
				Pair<Node, String> applied = rmc.apply(doc, this);
				n = applied.getFirst();
				changes.getSecond().add(rmc);
			}

			// unmarshal the NEW resource element to prepare the return data structure
			Document doc = n.getOwnerDocument();
			Logger lgr = service.getClassSpecificJulLogger(Resource.class);
			return dImport.unmarshalResource(XMLHelperTools.getElement(n), false, id -> XmlHelper.getUdtNameForId(doc, id), lgr);
		}
		finally {
			super.sessionFinished(session);
		}
	}

	@Override
	public Resource moveResource(SessionToken session, UUID transaction, String resId, String newParentId) {

		ArgChecks.notBlank(resId, "resId");

		super.sessionActive(session);
		try {
			Node p = null;
			checkTransaction(transaction);

			synchronized (transactions) {
				// get the document and check it
				Pair<Document, List<ResModelChange>> changes = transactions.get(transaction);
				Document doc = changes.getFirst();
				p = getResourceElementForId(doc, resId);
				if (p == null) {
					String msg = "The resource with ID '%1$s' is unknown.";
					msg = String.format(msg, resId);
					throw new IllegalArgumentException(msg);
				}
				// The old parent is taken before the move changes the tree.
				p = p.getParentNode();

				String oldParentId = null;
				// A rootResource parent means the resource has no parent resource, so oldParentId
				// stays null.
				if (p != null && !XMLHelperTools.hasTagName(p, "rootResource")) {
					Logger lgr = service.getClassSpecificJulLogger(Resource.class);
					oldParentId = dImport.unmarshalResource(XMLHelperTools.getElement(p), false, id -> XmlHelper.getUdtNameForId(doc, id), lgr).getId();
				}

				// apply changes
				ResModelChange rmc = new ResModelChange.MoveResource(transaction, resId, oldParentId, newParentId, doc, this::getResourceVersionForId, this.service);
				rmc.apply(doc, this);
				changes.getSecond().add(rmc);

				// get the NEW parent resource element
				Resource ret = null;
				if (newParentId != null) {
					ret = getResourceForId(doc, newParentId, false);
				}
				return ret;
			}
		}
		finally {
			super.sessionFinished(session);
		}
	}

	@Override
	public Resource removeResource(SessionToken session, UUID transaction, String resId) {

		ArgChecks.notBlank(resId, "resId");

		super.sessionActive(session);
		try {
			Node p = null;
			checkTransaction(transaction);

			synchronized (transactions) {
				// get the document and check it
				Pair<Document, List<ResModelChange>> changes = transactions.get(transaction);
				Document doc = changes.getFirst();
				p = getResourceElementForId(doc, resId);
				if (p == null) {
					String msg = "The resource with ID '%1$s' is unknown.";
					msg = String.format(msg, resId);
					throw new IllegalArgumentException(msg);
				}
				// The parent is taken before removal, because it is returned re-read after the
				// change.
				p = p.getParentNode();

				// apply changes
				ResModelChange rmc = new ResModelChange.RemoveResource(transaction, resId, doc, this::getResourceVersionForId, this.service);
				rmc.apply(doc, this);
				changes.getSecond().add(rmc);
			}

			// get the element of the parent resource
			Resource ret;
			// Null is returned when the removed resource sat directly under rootResource or had no
			// parent.
			if (p == null || XMLHelperTools.hasTagName(p, "rootResource")) {
				ret = null;
			}
			else {
				Node doc = p.getOwnerDocument();
				Logger lgr = service.getClassSpecificJulLogger(Resource.class);
				ret = dImport.unmarshalResource(XMLHelperTools.getElement(p), false, id -> XmlHelper.getUdtNameForId(doc, id), lgr);
			}

			return ret;
		}
		finally {
			super.sessionFinished(session);
		}
	}

	@Override
	public boolean addOrUpdateUdt(SessionToken session, UUID transaction, UDTValue value)
	    throws IOException {

		super.sessionActive(session);
		try {
			// TODO: Check if udt with same ID exists, but for different type

			// check IDs
			String udtId = null;
			IdentifiedUdtValue iuv = null;
			if (value instanceof IdentifiedUdtValue) {
				try {
					// The transaction records a clone, not the caller's instance. A value that
					// cannot be cloned is rejected with a RuntimeException.
					iuv = ((IdentifiedUdtValue) value).clone();
					udtId = iuv.getId();
				}
				catch (CloneNotSupportedException cnse) {
					String msg = "An IdentifiedUdtValue needs to be Cloneable to be used as value.";
					throw new RuntimeException(msg, cnse);
				}
			}
			else {
				// only create udt if not identified already
				iuv = rmf.createUdtValue(value);
			}
			// True means the value is added rather than updated. Unidentified values are always
			// new. Identified ones are new only if no udtValue with that ID exists in the working
			// copy.
			boolean ret = (udtId == null);
			checkTransaction(transaction);

			synchronized (transactions) {
				// get the document and check it
				Pair<Document, List<ResModelChange>> changes = transactions.get(transaction);
				Document doc = changes.getFirst();
				if (!ret) {
					ret = getUdtElementForId(doc, udtId) == null;
				}

				// apply changes
				ResModelChange rmc = new ResModelChange.AddUdt(transaction, iuv, doc, this::getUdtVersionForId, this.service);
				Pair<Node, String> pair = rmc.apply(doc, this);
				// The message from apply is reported as IOException, and the change is not
				// recorded.
				if (pair.getSecond() != null) {
					// the change could NOT be applied => signal the message as exception
					throw new IOException(pair.getSecond());
				}
				changes.getSecond().add(rmc);
				// the change was applied => return the result of the update
				return ret;
			}
		}
		finally {
			super.sessionFinished(session);
		}
	}

	@Override
	public boolean removeUdt(SessionToken session, UUID transaction, String udtId) {

		ArgChecks.notNull(udtId, "udtId");

		super.sessionActive(session);
		try {
			checkTransaction(transaction);

			synchronized (transactions) {
				// get the document and check it
				Pair<Document, List<ResModelChange>> changes = transactions.get(transaction);
				Document doc = changes.getFirst();
				// Removing an unknown UDT returns false and records nothing.
				boolean ret = getUdtElementForId(doc, udtId) != null;

				if (ret) {
					// apply change
					ResModelChange rmc = new ResModelChange.RemoveUdt(transaction, udtId, doc, this::getUdtVersionForId, this.service);
					rmc.apply(doc, this);
					changes.getSecond().add(rmc);
				}
				return ret;
			}
		}
		finally {
			super.sessionFinished(session);
		}
	}

	/**
	 * Returns the used {@link XmlExport}.
	 * 
	 * @return the {@link XmlExport}
	 */
	protected XmlExport getExport() {

		return export;
	}

	/**
	 * Returns a Collection of {@link Resource}s that fullfill a certain xpath expression.
	 * 
	 * @param node
	 *        the {@link Node} to be used for the lookup
	 * @param xpath
	 *        the xpath expression
	 * @param includeSubs
	 *        <code>true</code> if the sub nodes should be unmarshalled too
	 * @return a collection of {@link Resource}s that where fetched from node
	 */
	protected Collection<Resource> getResources(Node node, String xpath, boolean includeSubs) {

		List<Resource> ret = new ArrayList<>();
		try {
			NodeList nodeList = query(node, xpath);
			Function<String, String> udtName = id -> XmlHelper.getUdtNameForId(node, id);
			Logger lgr = service.getClassSpecificJulLogger(Resource.class);
			for (int i = 0; nodeList.getLength() > i; i++) {
				ResourceBuilder current = dImport.unmarshalResource(XMLHelperTools.getElement(nodeList.item(i)), includeSubs, udtName, lgr);
				ret.add(current);
			}

			// Callers get a read-only view.
			return Collections.unmodifiableCollection(ret);
		}
		catch (XPathExpressionException xpee) {
			String msg = "Problems parsing the query '%1$s' or the resource model.";
			msg = String.format(msg, xpath);
			throw new InternalServiceException(msg, xpee);
		}
	}

	/**
	 * Returns a {@link Resource} that fullfills a certain id.
	 * 
	 * @param node
	 *        the {@link Node} within the resource model
	 * @param resId
	 *        the ID of the {@link Resource}
	 * @param includeSubs
	 *        <code>true</code> if all sub nodes should be imported
	 * @return the {@link Resource}, or <code>null</code>
	 */
	protected Resource getResourceForId(Node node, String resId, boolean includeSubs) {

		Resource ret = null;
		Element e = getResourceElementForId(node, resId);
		if (e != null) {
			Logger lgr = service.getClassSpecificJulLogger(Resource.class);
			ret = dImport.unmarshalResource(e, includeSubs, id -> XmlHelper.getUdtNameForId(node, id), lgr);
		}
		return ret;
	}

	/**
	 * Returns the version of the resource that fullfills a certain id.
	 * 
	 * @param node
	 *        the {@link Node} within the resource model
	 * @param resId
	 *        the ID of the resource
	 * @return the version of the resource as {@link UUID}, or <code>null</code>
	 */
	protected UUID getResourceVersionForId(Node node, String resId) {

		return getVersionForId(getResourceElementForId(node, resId));
	}

	/**
	 * Returns the resource element that fullfills a certain id.
	 * 
	 * @param node
	 *        the {@link Node} within the resource model
	 * @param resId
	 *        the ID of the resource
	 * @return the {@link Element}
	 */
	protected Element getResourceElementForId(Node node, String resId) {

		// The ID is quoted by toXPathLiteral so quotes in it cannot change the query.
		String xpath = String.format("//:resource[@id=%1$s]", toXPathLiteral(resId));
		return getElementForXpath(node, xpath);
	}

	/**
	 * Returns the version of the {@link UDTValue} that fullfills a certain id.
	 * 
	 * @param node
	 *        the {@link Node} within the resource model
	 * @param udtId
	 *        the ID of the {@link UDTValue}
	 * @return the version of the {@link UDTValue} as {@link UUID}, or <code>null</code>
	 */
	protected UUID getUdtVersionForId(Node node, String udtId) {

		return getVersionForId(getUdtElementForId(node, udtId));
	}

	/**
	 * Returns the udt element that fullfills a certain id.
	 * 
	 * @param node
	 *        the {@link Node} within the resource model
	 * @param udtId
	 *        the ID of the {@link UDTValue}
	 * @return the {@link Element}
	 */
	protected Element getUdtElementForId(Node node, String udtId) {

		String xpath = String.format("//:udtValue[@id=%1$s]", toXPathLiteral(udtId));
		return getElementForXpath(node, xpath);
	}

	/**
	 * Quotes the given value as XPath string literal so that quotes within it cannot alter the query.
	 * 
	 * @param value
	 *        the value to quote
	 * @return the XPath string literal
	 */
	private static String toXPathLiteral(String value) {

		// A null value yields the literal 'null' rather than an exception.
		String s = String.valueOf(value);
		if (s.indexOf('\'') < 0) {
			return "'" + s + "'";
		}
		if (s.indexOf('"') < 0) {
			return "\"" + s + "\"";
		}
		// With both quote kinds present, single quotes are spliced in as separate double-quoted
		// parts, e.g. a'b"c becomes concat('a',"'",'b"c').
		return "concat('" + s.replace("'", "',\"'\",'") + "')";
	}

	/**
	 * Returns an element that fullfills a certain xpath.
	 * 
	 * @param node
	 *        the {@link Node} within the resource model
	 * @param xpath
	 *        the xpath expression
	 * @return the {@link Element}, or <code>null</code>
	 */
	protected Element getElementForXpath(Node node, String xpath) {

		Element ret = null;
		try {
			NodeList nodeList = query(node, xpath);
			// Only the first match is used, and null is returned when nothing matches.
			if (nodeList.getLength() > 0) {
				ret = XMLHelperTools.getElement(nodeList.item(0));
			}
			return ret;
		}
		catch (XPathExpressionException xpee) {
			String msg = "Problems parsing the query '%1$s' or the resource model.";
			msg = String.format(msg, xpath);
			throw new InternalServiceException(msg, xpee);
		}
	}

	/**
	 * Returns the version {@link UUID} of a {@link Element}.
	 * 
	 * @param elem
	 *        the {@link Element}
	 * @return the version of the {@link Element} as {@link UUID}, or <code>null</code>
	 */
	protected UUID getVersionForId(Element elem) {

		UUID ret = null;
		if (elem != null) {
			// A missing attribute gives an empty string and therefore a null version. A value that
			// is not a UUID makes fromString throw IllegalArgumentException.
			String version = elem.getAttribute("version");
			if (StringTools.hasValue(version)) {
				ret = UUID.fromString(version);
			}
		}
		return ret;
	}

	/**
	 * Executes an xpath-query, <b>with</b> the {@link NamespaceContext}.
	 * 
	 * @param node
	 *        the {@link Node}
	 * @param xpath
	 *        the xpath query
	 * @return the query result
	 * @throws XPathExpressionException
	 *         if there are problems with the xpath query
	 */
	protected NodeList query(Node node, String xpath)
	    throws XPathExpressionException {

		// XPath instances are not thread-safe, so one is created per query. Each query uses the
		// namespace context current at call time.
		XPath xp = xpf.newXPath();
		xp.setNamespaceContext(nc);
		XPathExpression expr = xp.compile(xpath);
		return (NodeList) expr.evaluate(node, XPathConstants.NODESET);
	}
}
