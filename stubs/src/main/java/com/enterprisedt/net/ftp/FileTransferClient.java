// Stand-in for the edtFTPj FTP client (com.enterprisedt.net.ftp.FileTransferClient), whose version 2 Maven Central does not serve: a small FTP client (RFC 959, passive mode, binary transfer).
package com.enterprisedt.net.ftp;

import java.io.BufferedReader;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Connects to an FTP server with user name and password and uploads files in binary mode over passive data
 * connections.
 */
public class FileTransferClient
{
	private static final Pattern PASV = Pattern.compile("(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+)");

	private String userName;
	private String password;
	private String remoteHost;
	private int remotePort = 21;
	private int timeout = 60000;
	private Socket control;
	private BufferedReader in;
	private Writer out;

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public void setRemoteHost(String remoteHost)
	{
		this.remoteHost = remoteHost;
	}

	public void setRemotePort(int remotePort)
	{
		this.remotePort = remotePort;
	}

	/**
	 * Opens the control connection, logs in and switches to binary mode.
	 *
	 * @throws IOException If the server cannot be reached or refuses the login.
	 */
	public void connect() throws IOException
	{
		control = new Socket();
		control.connect(new InetSocketAddress(remoteHost, remotePort), timeout);
		control.setSoTimeout(timeout);
		in = new BufferedReader(new InputStreamReader(control.getInputStream(), StandardCharsets.UTF_8));
		out = new OutputStreamWriter(control.getOutputStream(), StandardCharsets.UTF_8);
		try {
			expect(readReply(), 2);
			String reply = command("USER " + userName);
			if (reply.startsWith("3"))
				reply = command("PASS " + (password == null ? "" : password));
			expect(reply, 2);
			expect(command("TYPE I"), 2);
		}
		catch (IOException e) {
			closeQuietly();
			throw e;
		}
	}

	/**
	 * Starts the upload of a file. Closing the returned stream ends the transfer and waits for the server's
	 * confirmation.
	 *
	 * @throws IOException If the server refuses the transfer.
	 */
	public OutputStream uploadStream(String remoteFile) throws IOException
	{
		if (control == null)
			throw new IOException("Not connected to an FTP server.");
		String reply = command("PASV");
		expect(reply, 2);
		Matcher m = PASV.matcher(reply.substring(3));
		if (!m.find())
			throw new IOException("Unexpected reply to PASV: " + reply);
		String host = m.group(1) + "." + m.group(2) + "." + m.group(3) + "." + m.group(4);
		int port = Integer.parseInt(m.group(5)) * 256 + Integer.parseInt(m.group(6));
		Socket data = new Socket();
		data.connect(new InetSocketAddress(host, port), timeout);
		reply = command("STOR " + remoteFile);
		if (!reply.startsWith("1")) {
			data.close();
			expect(reply, 1);
		}
		return new FilterOutputStream(data.getOutputStream())
		{
			private boolean closed;

			@Override
			public void write(byte[] b, int off, int len) throws IOException
			{
				out.write(b, off, len);
			}

			@Override
			public void close() throws IOException
			{
				if (closed)
					return;
				closed = true;
				try {
					super.close();
				}
				finally {
					data.close();
				}
				expect(readReply(), 2);
			}
		};
	}

	/** Logs out and closes the control connection. */
	public void disconnect() throws IOException
	{
		if (control == null)
			return;
		try {
			command("QUIT");
		}
		finally {
			closeQuietly();
		}
	}

	private void closeQuietly()
	{
		try {
			if (control != null)
				control.close();
		}
		catch (IOException e) {
			// nothing left to close
		}
		control = null;
	}

	private String command(String line) throws IOException
	{
		out.write(line + "\r\n");
		out.flush();
		return readReply();
	}

	/** Reads a reply, also a multi-line one ("123-..." up to "123 ..."). */
	private String readReply() throws IOException
	{
		String line = in.readLine();
		if (line == null || line.length() < 3)
			throw new IOException("The FTP server closed the connection.");
		if (line.length() > 3 && line.charAt(3) == '-') {
			String end = line.substring(0, 3) + " ";
			String next;
			do {
				next = in.readLine();
				if (next == null)
					throw new IOException("The FTP server closed the connection.");
			}
			while (!next.startsWith(end));
		}
		return line;
	}

	private static void expect(String reply, int firstDigit) throws IOException
	{
		// Any unexpected reply surfaces here as a plain IOException, whereas edtFTPj reports error
		// replies from the server as its own FTPException.
		if (reply.charAt(0) != (char) ('0' + firstDigit))
			throw new IOException("FTP server replied: " + reply);
	}
}
