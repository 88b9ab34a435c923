/*
 * Abstract base for the OpenOffice operations: the integrator builds one subclass per operation
 * name, calls start(), and its close task later calls finish() before writing the data context.
 * The protected helpers bring a document into the environment's office frame by one of three
 * routes: a blank document of the configured type, the environment's input document, or a template
 * read from a URI. Each route loads through the environment's document service, refreshes the AWT
 * frame and finally stores the loaded document with setDocument, which the integrator's
 * initDocument reads to attach its close and modify listeners.
 */
package de.bellero.adept2.extensions.openofficesupport;

import ag.ion.bion.officelayer.document.DocumentDescriptor;
import ag.ion.bion.officelayer.document.DocumentException;
import ag.ion.bion.officelayer.document.IDocument;
import ag.ion.bion.officelayer.document.IDocumentDescriptor;
import ag.ion.noa.NOAException;

import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The parent class for all OpenOffice operations.
 *
 */
public abstract class AbstractOpenOfficeOperation {

	/**
	 * The logger of the corresponding integrator.
	 */
	protected final Logger logger;

	/**
	 * The data of the application to be started by this integrator.
	 */
	protected final OpenOfficeEnvironment ooEnvironment;

	/**
	 * The standard parameterised constructor.
	 *
	 * @param ooEnvironment
	 *            the {@link OpenOfficeEnvironment}
	 * @param logger
	 *            the {@link Logger} to be used
	 */
	public AbstractOpenOfficeOperation(final OpenOfficeEnvironment ooEnvironment, final Logger logger) {

		this.logger = logger;
		this.ooEnvironment = ooEnvironment;

	}

	/**
	 * Creates a new document.
	 */
	protected void createAndLoadDocument() {

		this.logger.info("Creating a new document...");

		IDocument tempDocument = null;

		try {

			// The hidden document is never shown; it only supplies the bytes of an empty document
			// of the configured type, and a NOAException here ends the activity as an
			// ApplicationFailedException.
			tempDocument = ooEnvironment.getDocumentService()
					.constructNewHiddenDocument(ooEnvironment.getNewDocumentType());

		} catch (NOAException e) {

			String message = "Could not create temporary document of type '" + ooEnvironment.getNewDocumentType()
					+ "', failing.";

			this.logger.severe(message);
			throw new ApplicationFailedException(message, "", 0, e);

		}

		// The temporary document is serialised into memory, and those bytes are loaded again below
		// with hidden set to false into the environment's frame.
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

		try {
			tempDocument.getPersistenceService().store(byteArrayOutputStream);
		} catch (DocumentException e) {

			String message = "Unable to store temporary document, failing.";

			this.logger.severe(message);
			throw new ApplicationFailedException(message, "", 0, e);

		}

		// The hidden document is closed once its bytes are captured, before the visible copy is
		// loaded.
		tempDocument.close();

		InputStream is = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
		IDocumentDescriptor descriptor = new DocumentDescriptor();

		descriptor.setHidden(false);

		this.logger.info("Loading the new document...");

		IDocument newDocument = null;

		try {

			newDocument = ooEnvironment.getDocumentService().loadDocument(ooEnvironment.getFrame(), is, descriptor);

		} catch (DocumentException e) {

			String message = "Unable to create a new document using the temp document, failing.";

			this.logger.severe(message);
			throw new ApplicationFailedException(message, "", 0, e);

		}

		// Invalidating, validating and repainting the AWT frame makes it lay out and redraw after
		// the office has loaded a document into the frame it hosts; the other two loading routes
		// repeat this step.
		ooEnvironment.getAWTFrame().invalidate();
		ooEnvironment.getAWTFrame().validate();
		ooEnvironment.getAWTFrame().repaint();

		// The document is stored only after a successful load, so on any failure above the
		// environment's document stays unchanged.
		ooEnvironment.setDocument(newDocument);

	}

