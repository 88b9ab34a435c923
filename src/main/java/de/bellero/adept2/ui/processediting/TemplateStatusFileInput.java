/*
 * Template status editor input backed by one workspace file that holds both a template and its
 * status in a single XML document. The constructor parses the file once, keeps the template, and
 * passes the status and the template name to init. doSave writes the template with the current
 * status back into the same file. Two inputs count as the same source when they wrap equal files.
 */
package de.bellero.adept2.ui.processediting;

import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLExport;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLImport;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.xml.XMLFormatException;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.w3c.dom.Document;

public class TemplateStatusFileInput extends AbstractTemplateStatusInput {

	protected final Template template;

	protected final IFile file;

	public TemplateStatusFileInput(IFile file) {
		ArgChecks.notNull(file, "file");

		this.file = file;

		ProcessModelFactory factory = Activator.getDefault().getModellingClientService().getProcessModelFactory();

		ProcessModelXMLImport xmlImport = new ProcessModelXMLImport(factory);

		final TemplateStatus newTemplateStatus;
		String newTemplateName;
		try {
			// The stream is closed in the finally block even when parsing fails. Read, parse and
			// I/O errors are rethrown unchecked, so a bad file makes construction fail.
			InputStream inputStream = file.getContents();
			Document document;
			try {
				document = XMLHelperTools.getDocumentFromStream(inputStream);
			} finally {
				inputStream.close();
			}

			newTemplateStatus = xmlImport.getTemplateStatusFromDocument(document);
			this.template = xmlImport.getTemplateFromDocument(document);
			newTemplateName = this.template.getName();
		} catch (CoreException e) {
			throw new RuntimeException(e);
		} catch (XMLFormatException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		// A file without a stored status gets a default status built from the template's ID.
		if (newTemplateStatus == null) {
			init(factory.createDefaultTemplateStatus(this.template.getID()), newTemplateName);
		} else {
			init(newTemplateStatus, newTemplateName);
		}
	}

	@Override
	public boolean exists() {
		return this.file.exists();
	}

	@Override
	public void doSave(IProgressMonitor monitor) throws DataSourceException {

		ProcessModelXMLExport xmlExport = new ProcessModelXMLExport();

		try {
			// The whole document is written to memory first, then handed to the file in one
			// setContents call.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			Document document = xmlExport.getDocumentForTemplateAndStatus(this.template, this.templateStatus.getValue());
			XMLHelperTools.writeDocumentToStream(document, baos);
			// With force set to false, the write fails if the file is out of sync with the file
			// system; true keeps the old contents in local history.
			this.file.setContents(new ByteArrayInputStream(baos.toByteArray()), false, true, monitor);
		} catch (IOException e) {
			throw new DataSourceException(e);
		} catch (XMLFormatException e) {
			throw new DataSourceException(e);
		} catch (CoreException e) {
			throw new DataSourceException(e);
		}
	}

	@Override
	protected boolean sameSource(AbstractTemplateStatusInput other) {

		boolean ret = other != null && other instanceof TemplateStatusFileInput;

		if (ret) {
			ret = this.file.equals(((TemplateStatusFileInput) other).file);
		}

		return ret;
	}
}
