package de.bellero.adept2.extensions.mailsupport.environments;

import de.bellero.adept2.base.mail.EmailAttachment;
import de.bellero.adept2.extensions.datatypes.FileUDT;
import de.bellero.adept2.model.datamanagement.UDTValue;

import javax.mail.util.ByteArrayDataSource;

/**
 * A {@link UDTAttachment} is an attachment which extends
 * {@link EmailAttachment} by converting an {@link UDTValue} or {@link FileUDT}
 * to a {@link ByteArrayDataSource}.
 */
public class UDTAttachment extends EmailAttachment {

	/**
	 * Name and description go to the base attachment; the bytes and MIME type come from the
	 * FileUDT.
	 */
	public UDTAttachment(FileUDT udt, String name, String description) {

		super(name, description);

		String mimetype = udt.getMimeType();

		// A missing or empty MIME type falls back to application/octet-stream.
		if (mimetype == null || mimetype.length() < 1) {
			mimetype = "application/octet-stream";
		}

		setData(new ByteArrayDataSource(udt.getData(), mimetype));
	}

	public UDTAttachment(UDTValue udt, String name, String description) {

		super(name, description);

		// Plain UDTs carry no MIME type, so their raw value is always sent as
		// application/octet-stream.
		setData(new ByteArrayDataSource(udt.getValueAsArray(), "application/octet-stream"));
	}

}
