/*
 * Seeds the organisation model database by running bundled SQL scripts inside one transaction of
 * the manager's transaction manager. The default-user script runs first, and the test-data script
 * follows only when CreateTestData is true. A script that is not on the classpath is skipped
 * without error. SQL and I/O failures are wrapped in an AbortServiceException, and the transaction
 * is closed in every case.
 */
package de.bellero.adept2.core.orgmodelmanager.defaultimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.SQLTools;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.orgmodelmanager.OrgModelInitialiser;
import de.bellero.adept2.core.transactionmanager.TxManager;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.logging.Logger;

import lombok.SneakyThrows;

import org.apache.commons.configuration2.Configuration;

@ConfigurationDescription(properties = {
        @Property(name = DefaultOrgModelInitialiser.CONF_RESOURCE_FILE, type = Property.Type.STRING, description = "The path to the resource file that is to be parsed. If the file is in a valid XML structure, every structural change and additional data will be applied during initialize()"),
        @Property(name = DefaultOrgModelInitialiser.CONF_CREATE_TEST_DATA, type = Property.Type.BOOLEAN, defaultValue = "true", description = "If the default OrgModel test data should be created.") })
public class DefaultOrgModelInitialiser implements OrgModelInitialiser {

    public static final String CONF_RESOURCE_FILE = "ResourceFile";
    public static final String CONF_CREATE_TEST_DATA = "CreateTestData";

    protected final Logger logger;
    protected final DefaultOrgModelManager orgModelManager;
    protected final String resourceFile;
    protected final boolean createTestData;

    public DefaultOrgModelInitialiser(Configuration configuration, DefaultOrgModelManager orgModelManager) {

        logger = orgModelManager.getClassSpecificJulLogger(getClass());
        this.orgModelManager = orgModelManager;

        resourceFile = configuration.getString(CONF_RESOURCE_FILE);
        // This setting is read once at construction, so a changed setting takes effect only for a
        // new instance.
        createTestData = configuration.getBoolean(CONF_CREATE_TEST_DATA);
    }

    @SuppressWarnings("unused")
    public DefaultOrgModelInitialiser(Configuration configuration, DefaultOrgModelManager orgModelManager,
            Registry registry) {
        // The registry argument is ignored; this overload only delegates to the two-argument
        // constructor.
        this(configuration, orgModelManager);
    }

    @Override
    @SneakyThrows
    public void run() throws AbortServiceException {

        // A fresh session owns the transaction, and every transaction manager call below is keyed
        // by it.
        SessionToken session = orgModelManager.createSession();

        TxManager<SessionToken> txManager = orgModelManager.getTxManager();

        try {
            ExtendedConnection con = txManager.startTransaction(session, false);

            // The name is relative, so Class.getResourceAsStream resolves it within the package of
            // DefaultOrgModelManager. Try-with-resources closes the stream even when the script
            // fails.
            try (InputStream is = DefaultOrgModelManager.class
                    .getResourceAsStream("sqlscripts/omm-defaultuser.sql");) {
                
                // A null stream means the script is not on the classpath, so it is skipped.
                if (is != null) {
                    SQLTools.runSQLScript(con, is);
                }

            }

            // The test data runs on the same connection, after the default user, so both scripts
            // share one transaction.
            if (createTestData) {
                try (InputStream is = DefaultOrgModelManager.class
                        .getResourceAsStream("sqlscripts/omm-testdata.sql");) {

                    if (is != null) {
                        SQLTools.runSQLScript(con, is);
                    }

                }
            }

            // This is reached only if both scripts succeed; on any exception it is skipped and
            // only closeTransaction runs.
            txManager.finishTransaction(session);
        } catch (SQLException sqle) {
            String msg = "An error occured while trying to verify/create the database structure.";
            throw new AbortServiceException(msg, sqle);
        } catch (IOException ioe) {
            String msg = "An error occured while trying to verify/create the database structure.";
            throw new AbortServiceException(msg, ioe);
        } finally {
            // This runs after finishTransaction on success and on its own on failure, so the
            // session's transaction is released either way.
            txManager.closeTransaction(session);
        }
    }

    @Override
    public boolean initialBootOnly() {
        // Returning true limits this initialiser to the initial boot.
        return true;
    }
}
