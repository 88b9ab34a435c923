/*
 * Runs a one-connection SMTP responder on a background thread and sends a mail to it through
 * EmailToolkit, capturing the address given in the MAIL command. The test passes when a
 * BounceAddress option makes the bounce address the envelope sender, instead of the From address.
 */
package de.bellero.adept2.base.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

/**
 * Sending a mail through a small SMTP server on the loopback interface.
 */
@SuppressWarnings("deprecation")
class EmailToolkitTest
{
	/**
	 * Answers one SMTP conversation and completes the result with the argument of its MAIL command.
	 */
	static void serveOneMail(ServerSocket server, CompletableFuture<String> mailFrom)
	{
		try (Socket socket = server.accept())
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
			Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.US_ASCII);
			out.write("220 test\r\n");
			out.flush();
			String line;
			while ((line = in.readLine()) != null)
			{
				// Commands are matched on an upper-cased copy so that case does not matter, while
				// the address is cut from the original line.
				String command = line.toUpperCase();
				if (command.startsWith("MAIL"))
				{
					mailFrom.complete(line.substring(line.indexOf(':') + 1).trim());
				}
				if (command.startsWith("DATA"))
				{
					out.write("354 go on\r\n");
					out.flush();
					// After the 354 reply, message lines are read up to the lone dot that ends
					// them. The code then falls through to the 250 below, which acknowledges the
					// message.
					while (!".".equals(in.readLine()))
					{
						// skip the message
					}
				}
				if (command.startsWith("QUIT"))
				{
					out.write("221 bye\r\n");
					out.flush();
					break;
				}
				// Every other command gets a plain 250, including the client's greeting and RCPT.
				out.write("250 OK\r\n");
				out.flush();
			}
		}
		catch (Exception e)
		{
			mailFrom.completeExceptionally(e);
		}
	}

	@Test
	void theBounceAddressIsTheEnvelopeSender() throws Exception
	{
		CompletableFuture<String> mailFrom = new CompletableFuture<>();
		// Port 0 lets the system pick a free port on the loopback address. The thread is a daemon,
		// so it cannot keep the JVM alive if the conversation never ends.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			Thread smtp = new Thread(() -> serveOneMail(server, mailFrom));
			smtp.setDaemon(true);
			smtp.start();

			EmailToolkit.sendMail("sender@example.org", new String[] { "receiver@example.org" }, null, null, "Order 42", "Shipped.",
				null, server.getInetAddress().getHostAddress(), server.getLocalPort(), null, null, false, false, false,
				Map.of("BounceAddress", "bounces@example.org"));
		}

		// get blocks until the server thread has seen a MAIL command or has failed.
		assertEquals("<bounces@example.org>", mailFrom.get());
	}
}
