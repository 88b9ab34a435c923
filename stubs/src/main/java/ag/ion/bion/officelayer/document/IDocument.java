/* Stand-in for the NOA office bridge (ag.ion, not served by Maven Central): own code with the members the OpenOffice extension (052) calls, which drives a LibreOffice installation through UNO (LocalOfficeApplication). */
package ag.ion.bion.officelayer.document;

import ag.ion.bion.officelayer.event.ICloseListener;
import ag.ion.bion.officelayer.event.IDocumentModifyListener;

public interface IDocument {

    IPersistenceService getPersistenceService();

    void setModified(boolean modified) throws DocumentException;

    void addCloseListener(ICloseListener listener);

    void addDocumentModifyListener(IDocumentModifyListener listener);

    void close();
}
