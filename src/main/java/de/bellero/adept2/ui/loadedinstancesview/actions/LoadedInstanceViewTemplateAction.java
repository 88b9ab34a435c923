package de.bellero.adept2.ui.loadedinstancesview.actions;

import de.bellero.adept2.model.processmodel.Template;

import org.eclipse.jface.action.Action;

/**
 * Abstract action class for the context menu of the LoadedInstanceView
 * operating on templates.
 */
public abstract class LoadedInstanceViewTemplateAction extends Action {

	/**
	 * Final so that subclasses implement run(Template) instead. The no-argument run only does the
	 * Action default.
	 */
	@Override
	public final void run() {
		super.run();
	}

	/**
	 * Run the action with the template.
	 * 
	 * @param template
	 *            Template.
	 */
	public abstract void run(Template template);
}
