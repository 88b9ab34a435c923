/*
 * Drives a full office round trip through the desktop client. The test builds one template: a
 * create activity, then six pairs of edit and show activities, all on one document data element.
 * It starts an instance and launches the client on another thread with a scripted run of worklist
 * presses. Before each Finish the script waits for a marker file in the temp directory, which
 * keeps the two threads in step: the test finds the office the client opened, checks or changes
 * its document, and then creates the marker. After each Finish the test waits on the server for
 * the node to complete and reads the stored document back.
 */
package de.bellero.adept2.app;

import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.conf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.runtimemanager.defaultimplementation.OfficeActivitiesRunTest;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.testsupport.TestPlatform;
import de.bellero.adept2.testsupport.TestTemplates;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import com.sun.star.bridge.UnoUrlResolver;
import com.sun.star.comp.helper.Bootstrap;
import com.sun.star.connection.NoConnectException;
import com.sun.star.container.XEnumeration;
import com.sun.star.frame.XDesktop;
import com.sun.star.frame.XModel;
import com.sun.star.frame.XStorable;
import com.sun.star.text.XText;
import com.sun.star.text.XTextDocument;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;
import com.sun.star.util.XModifiable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The office activities of the client behind its licence check, on this machine's LibreOffice (skipped without one),
 * run by {@link ClientLauncher}: 'meier' starts each in the client's worklist, which opens its document in a window of
 * the office, and once the test has seen it there he finishes it in the worklist, which stores and closes it. The
 * letter made from a template is stored in the instance; then, several times in a row, the test changes the letter
 * opened for editing through the office's UNO connection, and the changed letter is stored; it is then shown
 * read-only. No Finish shows an error dialogue or logs an SWTException. Needs a display (xvfb-run).
 */
class OfficeClientTest
{
	@TempDir
	Path dir;

