/*
 * Turns templates, instances and their status into XML documents, streams and files. Each document
 * method creates a fresh DOM document and gets the root element from ProcessModelXMLExportTools.
 * It then passes both to finish, which appends the root and validates the document against the
 * schema of its type. The stream and file methods only serialise the result of a document method
 * through XMLHelperTools. Every public path therefore goes through finish, and a document that
 * fails validation is never returned, streamed or written.
 */
package de.bellero.adept2.model.processmodel.xml;

import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLConstants.SchemaType;
import de.bellero.adept2.util.xml.XMLFormatException;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Exports process model objects (templates, instances and their status) into XML documents, streams
 * and files. Every document is validated against the schema of its type before it is handed out.
 */
public class ProcessModelXMLExport
{

	/**
	 * Creates a document holding the template.
	 * 
	 * @throws XMLFormatException
	 *             if the document does not validate against the template schema
	 */
	public Document getDocumentForTemplate(Template template) throws XMLFormatException
	{
		// Delegates with a null status, so the template is exported without status.
		return getDocumentForTemplateAndStatus(template, null);
	}

	/**
	 * Creates a document holding the template together with its status; a <code>null</code> status
	 * exports the template alone.
	 * 
	 * @throws XMLFormatException
	 *             if the document does not validate against the template schema
	 */
	public Document getDocumentForTemplateAndStatus(Template template, TemplateStatus templateStatus) throws XMLFormatException
	{
		// A new document per call; finish appends the root element, and a document can hold only
		// one.
		Document document = XMLHelperTools.createDocument();
		// The root element is built for this document but not yet attached; finish attaches it.
		return finish(document, ProcessModelXMLExportTools.createTemplateElement(document, template, templateStatus), SchemaType.TEMPLATE);
	}

	/**
	 * Creates a document holding the instance with its structure.
	 * 
	 * @throws XMLFormatException
	 *             if the document does not validate against the instance schema
	 */
	public Document getDocumentForInstance(Instance instance) throws XMLFormatException
	{
		return getDocumentForInstanceAndStatus(instance, null);
	}

	/**
	 * Creates a document holding the instance with its structure and its status; a <code>null</code>
	 * status exports the instance alone.
	 * 
	 * @throws XMLFormatException
	 *             if the document does not validate against the instance schema
	 */
	public Document getDocumentForInstanceAndStatus(Instance instance, InstanceStatus instanceStatus) throws XMLFormatException
	{
		Document document = XMLHelperTools.createDocument();
		// Validated against the INSTANCE schema, even when a status is included.
		return finish(document, ProcessModelXMLExportTools.createInstanceElement(document, instance, true, instanceStatus), SchemaType.INSTANCE);
	}

	/**
	 * Creates a document holding the executable instance with its structure and its status.
	 * 
	 * @throws XMLFormatException
	 *             if the document does not validate against the executable instance schema
	 */
	public Document getDocumentForExecutableInstanceAndStatus(ExecutableInstance instance, InstanceStatus instanceStatus)
			throws XMLFormatException
	{
		Document document = XMLHelperTools.createDocument();
		// The template comes from the instance itself, so the instance must not be null.
		Element element = ProcessModelXMLExportTools.createExecutableInstanceElement(document, instance, instance.getTemplate(), instanceStatus);
		return finish(document, element, SchemaType.EXECUTABLE_INSTANCE);
	}

	/**
	 * @param indent
	 *            whether the XML text is indented
	 * @return a stream of the XML text of the template
	 */
	public InputStream getInputStreamForTemplate(Template template, boolean indent) throws XMLFormatException, IOException
	{
		// Validation runs inside getDocumentForTemplate, so an invalid template throws
		// XMLFormatException before any stream exists.
		return XMLHelperTools.getInputStreamForDocument(getDocumentForTemplate(template), indent);
	}

	/**
	 * @param indent
	 *            whether the XML text is indented
	 * @return a stream of the XML text of the template and its status
	 */
	public InputStream getInputStreamForTemplateAndStatus(Template template, TemplateStatus templateStatus, boolean indent)
			throws XMLFormatException, IOException
	{
		return XMLHelperTools.getInputStreamForDocument(getDocumentForTemplateAndStatus(template, templateStatus), indent);
	}

	/**
	 * @param indent
	 *            whether the XML text is indented
	 * @return a stream of the XML text of the instance
	 */
	public InputStream getInputStreamForInstance(Instance instance, boolean indent) throws XMLFormatException, IOException
	{
		return XMLHelperTools.getInputStreamForDocument(getDocumentForInstance(instance), indent);
	}

	/**
	 * Validation fails before writeDocumentToFile is called, so an invalid template causes no
	 * write through this method.
	 */
	public void writeTemplateToFile(Template template, File file, boolean indent) throws XMLFormatException, IOException
	{
		XMLHelperTools.writeDocumentToFile(getDocumentForTemplate(template), file, null, indent);
	}

	public void writeTemplateAndStatusToFile(Template template, TemplateStatus templateStatus, File file)
			throws XMLFormatException, IOException
	{
		// This overload always indents the output.
		writeTemplateAndStatusToFile(template, templateStatus, file, true);
	}

	public void writeTemplateAndStatusToFile(Template template, TemplateStatus templateStatus, File file, boolean indent)
			throws XMLFormatException, IOException
	{
		XMLHelperTools.writeDocumentToFile(getDocumentForTemplateAndStatus(template, templateStatus), file, null, indent);
	}

	public void writeInstanceToFile(Instance instance, File file, boolean indent) throws XMLFormatException, IOException
	{
		XMLHelperTools.writeDocumentToFile(getDocumentForInstance(instance), file, null, indent);
	}

	public void writeExecutableInstanceAndStatusToFile(ExecutableInstance instance, InstanceStatus instanceStatus, File file,
			boolean indent) throws XMLFormatException, IOException
	{
		XMLHelperTools.writeDocumentToFile(getDocumentForExecutableInstanceAndStatus(instance, instanceStatus), file, null, indent);
	}

	/**
	 * Writes the mapping of embedded template IDs to the IDs of their parent templates.
	 */
	public void writeEmbeddedTemplateMappingToFile(Map<UUID, UUID> mapping, File file) throws XMLFormatException, IOException
	{
		Document document = XMLHelperTools.createDocument();
		// The returned document is not needed: finish attaches the root to the same document and
		// validates it before the write below.
		finish(document, ProcessModelXMLExportTools.createEmbeddedTemplateMappingElement(document, mapping), SchemaType.EMBEDDED_TEMPLATE_MAPPING);
		// The mapping file is always written indented; no overload takes an indent flag.
		XMLHelperTools.writeDocumentToFile(document, file, null, true);
	}

	/**
	 * Appends the root element to the document and validates the document against the schema of
	 * the given type (the document was validated here, so writing it needs no second validation).
	 */
	private static Document finish(Document document, Element root, SchemaType schemaType) throws XMLFormatException
	{
		// Appending a second root element to a DOM document fails, so every caller hands in a
		// newly created document.
		document.appendChild(root);
		// A failed validation throws here, before the return, so callers never receive an invalid
		// document.
		ProcessModelXMLHelperTools.validateDocument(document, schemaType);
		return document;
	}
}
