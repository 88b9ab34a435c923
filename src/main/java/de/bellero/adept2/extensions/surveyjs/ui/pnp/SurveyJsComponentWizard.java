/*
 * Configures a SurveyJS form activity in a plug-and-play wizard. init adds a parameter creation
 * page only for generated operations or when no survey is configured, then always adds the
 * SurveyJS configuration page. That page reads and writes activity configuration keys (abort
 * button, web form design, survey URI, Google API key) through loadData, saveData and pageLeave.
 * rebuildParameters reconciles the wizard's parameters with those the builder derives from the
 * configuration. The inline survey definition and the survey URI are kept mutually exclusive:
 * whenever both are set, a question dialog decides which one is removed.
 */
package de.bellero.adept2.extensions.surveyjs.ui.pnp;

import de.bellero.adept2.core.client.ActivityManagerService;
import de.bellero.adept2.extensions.surveyjs.SurveyJsTools;
import de.bellero.adept2.extensions.surveyjs.ui.Activator;
import de.bellero.adept2.extensions.surveyjs.ui.SurveyJsParameterBuilder;
import de.bellero.adept2.model.common.ChangeableActivityConfiguration;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.ui.processediting.wizards.pnp.ExecutableComponentWizard;
import de.bellero.adept2.ui.processediting.wizards.pnp.ExecutableComponentWizardPage;
import de.bellero.adept2.ui.processediting.wizards.pnp.ParameterCreationWizardPage;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.ActivityPnPWizardData;
import de.bellero.adept2.util.CollectionTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.types.Pair;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.Collator;
import java.util.Collection;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.json.JSONException;
import org.json.JSONObject;

public class SurveyJsComponentWizard extends ExecutableComponentWizard {

	/**
	 * Derives the input and output parameter sets from the activity configuration.
	 * rebuildParameters is its only caller.
	 */
	protected final SurveyJsParameterBuilder paramBuilder = new SurveyJsParameterBuilder();

	@Override
	public void init(ActivityPnPWizardData data) {
		super.init(data);
		ActivityManagerService service = Activator.getDefault().getActivityManagerService();
		Locale locale = service.getUsedLocale(service.getActiveAgent());
		// The collator follows the locale of the active agent and is handed to the parameter
		// creation page.
		Collator collator = Collator.getInstance(locale);
		// The creation page is skipped for a non-generated operation that already has a survey
		// configured. The configuration page is added in every case.
		if (SurveyJsTools.isGenerated(getData().getOperationName()) //
				|| !SurveyJsTools.isSurveyConfigured(getData().getConfiguration())) {
			addPage(new ParameterCreationWizardPage(data, collator));
		}
		addPage(new SurveyJsParameterConfigPage());
	}

	/**
	 * Makes the wizard's parameters match the builder's output. New names are added, existing
	 * names are changed in place, and old names the builder no longer yields are removed. Example:
	 * old inputs {A, B} and new inputs {B, C} mean B is changed, C is added and A is removed.
	 */
	private void rebuildParameters() {
		ActivityPnPWizardData data = getData();
		// Names of the currently mapped read parameters. Each name matched below is struck off, so
		// only stale names remain for removal.
		Collection<String> oldInParams = CollectionTools.transformColl(
				data.getParameterMapping(ActivityConstants.AccessType.READ).keySet(), p -> p.getName());
		Collection<String> oldOutParams = CollectionTools.transformColl(
				data.getParameterMapping(ActivityConstants.AccessType.WRITE).keySet(), p -> p.getName());

		Pair<Set<ProcessModelParameter>, Set<ProcessModelParameter>> newParameters = paramBuilder
				.buildParameters(data.getConfiguration());

		Set<ProcessModelParameter> newInputs = newParameters.getFirst();
		for (ProcessModelParameter newParameter : newInputs) {
			updateParameter(newParameter, ActivityConstants.AccessType.READ);
			oldInParams.remove(newParameter.getName());
		}
		Set<ProcessModelParameter> newOutputs = newParameters.getSecond();
		for (ProcessModelParameter newParameter : newOutputs) {
			updateParameter(newParameter, ActivityConstants.AccessType.WRITE);
			oldOutParams.remove(newParameter.getName());
		}

		// remove unmatched parameters
		for (String name : oldInParams) {
			// Removal runs only after all updates, so a name that is still produced is never
			// dropped.
			data.removeParameter(name, ActivityConstants.AccessType.READ);
		}
		for (String name : oldOutParams) {
			data.removeParameter(name, ActivityConstants.AccessType.WRITE);
		}
	}

