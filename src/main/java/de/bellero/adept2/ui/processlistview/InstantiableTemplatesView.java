/*
 * Shows the templates the active agent can instantiate inside a form with a heading, and serves as
 * an extra view opened through a link. updateInput gets onto the UI thread, and _updateInput hands
 * an InstantiableTemplatesReader to a display executor. Its consumer then refills the shared
 * templates list and resets the viewer input. The view reloads whenever a new active agent is set,
 * and it drops one contributor's extensions before the base class installs them.
 */
package de.bellero.adept2.ui.processlistview;

import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.client.ClientService;
import de.bellero.adept2.core.executionmanager.InstanceControl;
import de.bellero.adept2.model.common.i18n.LocalisationFactory;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.ui.extraview.BelleRoViewPart;
import de.bellero.adept2.ui.extraview.ExtraView;
import de.bellero.adept2.ui.util.UIConstants;
import de.bellero.adept2.ui.util.execution.DisplayExecutor;
import de.bellero.adept2.util.i18n.Messages;
import de.bellero.adept2.util.threading.ConsumingRunnable;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

import nl.ProcessListViewMessagesLoader;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class InstantiableTemplatesView extends TemplateListView implements ClientService.ActiveAgentChangedListener, ExtraView {

	/**
	 * The id of this view
	 */
	public static final String ID = Activator.getDefault().getPluginID() + ".instantiabletemplatesview";

	/**
	 * Used for reading the instantiable templates
	 */
	private final InstanceControl instanceControl;

	/**
	 * Used for localising the instantiable templates
	 */
	private final LocalisationFactory localisationFactory;

	/**
	 * Created in createBody, so it stays null until the part control is built; setMessage and
	 * setPartName check for that.
	 */
	private Form form;

	/**
	 * Responsible for updating the templates in a background thread
	 */
	DisplayExecutor templateUpdater;

	/**
	 * Loaded once for the agent locale at construction and used for the title and link text.
	 */
	private final Messages messages;

	/**
	 * Adds this view as an active agent listener; dispose removes it again.
	 */
	public InstantiableTemplatesView() {
		AdministrationService admService = Activator.getDefault().getAdministrationService();
		instanceControl = admService.getInstanceControl();
		localisationFactory = admService.getLocalisationFactory();
		admService.addActiveAgentListener(this);
		messages = ProcessListViewMessagesLoader.forLocale(admService.getActiveAgent().getLocale());
	}

	@Override
	public void dispose() {
		// Unregisters before the base dispose so that no agent change reaches a view that is being
		// torn down.
		Activator.getDefault().getAdministrationService().removeActiveAgentListener(this);
		super.dispose();
	}

	public void activeAgentChanged(RichAgent oldAgent, SessionToken oldSession, RichAgent newAgent, SessionToken newSession) {
		// A null new agent is ignored, so the list keeps its last contents.
		if (newAgent != null) {
			updateInput();
		}
	}

	@Override
	public void createPartControl(Composite parent) {
		// The executor must exist before super.createPartControl, because the base method ends by
		// calling updateInput, which schedules work on templateUpdater.
		templateUpdater = new DisplayExecutor("Instantiable templates view updater",
				parent.getDisplay(), Activator.getDefault().getAdministrationService().getExecutorService(),
				logger);
		super.createPartControl(parent);
		// Set after the base call because createBody, run during it, creates the form that
		// setPartName also titles.
		setPartName(messages.getString("ITV.Title"));
	}

	@Override
	protected void initColumns() {
		// Passes id, outdated and instantiable where the base view passes only id.
		viewer.initColumns(null, new String[] { "id", "outdated", "instantiable" }, "name", true);
	}

	@Override
	public void setMessage(String message) {
		if (form != null) {
			form.setMessage(message);
		}
	}

	@Override
	public void updateInput() {
		// Runs directly when already on a UI thread with the viewer built. Otherwise it blocks in
		// syncExec on the shell's display. With no site yet, nothing is loaded.
		if (Display.getCurrent() != null && viewer != null) {
			_updateInput();
		} else if (getSite() != null) {
			getSite().getShell().getDisplay().syncExec(new Runnable() {
				public void run() {
					_updateInput();
				}
			});
		}
	}

	protected void _updateInput() {
		long start = System.nanoTime();
		String msg = String.format("PERFLOG: Start _updateInput at %,d.", start);
		logger.fine(msg);

		AdministrationService admService = Activator.getDefault().getAdministrationService();
		SessionToken session = admService.getSessionToken();

		Locale locale = admService.getActiveAgent().getLocale();
		InstantiableTemplatesReader producer = new InstantiableTemplatesReader(session, instanceControl,
				localisationFactory, logger, locale);

		ConsumingRunnable<List<TemplateReference>, Exception> consumer = new ConsumingRunnable<List<TemplateReference>, Exception>() {

			@Override
			public void consumeResult(List<TemplateReference> result) {
				// The final list shared with the base view is cleared and refilled rather than
				// replaced, then set again as input so the viewer shows the new contents.
				templates.clear();
				templates.addAll(result);
				viewer.setInput(templates);
			}

			@Override
			public void consumeException(Exception e) {
				// Only logged; the viewer keeps its previous templates.
				logger.log(Level.WARNING, "consumeException was called unexpectedly!", e);
			}
		};

		// runAsynchronously returns before the reader is done, so the time logged below covers
		// only building and scheduling. For example, 2,500,000 ns is logged as 2 ms because the
		// integer division truncates.
		templateUpdater.runAsynchronously(producer, consumer);
		long timeInNS = (System.nanoTime() - start);
		msg = String.format("PERFLOG: Finish _updateInput at %,d (in %,d milli seconds).", System.nanoTime(),
				timeInNS / (1000 * 1000));
		logger.fine(msg);
	}

	@Override
	protected Composite createBody(Composite parent) {
		FormToolkit toolkit = initToolkit(parent);
		form = toolkit.createForm(parent);
		toolkit.decorateFormHeading(form);
		UIConstants.setColors(form.getHead());
		// Starts with an empty heading message that setMessage later replaces.
		form.setMessage("");
		// The form body rather than the parent is returned, so the base view places the viewer
		// inside the form.
		Composite ret = form.getBody();
		ret.setFont(JFaceResources.getDefaultFont());
		ret.setLayout(new FillLayout());
		return ret;
	}

	@Override
	protected IMenuManager getMenuManager() {
		return form.getMenuManager();
	}

	@Override
	protected IToolBarManager getToolBarManager() {
		// The cast is needed to reach the tool bar control; setting the background to null returns
		// it to the default colour.
		ToolBarManager tbm = (ToolBarManager) form.getToolBarManager();
		// manually reset the background of the tool bar
		tbm.getControl().setBackground(null);
		return tbm;
	}

	@Override
	protected void installToolbarActions() {
		super.installToolbarActions();
		// Actions added by the base method appear on the form heading only after updateToolBar.
		form.updateToolBar();
	}

	protected void setPartName(String partName) {
		super.setPartName(partName);
		// Guard for calls made before createBody has created the form.
		if (form != null) {
			form.setText(partName);
		}
	}

	@Override
	public <E> List<E> getExtensions(Class<E> c, String extensionPoint) {
		// Runs from the base constructor through loadExtensions, before this class's own fields
		// are assigned, so it may use only inherited state such as logger.
		IExtensionRegistry registry = Platform.getExtensionRegistry();

		List<E> actionList = new LinkedList<E>();

		for (IConfigurationElement extension : registry.getConfigurationElementsFor(extensionPoint)) {
			// Skip extensions contributed by the process template editor
			if (extension.getContributor().getName()
					.equals("de.bellero.adept2.app.processtemplateeditor")) {
				continue;
			}

			E action = null;
			try {
				action = (E) extension.createExecutableExtension("class");
				actionList.add(action);
				logger.log(Level.INFO,
						new StringBuilder("Registered action: ").append(action.getClass().getCanonicalName())
						.toString());
			} catch (CoreException e) {
				logger.log(Level.SEVERE, "The specified extension could not be instantiated", e);
			} catch (ClassCastException e) {
				logger.log(Level.SEVERE, "The class does not match the expected type", e);
			}
		}
		return actionList;
	}

	@Override
	protected FormToolkit initToolkit(Composite parent) {
		// Builds the toolkit from the shared form colours of the display, where the base view uses
		// the plain display toolkit.
		return new FormToolkit(UIConstants.getFormColors(parent.getDisplay()));
	}

	/* Extra View */

	public String getID() {
		return ID;
	}

	public String getLinkText(Locale locale) {
		// Text comes from the bundle loaded in the constructor.
		return messages.getString("ITV.Lbl.Link");
	}

	public String getLinkImage() {
		return "/images/extraview/templates.png";
	}

	public BelleRoViewPart getViewPart() {
		return this;
	}

	/**
	 * timerExec queues the reload on the display's thread, so linkActivated returns at once.
	 */
	public void linkActivated(TypedEvent event) {
		// Update the input with a delay of 500 milliseconds.
		getSite().getShell().getDisplay().timerExec(500, new Runnable() {

			public void run() {
				updateInput();
			}
		});
	}

	public boolean isVisible() {
		return true;
	}

}
