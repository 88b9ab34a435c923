package de.bellero.adept2.app;

import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.conf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.ActivityRepository;
import de.bellero.adept2.core.changeoperations.AssignExecutableBusinessProcess;
import de.bellero.adept2.core.changeoperations.InsertDataElement;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.datamanager.DataManager;
import de.bellero.adept2.model.activitymodel.ActivityTemplate;
import de.bellero.adept2.model.common.ChangeableActivityConfiguration;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.testsupport.TestPlatform;
import de.bellero.adept2.testsupport.TestTemplates;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Work items with a form in the Eclipse clients behind their licence check, run by {@link ClientLauncher} (needs a
 * display): the pages of meier's web form and SurveyJS items are shown in the client and in the test client and sent
 * there; the process template editor opens the form editors from a node's context menu.
 */
class FormWorkItemsTest
{
	static final String MEIER = "Agent(userName='meier')";

	/** A web form of one text box whose value is the output 'amount'. */
	static final String WEB_FORM = "<Form><Scripts/><Layout name=\"main\" tab=\"0\"><Control type=\"TextBox\" name=\"amountBox\" datatype=\"INTEGER\">"
			+ "<Geometry top=\"10\" left=\"10\" height=\"20\" width=\"200\" zorder=\"1\"/>"
			+ "<Design forecolor=\"000000\" backcolor=\"FFFFFF\" font-name=\"Arial\" font-size=\"10\"/>"
			+ "<ProcessData><DataSource variable=\"\"/><DataDestination variable=\"amount\"/></ProcessData><Scripts/></Control>"
			+ "</Layout><Data><Containers/><ParameterMappings><Input/><Output/></ParameterMappings></Data><JavaScript/><VBScript/></Form>";

	/** A survey of one required question, the output 'answer'. */
	static final String SURVEY = "{\"pages\":[{\"name\":\"p1\",\"elements\":[{\"type\":\"text\",\"name\":\"answer\",\"isRequired\":true}]}]}";

	@TempDir
	static Path dir;

	private static TestPlatform server;

	private static String port;

	private static UUID instance;

	private static int amount;

	private static int answer;

	@BeforeAll
	static void startServer() throws Exception
	{
		server = ClientLauncher.startServer(dir);
		port = ClientLauncher.port(server);
		AdministrationService admin = TestTemplates.logIn(server);
		SessionToken session = admin.getSessionToken();
		ProcessModelFactory pmf = admin.getProcessModelFactory();
		ActivityRepository ar = ((ServiceAccess) admin).getServiceOfType(session, "ActivityRepository", ActivityRepository.class);
		// meier's items: a web form and a survey for the client (a1, a2), the same for the test client (a3, a4), then a5
		ChangeableTemplate order = TestTemplates.sequence(pmf, admin.getActiveAgent().getQualifiedAgent(), "form order", MEIER, MEIER, MEIER, MEIER,
				MEIER);
		order.startTransaction();
		amount = data(session, pmf, order, "amount", AdeptDataType.INTEGER);
		answer = data(session, pmf, order, "answer", AdeptDataType.STRING);
		for (int i = 1; i <= 4; i++)
		{
			boolean form = i % 2 == 1;
			ActivityTemplate at = form ? ar.getLatestActivityTemplate(session, "de.bellero.form.WebForm", "Web Form", "Web Form")
					: ar.getLatestActivityTemplate(session, "de.bellero.form.SurveyJS", "Survey", "Survey");
			ChangeableActivityConfiguration conf = form
					? conf("DataDir", dir.toString(), "xmlForm", Base64.getEncoder().encodeToString(WEB_FORM.getBytes(StandardCharsets.UTF_8)))
					: conf("DataDir", dir.toString(), "Survey Definition", SURVEY);
			ProcessModelParameter out = pmf.createProcessModelParameter(form ? "amount" : "answer", "", form ? AdeptDataType.INTEGER : AdeptDataType.STRING,
					null, ProcessConstants.IDENTIFIER_NOT_SET, false, false, false, null, conf(), null, null);
			Activity activity = pmf.createActivity(at.getID(), at.getExecutableComponentName(), at.getOperationName(), at.getConfigurationName(),
					at.getActivityName(), at.getDescription(), at.getImplementationClass(), at.getSeparatedClassPaths(), at.getClassLoaderUsage(),
					at.getSystemComponent(), at.getGUIContextID(), at.getExecutionControlProperties(), at.supportsViewOnly(),
					at.supportsTestExecution(), at.getIconID(), at.getAttributeOrigins(), conf, at.getTestConfiguration(),
					at.getParameterChangePolicy(), Set.of(), Set.of(out), at, at.getUserAttributes());
			AssignExecutableBusinessProcess.performOperation(session, order, order.getNode(nodeID(order, "a" + i)), activity, Map.of(),
					Map.of(AccessType.READ, Map.of(), AccessType.WRITE, Map.of(out, form ? amount : answer)));
		}
		instance = TestTemplates.start(admin, order);
		admin.logoff();
	}

	@AfterAll
	static void stopServer()
	{
		if (server != null)
		{
			server.terminate();
		}
	}

