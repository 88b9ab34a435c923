/* Stand-in for the NOA office bridge (ag.ion, not served by Maven Central): own code with the members the OpenOffice extension (052) calls, which drives a LibreOffice installation through UNO (LocalOfficeApplication). */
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
