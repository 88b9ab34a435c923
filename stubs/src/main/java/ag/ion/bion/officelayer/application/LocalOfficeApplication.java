/* Stand-in for the NOA office bridge (ag.ion, not served by Maven Central): own code with the members the OpenOffice extension (052) calls, which drives a LibreOffice installation through UNO. This class starts the office of the configured installation and connects to it. */
package ag.ion.bion.officelayer.application;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import com.sun.star.beans.PropertyValue;
import com.sun.star.bridge.XBridge;
import com.sun.star.bridge.XBridgeFactory;
import com.sun.star.comp.helper.Bootstrap;
import com.sun.star.connection.NoConnectException;
import com.sun.star.connection.XConnection;
import com.sun.star.connection.XConnector;
import com.sun.star.frame.FrameSearchFlag;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XDesktop;
import com.sun.star.frame.XFrame;
import com.sun.star.lang.DisposedException;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.lib.uno.adapter.ByteArrayToXInputStreamAdapter;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;

import ag.ion.bion.officelayer.desktop.DesktopException;
import ag.ion.bion.officelayer.desktop.IDesktopService;
import ag.ion.bion.officelayer.desktop.IFrame;
import ag.ion.bion.officelayer.desktop.OfficeFrame;
import ag.ion.bion.officelayer.document.DocumentException;
import ag.ion.bion.officelayer.document.IDocument;
import ag.ion.bion.officelayer.document.IDocumentDescriptor;
import ag.ion.bion.officelayer.document.IDocumentService;
import ag.ion.bion.officelayer.document.OfficeDocument;
import ag.ion.bion.officelayer.runtime.IOfficeProgressMonitor;
import ag.ion.noa.NOAException;

/**
 * The local office application: {@link #activate()} starts the office program of the installation that the
 * configuration's "home" names (<code>program/soffice</code>) with a profile of its own, accepting UNO connections on
 * a free port of this machine, and connects to it; the office is headless where Java has no display, else it shows
 * only the windows of the documents loaded visibly. {@link #deactivate()} terminates that office, {@link #dispose()}
 * ends the connection and removes the profile.
 */
public class LocalOfficeApplication implements IOfficeApplication {

    /** How long the office may take to accept the connection after its start. */
    private static final long START_TIMEOUT = TimeUnit.MINUTES.toMillis(2);

    /** The names of the office's document types that {@link IDocumentService#constructNewHiddenDocument} takes. */
    private static final Map<String, String> FACTORIES = Map.of("Text Document", "swriter", "Calc Document", "scalc",
            "Draw Document", "sdraw", "Impress Document", "simpress", "Math Document", "smath", "Web Document",
            "swriter/web", "Base Document", "sdatabase");

    private final File home;

    private Process process;

    private Path profile;

    private XComponent bridge;

    private XComponentContext context;

    private XDesktop desktop;

    private Thread shutdownHook;

    LocalOfficeApplication(String home) {
        this.home = home == null ? null : new File(home);
    }

    public void activate() throws OfficeApplicationException {
        activate(null);
    }

    public synchronized void activate(IOfficeProgressMonitor monitor) throws OfficeApplicationException {
        if (desktop != null) {
            return;
        }
        File program = program();
        if (monitor != null) {
            monitor.beginTask("Starting the office " + program, 2);
        }
        try {
            int port;
            try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                port = socket.getLocalPort();
            }
            profile = Files.createTempDirectory("office-profile");
            Files.createDirectories(profile.resolve("user"));
            // no tip of the day or first-start dialogue over the documents
            Files.writeString(profile.resolve("user/registrymodifications.xcu"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<oor:items xmlns:oor=\"http://openoffice.org/2001/registry\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">\n"
                    + "<item oor:path=\"/org.openoffice.Office.Common/Misc\"><prop oor:name=\"ShowTipOfTheDay\" oor:op=\"fuse\"><value>false</value></prop></item>\n"
                    + "<item oor:path=\"/org.openoffice.Office.Common/Misc\"><prop oor:name=\"FirstRun\" oor:op=\"fuse\"><value>false</value></prop></item>\n"
                    + "</oor:items>\n", StandardCharsets.UTF_8);
            String connection = "socket,host=localhost,port=" + port + ",tcpNoDelay=1";
            List<String> command = List.of(program.getPath(), "-env:UserInstallation=" + profile.toUri(),
                    "--accept=" + connection + ";urp;", "--norestore", "--nologo", "--nodefault", "--nolockcheck",
                    GraphicsEnvironment.isHeadless() ? "--headless" : "--invisible");
            process = new ProcessBuilder(command).redirectErrorStream(true)
                    .redirectOutput(profile.resolve("office.log").toFile()).start();
            ProcessHandle started = process.toHandle();
            shutdownHook = new Thread(() -> destroy(started));
            Runtime.getRuntime().addShutdownHook(shutdownHook);
            if (monitor != null) {
                monitor.worked(1);
            }
            connect(connection, monitor);
            if (monitor != null) {
                monitor.worked(1);
            }
        } catch (OfficeApplicationException e) {
            dispose();
            throw e;
        } catch (Exception e) {
            dispose();
            OfficeApplicationException oae = new OfficeApplicationException("The office " + program + " could not be started: " + e);
            oae.initCause(e);
            throw oae;
        } finally {
            if (monitor != null) {
                monitor.done();
            }
        }
    }

