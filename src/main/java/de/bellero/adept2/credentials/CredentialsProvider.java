package de.bellero.adept2.credentials;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.Properties;

/**
 * INTERNAL USE ONLY. DO <B>NOT</B> USE OR CUSTOMIZE!!!
 *
 * This class is responsible for loading credentials. The credentials are loaded once from the 
 * properties file "credentials.properties" in the root of the classpath and cached afterwards.
 */
public class CredentialsProvider {

    // Absolute resource name, so the file must be in the root of the classpath.
    private static final String credentialsFile = "/credentials.properties";

    private static final String USER_NAME = "UserName";
    private static final String PASSWORD = "Password";
    private static final String SHARED_UTF8_KEY = "SharedUtf8Key";

    /**
     * Volatile because getCredentials reads this without the lock; a thread that sees it non-null
     * also sees the fully loaded Properties.
     */
    private static volatile Properties props;

    /**
     * Loads the credentials unless they have already been loaded.
     */
    private static synchronized void loadProperties()
            throws IOException {

        // Checked again under the lock, since another thread may have finished loading while this
        // one waited.
        if (props != null) {
            return;
        }

        Properties p = new Properties();

        InputStream is = null;

        try {
            // Load the resource from the root of the classpath.
            is = CredentialsProvider.class.getResourceAsStream(credentialsFile);
            if (is == null) {
                String msg = String.format("Properties file '%s' not found.", credentialsFile);
                throw new IOException(msg);
            }

            InputStreamReader reader = null;
            try {
                // The properties file is read as UTF-8.
                reader = new InputStreamReader(is, "UTF-8");
                p.load(reader);
                // Published only after load succeeds, so a failed read leaves props null and the
                // next call retries.
                CredentialsProvider.props = p;
            } finally {
                if (reader != null)
                    try {
                        reader.close();
                    } catch (IOException e) {
                    }
            }
        } finally {
            if (is != null)
                try {
                    is.close();
                } catch (IOException e) {
                }
        }
    }

    /**
     * Returns the credentials, loading them on first access.
     * @return The credentials.
     * @throws IOException If the properties file cannot be found or read.
     */
    public static Map<Object, Object> getCredentials()
            throws IOException {
        if (props == null) {
            loadProperties();
        }
        // The cached Properties object itself is returned, so every caller shares one instance.
        return props;
    }
}
