/* Stand-in for the NOA office bridge (ag.ion, not served by Maven Central). No office suite is bundled or driven: the application cannot be activated, so the OpenOffice activity fails with its own error. */
package ag.ion.bion.officelayer.application;

import ag.ion.bion.officelayer.desktop.IDesktopService;
import ag.ion.bion.officelayer.document.IDocumentService;
import ag.ion.bion.officelayer.runtime.IOfficeProgressMonitor;

public interface IOfficeApplication {

    void activate() throws OfficeApplicationException;

    void activate(IOfficeProgressMonitor monitor) throws OfficeApplicationException;

    void deactivate() throws OfficeApplicationException;

    void dispose();

    IDesktopService getDesktopService() throws OfficeApplicationException;

    IDocumentService getDocumentService() throws OfficeApplicationException;
}
