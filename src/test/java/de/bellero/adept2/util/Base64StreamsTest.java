/*
 * Runs the Base64 helper in the ways the program does. Bytes go through an encoding stream and are
 * read back as one text line. That line is decoded with the static method, with a decoding output
 * stream and with a one-argument input stream. A serialisable list is encoded gzipped to a string
 * and decoded back to an equal object.
 */
package de.bellero.adept2.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Base64 as the program uses it: a report file read through an encoding stream into one line and written back through
 * a decoding stream (the JasperReports page), an object encoded gzipped and decoded (the client's security token).
 */
class Base64StreamsTest
{
	@Test
	void fileEncodedIntoOneLineIsWrittenBackAsItWas() throws IOException
	{
		// (byte)(i * 7) wraps modulo 256, and since 7 and 256 share no factor every byte value
		// appears. The 3000 bytes are 1000 groups of three, which gives 4000 Base64 characters and
		// no padding.
		byte[] report = new byte[3000];
		for (int i = 0; i < report.length; i++)
			report[i] = (byte) (i * 7);
		String line;
		// options 3 (ENCODE | GZIP) as the report page reads its file
		try (BufferedReader br = new BufferedReader(new InputStreamReader(new Base64.InputStream(new ByteArrayInputStream(report), 3),
				StandardCharsets.UTF_8)))
		{
			line = br.readLine();
			// A second readLine returning null shows the encoding put no line break into the
			// output.
			assertEquals(null, br.readLine());
		}
		assertArrayEquals(report, Base64.decode(line));

		ByteArrayOutputStream file = new ByteArrayOutputStream();
		try (OutputStream os = new Base64.OutputStream(file, 0))
		{
			byte[] enc = line.getBytes(StandardCharsets.UTF_8);
			// Writing 100 and then 3900 characters makes the decoding stream keep its state across
			// two write calls.
			os.write(enc, 0, 100);
			os.write(enc, 100, enc.length - 100);
		}
		assertArrayEquals(report, file.toByteArray());

		// The stream given no options decodes, as the assert shows, turning the ASCII text back
		// into the report bytes.
		try (InputStream in = new Base64.InputStream(new ByteArrayInputStream(line.getBytes(StandardCharsets.US_ASCII))))
		{
			assertArrayEquals(report, in.readAllBytes());
		}
	}

	@Test
	void gzippedObjectDecodesToItself() throws Exception
	{
		ArrayList<String> token = new ArrayList<>(Arrays.asList("agent", "x".repeat(500)));
		String enc = Base64.encodeObject(token, Base64.GZIP);
		// gzipped: far shorter than the serialised list
		assertEquals(true, enc.length() < 300);
		assertEquals(token, Base64.decodeToObject(enc));
	}
}
