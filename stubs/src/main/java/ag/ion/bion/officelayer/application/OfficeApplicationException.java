/* Stand-in for the NOA office bridge (ag.ion, not served by Maven Central): own code with the members the OpenOffice extension (052) calls, which drives a LibreOffice installation through UNO (LocalOfficeApplication). */
package ag.ion.bion.officelayer.application;

public class OfficeApplicationException extends Exception {

    private static final long serialVersionUID = 1L;

    public OfficeApplicationException(String message) {
        super(message);
    }
}
