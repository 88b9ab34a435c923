package de.bellero.adept2.model.common;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Read-only view of a licence. Each flexibility flag combines with its template list. With the
 * flag true and the list {"A"}, every template except A is enabled; with the flag false, only A
 * is. For getTransactionLimit, 0 means no limit and -1 restricts logins to web clients.
 */
public interface LicenceInformation
{

    /**
     * The licence ID.
     * 
     * @return The licence ID.
     */
    int getLicenceID();

    /**
     * The customer ID.
     * 
     * @return The customer ID.
     */
    String getCustomerID();

    /**
     * The distributor ID.
     * 
     * @return The distributor ID.
     */
    String getDistributorID();

    /**
     * The licence type.
     * 
     * @return licence type
     */
    String getLicenceType();

    /**
     * The licensee.
     * 
     * @return the licensee
     */
    String getLicensee();

    /**
     * The mail addresses.
     * 
     * @return The mail addresses
     */
    List<String> getMailAddresses();

    /**
     * The BelleRo version.
     * 
     * @return The BelleRo version
     */
    String getVersion();

    /**
     * The activation requirement.
     * <p>
     * NOT_REQUIRED, REQUIRED
     * 
     * @return The {@link Activation} information of this server's running licence object.
     */
    Activation getActivation();

    /**
     * The time limit start date.
     * Earliest date when a BelleRo will be started.
     * 
     * @return The timelimitStart
     */
    Date getTimeLimitStart();

    /**
     * The time limit end date.
     * Latest date when a BelleRo will be started.
     * 
     * @return The timelimitEnd
     */
    Date getTimeLimitEnd();

    /**
     * 0 means unlimited, a positive value is the limit.
     * -1 means only WEB clients are allowed to login to the asg.
     * 
     * @return The maximum #workitems+#activities allowed to manage.
     */
    int getTransactionLimit();

    /**
     * The allowed limit of different users that are known by the server.
     */
    int getKnownUserLimit();

    /**
     * The allowed limit of different users that are logged on the server.
     */
    int getUsingUserLimit();

    /**
     * The allowed limit of different IP-Addresses.
     */
    int getIPAddressLimit();

    /**
     * Length of network prefix in bits for generalising IP-Addresses. Instead of counting for every user the IP
     * network will be counted, even if the address differ from each other.
     */
    public byte getIPAddressMask();

    /**
     * limit of manageable process templates
     * 
     * @return the process type limits
     */
    public String[] getProcessTypeLimit();

    /**
     * The web client enabled flag.
     * A limit of process templates can be set for which the web client is usable, or not.
     * 
     * @return The webClientEnabled
     */
    boolean isWebClientEnabled();

    /**
     * The escalation enabled flag.
     * If <code>false</code> or not present no escalation-jobs will be generated or retrieved and the
     * process templates which use escalations won't be deployable.
     * <p>
     * The default value is <code>true</code>.
     * 
     * @return <code>true</code> if escalations are activated, <code>false</code> otherwise
     */
    boolean isEscalationEnabled();

    /**
     * Returns the product names and their enabled/disabled status.
     * These can be standalone products (only 1) like TestClient or PTE or "additions" that can also be used in combination with the server.
     * 
     * @return an (un-/modifiable) map in the form "PRODUCT NAME" -&gt; "enabled flag"
     */
    Map<String, Boolean> getProducts();

    /**
     * The process flexibility enabled flag.
     * If <code>true</code> all process templates are enabled for process flexibility except the listed ones,
     * if <code>false</code> no process templates are enabled for process flexibility except the listed ones.
     * <p>
     * So the default value is <code>true</code>.
     * 
     * @return <code>true</code> if all process templates are enabled for process flexibility except the listed ones, <code>false</code> otherwise
     */
    boolean isProcessFlexibilityEnabled();

    /**
     * Returns the enabled/disabled process templates for process flexibility, depending on the flag {@link #isProcessFlexibilityEnabled()}.
     * 
     * @return the (potentially empty but) non-<code>null</code> array of process flexibility exceptions (listed process templates)
     */
    String[] getProcessFlexibiltyEnabledTemplates();

    /**
     * The runtime flexibility enabled flag.
     * If <code>true</code> all process templates are enabled for runtime flexibility except the listed ones,
     * if <code>false</code> no process templates are enabled for runtime flexibility except the listed ones.
     * <p>
     * So the default value is <code>true</code>.
     * 
     * @return <code>true</code> if all process templates are enabled for runtime flexibility except the listed ones, <code>false</code> otherwise
     */
    boolean isRuntimeFlexibilityEnabled();

    /**
     * Returns the enabled/disabled process templates for runtime flexibility, depending on the flag {@link #isRuntimeFlexibilityEnabled()}.
     * 
     * @return the (potentially empty but) non-<code>null</code> array of runtime flexibility exceptions (listed process templates)
     */
    String[] getRuntimeFlexibiltyEnabledTemplates();

    /**
     * a map (un/modifiable) with additions and their values
     * 
     * @return Map<String, String>
     */
    Map<String, String> getAdditions();

    /**
     * An enumeration to indicate whether the licence requires activation.
     */
    public enum Activation
    {

        /**
         * Not required.
         */
        NOT_REQUIRED(0),

        /**
         * Required.
         */
        REQUIRED(1);

        /**
         * The numeric code does not depend on declaration order, so reordering or inserting
         * constants does not change the codes 0 and 1.
         */
        private final int code;

        Activation(int code)
        {
            this.code = code;
        }

        public int getCode()
        {
            return this.code;
        }

        /**
         * Unlike the generated valueOf(String), this overload does not throw for an unknown code.
         * It returns null instead, so callers must check the result.
         */
        public static Activation valueOf(int code)
        {
            for (Activation activation : values())
            {
                if (code == activation.getCode())
                {
                    return activation;
                }
            }
            // Reached for every code other than 0 and 1.
            return null;
        }

    }

}
