package de.bellero.adept2.extensions.webforms.environments;

import de.bellero.adept2.ui.htmlgui.HTMLContext;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.io.IoTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;

/**
 * This is a copy class of {@link HTMLContext.Attachment} which keeps the data of the attachment in
 * a temporary file.<br>
 */
public class TempFileAttachment {

	/**
	 * Keeps the attachment data in a temporary file instead of memory. The file is deleted when its
	 * copy fails or by {@link #delete()}.
	 */
	protected final String							contentType;
	protected final long								size;
	protected final String							fileName;
	protected final Map<String, String>	headerData;
	protected final File								tempFile;

	/**
	 * Copy the data from a given attachment to a temp-file and wrap this file
	 * in this instance.<br>
	 *
	 * @throws IllegalStateException
	 *           thrown if the temp-file can't be created, or data can't be copied to it.<br>
	 */
	public TempFileAttachment(HTMLContext.Attachment attachment) {
		contentType = attachment.getContentType();
		size = attachment.getSize();
		fileName = attachment.getFileName();
		// The header map is shared with the source attachment, not copied.
		headerData = attachment.getHeaderData();

		// Create temp-file and copy contents to it
		try {
			// A null file name, or one shorter than the three characters createTempFile needs as
			// prefix, falls back to "attachment". The null suffix gives ".tmp".
			String tempFileName = Optional.ofNullable(fileName).filter(n -> n.length() >= 3).orElse("attachment");
			tempFile = File.createTempFile(tempFileName, null);
		} catch (IOException e) {
			throw new IllegalStateException("Unable to create temporary file", e); // $NON-NLS-1$
		}
		// Both streams are closed after the copy. Copy failures surface as IllegalStateException.
		try (FileOutputStream fos = new FileOutputStream(tempFile); InputStream in = attachment.getInputStream()) {
			in.transferTo(fos);
		} catch (IOException e) {
			tempFile.delete();
			throw new IllegalStateException("Unable to copy data to temporary file", e); // $NON-NLS-1$
		}
	}

	/**
	 * Copy the data from an existing SerializableAttachment instance to a temp-file and wrap this file
	 * in this instance.<br>
	 *
	 * @throws IllegalStateException
	 *           thrown if the temp-file can't be created, or data can't be copied to it.<br>
	 */
	public TempFileAttachment(SerializableAttachment attachment) throws IOException {
		Logger logger = LoggerTools.getLogger(this);
		// The intermediate attachment is only needed for copying and is closed when this block
		// ends.
		try (IoTools.Quiet<HTMLContext.Attachment> q = IoTools.quiet(logger, attachment.toAttachment())) {
			HTMLContext.Attachment att = q.getWrapped();

			contentType = att.getContentType();
			size = att.getSize();
			fileName = att.getFileName();
			headerData = att.getHeaderData();

			// Create temp-file and copy contents to it
			try {
				String tempFileName = Optional.ofNullable(fileName).filter(n -> n.length() >= 3).orElse("attachment");
				tempFile = File.createTempFile(tempFileName, null);
			} catch (IOException e) {
				throw new IllegalStateException("Unable to create temporary file", e); // $NON-NLS-1$
			}
			try (FileOutputStream fos = new FileOutputStream(tempFile); InputStream in = att.getInputStream()) {
				in.transferTo(fos);
			} catch (IOException e) {
				tempFile.delete();
				throw new IllegalStateException("Unable to copy data to temporary file", e); // $NON-NLS-1$
			}
		}
	}

	public String getContentType() {
		return contentType;
	}

	public long getSize() {
		return size;
	}

	/**
	 * @return An input stream, wrapping the data of the temp-file.<br>
	 * @throws IllegalStateException
	 *           thrown if the temp-file can't be accessed/found.<br>
	 */
	public InputStream getData() {
		// Each call opens a new stream that the caller must close. It fails if the temp file has
		// been deleted.
		try {
			return new FileInputStream(tempFile);
		} catch (FileNotFoundException e) {
			throw new IllegalStateException("Tempfile was removed", e);
		}
	}

	/**
	 * Deletes the temp-file once the attachment is no longer used; {@link #getData()} fails
	 * afterwards.<br>
	 */
	public void delete() {
		tempFile.delete();
	}

	public String getFileName() {
		return fileName;
	}

	public Map<String, String> getHeaderData() {
		return headerData;
	}

}
