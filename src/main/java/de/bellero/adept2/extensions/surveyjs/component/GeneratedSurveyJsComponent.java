package de.bellero.adept2.extensions.surveyjs.component;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.extensions.surveyjs.common.GeneratedSurveyAdapter;
import de.bellero.adept2.extensions.surveyjs.common.SurveyJsActData;
import de.bellero.adept2.model.execution.ActivityInstance;

import org.json.JSONObject;

/**
 * A simple SurveyJS component that contains SurveyJS generation for activity templates in itself and does not search for
 * other surveys through {@link de.bellero.adept2.extensions.surveyjs.SurveyJsExtension}.
 * 
 */
public class GeneratedSurveyJsComponent extends SurveyJsComponent
{
	public GeneratedSurveyJsComponent(ActivityInstance actInst)
	{
		super(actInst, true);
	}

	public GeneratedSurveyJsComponent(ActivityInstance actInst, Registry registry)
	{
		this(actInst);
	}

	@Override
	protected JSONObject getInitialSurvey()
	{
		// The survey is generated from the activity instance on every call rather than looked up.
		return new SurveyJsGenerator().generateSurvey(activityInstance);
	}

	@Override
	protected JSONObject adaptSurvey(JSONObject s)
	{
		// Requires actData to be a SurveyJsActData; any other type throws ClassCastException. The
		// survey is changed in place and returned.
		GeneratedSurveyAdapter.adaptSurvey((SurveyJsActData) actData, s, this.actData.getInputParams());
		return s;
	}
}
