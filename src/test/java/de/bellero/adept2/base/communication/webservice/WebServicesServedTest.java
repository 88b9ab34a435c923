/*
 * Starts one platform for the whole class on a free loopback port, gives the test org's agent 1 a
 * password through the service user, then drives the served REST and SOAP endpoints with the JDK
 * HTTP client. Every request goes through send, and every REST call that needs a session carries
 * the header pairs restLogIn returns. The platform, the base URL, the HTTP client and the JSON
 * mapper are static state shared by all tests. A template one test deploys is therefore visible to
 * the others, which is why the log-off test accepts any 2xx status for the listing.
 */
package de.bellero.adept2.base.communication.webservice;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;
import de.bellero.adept2.model.orgmodel.Entity;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.testsupport.TestPlatform;
import de.bellero.adept2.testsupport.TestTemplates;
import de.bellero.adept2.util.ConfigurationTools;

import java.io.StringReader;
import java.io.StringWriter;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublisher;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Dispatch;
import javax.xml.ws.Service;

import org.apache.commons.configuration2.Configuration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The REST and SOAP interfaces of the shipped configuration, served by the servlet service on 127.0.0.1 behind the
 * licence check: an agent of the test org logs in over REST and over SOAP, lists a deployed template, starts an
 * instance of it, finds its activity in the worklist and runs it through the runtime service over REST, a call
 * without a session gets the REST layer's error answer, the start of an unknown template a 400, and each exported REST web app serves its OpenAPI document
 * (whose Javadoc links the JavadocService answers with the built Javadoc), the SOAP endpoint its WSDL.
 * A JAX-WS client made from the served WSDL logs in at the address the WSDL names; the global provider and the
 * resource model manager answer over REST; a session that logged off is refused.
 */
class WebServicesServedTest
{
	@TempDir
	static Path dir;

	/**
	 * Set by start and terminated by stop, so all tests talk to the same running platform.
	 */
	static TestPlatform platform;

	/**
	 * Ends with '/', so every path handed to send is written without a leading slash.
	 */
	static String base;

	static final HttpClient HTTP = HttpClient.newHttpClient();

	static final ObjectMapper JSON = new ObjectMapper();

	/**
	 * The template listing, relative to base; it is asked for once without a session (error
	 * answer) and once with one (the listing itself).
	 */
	static final String TEMPLATES = "BelleRoREST/ProcessManager/ProcessManager/TemplateManagerRest/TemplateRefIterator/template-reference";

	@BeforeAll
	static void start() throws Exception
	{
		int port;
		// Binding port 0 lets the operating system choose a free port; try-with-resources closes
		// the socket again, so the servlet service can bind that port itself.
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		// the org model manager's initialiser plug-in creates the small test org of its scripts on the first boot
		platform = TestPlatform.start(dir, Map.of("ServletService.Port", Integer.toString(port),
				"OrgModelManager.PluginTypes", "OrgModelInitialiser",
				"Components.OrgModelInitialiser", "de.bellero.adept2.core.orgmodelmanager.OrgModelInitialiser",
				"Instances.OrgModelInitialiser", "TestOrg",
				"TestOrg.Implementation", "de.bellero.adept2.core.orgmodelmanager.defaultimplementation.DefaultOrgModelInitialiser"));
		// The JAX-WS test compares the WSDL's address with this base plus the endpoint path, so
		// the host written here has to be the one the server names.
		base = "http://127.0.0.1:" + port + "/";
		// the test org's agents have no password: the service user gives 'meier' (1, Head of Sales) one
		AdministrationService service = (AdministrationService) platform.getClientService();
		Configuration configuration = platform.getRootConfiguration();
		// Authenticating as the configured service user first means the session token read next
		// belongs to that user, and it is used to change the org model.
		service.setAuthenticatedAgents(service.getAuthentication().authenticate(configuration.getString("ServiceAuthUserName"),
				configuration.getLong("ServiceAuthOrgPosID"), ConfigurationTools.parsePassword(configuration, "ServiceAuthPassword")));
		SessionToken session = service.getSessionToken();
		OrgModelManager omm = service.getOrgModelManager();
		// Agent 1 is read, given a password and written back with updateEntity; without that
		// update the REST and SOAP logins with this password would not succeed.
		Entity meier = omm.getModelExplorer().getEntity(session, EntityType.AGENT, 1);
		meier.setString("password", "meier-secret");
		omm.getModelChangeOperations().updateEntity(session, meier);
	}