	/**
	 * Parameters are matched by name within one access type. A missing parameter is added and an
	 * existing one is replaced with the new definition.
	 */
	public void updateParameter(ProcessModelParameter newParam, ActivityConstants.AccessType accessType) {
		ActivityPnPWizardData data = getData();
		ProcessModelParameter oldParam = data.getParameter(newParam.getName(), accessType);
		if (oldParam == null) {
			data.addParameter(newParam, accessType);
			// Every newly added parameter except "Survey Data" has its mapping set to DISABLE.
			// "Survey Data" keeps the mapping it got from addParameter.
			if (!"Survey Data".equals(newParam.getName())) {
				data.changeMapping(newParam, null, ProcessConstants.DataMappingType.DISABLE, accessType);
			}
		} else {
			data.changeParameter(oldParam, newParam, accessType);
		}
	}

	/**
	 * The wizard page for the SurveyJS options. Every control writes to the shared activity
	 * configuration through the page's auto-commit listeners.
	 */
	private class SurveyJsParameterConfigPage extends ExecutableComponentWizardPage {
		/**
		 * Used both as the message key and as the text of the invalid-URI error, so removeMessage
		 * can clear it.
		 */
		private static final String MSG_INVALID_URL = "INVALID URL";
		protected static final String TWO_DEFINITION_DIALOGUE_TITLE = "Two SurveyJS Definitions Found";
		protected static final String TWO_DEFINITION_DIALOGUE_MSG = "When setting a URI to load the survey from, the survey stored directly at this node will be removed. Do you want to remove it and use the URI? Otherwise the URI will be removed.";
		protected static final String GOOGLE_API_KEY_MISSING = "No Google API key found! The address autocomplete widget needs this, either set one here or in the runtime configuration of the client.";
		protected static final String GOOGLE_API_KEY_FROM_PLUGIN_CONF = "The Google API key stems from plugin configuration! Please make sure it is correct. Otherwise the address autocomplete widget may not work!";

		private Composite composite;
		private Button chkShowAbortButton;
		private Button chkUseWebFormDesignDefault;
		private Button chkUseWebFormDesignYes;
		private Button chkUseWebFormDesignNo;
		private Text txtSurveyUri;
		private Button btnRebuildParameters;
		private Text txtGoogleApiKey;
		/**
		 * Whether the survey contains an "addressautocomplete" question. Set by initGoogleApiKey
		 * and saveData, and read by saveData and pageLeave to decide whether the API key is stored
		 * or warned about.
		 */
		private boolean hasAutoComplete;

		public SurveyJsParameterConfigPage() {
			super(SurveyJsComponentWizard.this, "SurveyJsPage");
			setTitle("Survey JS");
			setDescription("Configure the SurveyJS form activity");
		}

