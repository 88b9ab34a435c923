/*
 * Supplies the XML namespace, element names and schema used to persist activity terminations on
 * the client side, and a serializable record of one termination.
 * getActTerminationPersistenceSchema builds the W3C XML Schema from the bundled
 * clientPersistence.xsd on first use and caches it. ActTerminationPersistence carries the
 * termination type, session token, activity, cluster name, data container, message, state, error
 * code and time. It also owns a Cleanup whose task closes the data container when close() is
 * called. That Cleanup is transient, so readObject rebuilds it after deserialization.
 */
package de.bellero.adept2.core.executionmanager.persistence.xml;

import de.bellero.adept2.base.sessionmanagement.SignedSecurityToken;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.util.Cleanup;
import de.bellero.adept2.util.LoggerTools;

import java.io.Closeable;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

public class PersActTermXMLConstants {

    /**
     * Namespace URI of the client persistence XML; clientPersistence below is the local name
     * paired with it.
     */
    public static final String clientPersistenceNS = "http://www.bellero.de/adept2/clientpersistence";
    public static final String clientPersistence   = "clientPersistence";

    /**
     * Local names for the persisted fields, mirroring the getters of ActTerminationPersistence.
     */
    public static final String type            = "type";
    public static final String token           = "token";
    public static final String clusterName     = "clusterName";
    public static final String errorMessage    = "errorMessage";
    public static final String state           = "state";
    public static final String errorCode       = "errorCode";
    public static final String terminationTime = "terminationTime";

    /**
     * Lazily filled cache; volatile so a schema written by one thread is seen fully built by
     * others, without locking.
     */
    private static volatile Schema clientPersistenceSchema;

    public static Schema getActTerminationPersistenceSchema() throws SAXException {
        // No lock guards this check, so concurrent first callers may each build a schema; the last
        // write wins and every instance is equivalent.
        if ( clientPersistenceSchema == null ) {
            SchemaFactory schemaFactory =
                    SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            // The resource is resolved relative to this class's package. If parsing throws
            // SAXException, the field stays null and the next call tries again.
            clientPersistenceSchema = schemaFactory
                    .newSchema(PersActTermXMLConstants.class.getResource("clientPersistence.xsd"));
        }
        return clientPersistenceSchema;
    }

    /**
     * Class containing the state of an activity during its termination to restore it in failure case.
     */
    public static class ActTerminationPersistence implements Serializable, Closeable {

        /** {@link Serializable} */
        private static final long serialVersionUID = -5864342598454116506L;

        /** Logger */
        protected transient Logger logger;

        /** Type of termination */
        private final byte type;

        /** The session under which the termination shall be inserted */
        private final SignedSecurityToken token;

        /** The affected activity */
        private final EBPInstanceReference activity;

        /** The name of the cluster */
        private final String clusterName;

        /** The new data of the DataEntities */
        private final DataContainer dataContainer;

        /**
         * The termination message for the arb
         */
        private final String arbMessage;

        /** Client-produced activity implementation state */
        private final String state;

        /** Client-produced error code */
        private final long errorCode;

        /** The termination time */
        private final long terminationTime;

        /** Cleanup object to ensure closing of the {@link #dataContainer} stream. */
        private transient Cleanup<IOException> cleanup;

        /**
         * @deprecated Use {@link #ActTerminationPersistence(byte, SignedSecurityToken, EBPInstanceReference, String, DataContainer, String, String, long, long, Logger)} instead.
         */
        @Deprecated(since = "15.0.0", forRemoval = true)
        protected ActTerminationPersistence(byte type, SignedSecurityToken token, EBPInstanceReference activity, String clusterName,
                DataContainer dataContainer, String arbMessage, String state, long errorCode, long terminationTime) {
            // Passing a null logger makes the main constructor fall back to a LoggerTools logger.
            this(type, token, activity, clusterName, dataContainer, arbMessage, state, errorCode, terminationTime, null);
        }

        protected ActTerminationPersistence(byte type, SignedSecurityToken token, EBPInstanceReference activity, String clusterName, DataContainer dataContainer, String arbMessage, String state, long errorCode, long terminationTime, Logger logger) {
            // Falls back to a logger derived from this instance when none is given, so logger is
            // never null afterwards.
            this.logger = (logger != null ? logger : LoggerTools.getLogger(this));
            this.type = type;
            this.token = token;
            this.activity = activity;
            this.clusterName = clusterName;
            this.dataContainer = dataContainer;
            this.arbMessage = arbMessage;
            this.state = state;
            this.errorCode = errorCode;
            this.terminationTime = terminationTime;
            // Registers this object with a new Cleanup, so close() has something to run even when
            // there is no data container.
            cleanup = Cleanup.builder().logger(logger).register(this, IOException.class);
            // The closing task is only added for a non-null container; with null, close() has no
            // container to close.
            if (dataContainer != null) cleanup.addTask("DataContainerClosing", this.dataContainer);
        }

        public byte getType() {
            return this.type;
        }

        public SignedSecurityToken getToken() {
            return this.token;
        }

        public EBPInstanceReference getActivity() {
            return this.activity;
        }

        public String getClusterName() {
            return this.clusterName;
        }

        public DataContainer getDataContainer() {
            return this.dataContainer;
        }

        public String getArbMessage() {
            return this.arbMessage;
        }

        public String getState() {
            return this.state;
        }

        public long getErrorCode() {
            return this.errorCode;
        }

        public long getTerminationTime() {
            return this.terminationTime;
        }

        @Override
        public void close() throws IOException {
            // Runs the registered cleanup tasks, including closing the data container; IOException
            // from them propagates.
            cleanup.clean();
        }

        private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
            // Restores the non-transient fields; logger and cleanup are transient and are null at
            // this point.
            s.defaultReadObject();
            this.logger = LoggerTools.getLogger(this);
            // Rebuilds the Cleanup, because the transient one from the serialized instance is not
            // restored.
            cleanup = Cleanup.builder().logger(logger).register(this, IOException.class);
            cleanup.addTask("DataContainerClosing", this.dataContainer);
        }
    }
}
