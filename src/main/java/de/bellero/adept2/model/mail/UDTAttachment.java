package de.bellero.adept2.model.mail;

import de.bellero.adept2.model.datamanagement.UDTValue;

/**
 * An attachment holding the data of a {@link UDTValue}. The data is copied when the attachment is
 * created, so the UDT value may be closed afterwards.
 */
public class UDTAttachment extends ByteArrayAttachment {

    private static final long serialVersionUID = 1L;

    // ****************************
    // --- Constructors

    public UDTAttachment(String name, String description, UDTValue udt) {
        this(name, description, null, udt, false);
    }

    public UDTAttachment(String name, String description, String contentType, UDTValue udt) {
        this(name, description, contentType, udt, false);
    }

    public UDTAttachment(String name, String description, UDTValue udt, boolean embed) {
        this(name, description, null, udt, embed);
    }

    public UDTAttachment(String name, String description, String contentType, UDTValue udt, boolean embed) {
        super(name, description, contentType, udt.getValueAsArray(), embed);
    }
}
