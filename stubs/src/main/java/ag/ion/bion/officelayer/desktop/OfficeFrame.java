/* Stand-in for the NOA office bridge (ag.ion, not served by Maven Central): own code with the members the OpenOffice extension (052) calls, which drives a LibreOffice installation through UNO (LocalOfficeApplication). This class is a window of the office. */
package ag.ion.bion.officelayer.desktop;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import com.sun.star.awt.XTopWindow;
import com.sun.star.frame.DispatchDescriptor;
import com.sun.star.frame.XDispatch;
import com.sun.star.frame.XDispatchProvider;
import com.sun.star.frame.XDispatchProviderInterception;
import com.sun.star.frame.XDispatchProviderInterceptor;
import com.sun.star.frame.XFrame;
import com.sun.star.lang.DisposedException;
import com.sun.star.lib.uno.helper.WeakBase;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.util.CloseVetoException;
import com.sun.star.util.URL;
import com.sun.star.util.XCloseable;

/**
 * A window (frame) of the office. The commands given to {@link #disableDispatch(String)} (".uno:Quit", ...) are
 * refused in it, from {@link #updateDispatches()} on: its menus and tool bars show them disabled.
 */
public class OfficeFrame implements IFrame {

    private final XFrame frame;

    private final Set<String> disabled = new CopyOnWriteArraySet<>();

    private Interceptor interceptor;

    public OfficeFrame(XFrame frame) {
        this.frame = frame;
    }

    /** The office's frame. */
    public XFrame getFrame() {
        return frame;
    }

    /** Shows the window in front. */
    public void show() {
        frame.getContainerWindow().setVisible(true);
        XTopWindow top = UnoRuntime.queryInterface(XTopWindow.class, frame.getContainerWindow());
        if (top != null) {
            top.toFront();
        }
    }

    public void disableDispatch(String command) {
        disabled.add(command);
    }

    public void updateDispatches() {
        if (interceptor == null) {
            interceptor = new Interceptor();
            UnoRuntime.queryInterface(XDispatchProviderInterception.class, frame).registerDispatchProviderInterceptor(interceptor);
        }
        frame.contextChanged();
    }

    public void close() {
        try {
            XCloseable closeable = UnoRuntime.queryInterface(XCloseable.class, frame);
            if (closeable != null) {
                closeable.close(true);
            } else {
                frame.dispose();
            }
        } catch (CloseVetoException e) {
            // the office keeps the window (it takes over closing it)
        } catch (DisposedException e) {
            // closed already, or the office has ended
        }
    }

    /**
     * Answers the disabled commands with no dispatch and hands the others on.
     */
    private class Interceptor extends WeakBase implements XDispatchProviderInterceptor {

        private XDispatchProvider slave;

        private XDispatchProvider master;

        public XDispatchProvider getSlaveDispatchProvider() {
            return slave;
        }

        public void setSlaveDispatchProvider(XDispatchProvider slave) {
            this.slave = slave;
        }

        public XDispatchProvider getMasterDispatchProvider() {
            return master;
        }

        public void setMasterDispatchProvider(XDispatchProvider master) {
            this.master = master;
        }

        public XDispatch queryDispatch(URL url, String target, int flags) {
            if (disabled.contains(url.Complete) || slave == null) {
                return null;
            }
            return slave.queryDispatch(url, target, flags);
        }

        public XDispatch[] queryDispatches(DispatchDescriptor[] requests) {
            XDispatch[] dispatches = new XDispatch[requests.length];
            for (int i = 0; i < requests.length; i++) {
                dispatches[i] = queryDispatch(requests[i].FeatureURL, requests[i].FrameName, requests[i].SearchFlags);
            }
            return dispatches;
        }
    }
}
