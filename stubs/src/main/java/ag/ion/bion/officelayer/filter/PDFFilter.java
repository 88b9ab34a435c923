/* Stand-in for the NOA office bridge (ag.ion, not served by Maven Central): own code with the members the OpenOffice extension (052) calls, which drives a LibreOffice installation through UNO (LocalOfficeApplication). */
package ag.ion.bion.officelayer.filter;

public class PDFFilter implements IFilter {

    public static final IFilter FILTER = new PDFFilter();
}
