/* Stand-in for the NOA office bridge (ag.ion, not served by Maven Central): own code with the members the OpenOffice extension (052) calls, which drives a LibreOffice installation through UNO (LocalOfficeApplication). */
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
