package de.bellero.adept2.extensions.formdesigner.control;

import de.bellero.adept2.model.processmodel.Activity;

/**
 * Gets called for start/end/save requests in order to
 * get a new xml-string for an activity / changes an attribute
 * in an activity for a request.
 */
public interface FormDesignerControl {

	/** called when the form designer session/activity is opened */
	public void startSession(String session);
	
	/** called when the form designer session is finished/closed */
	public void endSession(String session);
	
	/** 
	 * <b>first</b> call, needs to be made before 
	 * any {@link #saveForm(String)}!
	 */
	public void loadForm(String session, Activity activity);
	
	/** call when the form designer data is saved */
	public Activity saveForm(String session);  
	
}
