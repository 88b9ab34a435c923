package de.bellero.adept2.model.processmodel.tools;

import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.EmbeddedProcess;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.ReferencedProcess;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.VariableParallelismEBP;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides several methods for the generation and parsing of process element identifier URIs.
 *
 */
public abstract class ProcessElementIdentifierTools {

	protected final static Logger logger = LoggerTools.getLogger(ProcessElementIdentifierTools.class);

	/**
	 * Delimiter between base type and element type in the process element identifier URI scheme.
	 */
	public final static String BASE_TYPE_DELIMITER = "-";

	/**
	 * Delimiter between path ID and the next level of the identifier path in the path of a process element identifier URI.
	 */
	public final static String PATH_ID_DELIMITER = "-";

	/**
	 * Delimiter of the range element identifiers in a range element identifier.
	 */
	public final static String RANGE_DELIMITER = "-";

	/**
	 * Returns the type of a process element identifier URI.
	 *
	 * @param elementIdentifier
	 *            The process element identifier URI.
	 * @return The type of the element identifier URI.
	 */
	public static String getType(URI elementIdentifier) {
		// A relative URI has no scheme, so this returns null, and the methods that derive types
		// from it throw a NullPointerException.
		return elementIdentifier.getScheme();
	}

	/**
	 * Returns the URI of the base of a process element identifier URI.
	 *
	 * @param elementIdentifier
	 *            The process element identifier URI.
	 * @return The URI of the base of the element identifier URI.
	 */
	public static URI getBase(URI elementIdentifier) {
		String baseURIStr = String.format("%s://%s/%s", getBaseType(elementIdentifier), elementIdentifier.getAuthority(), getBaseID(elementIdentifier));
		URI baseURI = null;
		try {
			baseURI = new URI(baseURIStr);
		} catch (URISyntaxException e) {
			String message = String.format("Failed to construct the URI '%s' of the base because of an URISyntaxException!", baseURIStr);
			logger.log(Level.SEVERE, message, e);
		}
		// The result is null if the string does not parse; the exception is logged.
		return baseURI;
	}

	/**
	 * Returns the ID of the base of a process element identifier URI.
	 *
	 * @param elementIdentifier
	 *            The process element identifier URI.
	 * @return The ID of the base of the element identifier URI.
	 */
	public static String getBaseID(URI elementIdentifier) {
		String identifierPath = getIdentifierPath(elementIdentifier);
		if (identifierPath.startsWith("/")) {
			// replaceFirst takes a regular expression, but "/" has no special meaning there, so
			// only the single leading slash is removed. The result for "/abc/5" is "abc/5", whose
			// first segment is the base ID "abc".
			identifierPath = identifierPath.replaceFirst("/", "");
		}
		int indexOfDelimiter = identifierPath.indexOf('/');
		if (indexOfDelimiter < 0) {
			// The path does not contain a delimiter, i.e., the base ID is the whole path
			return identifierPath;
		}
		return identifierPath.substring(0, indexOfDelimiter);
	}

	/**
	 * Returns the base type of the process element addressed by a process element identifier URI.
	 *
	 * @param elementIdentifier
	 *            The process element identifier URI.
	 * @return The base type of the process element addressed by the process element identifier URI.
	 */
	public static String getBaseType(URI elementIdentifier) {
		String type = getType(elementIdentifier);
		// The base type is everything after the last "-", so a base type must not contain "-",
		// while an element type may. With no delimiter, lastIndexOf gives -1 and the substring
		// starts at 0, so the whole scheme is returned: "node-template" gives "template",
		// "template" gives "template".
		return type.substring(type.lastIndexOf(BASE_TYPE_DELIMITER) + 1);
	}

	/**
	 * Returns the element type of the process element addressed by a process element identifier URI.
	 *
	 * @param elementIdentifier
	 *            The process element identifier URI.
	 * @return The element type of the process element addressed by the process element identifier URI.
	 */
	public static String getElementType(URI elementIdentifier) {
		String type = getType(elementIdentifier);
		int lastIndexOfDelimiter = type.lastIndexOf(BASE_TYPE_DELIMITER);
		// No delimiter means the URI addresses the base itself, so the element type is the same as
		// the base type.
		if (lastIndexOfDelimiter < 0) {
			return getBaseType(elementIdentifier);
		}
		return type.substring(0, lastIndexOfDelimiter);
	}