	@Test
	void theClientAndTheTestClientShowTheFormsOfMeiersItemsAndSendThem() throws Exception
	{
		// the client: the navigator's link opens the worklist; Start shows each page in the client's activity view, the
		// page refuses the empty required field, then takes the value; a3 comes once the survey is sent
		send("client", "link:!Link.PendingTasks|a1|!StartTooltip!" + sendForm("12") + "|a2|!StartTooltip!" + sendSurvey("surely"), "a3", 12,
				"surely");
		// the test client shows them in an editor below its worklist; a5 comes once the survey is sent
		send("testclient", "a3|!StartTooltip!" + sendForm("34") + "|a4|!StartTooltip!" + sendSurvey("indeed"), "a5", 34, "indeed");
	}

	@Test
	void aNodesMenuInTheProcessEditorOpensItsFormInTheFormDesignerAndItsSurveyInTheCreator() throws Exception
	{
		String designer = "editor:de.bellero.adept2.extensions.webforms.ui.editor.FormDesignerEditor";
		String creator = "editor:de.bellero.adept2.extensions.surveyjs.ui.editors.SurveyJsEditor";
		List<String> texts = ClientLauncher.open(dir, port, "processtemplateeditor", "direct:meier:1:secret", null,
				"form order|menu:Open|node:a1|menu:Open in Form Designer"
						+ "|browser:return document.getElementsByClassName('arista-model-textbox').length == 1|node:a2|menu:Open in SurveyJS Editor"
						+ "|browser:return document.querySelector('.svc-creator') != null && document.body.innerText.indexOf('answer') >= 0",
				designer, creator);
		assertTrue(texts.containsAll(List.of(designer, creator)), texts.toString());
	}

	/**
	 * The steps that send the web form's page: its form with the field empty first (as its Send button posts it), which
	 * the form's check refuses in the answer, then with the amount.
	 */
	private static String sendForm(String value)
	{
		String field = "var f = document.getElementsByName('amountBox')[0]; ";
		return "|browser:" + field + "if (!f) return false; f.value = ''; $('UserSignal').value = 'Send'; var r = new XMLHttpRequest(); "
				+ "r.open('POST', $('form').action); r.onload = function() { window.refusal = r.responseText; }; r.send(new FormData($('form'))); "
				+ "return true;"
				+ "|browser:var a = window.refusal; var i = a ? a.indexOf('var __formFeedback') : -1; "
				+ "return i >= 0 && a.substring(i, a.indexOf('var FormContext')).indexOf('Validation.Required') >= 0;"
				+ "|browser:" + field + "f.value = '" + value + "'; setTimeout(af_formSend, 0); return true;";
	}

	/**
	 * The steps that complete the survey's page: empty first, which SurveyJS or the server's check refuses, then with
	 * the answer.
	 */
	private static String sendSurvey(String value)
	{
		String complete = "var b = document.querySelector('.sd-navigation__complete-btn'); if (!b) return false; ";
		return "|browser:" + complete + "setTimeout(function() { b.click(); }, 0); return true;"
				+ "|browser:var m = document.getElementById('surveyMessage'); return [m.style.display == 'block' && m.textContent.indexOf('answer') == 0, "
				+ "document.body.innerText.indexOf('Response required.') >= 0].indexOf(true) >= 0;"
				+ "|browser:" + complete + "var i = document.querySelector('input.sd-input'); i.value = '" + value + "'; "
				+ "i.dispatchEvent(new Event('input')); i.dispatchEvent(new Event('change')); i.dispatchEvent(new Event('blur')); "
				+ "setTimeout(function() { b.click(); }, 0); return true;";
	}

	/**
	 * Runs the client as meier with the steps; every step is done without the start's failure dialogue, the next item
	 * is listed, and the server has the sent values.
	 */
	private static void send(String client, String steps, String next, int sentAmount, String sentAnswer) throws Exception
	{
		List<String> texts = ClientLauncher.open(dir, port, client, "direct:meier:1:secret", null, steps, next);
		assertTrue(texts.containsAll(Stream.of(steps.split("\\|")).map(s -> "pressed:" + s).toList()) && texts.contains(next), texts.toString());
		assertTrue(texts.stream().noneMatch(t -> t.contains("encountered a problem") || t.contains("Unable to start") || t.endsWith("FailMsg!")),
				texts.toString());
		AdministrationService admin = TestTemplates.logIn(server);
		DataManager dm = ((ServiceAccess) admin).getServiceOfType(admin.getSessionToken(), "DataManager", DataManager.class);
		assertEquals(sentAmount, dm.getProcessUnawareAccess().retrieveLatestIntegerValue(admin.getSessionToken(), instance, amount));
		assertEquals(sentAnswer, dm.getProcessUnawareAccess().retrieveLatestStringValue(admin.getSessionToken(), instance, answer));
		admin.logoff();
	}

	private static int data(SessionToken session, ProcessModelFactory pmf, ChangeableTemplate t, String name, AdeptDataType type)
	{
		return InsertDataElement.performOperation(session, t, pmf.createDataElement(Integer.MIN_VALUE, name, type, "", null, null,
				ProcessConstants.IDENTIFIER_NOT_SET, false, false, null, null, null)).getID();
	}

	private static int nodeID(ChangeableTemplate t, String name)
	{
		return t.getNodes().stream().filter(n -> name.equals(n.getName())).findFirst().orElseThrow().getID();
	}
}
