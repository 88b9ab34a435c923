/*
 * Pairs an optional display name with a required address and renders the two as mail-style text.
 */
package de.bellero.adept2.model.mail;

import de.bellero.adept2.util.ArgChecks;

import java.io.Serializable;

public class EmailAddress implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String      name;
    private final String      address;

    // ****************************
    // --- Constructors

    public EmailAddress(String address) {
        this(null, address);
    }

    public EmailAddress(String name, String address) {
        // The name may be null, and the address is passed through a not-blank check.
        this.name = ArgChecks.nullOrNotEmpty(name, "name");
        this.address = ArgChecks.notBlank(address, "address");
    }

    // ****************************
    // --- Methods

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public String toString() {
        String ret;

        // With no name, only the bare address is returned; otherwise the name is followed by the
        // address in angle brackets.
        if (name == null) {
            ret = address;
        } else {
            ret = String.format("%s <%s>", name, address);
        }

        return ret;
    }
}