    /**
     * The office program of the installation.
     */
    private File program() throws OfficeApplicationException {
        if (home != null) {
            for (String name : new String[] { "program/soffice", "program/soffice.exe", "Contents/MacOS/soffice", "soffice" }) {
                File program = new File(home, name);
                if (program.isFile() && program.canExecute()) {
                    return program;
                }
            }
        }
        throw new OfficeApplicationException("No office installation at '" + home + "': it has no program/soffice.");
    }

    /**
     * Connects to the started office, trying again while it starts and lives, until {@link #START_TIMEOUT}.
     */
    private void connect(String connection, IOfficeProgressMonitor monitor) throws Exception {
        XComponentContext local = Bootstrap.createInitialComponentContext((Map<String, Object>) null);
        XMultiComponentFactory factory = local.getServiceManager();
        XConnector connector = UnoRuntime.queryInterface(XConnector.class,
                factory.createInstanceWithContext("com.sun.star.connection.Connector", local));
        long end = System.currentTimeMillis() + START_TIMEOUT;
        XConnection xConnection = null;
        // an interrupt (a message for the caller's thread) does not end the start; it is kept for the caller
        boolean interrupted = false;
        while (xConnection == null) {
            try {
                xConnection = connector.connect(connection);
            } catch (NoConnectException e) {
                if (!process.isAlive()) {
                    throw new OfficeApplicationException("The office ended with exit code " + process.exitValue()
                            + " before it accepted the connection " + connection + ": " + log());
                }
                if (System.currentTimeMillis() > end || monitor != null && monitor.isCanceled()) {
                    throw new OfficeApplicationException("The office did not accept the connection " + connection + ".");
                }
                try {
                    process.waitFor(200, TimeUnit.MILLISECONDS);
                } catch (InterruptedException ie) {
                    interrupted = true;
                }
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        XBridgeFactory bridgeFactory = UnoRuntime.queryInterface(XBridgeFactory.class,
                factory.createInstanceWithContext("com.sun.star.bridge.BridgeFactory", local));
        XBridge xBridge = bridgeFactory.createBridge("", "urp", xConnection, null);
        bridge = UnoRuntime.queryInterface(XComponent.class, xBridge);
        context = UnoRuntime.queryInterface(XComponentContext.class, xBridge.getInstance("StarOffice.ComponentContext"));
        desktop = UnoRuntime.queryInterface(XDesktop.class,
                context.getServiceManager().createInstanceWithContext("com.sun.star.frame.Desktop", context));
    }

    private String log() {
        try {
            return Files.readString(profile.resolve("office.log"), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            return e.toString();
        }
    }

    /** Terminates the office that {@link #activate()} started. */
    public synchronized void deactivate() throws OfficeApplicationException {
        if (desktop == null) {
            return;
        }
        try {
            desktop.terminate();
        } catch (DisposedException e) {
            // the office has gone already
        } finally {
            desktop = null;
        }
        try {
            if (process != null && !process.waitFor(1, TimeUnit.MINUTES)) {
                throw new OfficeApplicationException("The office did not end after its termination.");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new OfficeApplicationException("Interrupted while the office ends.");
        }
    }

    /** Ends the connection and the office, if still running, and removes the office's profile. */
    public synchronized void dispose() {
        desktop = null;
        context = null;
        if (bridge != null) {
            try {
                bridge.dispose();
            } catch (RuntimeException e) {
                // the connection has ended with the office
            }
            bridge = null;
        }
        if (process != null) {
            destroy(process.toHandle());
            try {
                process.waitFor(1, TimeUnit.MINUTES);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            process = null;
        }
        if (shutdownHook != null) {
            try {
                Runtime.getRuntime().removeShutdownHook(shutdownHook);
            } catch (IllegalStateException e) {
                // the JVM shuts down
            }
            shutdownHook = null;
        }
        if (profile != null) {
            try (Stream<Path> files = Files.walk(profile)) {
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            } catch (IOException e) {
                // left in the temporary folder
            }
            profile = null;
        }
    }

    /** Ends the office's process and the processes it started (the office program may start another). */
    private static void destroy(ProcessHandle process) {
        process.descendants().forEach(ProcessHandle::destroyForcibly);
        process.destroyForcibly();
    }

    public IDesktopService getDesktopService() throws OfficeApplicationException {
        checkActive();
        return new IDesktopService() {

            /** A new window of the office (its own, not one inside the given AWT frame). */
            public IFrame constructNewOfficeFrame(Frame frame) throws DesktopException {
                try {
                    // The frame argument is never used, and the office opens a window of its own;
                    // in NOA, by contrast, the desktop service puts the new office frame inside
                    // the AWT container it is given.
                    XFrame task = UnoRuntime.queryInterface(XFrame.class, desktop).findFrame("_blank", FrameSearchFlag.CREATE);
                    return new OfficeFrame(task);
                } catch (RuntimeException e) {
                    DesktopException de = new DesktopException("The office could not open a window: " + e);
                    de.initCause(e);
                    throw de;
                }
            }

            public void dispose() {
                // the windows end with the office
            }
        };
    }

    public IDocumentService getDocumentService() throws OfficeApplicationException {
        checkActive();
        return new IDocumentService() {

            public IDocument constructNewHiddenDocument(String documentType) throws NOAException {
                String factory = FACTORIES.get(documentType);
                if (factory == null) {
                    throw new NOAException("Unknown document type '" + documentType + "', known: " + FACTORIES.keySet());
                }
                try {
                    return load(null, "private:factory/" + factory, true, new PropertyValue[0]);
                } catch (DocumentException e) {
                    NOAException ne = new NOAException(e.getMessage());
                    ne.initCause(e);
                    throw ne;
                }
            }

            public IDocument loadDocument(InputStream in, IDocumentDescriptor descriptor) throws DocumentException {
                return loadDocument(null, in, descriptor);
            }

            public IDocument loadDocument(IFrame frame, InputStream in, IDocumentDescriptor descriptor) throws DocumentException {
                byte[] content;
                try {
                    content = in.readAllBytes();
                } catch (IOException e) {
                    DocumentException de = new DocumentException("The document could not be read: " + e);
                    de.initCause(e);
                    throw de;
                }
                return load(frame, "private:stream", descriptor.isHidden(), new PropertyValue[] {
                        property("InputStream", new ByteArrayToXInputStreamAdapter(content)),
                        property("ReadOnly", descriptor.isReadOnly()) });
            }

            public void dispose() {
                // the documents end with the office
            }
        };
    }

    /**
     * Loads the document into the frame (an {@link OfficeFrame}), or into a new window of the office without one;
     * a window of a document that is not hidden is shown.
     */
    private IDocument load(IFrame frame, String url, boolean hidden, PropertyValue[] properties) throws DocumentException {
        try {
            properties = Arrays.copyOf(properties, properties.length + 1);
            properties[properties.length - 1] = property("Hidden", hidden);
            XComponentLoader loader = UnoRuntime.queryInterface(XComponentLoader.class,
                    frame == null ? desktop : ((OfficeFrame) frame).getFrame());
            XComponent component = loader.loadComponentFromURL(url, frame == null ? "_blank" : "_self", 0, properties);
            if (component == null) {
                throw new DocumentException("The office could not load the document (" + url + ").");
            }
            if (frame != null && !hidden) {
                ((OfficeFrame) frame).show();
            }
            return new OfficeDocument(component);
        } catch (com.sun.star.uno.Exception | RuntimeException e) {
            DocumentException de = new DocumentException("The office could not load the document (" + url + "): " + e);
            de.initCause(e);
            throw de;
        }
    }

    private static PropertyValue property(String name, Object value) {
        PropertyValue property = new PropertyValue();
        property.Name = name;
        property.Value = value;
        return property;
    }

    private void checkActive() throws OfficeApplicationException {
        if (desktop == null) {
            throw new OfficeApplicationException("The office application is not active.");
        }
    }
}
