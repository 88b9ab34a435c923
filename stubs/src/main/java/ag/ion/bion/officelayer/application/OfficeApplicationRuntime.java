/* Stand-in for the NOA office bridge (ag.ion, not served by Maven Central). No office suite is bundled or driven: the application cannot be activated, so the OpenOffice activity fails with its own error. */
package ag.ion.bion.officelayer.application;

import java.util.Map;

import ag.ion.bion.officelayer.desktop.IDesktopService;
import ag.ion.bion.officelayer.document.IDocumentService;
import ag.ion.bion.officelayer.runtime.IOfficeProgressMonitor;

public class OfficeApplicationRuntime {

    /** Returns an application for the configuration; without an office suite it cannot be activated. */
    public static IOfficeApplication getApplication(final Map<?, ?> configuration) throws OfficeApplicationException {
        return new IOfficeApplication() {

            private final String message = "No office application is available (configuration " + configuration + ")";

            public void activate() throws OfficeApplicationException {
                throw new OfficeApplicationException(message);
            }

            public void activate(IOfficeProgressMonitor monitor) throws OfficeApplicationException {
                activate();
            }

            public void deactivate() {
            }

            public void dispose() {
            }

            public IDesktopService getDesktopService() throws OfficeApplicationException {
                throw new OfficeApplicationException(message);
            }

            public IDocumentService getDocumentService() throws OfficeApplicationException {
                throw new OfficeApplicationException(message);
            }
        };
    }
}
