/*
 * Contract through which the control reaches its host and reports the modified state of each
 * session.
 */
package de.bellero.adept2.extensions.formdesigner.control;

/**
 * Callback that receives the form designer control and gets notified
 * about modified form designer sessions.
 */
public interface FormDesignerServiceCallback {

	/**
	 * Servlet context attribute name under which FormDesignerServlet looks up the callback.
	 */
	public static final String FORM_DESIGNER_SERVICE_CALLBACK = "FormDesignerServiceCallback";
	
	/** 
	 * Sets the control that handles the form designer sessions.
	 */
	public void setFormDesignerControl(FormDesignerControl control);
	
	/** 
	 * Sets whether the form designer instance opened for this session 
	 * is modified. 
	 */
	public void setDirty(String session, boolean dirty);
	
	
}
