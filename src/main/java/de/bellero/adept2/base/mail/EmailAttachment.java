/*
 * Wraps a javax.activation DataSource as a mail attachment. The data comes from a URL, from a
 * file, or from setData. Name and description are passed to the superclass and also kept in this
 * class's own fields.
 */
package de.bellero.adept2.base.mail;

import de.bellero.adept2.model.mail.SerialisableAttachment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.activation.URLDataSource;

@Deprecated
public class EmailAttachment extends SerialisableAttachment {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so it is null after deserialisation and after the name-only constructor until
	 * setData is called. In that state getDataContentType falls back to DEFAULT_CONTENT_TYPE,
	 * while getInputStream needs the field set.
	 */
	private transient DataSource	data;
	private final String	name;
	private final String	description;

	public EmailAttachment(String name, String description) {
		super(name, description, null, false);
		this.name = name;
		this.description = description;
	}

	public EmailAttachment(URL url, String name, String description) {
		this(name, description);
		this.data = new URLDataSource(url);
	}

	public EmailAttachment(File file, String name, String description) {
		this(name, description);
		this.data = new FileDataSource(file);
	}

	public void setData(DataSource data) {
		this.data = data;
	}

	public DataSource getData() {
		return this.data;
	}

	public String getName() {
		return this.name;
	}

	public String getDescription() {
		return this.description;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return this.data.getInputStream();
	}

	@Override
	protected String getDataContentType() {
		return (this.data != null) ? this.data.getContentType() : DEFAULT_CONTENT_TYPE;
	}

}
