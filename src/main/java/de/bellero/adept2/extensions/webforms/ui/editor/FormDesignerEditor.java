package de.bellero.adept2.extensions.webforms.ui.editor;

import de.bellero.adept2.extensions.webforms.formdesigner.FormDesignerSession;
import de.bellero.adept2.extensions.webforms.formdesigner.FormDesignerSessionCallback;
import de.bellero.adept2.extensions.webforms.ui.Activator;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.ui.processediting.AbstractActivityEditor;
import de.bellero.adept2.ui.swtgui.SelectedBrowser;

import java.util.Map;

import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Composite;

/**
 * Activity editor that shows the WebForm designer in an embedded browser. The form is held by a
 * designer session that lasts as long as the editor.
 */
public class FormDesignerEditor extends AbstractActivityEditor {

	/**
	 * This is the id of the editor.
	 */
	public static final String ID = "de.bellero.adept2.extensions.webforms.ui.editor.FormDesignerEditor";

	/**
	 * The WebForm designer session.
	 */
	private FormDesignerSession formDesignerSession;

	/**
	 * The browser that is used to display the designer GUI.
	 */
	private Browser browser;

	/*
	 * (non-Javadoc)
	 * @see de.bellero.adept2.ui.processediting.AbstractActivityEditor#createPartControl(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	public void createPartControl(Composite parent) {
		// The browser is created before the session is started. If browser creation throws
		// SWTError, no session is opened, and the problem is reported in place of the designer.
		try {
			// create browser widget
			this.browser = new SelectedBrowser(parent).getBrowser();

			// open a new WebForm designer session
			this.formDesignerSession = Activator.getSpecificDefault().startFormSession();
			// Dirty changes reported by the session are forwarded, so the editor's dirty flag
			// follows edits made in the browser.
			this.formDesignerSession.setCallback(new FormDesignerSessionCallback() {

				@Override
				public void setDirty(boolean dirty) {
					FormDesignerEditor.this.setDirty(dirty);
				}
			});

			// load the form and data mapping
			Activity activity = getActivityFromInput();
			// The form is loaded before the URL is set, so the designer GUI opens with this
			// activity's form.
			this.formDesignerSession.loadForm(activity);

			// open the designer GUI in the browser widget
			this.browser.setUrl(this.formDesignerSession.getUiUrl());

		} catch (SWTError ex) {
			SelectedBrowser.handleBrowserCreationProblem("WebForm Designer", ex, parent, null);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see de.bellero.adept2.ui.processediting.AbstractActivityEditor#setFocus()
	 */
	@Override
	public void setFocus() {
		// The browser is null when its creation failed.
		if (this.browser != null) {
			this.browser.setFocus();
		}
	}

	/**
	 * Saves the WebForm and returns the resulting activity; the parameter maps
	 * are not used.
	 */
	@Override
	public Activity saveToActivity(Map<ActivityConstants.AccessType, Map<ProcessModelParameter, ProcessConstants.DataMappingType>> paramsWithoutExistingDataElements,
			Map<ActivityConstants.AccessType, Map<ProcessModelParameter, Integer>> paramsWithExistingDataElements) {
		// Save WebForm to activity
		return this.formDesignerSession.saveForm();
	}

	/*
	 * (non-Javadoc)
	 * @see de.bellero.adept2.ui.processediting.AbstractActivityEditor#dispose()
	 */
	@Override
	public void dispose() {
		// Close WebForm session
		if (this.formDesignerSession != null) {
			// Clearing the field after ending the session makes a repeated dispose skip
			// endSession. super.dispose runs after the session is ended.
			this.formDesignerSession.endSession();
			this.formDesignerSession = null;
		}

		super.dispose();
	}

}
