/* Stand-in for the NOA office bridge (ag.ion, not served by Maven Central): own code with the members the OpenOffice extension (052) calls, which drives a LibreOffice installation through UNO (LocalOfficeApplication). This class is a document loaded in the office. */
package ag.ion.bion.officelayer.document;

import java.io.OutputStream;

import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.PropertyVetoException;
import com.sun.star.frame.XStorable;
import com.sun.star.lang.DisposedException;
import com.sun.star.lang.EventObject;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XServiceInfo;
import com.sun.star.lib.uno.adapter.OutputStreamToXOutputStreamAdapter;
import com.sun.star.lib.uno.helper.WeakBase;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.util.CloseVetoException;
import com.sun.star.util.XCloseBroadcaster;
import com.sun.star.util.XCloseListener;
import com.sun.star.util.XCloseable;
import com.sun.star.util.XModifiable;
import com.sun.star.util.XModifyBroadcaster;
import com.sun.star.util.XModifyListener;

import ag.ion.bion.officelayer.event.ICloseEvent;
import ag.ion.bion.officelayer.event.ICloseListener;
import ag.ion.bion.officelayer.event.IDocumentModifyListener;
import ag.ion.bion.officelayer.filter.IFilter;
import ag.ion.bion.officelayer.filter.PDFFilter;
import ag.ion.noa.NOAException;

/**
 * A document of the office. It is stored in the office's own format of its type (writer8, calc8, ...) or exported
 * through the PDF filter of its type (writer_pdf_Export, ...).
 */
public class OfficeDocument implements IDocument, IPersistenceService {

    /** Per document service: its own filter and its PDF export filter (the web document before the text document). */
    private static final String[][] FILTERS = { { "com.sun.star.text.WebDocument", "writerweb8_writer", "writer_web_pdf_Export" },
            { "com.sun.star.text.TextDocument", "writer8", "writer_pdf_Export" },
            { "com.sun.star.sheet.SpreadsheetDocument", "calc8", "calc_pdf_Export" },
            { "com.sun.star.presentation.PresentationDocument", "impress8", "impress_pdf_Export" },
            { "com.sun.star.drawing.DrawingDocument", "draw8", "draw_pdf_Export" },
            { "com.sun.star.formula.FormulaProperties", "math8", "math_pdf_Export" },
            { "com.sun.star.sdb.OfficeDatabaseDocument", "StarOffice XML (Base)", null } };

    private final XComponent component;

    public OfficeDocument(XComponent component) {
        this.component = component;
    }

    public IPersistenceService getPersistenceService() {
        return this;
    }

    public void setModified(boolean modified) throws DocumentException {
        try {
            UnoRuntime.queryInterface(XModifiable.class, component).setModified(modified);
        } catch (PropertyVetoException | RuntimeException e) {
            DocumentException de = new DocumentException("The document's modified state was not set: " + e);
            de.initCause(e);
            throw de;
        }
    }

    public void addCloseListener(final ICloseListener listener) {
        UnoRuntime.queryInterface(XCloseBroadcaster.class, component).addCloseListener(new CloseAdapter(listener));
    }

    public void addDocumentModifyListener(final IDocumentModifyListener listener) {
        UnoRuntime.queryInterface(XModifyBroadcaster.class, component).addModifyListener(new ModifyAdapter(listener));
    }

    public void close() {
        try {
            XCloseable closeable = UnoRuntime.queryInterface(XCloseable.class, component);
            if (closeable != null) {
                closeable.close(true);
            } else {
                component.dispose();
            }
        } catch (CloseVetoException e) {
            // the office keeps the document (it takes over closing it)
        } catch (DisposedException e) {
            // closed already, or the office has ended
        }
    }

    public void store(OutputStream out) throws DocumentException {
        try {
            storeTo(out, filter(1));
        } catch (com.sun.star.uno.Exception | RuntimeException e) {
            DocumentException de = new DocumentException("The document was not stored: " + e);
            de.initCause(e);
            throw de;
        }
    }

    public void export(OutputStream out, IFilter filter) throws NOAException {
        // Only the PDF filter is accepted here, and any other filter throws. NOA's persistence
        // service also exports through its other filters, such as Word or RTF.
        if (!(filter instanceof PDFFilter)) {
            throw new NOAException("Unknown filter " + filter);
        }
        try {
            storeTo(out, filter(2));
        } catch (com.sun.star.uno.Exception | RuntimeException e) {
            NOAException ne = new NOAException("The document was not exported: " + e);
            ne.initCause(e);
            throw ne;
        }
    }

    private void storeTo(OutputStream out, String filter) throws com.sun.star.io.IOException {
        PropertyValue stream = new PropertyValue();
        stream.Name = "OutputStream";
        stream.Value = new OutputStreamToXOutputStreamAdapter(out);
        PropertyValue filterName = new PropertyValue();
        filterName.Name = "FilterName";
        filterName.Value = filter;
        UnoRuntime.queryInterface(XStorable.class, component).storeToURL("private:stream", new PropertyValue[] { stream, filterName });
    }

    /**
     * The filter of the document's type in the given column of {@link #FILTERS}.
     */
    private String filter(int column) throws com.sun.star.io.IOException {
        XServiceInfo info = UnoRuntime.queryInterface(XServiceInfo.class, component);
        for (String[] filters : FILTERS) {
            if (info.supportsService(filters[0]) && filters[column] != null) {
                return filters[column];
            }
        }
        throw new com.sun.star.io.IOException("No " + (column == 1 ? "own" : "PDF") + " filter for the document type "
                + String.join(", ", info.getSupportedServiceNames()));
    }

    private static final class Event implements ICloseEvent {

        private final EventObject event;

        Event(EventObject event) {
            this.event = event;
        }

        @Override
        public String toString() {
            return "Event of " + event.Source;
        }
    }

    /** The office's close notifications for the listener. */
    private static final class CloseAdapter extends WeakBase implements XCloseListener {

        private final ICloseListener listener;

        CloseAdapter(ICloseListener listener) {
            this.listener = listener;
        }

        public void queryClosing(EventObject event, boolean getsOwnership) {
            listener.queryClosing(new Event(event), getsOwnership);
        }

        public void notifyClosing(EventObject event) {
            listener.notifyClosing(new Event(event));
        }

        public void disposing(EventObject event) {
            listener.disposing(new Event(event));
        }
    }

    /** The office's modify notifications for the listener. */
    private static final class ModifyAdapter extends WeakBase implements XModifyListener {

        private final IDocumentModifyListener listener;

        ModifyAdapter(IDocumentModifyListener listener) {
            this.listener = listener;
        }

        public void modified(EventObject event) {
            listener.reactOnUnspecificEvent(new Event(event));
        }

        public void disposing(EventObject event) {
            listener.disposing(new Event(event));
        }
    }
}
