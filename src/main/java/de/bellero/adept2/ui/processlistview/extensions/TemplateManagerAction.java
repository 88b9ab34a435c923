package de.bellero.adept2.ui.processlistview.extensions;

import de.bellero.adept2.ui.processlistview.TemplateListView;
import de.bellero.adept2.util.LoggerTools;

import java.util.logging.Logger;

import org.eclipse.jface.action.Action;

/**
 * This abstract class defines a skeletal implementation of an workspace action for the
 * <code>TemplateListView</code>. Workspace actions are actions which appear in the local toolbar
 * and the localpop-up menu of the <code>TemplateListView</code>.<br>
 * <br>
 * To be enabled though, implementations have to be registered via the <code>plugin.xml</code> using
 * extension point <code>de.bellero.adept2.ui.processlistview.templateManagerExtension</code>.
 * 
 * @deprecated TemplateManagerActions should only be used to create/edit/delete/clear Shortcuts. Actions for Insatantiation,
 *             ProcessInfos, and so on should now be ViewPartActions.
 */
@Deprecated
public abstract class TemplateManagerAction extends Action
{
	/** the associated view */
	protected TemplateListView view;
	protected final Logger logger = LoggerTools.getLogger(this);

	/**
	 * Default constructor for <code>TemplateManagerAction</code>. The button will be painted as a
	 * simple push button if no other style is given during run time.
	 */
	public TemplateManagerAction()
	{
		super();
	}

	/**
	 * Constructor for <code>TemplateManagerAction</code>.
	 * 
	 * @param text
	 *            the action's text
	 * @param style
	 *            <code>AS_DROP_DOWN_MENU</code>, <code>AS_CHECK_BOX</code>, <code>AS_PUSH_BUTTON</code>
	 *            or <code>AS_RADIO_BUTTON</code>
	 */
	public TemplateManagerAction(String text, int style)
	{
		super(text, style);
	}

	/**
	 * Set the view. This is automatically done by <code>TemplateListView</code> methods
	 * <code>contributeToWorkspaceToolbar(IToolBarManager)</code> and
	 * <code>contributeToWorkspacePopupMenu(IMenuManager)</code>.
	 * 
	 * @param viewInstance
	 *            the opened workspace manager view
	 */
	public void setView(TemplateListView viewInstance)
	{
		// Passing null is accepted and resets the action to its unset state, which getView then
		// reports.
		this.view = viewInstance;
	}

	/**
	 * Returns the current instance of the <code>TemplateListView</code>.
	 * 
	 * @return The instance of the opened workspace manager view this action is registered with
	 */
	public TemplateListView getView()
	{
		// A null view means setView has not run yet. The null is still returned after logging, so
		// callers must handle it.
		if (view == null)
			logger.severe("TemplateManagerAction: getView() called before the value has been initialized.");
		return view;
	}

}
