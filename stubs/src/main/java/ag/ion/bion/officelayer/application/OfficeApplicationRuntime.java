/* Stand-in for the NOA office bridge (ag.ion, not served by Maven Central): own code with the members the OpenOffice extension (052) calls, which drives a LibreOffice installation through UNO (LocalOfficeApplication). */
package ag.ion.bion.officelayer.application;

import java.util.Map;

public class OfficeApplicationRuntime {

    /**
     * Returns the application of the configuration: "type" "local" (the only one) and "home", the folder of the
     * office installation, which {@link IOfficeApplication#activate()} starts.
     */
    public static IOfficeApplication getApplication(final Map<?, ?> configuration) throws OfficeApplicationException {
        // Unlike NOA, which also reaches "remote" offices by host and port, this throws.
        if (!"local".equals(configuration.get("type"))) {
            throw new OfficeApplicationException("Only a local office application is supported, not '" + configuration.get("type") + "'.");
        }
        return new LocalOfficeApplication((String) configuration.get("home"));
    }
}
