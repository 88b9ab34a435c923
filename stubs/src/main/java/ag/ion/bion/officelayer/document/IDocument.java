/* Stand-in for the NOA office bridge (ag.ion, not served by Maven Central). No office suite is bundled or driven: the application cannot be activated, so the OpenOffice activity fails with its own error. */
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