	/**
	 * Loads a document.
	 *
	 * @param readOnly
	 *            if the document should be readOnly (in LibO sense)
	 */
	protected void loadDocument(final boolean readOnly) {

		IDocumentDescriptor descriptor = new DocumentDescriptor();

		// The boolean overload only builds a visible descriptor with the read-only flag and
		// delegates, so both overloads share one loading path and one error message.
		descriptor.setReadOnly(readOnly);
		descriptor.setHidden(false);

		loadDocument(descriptor);

	}

	/**
	 * Loads the document using the specific descriptor.
	 *
	 * @param descriptor
	 *            the descriptor to use
	 */
	protected void loadDocument(final IDocumentDescriptor descriptor) {

		this.logger.info("Loading the document...");

		// The input stream is taken from the environment; on failure the message names the input
		// URI when one is set and otherwise says the UDT.
		InputStream is = this.ooEnvironment.getDocumentInputStream();
		IDocument document;

		try {

			document = ooEnvironment.getDocumentService().loadDocument(ooEnvironment.getFrame(), is, descriptor);

		} catch (DocumentException e) {

			String source;

			if (this.ooEnvironment.getDocumentInputURI() != null)
				source = "the URI '" + this.ooEnvironment.getDocumentInputURI() + "'";
			else
				source = "the UDT";

			String message = "Unable to load the document from " + source + ", failing.";

			this.logger.severe(message);
			throw new ApplicationFailedException(message, "", 0, e);

		}

		this.ooEnvironment.getAWTFrame().invalidate();
		this.ooEnvironment.getAWTFrame().validate();
		this.ooEnvironment.getAWTFrame().repaint();

		this.ooEnvironment.setDocument(document);

	}

	/**
	 * Loads a document template into OpenOffice.
	 */
	protected void loadTemplate() {

		this.logger.info("Loading the template...");

		IDocumentDescriptor descriptor = new DocumentDescriptor();

		InputStream is;

		// Failing to open the template's URL is reported as an ApplicationEnvironmentException,
		// with -401100 for a malformed URI and -401101 for an I/O error, whereas a failure inside
		// the office while loading the opened stream becomes an ApplicationFailedException.
		descriptor.setHidden(false);

		this.logger.info(String.format("Loading the template from '%1$s'.",
				this.ooEnvironment.getNewDocumentTemplateURI()));

		try {

			is = this.ooEnvironment.getNewDocumentTemplateURI().toURL().openStream();

		} catch (MalformedURLException e) {

			String message = String.format("The template URI '%1$s' lead to a malformed URI.",
					this.ooEnvironment.getNewDocumentTemplateURI());

			this.logger.log(Level.SEVERE, message, e);
			throw new ApplicationEnvironmentException(message, -401100L, e);

		} catch (IOException e) {

			String message = String.format("The template URI '%1$s' could not be opened for input.",
					this.ooEnvironment.getNewDocumentTemplateURI());

			this.logger.log(Level.SEVERE, message, e);
			throw new ApplicationEnvironmentException(message, -401101L, e);

		}

		this.logger.info("Loading the template into OpenOffice.");

		IDocument document;

		try {

			document = this.ooEnvironment.getDocumentService().loadDocument(ooEnvironment.getFrame(), is, descriptor);

		} catch (DocumentException e) {

			String message = String.format("Unable to load the template from '%1$s', failing.",
					this.ooEnvironment.getNewDocumentTemplateURI());

			this.logger.severe(message);
			throw new ApplicationFailedException(message, "", 0, e);

		}

		this.ooEnvironment.getAWTFrame().invalidate();
		this.ooEnvironment.getAWTFrame().validate();
		this.ooEnvironment.getAWTFrame().repaint();

		// As in the other routes, the template document becomes the environment's document only
		// after it has been loaded and the frame refreshed.
		this.ooEnvironment.setDocument(document);

	}

	/**
	 * Starts the operation itself.
	 */
	public abstract void start();

	/**
	 * Finishes the operation by grabbing the resulting content of its {@link OpenOfficeEnvironment}.
	 */
	public abstract boolean finish();

}
