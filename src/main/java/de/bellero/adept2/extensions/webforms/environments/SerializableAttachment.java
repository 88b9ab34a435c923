package de.bellero.adept2.extensions.webforms.environments;

import de.bellero.adept2.ui.htmlgui.HTMLContext;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.StreamTools;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Wrapper class for {@link HTMLContext.Attachment}, which can be serialized. The data is held in
 * memory.<br>
 */
public class SerializableAttachment implements Serializable {

	/**
	 * Changing this value breaks deserialising instances that were written before the change.
	 */
	public static final long							serialVersionUID	= 1L;

	protected final String								contentType;
	protected final long								size;
	protected final byte[]							data;
	protected final String							fileName;
	protected final Map<String, String>	headerData;

	/**
	 * Create a new instance from a given attachment. The input stream of the given attachment is
	 * read completely.<br>
	 *
	 * @throws IOException
	 *           Can be thrown while reading the given attachments data stream.<br>
	 */
	public SerializableAttachment(HTMLContext.Attachment attachment) throws IOException {
		// The header map is copied, so later changes to the attachment's map do not show through
		// the unmodifiable view. The whole stream is read into memory.
		this(attachment.getContentType(), attachment.getInputStream(), attachment.getSize(), attachment.getFileName(), new HashMap<>(attachment.getHeaderData()));
	}

	public SerializableAttachment(TempFileAttachment attachment) throws IOException {
		// TempFileAttachment.getData opens a new stream on the temp file on every call.
		this(attachment.getContentType(), attachment.getData(), attachment.getSize(), attachment.getFileName(), new HashMap<>(attachment.getHeaderData()));
	}

	/**
	 * Create a new instance from all values as provided from {@link HTMLContext.Attachment}. The
	 * given input stream is read completely.
	 *
	 * @throws IOException
	 *           Can be thrown while reading the given attachments data stream.<br>
	 */
	public SerializableAttachment(String contentType, InputStream data, long size, String fileName, Map<String, String> headerData) throws IOException {
		// contentType must not be blank; fileName may be null.
		ArgChecks.notBlank(contentType, "contentType");
		ArgChecks.notNull(data, "data");
		ArgChecks.notNull(headerData, "headerData");
		this.contentType = contentType;
		// Kept as given rather than taken from the data length, so the two can differ.
		this.size = size;
		this.data = StreamTools.copyStreamToByteArray(data);
		this.fileName = fileName;
		// This is a view over the given map, so the caller's later changes to it show through.
		this.headerData = Collections.unmodifiableMap(headerData);
	}

	/**
	 * Create an {@link HTMLContext.Attachment} instance, using set variables.
	 *
	 * @return A new attachment instance.
	 * @throws IOException In case of issues.
	 */
	public HTMLContext.Attachment toAttachment() throws IOException {
		// Each call gets a new stream over the same array, so this can be called repeatedly.
		return new HTMLContext.Attachment(contentType, new ByteArrayInputStream(data), size, fileName, headerData);
	}

	public String getContentType() {
		return contentType;
	}

	public long getSize() {
		return size;
	}

	public byte[] getData() {
		// Returns the internal array; changing it affects later toAttachment calls.
		return data;
	}

	public String getFileName() {
		return fileName;
	}

	public Map<String, String> getHeaderData() {
		return headerData;
	}

}