		@Override
		public void createControl(Composite parent) {
			// Two columns: labels on the left and text fields on the right. The checkbox and the
			// radio group span both columns.
			composite = new Composite(parent, SWT.NONE);
			composite.setLayout(new GridLayout(2, false));

			// show abort button
			chkShowAbortButton = new Button(composite, SWT.CHECK);
			GridData gridData = new GridData();
			gridData.horizontalSpan = 2;
			chkShowAbortButton.setLayoutData(gridData);
			chkShowAbortButton.setText("Allow aborting the activity");
			chkShowAbortButton.addSelectionListener(getAutoCommitSelectionListener());

			// Use Web Form Design
			Group grpWebFormDesign = new Group(composite, SWT.NONE);
			gridData = new GridData();
			gridData.horizontalSpan = 2;
			grpWebFormDesign.setLayoutData(gridData);
			grpWebFormDesign.setLayout(new GridLayout(3, false));
			grpWebFormDesign.setText("Use Web Form activity design");

			// The three radios map to the tri-state "Use Web Form Design" value: Default means the
			// key is absent, Yes means true, No means false.
			chkUseWebFormDesignDefault = new Button(grpWebFormDesign, SWT.RADIO);
			chkUseWebFormDesignDefault.setText("Default");

			chkUseWebFormDesignYes = new Button(grpWebFormDesign, SWT.RADIO);
			chkUseWebFormDesignYes.setText("Yes");

			chkUseWebFormDesignNo = new Button(grpWebFormDesign, SWT.RADIO);
			chkUseWebFormDesignNo.setText("No");

			chkUseWebFormDesignDefault.addSelectionListener(getAutoCommitSelectionListener());
			chkUseWebFormDesignYes.addSelectionListener(getAutoCommitSelectionListener());
			chkUseWebFormDesignNo.addSelectionListener(getAutoCommitSelectionListener());

			ChangeableActivityConfiguration conf = getData().getConfiguration();

			// The URI field, the API key field and the rebuild button exist only for non-generated
			// operations. Otherwise those fields stay null, and every later access to them sits
			// behind the same isGenerated check.
			if (!SurveyJsTools.isGenerated(getData().getOperationName())) {
				// survey source
				Label lblSurveyUri = new Label(composite, SWT.NONE);
				lblSurveyUri.setText("External Survey URI");
				String toolTip = "If provided, the survey will be read from the specified URI. Note, that the URI needs to be accessible from where the activity is executed.";
				lblSurveyUri.setToolTipText(toolTip);
				txtSurveyUri = new Text(composite, SWT.BORDER);
				txtSurveyUri.setToolTipText(toolTip);
				URI surveyUri = conf.getURI("Survey Definition URL");
				if (surveyUri != null) {
					txtSurveyUri.setText(surveyUri.toString());
				}
				GridDataFactory.fillDefaults().grab(true, false).applyTo(txtSurveyUri);
				txtSurveyUri.addModifyListener(getAutoCommitModifyListener());

				// google api key for auto complete question
				Label lblGoogleApiKey = new Label(composite, SWT.NONE);
				lblGoogleApiKey.setText("Google API key");
				String tip = "Google API key to activate the address auto complete widget.";
				lblGoogleApiKey.setToolTipText(tip);
				txtGoogleApiKey = new Text(composite, SWT.BORDER);
				txtGoogleApiKey.setToolTipText(tip);
				GridDataFactory.fillDefaults().grab(true, false).applyTo(txtGoogleApiKey);
				txtGoogleApiKey.addModifyListener(getAutoCommitModifyListener());

				ControlDecoration lblGoogleApiKeyDecoration = new ControlDecoration(lblGoogleApiKey, SWT.RIGHT | SWT.CENTER);
				lblGoogleApiKeyDecoration.setMarginWidth(3);
				// Registered under "GoogleAPIKey", the same key the API key messages use.
				setControlDecoration("GoogleAPIKey", lblGoogleApiKeyDecoration);

				// rebuild parameter
				btnRebuildParameters = new Button(composite, SWT.NONE);
				gridData = new GridData();
				btnRebuildParameters.setLayoutData(gridData);
				btnRebuildParameters.setText("Rebuild parameters");
				toolTip = "Rebuild the parameters, e.g. because the external SurveyJS resource has changed.";
				btnRebuildParameters.setToolTipText(toolTip);
				btnRebuildParameters.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						// Rebuilds from the configuration as it stands, so URI edits should be
						// committed first.
						rebuildParameters();
					}
				});
			}

			// The control is set before the conflict check, so the dialog has a shell to open on.
			setControl(composite);

			// both -> ask which one to use
			if (conf.getURI("Survey Definition URL") != null //
					&& StringTools.hasValue(conf.getString("Survey Definition"))) {
				// Deferred with asyncExec so the question appears after the page is built. Yes
				// drops the inline definition; No drops the URL.
				parent.getDisplay().asyncExec(() -> {
					if (MessageDialog.openQuestion(getShell(), TWO_DEFINITION_DIALOGUE_TITLE,
							TWO_DEFINITION_DIALOGUE_MSG)) {
						conf.remove("Survey Definition");
					} else {
						conf.remove("Survey Definition URL");
					}
				});
			}

			refresh();
		}

		@Override
		protected void loadData() {
			ChangeableActivityConfiguration conf = getData().getConfiguration();
			Boolean showAbortButton = conf.getBoolean("Show Abort Button");
			// A missing value counts as unchecked.
			chkShowAbortButton.setSelection(showAbortButton == null ? false : showAbortButton);
			Boolean useWebFormDesign = conf.getBoolean("Use Web Form Design");
			// Exactly one radio ends up selected: null selects Default, true selects Yes, false
			// selects No.
			chkUseWebFormDesignDefault.setSelection(useWebFormDesign == null);
			chkUseWebFormDesignYes.setSelection(useWebFormDesign == null ? false : useWebFormDesign);
			chkUseWebFormDesignNo.setSelection(useWebFormDesign == null ? false : !useWebFormDesign);

			if (!SurveyJsTools.isGenerated(getData().getOperationName())) {
				URI surveyUri = conf.getURI("Survey Definition URL");
				if (surveyUri != null) {
					txtSurveyUri.setText(surveyUri.toString());
				} else {
					// Cleared when no URI is stored, so text left over from an earlier load does
					// not remain.
					txtSurveyUri.setText("");
				}

				initGoogleApiKey(conf);
			}
		}

		@Override
		protected void pageLeave(boolean forward) {
			if (!SurveyJsTools.isGenerated(getData().getOperationName())) {
				ChangeableActivityConfiguration conf = getData().getConfiguration();
				String uriString = txtSurveyUri.getText();
				if (StringTools.hasValue(uriString)
						&& StringTools.hasValue(conf.getString("Survey Definition"))) {
					if (MessageDialog.openQuestion(getShell(), TWO_DEFINITION_DIALOGUE_TITLE,
							TWO_DEFINITION_DIALOGUE_MSG)) {
						conf.remove("Survey Definition");
						saveUri(conf, uriString);
					} else {
						txtSurveyUri.setText("");
						conf.remove("Survey Definition URL");
					}
				}

				String googleApiKey = txtGoogleApiKey.getText();
				if (hasAutoComplete && StringTools.hasValue(googleApiKey)
						&& !googleApiKey.equals(Activator.getSpecificDefault().getGoogleApiKey())) {
					conf.setString("GoogleAPIKey", googleApiKey);
				} else {
					conf.remove("GoogleAPIKey");
				}
			}

			// The local checks run first so the superclass sees the settled configuration.
			super.pageLeave(forward);
		}

		@Override
		protected void saveData() {
			ChangeableActivityConfiguration conf = getData().getConfiguration();
			conf.setBoolean("Show Abort Button", chkShowAbortButton.getSelection());
			if (chkUseWebFormDesignYes.getSelection()) {
				conf.setBoolean("Use Web Form Design", true);
			} else if (chkUseWebFormDesignNo.getSelection()) {
				conf.setBoolean("Use Web Form Design", false);
			} else {
				conf.remove("Use Web Form Design");
			}

			if (!SurveyJsTools.isGenerated(getData().getOperationName())) {
				boolean parsingFailed = false;
				JSONObject survey = null;

				URI oldUri = conf.getURI("Survey Definition URL");
				String uriString = txtSurveyUri.getText();
				if (StringTools.hasValue(uriString)) {
					survey = saveUri(conf, uriString);
					// Marks that a URI was given. When survey is still null below, this means
					// loading failed, and hasAutoComplete is then left unchanged rather than
					// recomputed from the inline definition.
					parsingFailed = true;
				} else {
					conf.remove("Survey Definition URL");
					removeMessage(MSG_INVALID_URL);
				}

				// Read after saveUri, which stores the URL before loading. A URI that parses but
				// fails to load therefore still changes newUri.
				URI newUri = conf.getURI("Survey Definition URL");

				// both -> ask which one to use
				if (survey != null
						&& StringTools.hasValue(conf.getString("Survey Definition"))) {
					if (MessageDialog.openQuestion(getShell(), TWO_DEFINITION_DIALOGUE_TITLE,
							TWO_DEFINITION_DIALOGUE_MSG)) {
						conf.remove("Survey Definition");
					} else {
						txtSurveyUri.setText("");
						conf.remove("Survey Definition URL");
						newUri = null;
						survey = null;
						parsingFailed = false;
					}
				}

				// The autocomplete check is recomputed only when the URL changed. It uses the
				// loaded survey if there is one, or the inline configuration when no URI was
				// involved.
				if (!Objects.equals(oldUri, newUri)) {
					if (survey != null) {
						hasAutoComplete = SurveyJsTools.hasSurveyQuestionOfType(survey,
								new String[] { "addressautocomplete" });
					} else if (!parsingFailed) {
						hasAutoComplete = SurveyJsTools.hasSurveyQuestionOfType(conf,
								new String[] { "addressautocomplete" });
					}
				}

				// google api key
				String googleApiKey = txtGoogleApiKey.getText();
				// A non-empty key is stored only when autocomplete is used. The info note appears
				// whenever the key equals the plugin configuration key.
				if (StringTools.hasValue(googleApiKey)) {
					if (hasAutoComplete) {
						conf.setString("GoogleAPIKey", googleApiKey);
					}
					String pcGoogleApiKey = Activator.getSpecificDefault().getGoogleApiKey();
					if (googleApiKey.equals(pcGoogleApiKey)) {
						addMessage("GoogleAPIKey", IMessageProvider.INFORMATION,
								GOOGLE_API_KEY_FROM_PLUGIN_CONF);
					} else {
						removeMessage("GoogleAPIKey");
					}
				} else {
					conf.remove("GoogleAPIKey");
					if (hasAutoComplete) {
						addMessage("GoogleAPIKey", IMessageProvider.WARNING, GOOGLE_API_KEY_MISSING);
					} else {
						removeMessage("GoogleAPIKey");
					}
				}
			}
		}

		/**
		 * Sets hasAutoComplete from the configuration and picks one message. No stored key with a
		 * plugin key present gives the plugin key and an info note. No key anywhere gives an empty
		 * key and a warning, but only when autocomplete is used. A stored key equal to the plugin
		 * key gives an info note. Otherwise the message is cleared.
		 */
		private void initGoogleApiKey(ChangeableActivityConfiguration conf) {
			hasAutoComplete = SurveyJsTools.hasSurveyQuestionOfType(conf,
					new String[] { "addressautocomplete" });

			String googleApiKey = conf.getString("GoogleAPIKey");
			int type = IMessageProvider.NONE;
			String message = null;
			String pcGoogleApiKey = Activator.getSpecificDefault().getGoogleApiKey();
			if (!StringTools.hasValue(googleApiKey)) {
				if (StringTools.hasValue(pcGoogleApiKey)) {
					googleApiKey = pcGoogleApiKey;
					type = IMessageProvider.INFORMATION;
					message = GOOGLE_API_KEY_FROM_PLUGIN_CONF;
				} else {
					googleApiKey = "";
					if (hasAutoComplete) {
						type = IMessageProvider.WARNING;
						message = GOOGLE_API_KEY_MISSING;
					}
				}
			} else if (googleApiKey.equals(pcGoogleApiKey)) {
				type = IMessageProvider.INFORMATION;
				message = GOOGLE_API_KEY_FROM_PLUGIN_CONF;
			}

			if (type != IMessageProvider.NONE) {
				addMessage("GoogleAPIKey", type, message);
			} else {
				removeMessage("GoogleAPIKey");
			}

			// The field is filled only when empty, so text the user has typed is not overwritten.
			if (!StringTools.hasValue(txtGoogleApiKey.getText())) {
				txtGoogleApiKey.setText(googleApiKey);
			}
		}

		/**
		 * Parses the text, stores it as the URL, then loads the survey from it. Any parse, I/O,
		 * JSON or argument error shows the invalid-URI error and returns null. A syntax error
		 * leaves the previous URL in place, while a load failure leaves the new URL stored.
		 */
		private JSONObject saveUri(ChangeableActivityConfiguration conf, String uriString) {
			JSONObject ret = null;
			try {
				URI uri = new URI(uriString);
				conf.setURI("Survey Definition URL", uri);
				ret = SurveyJsTools.loadSurveyFromUri(uri);
				removeMessage(MSG_INVALID_URL);
			} catch (URISyntaxException | JSONException | IOException | IllegalArgumentException e) {
				addMessage(MSG_INVALID_URL, IMessageProvider.ERROR, "External Survey URI is not valid");
			}
			return ret;
		}
	}
}
