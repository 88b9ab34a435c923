/*
 * Runs the formatting mail component through the shared execution harness in three ways. The first
 * test starts a minimal SMTP server on a loopback socket on another thread; the activity sends to
 * its port, and a future hands back what the server recorded. The failure test builds the mail
 * service, registry and session from reflection proxies, so no network is used. The check tests
 * share a verdict helper that builds a check for a fixed two-input activity, and only the format
 * style and body change between cases.
 */
package de.bellero.adept2.extensions.mailsupport.environments;

import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.activity;
import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.check;
import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.conf;
import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.manager;
import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.param;
import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.params;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.core.checks.processmodel.activity.ExecutableComponentCheck;
import de.bellero.adept2.core.mailservice.MailService;
import de.bellero.adept2.extensions.exesupport.environments.GenericExeExecutionEnvironmentTest;
import de.bellero.adept2.extensions.mailsupport.checks.FormattingMailComponentCheck;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.util.types.Pair;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

/**
 * The formatting mail activity: sender, recipient, subject and body are formatted with the input values and the mail
 * is handed to the configured SMTP server; the check tries the format on test values.
 */
class FormattingMailComponentTest
{
	/** Accepts one SMTP session on the socket and returns its envelope and message as the server saw them. */
	static String receiveOneMail(ServerSocket server) throws Exception
	{
		// Collects only the MAIL and RCPT command lines and the message lines, each ended with
		// '\n', so the test can search them. The greeting, EHLO and QUIT traffic is not recorded.
		StringBuilder seen = new StringBuilder();
		try (Socket s = server.accept();
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
				PrintWriter out = new PrintWriter(s.getOutputStream(), true))
		{
			// The client waits for the 220 greeting before it sends EHLO. The PrintWriter's
			// auto-flush only acts on println, printf and format, so every print here needs an
			// explicit flush.
			out.print("220 localhost test\r\n");
			out.flush();
			// The loop ends on QUIT, or when the client closes the connection and readLine returns
			// null.
			for (String line; (line = in.readLine()) != null;)
			{
				// Commands are matched in upper case so lower-case verbs are accepted, while the
				// recorded line keeps the client's own spelling.
				String cmd = line.toUpperCase();
				if (cmd.startsWith("EHLO") || cmd.startsWith("HELO"))
					out.print("250 localhost\r\n");
				else if (cmd.startsWith("MAIL") || cmd.startsWith("RCPT"))
				{
					seen.append(line).append('\n');
					out.print("250 OK\r\n");
				}
				else if (cmd.equals("DATA"))
				{
					out.print("354 go ahead\r\n");
					out.flush();
					// Reads header and body lines until the lone "." that ends the message, so
					// both the Subject header and the body text end up in seen.
					for (String data; !(data = in.readLine()).equals(".");)
						seen.append(data).append('\n');
					out.print("250 queued\r\n");
				}
				else if (cmd.equals("QUIT"))
				{
					out.print("221 bye\r\n");
					out.flush();
					// Leaving the loop lets try-with-resources close the socket after the 221
					// reply has been flushed, and the method then returns what it recorded.
					break;
				}
				else
					out.print("250 OK\r\n");
				// Every reply must be flushed before the next readLine, or the client and this
				// loop would wait on each other.
				out.flush();
			}
		}
		return seen.toString();
	}