	@Test
	void meierCreatesALetterFromATemplateEditsItAndIsShownIt() throws Exception
	{
		// Home of the office installation, given to every activity's configuration as Path.
		String office = OfficeActivitiesRunTest.officeHome();
		// An ODF text template holding only the greeting; the create activity must turn it into a
		// plain text document that keeps this text.
		Path template = Files.write(dir.resolve("letter.ott"),
				OfficeActivitiesRunTest.odt("application/vnd.oasis.opendocument.text-template", "Dear customer,"));
		TestPlatform server = ClientLauncher.startServer(dir);
		try
		{
			AdministrationService admin = TestTemplates.logIn(server);
			ChangeableTemplate t = OfficeActivitiesRunTest.template(admin, "letter");
			// ID of the one document data element: create passes it as the last argument, each
			// edit in both places, and each show as the first, with -1 in the other place.
			int letter = OfficeActivitiesRunTest.document(admin, t, "letter");
			String component = "de.bellero.openoffice.Integrator";
			Node create = OfficeActivitiesRunTest.officeNode(admin, t, "create letter", component, "createDocumentFromTemplate",
					conf("Path", office, "OpenOffice.NewDocumentTemplateURI", template.toUri().toString()), -1, letter);
			// each Finish takes an activity's AWT frame down in the client: several in a row
			int rounds = 6;
			List<Node> edits = new ArrayList<>();
			List<Node> shows = new ArrayList<>();
			// The order in which the client walks the worklist: create first, then edit i and show
			// i for i = 1 to 6, so 13 entries.
			List<String> names = new ArrayList<>(List.of("create letter"));
			for (int i = 1; i <= rounds; i++)
			{
				edits.add(OfficeActivitiesRunTest.officeNode(admin, t, "edit letter " + i, component, "editDocument", conf("Path", office), letter, letter));
				shows.add(OfficeActivitiesRunTest.officeNode(admin, t, "show letter " + i, component, "showDocument", conf("Path", office), letter, -1));
				names.addAll(List.of("edit letter " + i, "show letter " + i));
			}
			// The instance starts only after every node is in the template, so all 13 activities
			// are part of it.
			UUID instanceID = OfficeActivitiesRunTest.start(admin, t);

			// in the client's worklist (its navigator's link) meier starts each activity, and finishes it once the test has
			// seen its document in the office
			StringBuilder presses = new StringBuilder();
			// For each activity the script opens the worklist link, selects the activity's row,
			// presses Start, waits until the marker file named after the activity exists, then
			// opens the worklist again and presses Finish.
			String worklist = "link:!Link.PendingTasksWithItems!|";
			for (String name : names)
			{
				presses.append(worklist).append(name).append("|!StartTooltip!|await:").append(dir.resolve(name)).append('|').append(worklist)
						.append("!FinishTooltip!|");
			}
			// The last await keeps the client running until the test has made all its checks and
			// created 'done'.
			presses.append("await:").append(dir.resolve("done"));
			// ClientLauncher.open blocks until the script has run and then returns the collected
			// texts, so it runs on another thread while this thread watches the offices and
			// creates the markers.
			CompletableFuture<List<String>> client = CompletableFuture.supplyAsync(() ->
			{
				try
				{
					return ClientLauncher.open(dir, ClientLauncher.port(server), "client", "direct:meier:1:secret", null, presses.toString(),
							"view:de.bellero.adept2.app.client.WorkspaceNavigatorView");
				}
				catch (Exception e)
				{
					// Wrapped unchecked because a supplier cannot throw checked exceptions;
					// client.get() later rethrows it wrapped in an ExecutionException.
					throw new IllegalStateException(e);
				}
			});
			// Accept strings of offices already returned, so each call of document only returns an
			// office started after the previous one.
			Set<String> offices = new HashSet<>();

			// The create activity's office is only awaited, so its marker is not created before
			// the activity has its document open.
			document(offices, client);
			Files.createFile(dir.resolve("create letter"));
			// The marker lets the client press Finish; await blocks until the node is completed on
			// the server, so the document read next is the one that Finish stored.
			OfficeActivitiesRunTest.await(admin, instanceID, create, NodeState.NS_COMPLETED);
			byte[] stored = OfficeActivitiesRunTest.document(admin, instanceID, letter);
			// a text document (not a template) with the template's text
			assertEquals("application/vnd.oasis.opendocument.text", OfficeActivitiesRunTest.entry(stored, "mimetype"));
			// Removing every XML tag leaves only the text content, so the greeting is found even
			// when the office splits it across spans.
			assertTrue(OfficeActivitiesRunTest.entry(stored, "content.xml").replaceAll("<[^>]*>", "").contains("Dear customer,"));

			// Grows by one sentence per round, and every stored edit must contain all of it; after
			// round 2 it ends with ' Invoice 4711 is paid. Invoice 4712 is paid.'
			String letterText = "Dear customer,";
			for (int i = 0; i < rounds; i++)
			{
				XModel edited = document(offices, client);
				XText text = UnoRuntime.queryInterface(XTextDocument.class, edited).getText();
				String paid = " Invoice " + (4711 + i) + " is paid.";
				// Inserts at the end of the body through UNO; absorb false means the end range's
				// content is not replaced.
				text.insertString(text.getEnd(), paid, false);
				letterText += paid;
				// Marker and node names count from 1, while i counts from 0.
				Files.createFile(dir.resolve("edit letter " + (i + 1)));
				OfficeActivitiesRunTest.await(admin, instanceID, edits.get(i), NodeState.NS_COMPLETED);
				assertTrue(OfficeActivitiesRunTest.entry(OfficeActivitiesRunTest.document(admin, instanceID, letter), "content.xml")
						.replaceAll("<[^>]*>", "").contains(letterText));

				XModel shown = document(offices, client);
				// The show activity's document must be read-only, and its whole text must equal
				// the accumulated letter, not merely contain it.
				assertTrue(UnoRuntime.queryInterface(XStorable.class, shown).isReadonly());
				assertEquals(letterText, UnoRuntime.queryInterface(XTextDocument.class, shown).getText().getString());
				Files.createFile(dir.resolve("show letter " + (i + 1)));
				OfficeActivitiesRunTest.await(admin, instanceID, shows.get(i), NodeState.NS_COMPLETED);
			}
			Files.createFile(dir.resolve("done"));

			List<String> texts = client.get();
			// A text ending in FailMsg! marks a failed step, and the press of the final await
			// shows that the client got through the whole script.
			assertFalse(texts.stream().anyMatch(s -> s.endsWith("FailMsg!")), texts.toString());
			assertTrue(texts.contains("pressed:await:" + dir.resolve("done")), texts.toString());
			// no Finish's error dialogue over the worklist, no SWTException of taking an activity's page down
			assertFalse(texts.contains("Problem Occurred") || texts.contains("Multiple problems have occurred"), texts.toString());
			String console = ClientLauncher.read(ClientLauncher.BASE.resolve("target/client-windows/client/console.log"));
			assertFalse(console.contains("SWTException"), console);
		}
		finally
		{
			// Runs even when a check fails, so no server outlives the test.
			server.terminate();
		}
	}

