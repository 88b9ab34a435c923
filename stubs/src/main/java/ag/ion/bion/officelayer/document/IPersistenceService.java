/* Stand-in for the NOA office bridge (ag.ion, not served by Maven Central): own code with the members the OpenOffice extension (052) calls, which drives a LibreOffice installation through UNO (LocalOfficeApplication). */
package ag.ion.bion.officelayer.document;

import java.io.OutputStream;

import ag.ion.bion.officelayer.filter.IFilter;
import ag.ion.noa.NOAException;

public interface IPersistenceService {

    void store(OutputStream out) throws DocumentException;

    void export(OutputStream out, IFilter filter) throws NOAException;
}