	/**
	 * Returns the identifier path of a process element identifier URI.
	 *
	 * @param elementIdentifier
	 *            The process element identifier URI.
	 * @return The identifier path of the element identifier URI.
	 */
	public static String getIdentifierPath(URI elementIdentifier) {
		String identifierPath = elementIdentifier.getPath();
		// Normalises to exactly one leading and no trailing slash. An empty path or "/" becomes
		// "/" and is then stripped to "", so callers get "" rather than "/" for a URI without a
		// path.
		while (!identifierPath.startsWith("/")) {
			identifierPath = "/" + identifierPath;
		}
		while (identifierPath.endsWith("/")) {
			identifierPath = identifierPath.substring(0, identifierPath.length() - 1);
		}
		return identifierPath;
	}

	/**
	 * Returns the identifier path relative to the base type of the process element addressed by a process element identifier URI.
	 *
	 * @param elementIdentifier
	 *            The process element identifier URI.
	 * @return The identifier path relative to the base type of the process element addressed by the identifier URI.
	 */
	public static String getIdentifierPathRelToBase(URI elementIdentifier) {
		String identifierPath = getIdentifierPath(elementIdentifier);
		if (identifierPath.startsWith("/")) {
			identifierPath = identifierPath.replaceFirst("/", "");
		}
		int indexOfPathDelimiter = identifierPath.indexOf('/');
		if (indexOfPathDelimiter >= 0)
			return identifierPath.substring(indexOfPathDelimiter);
		return "";
	}

	/**
	 * Returns the types of the path elements in the identifier path of a process element identifier URI.
	 *
	 * @param elementIdentifier
	 *            The process element identifier URI.
	 * @return The types of the identifier path elements.
	 */
	public static String[] getTypesOfIdentifierPath(URI elementIdentifier) {
		String elementType = getElementType(elementIdentifier);
		// For a URI that addresses the base itself, the element type passed here is the base type.
		String[] identifierPathRelToBase = ProcessConstants.ProcessElementIdentifierPath.getIdentifierPathRelToBase(elementType);
		// One extra slot in front holds the base type; the remaining types come from the lookup
		// for the element type in the same order as the path IDs after the base ID.
		String[] typesOfIdentifierPath = new String[identifierPathRelToBase.length + 1];
		typesOfIdentifierPath[0] = getBaseType(elementIdentifier);
		System.arraycopy(identifierPathRelToBase, 0, typesOfIdentifierPath, 1, identifierPathRelToBase.length);
		return typesOfIdentifierPath;
	}

	/**
	 * Returns the IDs of the path elements in the identifier path of a process element identifier URI.
	 *
	 * @param elementIdentifier
	 *            The process element identifier URI.
	 * @return The IDs of the identifier path elements.
	 */
	public static String[] getPathIDsOfIdentifierPath(URI elementIdentifier) {
		String identifierPath = getIdentifierPath(elementIdentifier);
		if (identifierPath.startsWith("/")) {
			identifierPath = identifierPath.replaceFirst("/", "");
		}
		// Trailing slashes were already removed, so no empty last entry occurs. Index 0 is the
		// base ID and lines up with index 0 of getTypesOfIdentifierPath; "/abc/5/7" gives ["abc",
		// "5", "7"]. A URI without a path gives [""], an array of length 1.
		return identifierPath.split("/");
	}