	@Test
	void sendsTheFormattedMailToTheSmtpServer() throws Exception
	{
		// Port 0 lets the system pick a free port, which is passed to the activity as
		// MailSMTPPort. The backlog of 1 and the loopback address are enough for the single
		// connection.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			// The server blocks in accept on a pool thread so the activity can connect from the
			// test thread. Checked exceptions are wrapped because the supplier cannot throw them.
			CompletableFuture<String> mail = CompletableFuture.supplyAsync(() -> {
				try
				{
					return receiveOneMail(server);
				}
				catch (Exception e)
				{
					throw new IllegalStateException(e);
				}
			});
			Map<ProcessModelParameter, Serializable> in = new LinkedHashMap<>();
			// ArgumentIndex ties each input to a format argument: 12345L becomes %1$ and "faust"
			// becomes %2$. With %1$,d and the de_DE locale, 12345 prints as "12.345".
			in.put(param("amount", AdeptDataType.INTEGER, conf("ArgumentIndex", "1")), 12345L);
			in.put(param("name", AdeptDataType.STRING, conf("ArgumentIndex", "2")), "faust");
			AtomicBoolean closed = new AtomicBoolean();
			GenericExeExecutionEnvironmentTest.run(FormattingMailComponent::new, FormattingMailComponent.EC_NAME, "send",
					conf("FormatStyle", "java.util.Formatter", "FormatLocale", "de_DE", "MailSMTPHostname", "localhost", "MailSMTPPort",
							String.valueOf(server.getLocalPort()), "MailFrom", "office@example.org", "MailTo", "%2$s@example.org",
							"MailSubject", "Invoice for %2$s", "MailBody", "Please pay %1$,d EUR.", "MailErrorRetries", "0"),
					in, List.of(), closed, null);
			// The activity closed normally, so the mail was accepted without an error.
			assertTrue(closed.get());
			// Waits at most 60 seconds; the future only completes after QUIT or a closed
			// connection.
			String seen = mail.get(60, TimeUnit.SECONDS);
			assertTrue(seen.contains("RCPT TO:<faust@example.org>"), seen);
			assertTrue(seen.contains("Subject: Invoice for faust"), seen);
			assertTrue(seen.contains("Please pay 12.345 EUR."), seen);
			// Exactly one MAIL FROM line means the mail went out once, with the configured sender.
			assertEquals(1, seen.lines().filter(l -> l.startsWith("MAIL FROM:<office@example.org>")).count(), seen);
		}
	}

	/** A recipient the mail service rejects for good, without retries left, fails the activity instead of closing it. */
	@Test
	void permanentSendErrorOfTheMailServiceFailsTheActivity()
	{
		// Whatever method is called, the proxy returns the same map: the recipient mapped to a
		// pair of a "550 no such user" exception and false.
		MailService ms = (MailService) Proxy.newProxyInstance(MailService.class.getClassLoader(), new Class<?>[] { MailService.class },
				(p, m, a) -> Map.of("faust@example.org", new Pair<Throwable, Boolean>(new Exception("550 no such user"), false)));
		// Every registry call returns the mail service proxy, so any lookup the component makes
		// finds it.
		Registry registry = (Registry) Proxy.newProxyInstance(Registry.class.getClassLoader(), new Class<?>[] { Registry.class },
				(p, m, a) -> ms);
		// Every session factory call returns null.
		ClientSessionFactory session = (ClientSessionFactory) Proxy.newProxyInstance(ClientSessionFactory.class.getClassLoader(),
				new Class<?>[] { ClientSessionFactory.class }, (p, m, a) -> null);
		AtomicBoolean closed = new AtomicBoolean();
		assertThrows(ApplicationFailedException.class,
				() -> GenericExeExecutionEnvironmentTest.run(ai -> new FormattingMailComponentViaMailService(ai, registry),
						FormattingMailComponentViaMailService.EC_NAME, "send",
						conf("FormatStyle", "java.util.Formatter", "MailFrom", "office@example.org", "MailTo", "faust@example.org",
								"MailSubject", "Invoice", "MailBody", "Please pay.", "MailErrorRetries", "0"),
						new LinkedHashMap<>(), List.of(), closed, null, session, null));
		// The failure must leave the activity unclosed.
		assertFalse(closed.get());
	}

	/**
	 * Runs the check on a "send" activity with two inputs, an INTEGER at argument 1 and a STRING
	 * at argument 2, against the given format style and body. It asserts that the check's outcome
	 * equals expectedOK.
	 */
	static void verdict(String style, String body, boolean expectedOK) throws Exception
	{
		ExecutableComponentCheck check = manager(m -> new FormattingMailComponentCheck(null, m)).getCheck(FormattingMailComponent.EC_NAME);
		check(check, activity(FormattingMailComponent.EC_NAME, "send", "NullContext",
				conf("FormatStyle", style, "FormatLocale", "de_DE", "MailSMTPHostname", "localhost", "MailFrom", "office@example.org",
						"MailTo", "%2$s@example.org", "MailSubject", "Invoice for %2$s", "MailBody", body),
				params(param("amount", AdeptDataType.INTEGER, conf("ArgumentIndex", "1")),
						param("name", AdeptDataType.STRING, conf("ArgumentIndex", "2"))), params()), expectedOK);
	}

	@Test
	void checkWantsTextsThatCanBeFormattedWithTheInputs() throws Exception
	{
		verdict("java.util.Formatter", "Please pay %1$,d EUR.", true);
		// Only two inputs exist, so %3$s refers to an argument that can never be supplied, and the
		// check must fail.
		verdict("java.util.Formatter", "Please pay %1$,d EUR %3$s.", false);
	}

	/** An unknown format style is reported and the rest of the check still runs. */
	@Test
	void unknownFormatStyleIsReportedInsteadOfEndingTheCheck() throws Exception
	{
		// Same valid body as the passing case, so the failure can only come from the style
		// "printf".
		verdict("printf", "Please pay %1$,d EUR.", false);
	}
}
