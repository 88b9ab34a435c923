/*
 * Serves the form designer applications and ties each request to the instance opened for a
 * designer session. init builds one DefaultFormDesignerControl from a callback found in the
 * servlet context, and getNewApplication hands that shared control to every new
 * FormDesignerApplication. getExistingApplication takes the session from the request parameter or
 * from the referer. It returns only the instance registered for that session that also belongs to
 * the caller's HTTP session.
 */
package de.bellero.adept2.extensions.formdesigner.application;

import com.vaadin.Application;
import com.vaadin.terminal.gwt.server.ApplicationServlet;
import com.vaadin.terminal.gwt.server.SessionExpiredException;
import com.vaadin.terminal.gwt.server.WebApplicationContext;

import de.bellero.adept2.base.servletcontainer.DynamicServlet;
import de.bellero.adept2.extensions.formdesigner.control.FormDesignerServiceCallback;
import de.bellero.adept2.extensions.formdesigner.control.impl.DefaultFormDesignerControl;
import de.bellero.adept2.util.StringTools;

import java.net.MalformedURLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class FormDesignerServlet extends ApplicationServlet implements DynamicServlet {

	/**
	 * With matches() the whole referer must fit, so the session must be the last parameter:
	 * ...?x=1&session=abc gives abc, while ...?session=abc&x=1 does not match.
	 */
	private static final Pattern REFERER_PATTERN = Pattern.compile(".*session=([^&]+)");

	private ServletContext servletContext;
	
	private DefaultFormDesignerControl formDesignerControl;
	
	@Override
	public void init(ServletConfig servletConfig) throws ServletException {
		super.init(servletConfig);
		servletContext = servletConfig.getServletContext();
		
		// The callback must be stored under this attribute before the servlet is initialised.
		// Without it formDesignerControl stays null and the servlet behaves as a plain
		// ApplicationServlet.
		Object callbackAttribute = servletContext.getAttribute(FormDesignerServiceCallback.FORM_DESIGNER_SERVICE_CALLBACK);
		if(callbackAttribute != null && callbackAttribute instanceof FormDesignerServiceCallback) {
			FormDesignerServiceCallback formDesignerServiceCallback = (FormDesignerServiceCallback)callbackAttribute;
			this.formDesignerControl = new DefaultFormDesignerControl(formDesignerServiceCallback);
		}
	}

	@Override
	protected Application getNewApplication(HttpServletRequest request) throws ServletException {
		// The cast holds only while the configured application class is FormDesignerApplication.
		FormDesignerApplication application = (FormDesignerApplication) super.getNewApplication(request);
		
		application.setFormDesignerControl(this.formDesignerControl);
		
		return application;
	}

	@Override
	protected Application getExistingApplication(HttpServletRequest request, boolean allowSessionCreation) throws MalformedURLException, SessionExpiredException {
		if(this.formDesignerControl == null) {
			return super.getExistingApplication(request, allowSessionCreation);
		} else {
			String page = request.getParameter("session");
            if (page == null) {
                String referer = request.getHeader("referer");
                if (referer != null) {
                    try {
                    	Matcher matcher = REFERER_PATTERN.matcher(referer);
                    	// When the referer does not match, group throws IllegalStateException,
                    	// which the catch absorbs, leaving page null.
                    	matcher.matches();
    	                page = matcher.group(1);
    	            } catch (Exception e) {
    	            	// no session in the referer
    	            } 
                }
            }
            
            if(StringTools.hasValue(page)) {
            	FormDesignerApplication application = this.formDesignerControl.getOpenApplications().get(page);
            	HttpSession httpSession = request.getSession(allowSessionCreation);
            	// Returns null instead of any other instance in three cases: the session has no
            	// registered application, no HTTP session exists and none may be created, or the
            	// registered instance lives in a different HTTP session.
            	if (application == null || httpSession == null
            			|| !WebApplicationContext.getApplicationContext(httpSession).getApplications().contains(application)) {
            		return null;
            	}
            	return application;
            } else {
        		return super.getExistingApplication(request, allowSessionCreation);
            }
		}
		
	}

	@Override
	public void servletDeployed(ServletContext servletContext, String url) {
	}

	@Override
	public void servletUndeployed(ServletContext servletContext) {
	}

	@Override
	public String getServletName() {
		return "FormDesigner";
	}

}