	/**
	 * Returns the ID of the process element addressed by a process element identifier URI.
	 *
	 * @param elementIdentifier
	 *            The process element identifier URI.
	 * @return The ID of the process element addressed by the process element identifier URI.
	 */
	public static String getElementID(URI elementIdentifier) {
		// Unlike the other getters, this uses the raw path without normalisation, so a trailing
		// slash yields "". A path without "/" makes lastIndexOf return -1 and the whole path is
		// returned.
		String path = elementIdentifier.getPath();
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * Returns the value of the field parameter of a process element identifier.
	 *
	 * @param elementIdentifier
	 *            The process element identifier URI.
	 * @return The value of the field parameter of the element identifier URI or {@code null} if the element identifier does not reference an element in a process
	 *         element, i.e., depending on the type of the identifier URI, a data element, an activity, an AND split node.
	 */
	public static String getField(URI elementIdentifier) {
		return elementIdentifier.getQuery();
	}

	/**
	 * Returns the value of the range parameter of a process element identifier.
	 *
	 * @param elementIdentifier
	 *            The process element identifier URI.
	 * @return The value of the range parameter of the element identifier URI or {@code null} if the element identifier does not contain a range parameter.
	 */
	public static String getRange(URI elementIdentifier) {
		// A URI generated without a range has no fragment, so this returns null; the same holds
		// for getField and the query.
		return elementIdentifier.getFragment();
	}

	/**
	 * Generates a process element identifier URI from the URI {@code baseURI} referencing the process model or process instance to which the process element to
	 * be addressed by the URI belongs, the type (without base type) of this process element, and the ID of this process element. The field and the range
	 * parameters of the process element identifier won't be included in the URI.
	 *
	 * @param baseURI
	 *            The URI referencing the process model or process instance to which the process element to be addressed by the URI belongs.
	 * @param elementType
	 *            The type of the process element without base type of the URI to be generated.
	 * @param identifierPathRelToBase
	 *            The identifier path relative to the base of the URI to be generated.
	 * @return The URI generated from the given parameters.
	 */
	public static URI generateProcessElementIdentifierURI(URI baseURI, String elementType, String identifierPathRelToBase) {
		return generateProcessElementIdentifierURI(baseURI, elementType, identifierPathRelToBase, null, null);
	}

	/**
	 * Generates a process element identifier URI from the URI {@code baseURI} referencing the process model or process instance to which the process element to
	 * be addressed by the URI belongs, the type (without base type) of this process element, the ID of this process element, and the value of the field
	 * parameter of this process element. The value of the range parameter won't be set.
	 *
	 * @param baseURI
	 *            The URI referencing the process model or process instance to which the process element to be addressed by the URI belongs.
	 * @param elementType
	 *            The type of the process element without base type of the URI to be generated.
	 * @param identifierPathRelToBase
	 *            The identifier path relative to the base type of the URI to be generated.
	 * @param field
	 *            The field parameter of the process element.
	 * @return The URI generated from the given parameters.
	 */
	public static URI generateProcessElementIdentifierURI(URI baseURI, String elementType, String identifierPathRelToBase, String field) {
		return generateProcessElementIdentifierURI(baseURI, elementType, identifierPathRelToBase, field, null);
	}

	/**
	 * Generates a process element identifier URI from the URI {@code baseURI} referencing the process model or process instance to which the process element to
	 * be addressed by the URI belongs, the type (without base type) of this process element, the ID of this process element, the value of the field parameter
	 * of this process element, and the value of the range parameter.
	 *
	 * @param baseURI
	 *            The URI referencing the process model or process instance to which the process element to be addressed by the URI belongs.
	 * @param elementType
	 *            The type of the process element without base type of the URI to be generated.
	 * @param identifierPathRelToBase
	 *            The identifier path relative to the base type of the URI to be generated.
	 * @param field
	 *            The field parameter of the process element. <strong>This parameter must not be {@code null} if a range parameter is set!</strong>
	 * @param range
	 *            The range parameter of the process element.
	 * @return The URI generated from the given parameters.
	 */
	public static URI generateProcessElementIdentifierURI(URI baseURI, String elementType, String identifierPathRelToBase, String field, String range) {
		String baseType = baseURI.getScheme();
		// The scheme encodes both types as "elementType-baseType", e.g. a base URI with scheme
		// "template" and element type "node" give "node-template". If the element type equals the
		// base type, the scheme is the base type alone, so getElementType and getBaseType both
		// return it.
		String type = baseType.equals(elementType) ? baseType : elementType + BASE_TYPE_DELIMITER + baseType;
		// A range is only valid together with a field. This combination is logged and answered
		// with null instead of an exception, so every caller must handle a null result.
		if (field == null && range != null) {
			String errorMessage = String
					.format("Failed to construct the URI from the parameters baseURI = '%s', elementType = '%s', identifierPathRelToBase = '%s', field = 'null', range = '%s': The field parameter must not be null if the range parameter is set!)",
							baseURI, elementType, identifierPathRelToBase, range);
			logger.log(Level.SEVERE, errorMessage);
			return null;
		}
		try {
			// The base path and the relative path are concatenated directly, e.g. "/abc" + "/5"
			// gives "/abc/5", which relies on the relative path starting with "/". The
			// multi-argument constructor quotes characters that are illegal in a URI, such as
			// spaces. Field and range become the query and the fragment, which getField and
			// getRange read back.
			return new URI(type, baseURI.getUserInfo(), baseURI.getHost(), baseURI.getPort(), baseURI.getPath() + identifierPathRelToBase, field, range);
		} catch (URISyntaxException e) {
			String errorMessage = String
					.format("Failed to construct the URI from the parameters baseURI = '%s', elementType = '%s', identifierPathRelToBase = '%s', field = '%s', range = '%s': An URISyntaxException was thrown!)",
							baseURI, elementType, identifierPathRelToBase, field, range);
			logger.log(Level.SEVERE, errorMessage, e);
			return null;
		}
	}

	/**
	 * Generates the identifier path relative to the base for a data element.
	 *
	 * @param dataElement
	 *            The data element for which the identifier path relative to the base is to be generated.
	 * @return The identifier path relative to the base
	 */
	private static String generateIdentifierPathRelToBase(DataElement dataElement) {
		return "/" + dataElement.getID();
	}

	/**
	 * Generates the identifier path relative to the base for a node.
	 *
	 * @param node
	 *            The node for which the identifier path relative to the base is to be generated.
	 * @return The identifier path relative to the base.
	 */
	private static String generateIdentifierPathRelToBase(Node node) {
		return "/" + node.getID();
	}

	/**
	 * Generates the identifier path relative to the base for a data edge.
	 *
	 * @param node
	 *            The first attribute addressing the data edge.
	 * @param dataElement
	 *            The second attribute addressing the data edge.
	 * @param direction
	 *            The third attribute addressing the data edge.
	 * @return The identifier path relative to the base.
	 */
	private static String generateIdentifierPathRelToBase(Node node, DataElement dataElement, ActivityConstants.AccessType direction) {
		// The parentheses keep the composite key in a single path segment, so the segment count
		// used by getPathIDsOfIdentifierPath is not affected. Node 5 and data element 7 give
		// "/(5-7-" followed by the name of the direction and ")". The parts are separated by "-",
		// which is also the value of the delimiter constants.
		return "/(" + Integer.toString(node.getID()) + "-" + dataElement.getID() + "-" + direction.name() + ")";
	}

	/**
	 * Generates the identifier path relative to the base for an executable business process.
	 *
	 * @param node
	 *            The node to which the executable business process is linked.
	 * @param ebp
	 *            The executable business process for which the identifier path relative to the base is to be generated.
	 * @return The identifier path relative to the base.
	 * @throws IllegalArgumentException
	 *             if the executable business process is not {@link Activity} or {@link ReferencedProcess} or {@link EmbeddedProcess}.
	 */
	private static String generateIdentifierPathRelToBase(Node node, ExecutableBusinessProcess ebp) throws IllegalArgumentException {
		String identifierPathRelToBase = "/" + node.getID() + "/";

		// The unwrapping must come before the type checks, so that the following branches see the
		// wrapped lightweight process instead of the wrapper and the path uses that process's ID.
		if (ebp instanceof VariableParallelismEBP) {
			ebp = ((VariableParallelismEBP) ebp).getLightWeightProcess();
		}
		if (ebp instanceof Activity) {
			Activity activity = (Activity) ebp;
			identifierPathRelToBase += activity.getID().toString();
		} else if (ebp instanceof ReferencedProcess) {
			ReferencedProcess lwp = (ReferencedProcess) ebp;
			identifierPathRelToBase += lwp.getTemplateID().toString();
		} else if (ebp instanceof EmbeddedProcess) {
			EmbeddedProcess lwp = (EmbeddedProcess) ebp;
			UUID parentID = lwp.getTemplate().getID();
			// An embedded process is identified by the ID of its template. A null ID yields the
			// literal text "parentID unknown", which contains a space and is quoted when the URI
			// is built.
			identifierPathRelToBase = String.format("%s%s", identifierPathRelToBase, parentID == null ? "parentID unknown" : parentID.toString());
		} else {
			// getEBPIdentifier catches this and returns null, but the parameter paths built on
			// this method do not catch it, so getParameterIdentifier passes it on to its caller.
			throw new IllegalArgumentException("The ebp is not of type 'Activity' or 'LightWeightProcess'");
		}

		return identifierPathRelToBase;
	}

	/**
	 * Generates the identifier path relative to the base for a control edge or a synchronization edge.
	 *
	 * @param startNode
	 *            The start node of the edge the identifier path relative to the base is to be generated for.
	 * @param endNode
	 *            The end node of the edge the identifier path relative to the base is to be generated for.
	 * @return The identifier path relative to the base.
	 */
	public static String generateIdentifierPathRelToBase(Node startNode, Node endNode) {
		// The same "/(start-end)" path is used for control edges, sync edges, branches and blocks.
		// These elements are told apart only by the element type in the scheme.
		return "/(" + startNode.getID() + "-" + endNode.getID() + ")";
	}

	/**
	 * Generates the identifier path relative to the base for a parameter.
	 *
	 * @param node
	 *            The node to which the executable business process to which the parameter belongs is linked.
	 * @param ebp
	 *            The executable business process to which the parameter belongs.
	 * @param parameter
	 *            The parameter for which the identifier path relative to the base is to be generated.
	 * @return The identifier path relative to the base.
	 */
	public static String generateIdentifierPathRelToBase(Node node, ExecutableBusinessProcess ebp, ProcessModelParameter parameter) {
		// The parameter segment is appended to the EBP path, e.g. node 5 and activity ID X give
		// "/5/X/(name-" followed by the data type name and ")".
		return generateIdentifierPathRelToBase(node, ebp) + "/(" + parameter.getName() + "-" + parameter.getDataType().name() + ")";
	}

	/**
	 * Generates the process element identifier URI for a template.
	 * 
	 * @param template
	 *            The template for which the identifier URI is to be generated.
	 * @param symbolicNameOfAuthority
	 *            The symbolic name of the authority hosting the template
	 * @return The process element identifier URI for the template.
	 */
	public static URI getTemplateIdentifier(Template template, String symbolicNameOfAuthority) {
		try {
			// The scheme "template" has no "-", so getBaseType and getElementType both return
			// "template" for this URI.
			return createAuthorityURI("template", symbolicNameOfAuthority, template.getID());
		} catch (URISyntaxException e) {
			String errorMessage = String
					.format("Failed to construct the process element identifier URI for the template '%s (ID = %s)' hosted by the authority '%s': An URISyntaxException was thrown!",
							template.getName(), template.getID(), symbolicNameOfAuthority);
			logger.log(Level.SEVERE, errorMessage, e);
			return null;
		}
	}

	// A trailing ":port" is split off only if the colon is not the first character and the rest
	// parses as an int. For example, "server:8080" gives host "server" and port 8080. Otherwise the
	// whole name stays the host and the port stays -1, meaning no port.
	private static URI createAuthorityURI(String scheme, String symbolicNameOfAuthority, Object id) throws URISyntaxException {
		int colon = symbolicNameOfAuthority.lastIndexOf(':');
		int port = -1;
		if (colon > 0) {
			try {
				port = Integer.parseInt(symbolicNameOfAuthority.substring(colon + 1));
				symbolicNameOfAuthority = symbolicNameOfAuthority.substring(0, colon);
			} catch (NumberFormatException e) {
			}
		}
		return new URI(scheme, null, symbolicNameOfAuthority, port, "/" + id, null, null);
	}

	/**
	 * Generates the process element identifier URI for an instance.
	 * 
	 * @param symbolicNameOfAuthority
	 *            The symbolic name of the authority hosting the instance
	 * @param instance
	 *            The instance for which the identifier URI is to be generated.
	 * @return The process element identifier URI for the instance.
	 */
	public static URI getInstanceIdentifier(String symbolicNameOfAuthority, Instance instance) {
		try {
			return createAuthorityURI("instance", symbolicNameOfAuthority, instance.getID());
		} catch (URISyntaxException e) {
			String errorMessage = String
					.format("Failed to construct the process element identifier URI for the instance '%s (ID = %s)' hosted by the authority '%s': An URISyntaxException was thrown!",
							instance.getName(), instance.getID().toString(), symbolicNameOfAuthority);
			logger.log(Level.SEVERE, errorMessage, e);
			return null;
		}
	}

	/**
	 * Generates the process element identifier URI for a node.
	 *
	 * @param baseURI
	 *            The base URI referencing the template or instance to which the node belongs.
	 * @param node
	 *            The node for which the identifier URI is to be generated.
	 * @return The process element identifier URI for the node.
	 */
	public static URI getNodeIdentifier(URI baseURI, Node node) {
		String identifierPathRelToBase = generateIdentifierPathRelToBase(node);
		return generateProcessElementIdentifierURI(baseURI, "node", identifierPathRelToBase);
	}

	/**
	 * Generates the process element identifier URI for a node.
	 *
	 * @param baseURI
	 *            The base URI referencing the template or instance to which the node belongs.
	 * @param node
	 *            The node for which the identifier URI is to be generated.
	 * @param field
	 *            The field parameter of the URI to be generated
	 * @return The process element identifier URI for the node.
	 */
	public static URI getNodeIdentifier(URI baseURI, Node node, String field) {
		String identifierPathRelToBase = generateIdentifierPathRelToBase(node);
		return generateProcessElementIdentifierURI(baseURI, "node", identifierPathRelToBase, field);
	}

	/**
	 * Generates the process element identifier URI for a node.
	 *
	 * @param baseURI
	 *            The base URI referencing the template or instance to which the node belongs.
	 * @param node
	 *            The node for which the identifier URI is to be generated.
	 * @param field
	 *            The field parameter of the URI to be generated
	 * @param range
	 *            The range parameter of the URI to be generated
	 * @return The process element identifier URI for the node.
	 */
	public static URI getNodeIdentifier(URI baseURI, Node node, String field, String range) {
		String identifierPathRelToBase = generateIdentifierPathRelToBase(node);
		return generateProcessElementIdentifierURI(baseURI, "node", identifierPathRelToBase, field, range);
	}

	/**
	 * Generates the process element identifier URI for a data element.
	 *
	 * @param baseURI
	 *            The base URI referencing the template or instance to which the data element belongs.
	 * @param dataElement
	 *            The data element for which the identifier URI is to be generated.
	 * @return The process element identifier URI for the data element.
	 */
	public static URI getDataElementIdentifier(URI baseURI, DataElement dataElement) {
		String identifierPathRelToBase = generateIdentifierPathRelToBase(dataElement);
		return generateProcessElementIdentifierURI(baseURI, "dataelement", identifierPathRelToBase);
	}

	/**
	 * Generates the process element identifier URI for a data element.
	 *
	 * @param baseURI
	 *            The base URI referencing the template or instance to which the data element belongs.
	 * @param dataElement
	 *            The data element for which the identifier URI is to be generated.
	 * @param field
	 *            The field parameter of the URI to be generated
	 * @return The process element identifier URI for the data element.
	 */
	public static URI getDataElementIdentifier(URI baseURI, DataElement dataElement, String field) {
		String identifierPathRelToBase = generateIdentifierPathRelToBase(dataElement);
		return generateProcessElementIdentifierURI(baseURI, "dataelement", identifierPathRelToBase, field);
	}

	/**
	 * Generates the process element identifier URI for a data element.
	 *
	 * @param baseURI
	 *            The base URI referencing the template or instance to which the data element belongs.
	 * @param dataElement
	 *            The data element for which the identifier URI is to be generated.
	 * @param field
	 *            The field parameter of the URI to be generated
	 * @param range
	 *            The range parameter of the URI to be generated
	 * @return The process element identifier URI for the data element.
	 */
	public static URI getDataElementIdentifier(URI baseURI, DataElement dataElement, String field, String range) {
		String identifierPathRelToBase = generateIdentifierPathRelToBase(dataElement);
		return generateProcessElementIdentifierURI(baseURI, "dataelement", identifierPathRelToBase, field, range);
	}

	/**
	 * Generates the process element identifier URI for a data edge.
	 *
	 * @param baseURI
	 *            The base URI referencing the template or instance to which the data edge belongs.
	 * @param node
	 *            First attribute addressing the data edge to be generated.
	 * @param dataElement
	 *            Second attribute addressing the data edge to be generated.
	 * @param direction
	 *            Third attribute addressing the data edge to be generated.
	 * @return The process element identifier URI for the data edge.
	 */
	public static URI getDataEdgeIdentifier(URI baseURI, Node node, DataElement dataElement, ActivityConstants.AccessType direction) {
		String identifierPathRelToBase = generateIdentifierPathRelToBase(node, dataElement, direction);
		return generateProcessElementIdentifierURI(baseURI, "dataedge", identifierPathRelToBase);
	}

	/**
	 * Generates the process element identifier URI for an executable business process.
	 *
	 * @param baseURI
	 *            The base URI referencing the template or instance to which the executable business process belongs.
	 * @param node
	 *            The node to which the executable business process is linked.
	 * @param ebp
	 *            The executable business process to be addressed by the identifier URI.
	 * @return The process element identifier URI for the executable business process.
	 */
	public static URI getEBPIdentifier(URI baseURI, Node node, ExecutableBusinessProcess ebp) {
		String identifierPathRelToBase = null;
		try {
			identifierPathRelToBase = generateIdentifierPathRelToBase(node, ebp);
		} catch (IllegalArgumentException e) {
			String errorMessage = String
					.format("Failed to construct the process element identifier URI for the EBP of node '%s (ID = %s)' belonging to template/instance '%s': The activity is not of type 'Activity' or 'LightWeightProcess!",
							node.getName(), Integer.toString(node.getID()), baseURI);
			logger.log(Level.SEVERE, errorMessage, e);
			return null;
		}
		// If the EBP path cannot be built, null is returned after logging, so callers must handle
		// null as well as any null from the URI construction.
		return generateProcessElementIdentifierURI(baseURI, "ebp", identifierPathRelToBase);
	}

	/**
	 * Generates the process element identifier URI for a control edge or a synchronization edge.
	 *
	 * @param baseURI
	 *            The base URI referencing the template or instance to which the edge belongs.
	 * @param startNode
	 *            The start node of the edge to be addressed by the identifier URI.
	 * @param endNode
	 *            The end node of the edge to be addressed by the identifier URI.
	 * @param type
	 *            The type of the edge to be addressed by the identifier URI (control edge or synchronisation edge).
	 * @return The process element identifier URI for the edge to be addressed by the identifier URI.
	 */
	public static URI getEdgeIdentifier(URI baseURI, Node startNode, Node endNode, ProcessConstants.EdgeType type) {
		String identifierPathRelToBase = generateIdentifierPathRelToBase(startNode, endNode);
		// Only control and sync edges are mapped; any other edge type yields null.
		if (type == ProcessConstants.EdgeType.ET_CONTROL) {
			return generateProcessElementIdentifierURI(baseURI, "controledge", identifierPathRelToBase);
		} else if (type == ProcessConstants.EdgeType.ET_SYNC) {
			return generateProcessElementIdentifierURI(baseURI, "syncedge", identifierPathRelToBase);
		}
		return null;
	}

	/**
	 * Generates the process element identifier URI for a constraint edge.
	 *
	 * @param baseURI
	 *            The base URI referencing the template or instance to which the edge belongs.
	 * @param startNode
	 *            The start node of the edge to be addressed by the identifier URI.
	 * @param endNode
	 *            The end node of the edge to be addressed by the identifier URI.
	 * @return The process element identifier URI for the constraint edge.
	 */
	public static URI getConstraintEdgeIdentifier(URI baseURI, Node startNode, Node endNode) {
		return generateProcessElementIdentifierURI(baseURI, "constraintedge", generateIdentifierPathRelToBase(startNode, endNode));
	}

	/**
	 * Generates the process element identifier URI for an AND branch.
	 *
	 * @param baseURI
	 *            The base URI referencing the template or instance to which the AND branch belongs.
	 * @param andsplit
	 *            The AND split node of the AND branch.
	 * @param andjoin
	 *            The AND join node of the AND branch.
	 * @return The process element identifier URI for the AND branch.
	 */
	public static URI getBranchIdentifier(URI baseURI, Node andsplit, Node andjoin) {
		String identifierPathRelToBase = generateIdentifierPathRelToBase(andsplit, andjoin);
		return generateProcessElementIdentifierURI(baseURI, "branch", identifierPathRelToBase);
	}

	/**
	 * Generates the process element identifier URI for a block.
	 *
	 * @param baseURI
	 *            The base URI referencing the template or instance to which the block belongs.
	 * @param start
	 *            The node from which the block is entered.
	 * @param end
	 *            The node from which the block is left.
	 * @return The process element identifier URI for the block.
	 */
	public static URI getBlockIdentifier(URI baseURI, Node start, Node end) {
		String identifierPathRelToBase = generateIdentifierPathRelToBase(start, end);
		return generateProcessElementIdentifierURI(baseURI, "block", identifierPathRelToBase);
	}

	/**
	 * Generates the process element identifier URI for a parameter.
	 *
	 * @param baseURI
	 *            The base URI referencing the template or instance to which the parameter belongs.
	 * @param node
	 *            The node to which the executable business process to which the parameter is linked.
	 * @param ebp
	 *            The executable business process to which the parameter belongs.
	 * @param parameter
	 *            The parameter addressed by the identifier URI.
	 * @return The process element identifier URI for the parameter.
	 */
	public static URI getParameterIdentifier(URI baseURI, Node node, ExecutableBusinessProcess ebp, ProcessModelParameter parameter) {
		String identifierPathRelToBase = generateIdentifierPathRelToBase(node, ebp, parameter);
		return generateProcessElementIdentifierURI(baseURI, "parameter", identifierPathRelToBase);
	}

	/**
	 * Generates the process element identifier URI for a parameter.
	 *
	 * @param baseURI
	 *            The base URI referencing the template or instance to which the parameter belongs.
	 * @param node
	 *            The node to which the executable business process to which the parameter is linked.
	 * @param ebp
	 *            The executable business process to which the parameter belongs.
	 * @param parameter
	 *            The parameter addressed by the identifier URI.
	 * @param field
	 *            The field parameter of the URI to be generated
	 * @return The process element identifier URI for the parameter.
	 */
	public static URI getParameterIdentifier(URI baseURI, Node node, ExecutableBusinessProcess ebp, ProcessModelParameter parameter, String field) {
		String identifierPathRelToBase = generateIdentifierPathRelToBase(node, ebp, parameter);
		return generateProcessElementIdentifierURI(baseURI, "parameter", identifierPathRelToBase, field);
	}

	/**
	 * Generates the process element identifier URI for a parameter.
	 *
	 * @param baseURI
	 *            The base URI referencing the template or instance to which the parameter belongs.
	 * @param node
	 *            The node to which the executable business process to which the parameter is linked.
	 * @param ebp
	 *            The executable business process to which the parameter belongs.
	 * @param parameter
	 *            The parameter addressed by the identifier URI.
	 * @param field
	 *            The field parameter of the URI to be generated
	 * @param range
	 *            The range parameter of the URI to be generated
	 * @return The process element identifier URI for the parameter.
	 */
	public static URI getParameterIdentifier(URI baseURI, Node node, ExecutableBusinessProcess ebp, ProcessModelParameter parameter, String field, String range) {
		String identifierPathRelToBase = generateIdentifierPathRelToBase(node, ebp, parameter);
		return generateProcessElementIdentifierURI(baseURI, "parameter", identifierPathRelToBase, field, range);
	}
}
