/*
 * Declares per-activity time predictions as long values: earliest and latest bounds for start and
 * finish, plus an expected start and an expected finish for an activity instance reference.
 */
package de.bellero.adept2.core.timemanager;

import de.bellero.adept2.model.processmodel.timemodel.ActivityInstanceReference;

public interface TimePrediction
{

	public long getPredictedEarliestStart(ActivityInstanceReference activityToPredict);

	public long getPredictedLatestStart(ActivityInstanceReference activityToPredict);

	public long getPredictedEarliestFinish(ActivityInstanceReference activityToPredict);

	public long getPredictedLatestFinish(ActivityInstanceReference activityToPredict);

	// TODO: What about Human Waiting Time?

	public long getExpectedStart(ActivityInstanceReference activityToPredict);

	public long getExpectedFinish(ActivityInstanceReference activityToPredict);

}
