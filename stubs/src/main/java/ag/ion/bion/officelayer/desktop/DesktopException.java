/* Stand-in for the NOA office bridge (ag.ion, not served by Maven Central). No office suite is bundled or driven: the application cannot be activated, so the OpenOffice activity fails with its own error. */
package ag.ion.bion.officelayer.desktop;

public class DesktopException extends Exception {

    private static final long serialVersionUID = 1L;

    public DesktopException(String message) {
        super(message);
    }
}
