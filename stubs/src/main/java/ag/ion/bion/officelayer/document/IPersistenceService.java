/* Stand-in for the NOA office bridge (ag.ion, not served by Maven Central). No office suite is bundled or driven: the application cannot be activated, so the OpenOffice activity fails with its own error. */
package ag.ion.bion.officelayer.document;

import java.io.OutputStream;

import ag.ion.bion.officelayer.filter.IFilter;
import ag.ion.noa.NOAException;

public interface IPersistenceService {

    void store(OutputStream out) throws DocumentException;

    void export(OutputStream out, IFilter filter) throws NOAException;
}
