/* Stand-in for the NOA office bridge (ag.ion, not served by Maven Central). No office suite is bundled or driven: the application cannot be activated, so the OpenOffice activity fails with its own error. */
package ag.ion.bion.officelayer.desktop;

import java.awt.Frame;

public interface IDesktopService {

    IFrame constructNewOfficeFrame(Frame frame) throws DesktopException;

    void dispose();
}