	/**
	 * Connects to the office that the client started for its activity (the process below this JVM whose command line
	 * accepts UNO connections, one not connected before) and returns its document, once the activity listens to its
	 * changes: its modify listener sets it back to unmodified.
	 */
	private XModel document(Set<String> offices, CompletableFuture<?> client) throws Exception
	{
		// Gives up after 240 seconds, or as soon as the client's future is done, because no
		// further office can appear after that.
		long end = System.currentTimeMillis() + 240000;
		// A local UNO context, used only to create the URL resolver.
		XComponentContext local = Bootstrap.createInitialComponentContext((Map<String, Object>) null);
		while (System.currentTimeMillis() < end && !client.isDone())
		{
			// Each pass scans all descendant processes, because the office is started by the
			// client, which itself runs below this JVM.
			for (ProcessHandle p : ProcessHandle.current().descendants().toList())
			{
				// The value after --accept is the office's connection description, which is put
				// unchanged into a uno: URL; processes without it, or ones already returned, are
				// skipped.
				String accept = Arrays.stream(p.info().arguments().orElse(new String[0])).filter(a -> a.startsWith("--accept="))
						.map(a -> a.substring("--accept=".length())).findFirst().orElse(null);
				if (accept == null || offices.contains(accept))
				{
					continue;
				}
				XDesktop desktop;
				try
				{
					// resolve throws NoConnectException until the office has opened its
					// connection; that office is then tried again on the next outer pass.
					XComponentContext context = UnoRuntime.queryInterface(XComponentContext.class,
							UnoUrlResolver.create(local).resolve("uno:" + accept + "StarOffice.ComponentContext"));
					desktop = UnoRuntime.queryInterface(XDesktop.class,
							context.getServiceManager().createInstanceWithContext("com.sun.star.frame.Desktop", context));
				}
				catch (NoConnectException e)
				{
					// the office does not accept yet
					continue;
				}
				// Polls this office's desktop every 200 ms. It leaves only by returning, by
				// timeout or by the client's end, so it never moves on to another office.
				while (System.currentTimeMillis() < end && !client.isDone())
				{
					XEnumeration documents = desktop.getComponents().createEnumeration();
					// Only the first component of the desktop is examined.
					XModel model = documents.hasMoreElements() ? UnoRuntime.queryInterface(XModel.class, documents.nextElement()) : null;
					if (model != null)
					{
						// a change, which the activity's modify listener takes back at once when it listens
						XModifiable modifiable = UnoRuntime.queryInterface(XModifiable.class, model);
						// Setting false and then true makes a change. If the flag reads false
						// straight after, the activity's modify listener has reset it, which shows
						// the activity is listening to the document.
						modifiable.setModified(false);
						modifiable.setModified(true);
						if (!modifiable.isModified())
						{
							// Recorded so that later calls skip this office.
							offices.add(accept);
							return model;
						}
					}
					Thread.sleep(200);
				}
			}
			Thread.sleep(200);
		}
		// Shows the client's collected texts when the client ended first, otherwise the timeout.
		throw new AssertionError("no document in an office of the client: " + (client.isDone() ? client.get() : "timed out"));
	}
}
