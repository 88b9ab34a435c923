/* Stand-in for the NOA office bridge (ag.ion, not served by Maven Central). No office suite is bundled or driven: the application cannot be activated, so the OpenOffice activity fails with its own error. */
package ag.ion.bion.officelayer.document;

import java.io.InputStream;

import ag.ion.bion.officelayer.desktop.IFrame;
import ag.ion.noa.NOAException;

public interface IDocumentService {

    IDocument constructNewHiddenDocument(String documentType) throws NOAException;

    IDocument loadDocument(InputStream in, IDocumentDescriptor descriptor) throws DocumentException;

    IDocument loadDocument(IFrame frame, InputStream in, IDocumentDescriptor descriptor) throws DocumentException;

    void dispose();
}
