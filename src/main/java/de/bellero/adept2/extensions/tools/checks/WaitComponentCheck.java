/*
 * Validates an activity of the wait component. It must declare no output parameters, and the wait
 * is defined either by a DATE input named EndTime or by an integer Duration that may not be
 * negative. The Duration branch is evaluated only when the EndTime check returns false. Findings
 * go to the inherited report through addReportEntry.
 */
package de.bellero.adept2.extensions.tools.checks;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.checks.processmodel.activity.AbstractExecutableComponentCheck;
import de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecks;
import de.bellero.adept2.model.common.AbstractActivity;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.CheckReport.ResultType;

import org.apache.commons.configuration2.Configuration;

/**
 * An {@link AbstractExecutableComponentCheck} to perform check of an {@link AbstractActivity} of the {@link WaitComponent}.
 */
public class WaitComponentCheck
    extends AbstractExecutableComponentCheck
{
    /**
     * {@link String} identifier of this check.
     */
    public static final String ID = "de.bellero.tools.Wait#Check";


    /**
     * Constructor for {@link AllExecutableComponentChecks}.
     *
     * @param configuration
     *            The {@link Configuration} for this check.
     * @param checkProvider
     *            The {@link AllExecutableComponentChecks}.
     */
    public WaitComponentCheck(Configuration configuration, AllExecutableComponentChecks checkProvider)
    {
        super("de.bellero.tools.Wait", ID, checkProvider);
    }


    /**
     * The registry is accepted only to offer this constructor shape and is passed on nowhere.
     */
    public WaitComponentCheck(Configuration configuration, AllExecutableComponentChecks checkProvider,
                              Registry registry)
    {
        this(configuration, checkProvider);
    }


    @Override
    public void performCheckSpi(AbstractActivity activity)
    {
        // Any non-empty set of write parameters produces exactly one failure, whatever their
        // count.
        if (activity.getParameters(AccessType.WRITE).size() > 0)
            addReportEntry(ResultType.FAILURE, "Output parameters are not supported!");

        ActivityConfiguration conf = activity.getConfiguration();
        // A passing EndTime check skips every Duration rule, so Duration is not validated when
        // EndTime is used.
        if (!checkParameter(activity, "EndTime", AccessType.READ, true, false,
                AdeptDataType.DATE))
        {
            if (checkDualIntegerInputParameter(activity, "Duration"))
            {
                // When Duration is not set in the configuration, the comparison below is skipped
                // without a report.
                if (conf.getInteger("Duration") != null)
                {
                    long duration = conf.getInteger("Duration");
                    // A value of -1 is reported. A value of 0 is accepted and means no wait time.
                    if (duration < 0)
                        addReportEntry(ResultType.FAILURE, "The wait duration must not be negative!");
                }
            }
            else if (!checkConfEntrySet(conf, "Duration"))
            {
                // Reached when the Duration check returns false and no Duration entry is set in
                // the configuration either.
                addReportEntry(ResultType.FAILURE,
                        "Neither a duration nor and end time for the wait have been specified!");
            }
        }
    }
}
