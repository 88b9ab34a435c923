package de.bellero.adept2.model.common;

/**
 * defines all possible names, values and prefixes of the licence
 */
public class LicenceConstants
{

    /**
     * The prefix of a product/addition/feature name for checking/getting its 'enabled' status.
     */
    public static final String CONF_PREFIX_PRODUCT                            = "Product";

    /**
     * The prefix of a product/addition/feature name for checking/getting its 'enabled' status.
     */
    public static final String CONF_PREFIX_ADDITION                           = "Addition";

    /**
     * The prefix of a product/addition/feature name for checking/getting its 'enabled' status.
     */
    public static final String CONF_PREFIX_FEATURE                            = "Feature";

    /// Products

    /**
     * Only a Standalone PTE can be used.
     */
    public static final String PRODUCT_STANDALONE_PROCESS_TEMPLATE_EDITOR     = "Standalone Process Template Editor";

    /**
     * Only a Standalone Test Client can be used.
     */
    public static final String PRODUCT_STANDALONE_TEST_CLIENT                 = "Standalone Test Client";

    /**
     * A full Process Template Editor can be used.
     */
    public static final String PRODUCT_PROCESS_TEMPLATE_EDITOR                = "Process Template Editor";

    /**
     * The running server is a Failover-Cluster installation.
     */
    public static final String PRODUCT_FAILOVER_CLUSTER                       = "Failover Cluster";

    /// Features

    /**
     * A WebClient can be used.
     */
    public static final String FEATURE_WEB_CLIENT                             = "WebClient";

    /**
     * Jobs for triggering escalations are generated/handled.
     */
    public static final String FEATURE_ESCALATION                             = "Escalation";

    /**
     * All the (not listed) process templates are enabled for process flexibility.
     */
    public static final String FEATURE_PROCESS_FLEXIBILITY                    = "ProcessFlexibility";

    /**
     * All the (not listed) process templates are enabled for runtime flexibility.
     */
    public static final String FEATURE_RUNTIME_FLEXIBILITY                    = "RuntimeFlexibility";

}