	@AfterAll
	static void stop()
	{
		platform.terminate();
	}

	static HttpResponse<String> send(String method, String path, String contentType, String body, String... headers) throws Exception
	{
		// A null body sends no body at all, and a null content type adds no Content-Type header,
		// so plain GET and DELETE calls pass null for both.
		BodyPublisher publisher = body == null ? BodyPublishers.noBody() : BodyPublishers.ofString(body);
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path)).method(method, publisher);
		if (contentType != null)
		{
			request.header("Content-Type", contentType);
		}
		// HttpRequest.Builder.headers rejects an empty array, so it is only called when name/value
		// pairs were given; the pairs must come in even numbers.
		if (headers.length > 0)
		{
			request.headers(headers);
		}
		// The body is always read as a string, whatever the status, so error answers can be parsed
		// and used in assertion messages.
		return HTTP.send(request.build(), BodyHandlers.ofString());
	}

	/** Logs 'meier' in over REST and returns the headers that carry his session. */
	static String[] restLogIn() throws Exception
	{
		// The form posts the caller URI that restLogIn later sends again as the x-AF-Caller-URI
		// header of every call.
		HttpResponse<String> r = send("PUT", "BelleRoREST/OrgModelManager/OrgModelManager/GlobalSecurityManager/authentication-cookie",
				"application/x-www-form-urlencoded", "userName=meier&orgPosId=1&password=meier-secret&callerUri=http://127.0.0.1/client");
		assertEquals(200, r.statusCode(), r.body());
		JsonNode details = JSON.readTree(r.body());
		assertEquals("Head of Sales", details.at("/agent/agent/orgPosName").asText());
		assertEquals("Anna Meier", details.at("/agent/userReadableName").asText());
		// Each login gets a fresh random session id, so no two tests share a REST session.
		return new String[] { "x-AF-Security-Token", details.get("token").asText(), "x-AF-Caller-URI", "http://127.0.0.1/client",
				"x-AF-Session-ID", UUID.randomUUID().toString() };
	}

	@Test
	void restCallWithoutSessionAnswersTheErrorResponse() throws Exception
	{
		// No header pairs are sent, so the missing x-AF-Security-Token is what the REST layer
		// reports, together with a server log id.
		HttpResponse<String> r = send("GET", TEMPLATES, null, null);
		assertEquals(400, r.statusCode());
		JsonNode error = JSON.readTree(r.body());
		assertEquals("ParameterMissingException", error.get("subClass").asText());
		assertEquals("x-AF-Security-Token", error.get("name").asText());
		assertTrue(error.hasNonNull("serverLogId"), r.body());
	}

	@Test
	void restStartOfAnUnknownTemplateIsABadRequest() throws Exception
	{
		// the 400 of the OpenAPI document, not an exception of the server (500)
		UUID unknown = UUID.randomUUID();
		// The login headers are built inline, so this call runs with a valid session and only the
		// template id is wrong.
		HttpResponse<String> r = send("GET", "BelleRoREST/ExecutionManager/ExecutionManager/InstanceControlRest/instance-start/simple/" + unknown, null,
				null, restLogIn());
		assertEquals(400, r.statusCode(), r.body());
		JsonNode error = JSON.readTree(r.body());
		assertEquals("java.lang.IllegalArgumentException", error.get("replacedExceptionClassName").asText(), r.body());
		assertEquals("Template with ID '" + unknown + "' does not exist.", error.get("message").asText());
	}

	@Test
	void restRunOfADeployedTemplate() throws Exception
	{
		// The template is deployed through the client service, not over REST; its id is what the
		// listing and the start call use.
		UUID templId = TestTemplates.deploy((AdministrationService) platform.getClientService(), "Order", "Agent(userName='meier')").getID();
		String[] session = restLogIn();
		HttpResponse<String> r = send("GET", TEMPLATES, null, null, session);
		assertEquals(200, r.statusCode(), r.body());
		// The listing is checked by substring on the serialised id, not by walking the JSON.
		assertTrue(r.body().contains("\"id\":\"" + templId + "\""), r.body());

		r = send("GET", "BelleRoREST/ExecutionManager/ExecutionManager/InstanceControlRest/instance-start/simple/" + templId, null, null, session);
		assertEquals(200, r.statusCode(), r.body());
		String instId = JSON.readTree(r.body()).get("instId").asText();

		// the worklist manager offers the activity to 'meier' once the execution manager has activated it
		JsonNode act = null;
		// Polls every 200 ms until an item titled a1 turns up or 120 s have passed; when time runs
		// out act stays null.
		for (long end = System.currentTimeMillis() + 120000; act == null && System.currentTimeMillis() < end;)
		{
			Thread.sleep(200);
			r = send("GET", "BelleRoREST/WorklistManager/WorklistManager/WorklistUpdateManager/IncrementalWorklist/client-worklist-logon", null,
					null, session);
			assertEquals(200, r.statusCode(), r.body());
			for (JsonNode item : JSON.readTree(r.body()).get("cwItems"))
			{
				// When several items are titled a1, the last one in the list wins; other items
				// leave act unchanged.
				act = "a1".equals(item.get("title").asText()) ? item.get("actRef") : act;
			}
		}
		// r still holds the last worklist answer, so a failure shows what the worklist contained.
		assertEquals(instId, act.get("instanceId").asText(), r.body());
		assertEquals("ACTIVITY", act.get("refType").asText());

		String status = "BelleRoREST/ProcessManager/ProcessManager/InstanceManagerRest/InstanceStatusIterator/instance-status";
		// The status call takes a JSON array of instance ids; with one id sent, index 0 of
		// instStatuses is that instance.
		r = send("PUT", status, "application/json", "[\"" + instId + "\"]", session);
		assertEquals(200, r.statusCode(), r.body());
		assertEquals("IE_RUNNING", JSON.readTree(r.body()).at("/instStatuses/0/executionStatus").asText(), r.body());

		// the REST client runs the activity itself: the runtime service starts it at the execution manager and hands
		// over its execution session, which the client reports closed; the instance then ends with its one activity
		String rs = "BelleRoREST/RuntimeService/RuntimeService/";
		// The activity reference is posted back exactly as the worklist delivered it.
		r = send("POST", rs + "RemoteActivityStarting/activity-start/simple", "application/json", act.toString(), session);
		assertEquals(200, r.statusCode(), r.body());
		// The session id from the start answer is put into the closing path; the answer is 204,
		// with no content.
		r = send("DELETE", rs + "RemoteRuntimeEnvironment/" + JSON.readTree(r.body()).get("sessionId").asText() + "/closing", null, null, session);
		assertEquals(204, r.statusCode(), r.body());
		String state = null;
		// Second poll, again every 200 ms for at most 120 s, until the status reads IE_FINISHED.
		for (long end = System.currentTimeMillis() + 120000; !"IE_FINISHED".equals(state) && System.currentTimeMillis() < end;)
		{
			Thread.sleep(200);
			r = send("PUT", status, "application/json", "[\"" + instId + "\"]", session);
			state = JSON.readTree(r.body()).at("/instStatuses/0/executionStatus").asText();
		}
		assertEquals("IE_FINISHED", state, r.body());
	}

	@Test
	void soapServesItsWsdlAndLogsIn() throws Exception
	{
		String endpoint = "BelleRoSOAP/OrgModelManager/OrgModelManager/OrgModelManager";
		// The WSDL is fetched without any session headers.
		HttpResponse<String> r = send("GET", endpoint + "?wsdl", null, null);
		assertEquals(200, r.statusCode());
		assertTrue(r.body().contains("<operation name=\"authenticate\">"), r.body());

		// A hand-written SOAP 1.1 envelope with text/xml; SOAP 1.1 over HTTP expects a SOAPAction
		// header, here the empty quoted string.
		r = send("POST", endpoint, "text/xml; charset=utf-8", "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>"
				+ "<o:authenticate xmlns:o=\"http://bellero.de/ilm/ws/soap/core/orgmodelmanager\"><authData><orgPosSpec><orgPosId>1</orgPosId>"
				+ "<userName>meier</userName></orgPosSpec><password>meier-secret</password></authData></o:authenticate></S:Body></S:Envelope>",
				"SOAPAction", "\"\"");
		assertEquals(200, r.statusCode(), r.body());
		assertTrue(r.body().contains("<orgPosName>Head of Sales</orgPosName>") && r.body().contains("<userReadableName>Anna Meier</userReadableName>"),
				r.body());

		// A second SOAP service, checked only for the operation its WSDL declares.
		r = send("GET", "BelleRoSOAP/ResModelManager/ResModelManager/ResModelManager?wsdl", null, null);
		assertEquals(200, r.statusCode());
		assertTrue(r.body().contains("<operation name=\"getResourceForId\">"), r.body());
	}

	@Test
	void jaxWsClientFromTheServedWsdlLogsInAtItsAddress() throws Exception
	{
		String endpoint = base + "BelleRoSOAP/OrgModelManager/OrgModelManager/OrgModelManager";
		String wsdl = send("GET", "BelleRoSOAP/OrgModelManager/OrgModelManager/OrgModelManager?wsdl", null, null).body();
		// Captures the first address location attribute of the WSDL, which must equal base plus
		// the endpoint path.
		Matcher address = Pattern.compile("address location=\"([^\"]+)\"").matcher(wsdl);
		assertTrue(address.find(), wsdl);
		assertEquals(endpoint, address.group(1));
		// the schema the WSDL imports loads from where it names it, without a redirect
		Matcher schema = Pattern.compile("schemaLocation=\"([^\"]+)\"").matcher(wsdl);
		assertTrue(schema.find(), wsdl);
		// A client from newHttpClient follows no redirects by default, so a 3xx answer fails the
		// 200 check.
		HttpResponse<String> r = HTTP.send(HttpRequest.newBuilder(URI.create(schema.group(1))).build(), BodyHandlers.ofString());
		assertEquals(200, r.statusCode(), r.body());

		String ns = "http://bellero.de/ilm/ws/soap/core/orgmodelmanager";
		// Service.create reads the WSDL from the URL; PAYLOAD mode sends only the body element,
		// and JAX-WS wraps it in the envelope.
		Dispatch<Source> dispatch = Service.create(new URL(endpoint + "?wsdl"), new QName(ns, "OrgModelManager"))
				.createDispatch(new QName(ns, "OrgModelManagerSOAPPort"), Source.class, Service.Mode.PAYLOAD);
		// The request context's endpoint address is taken from the WSDL, so this proves the client
		// will call the address the WSDL names.
		assertEquals(endpoint, dispatch.getRequestContext().get(BindingProvider.ENDPOINT_ADDRESS_PROPERTY));
		Source answer = dispatch.invoke(new StreamSource(new StringReader("<o:authenticate xmlns:o=\"" + ns + "\"><authData><orgPosSpec>"
				+ "<orgPosId>1</orgPosId><userName>meier</userName></orgPosSpec><password>meier-secret</password></authData></o:authenticate>")));
		StringWriter xml = new StringWriter();
		// An identity transformer turns the answer Source into text for the substring check.
		TransformerFactory.newInstance().newTransformer().transform(answer, new StreamResult(xml));
		assertTrue(xml.toString().contains("<userReadableName>Anna Meier</userReadableName>"), xml.toString());
	}

	@Test
	void globalProviderAndResourceModelManagerAnswerOverRest() throws Exception
	{
		String[] session = restLogIn();
		// A user configuration key for agent 1 at org position 1; the PUT stores it (204) and the
		// GET on the same path reads it back.
		String conf = "BelleRoREST/GlobalProvider/GlobalProvider/GlobalUserConfiguration/user-configuration/test.colours?agentId=1&orgPosId=1";
		HttpResponse<String> r = send("PUT", conf, "application/json", "{\"subClass\":\"AfConfiguration\",\"values\":{\"colour\":\"blue\"}}",
				session);
		assertEquals(204, r.statusCode(), r.body());
		r = send("GET", conf, null, null, session);
		assertEquals(200, r.statusCode(), r.body());
		assertEquals("blue", JSON.readTree(r.body()).at("/values/colour").asText(), r.body());

		// a resource added in a change transaction is found by the explorer once committed
		String rmm = "BelleRoREST/ResModelManager/ResModelManager/";
		r = send("GET", rmm + "ResModelChangeOperations/transaction/start", null, null, session);
		assertEquals(200, r.statusCode(), r.body());
		// The transaction start answers a bare JSON string, and asText yields the transaction id
		// used in the next two paths.
		String tId = JSON.readTree(r.body()).asText();
		r = send("POST", rmm + "ResModelChangeOperations/resource/" + tId, "application/json",
				"{\"resource\":{\"id\":\"test-printer\",\"name\":\"Printer\"}}", session);
		// Any 2xx status is accepted for adding the resource.
		assertTrue(r.statusCode() / 100 == 2, r.statusCode() + " " + r.body());
		// The commit is a DELETE on the transaction's commit path; only after it does the explorer
		// look the resource up.
		r = send("DELETE", rmm + "ResModelChangeOperations/transaction/" + tId + "/commit", null, null, session);
		assertEquals(204, r.statusCode(), r.body());
		r = send("GET", rmm + "ResModelExplorer/resource/test-printer", null, null, session);
		assertEquals(200, r.statusCode(), r.body());
		assertEquals("Printer", JSON.readTree(r.body()).get("name").asText(), r.body());
	}

	@Test
	void aSessionThatLoggedOffIsRefused() throws Exception
	{
		String[] session = restLogIn();
		// the templates are listed (204 while none is deployed) until the log-off
		assertEquals(2, send("GET", TEMPLATES, null, null, session).statusCode() / 100);
		HttpResponse<String> r = send("GET", "BelleRoREST/OrgModelManager/OrgModelManager/GlobalSecurityManager/logoff", null, null, session);
		assertEquals(204, r.statusCode(), r.body());
		r = send("GET", TEMPLATES, null, null, session);
		// Only a 200 is excluded; the error body must name the access control exception and the
		// invalid token.
		assertNotEquals(200, r.statusCode(), r.body());
		JsonNode error = JSON.readTree(r.body());
		assertEquals("de.bellero.adept2.base.service.ServiceAccessControlException", error.get("replacedExceptionClassName").asText(), r.body());
		assertEquals("The security token of the session is invalid.", error.get("message").asText());
	}

	@Test
	void everyExportedRestServiceServesItsOpenApiDocument() throws Exception
	{
		// For each type the document sits at BelleRoREST/type/type/openapi.json and has to carry
		// BelleRoREST/type as its title and at least one path.
		for (String type : new String[] { "OrgModelManager", "ProcessManager", "ExecutionManager", "WorklistManager", "RuntimeManager",
				"GlobalProvider", "ResModelManager" })
		{
			HttpResponse<String> r = send("GET", "BelleRoREST/" + type + "/" + type + "/openapi.json", null, null);
			assertEquals(200, r.statusCode(), type);
			JsonNode doc = JSON.readTree(r.body());
			assertEquals("BelleRoREST/" + type, doc.at("/info/title").asText(), r.body());
			assertTrue(doc.get("paths").size() > 0, type);
		}
		JsonNode pm = JSON.readTree(send("GET", "BelleRoREST/ProcessManager/ProcessManager/openapi.json", null, null).body());
		assertTrue(pm.get("paths").has("/TemplateManagerRest/TemplateRefIterator/template-reference"));

		// an operation's Javadoc link names the JavadocService's web app; the linked page and an image of the Javadoc
		// arrive as the build wrote them to the class path
		String link = pm.at("/paths/~1TemplateManagerRest~1TemplateRefIterator~1template-reference/get/externalDocs/url").asText();
		String javadoc = base + "BelleRoJavadoc/";
		assertTrue(link.startsWith(javadoc + "de/bellero/ilm/ws/rest/") && link.contains(".html#"), link);
		// The page is the link with the Javadoc base and the '#' fragment cut off; the fixed image
		// is fetched as the second file.
		for (String file : new String[] { link.substring(javadoc.length(), link.indexOf('#')), "resources/glass.png" })
		{
			HttpResponse<byte[]> r = HTTP.send(HttpRequest.newBuilder(URI.create(javadoc + file)).build(), BodyHandlers.ofByteArray());
			assertEquals(200, r.statusCode(), file);
			// The expected Content-Type prefix depends on the extension: image/png for the image,
			// text/html for the page.
			assertTrue(r.headers().firstValue("Content-Type").orElse("").startsWith(file.endsWith(".png") ? "image/png" : "text/html"), file);
			// The same relative path is read from the test class path, and the served bytes must
			// match it exactly.
			try (InputStream built = getClass().getClassLoader().getResourceAsStream(file))
			{
				assertArrayEquals(built.readAllBytes(), r.body(), file);
			}
		}
	}
}
