/*
 * Checks that WSDLBundleCreator parses a WSDL document on construction and exposes its single
 * service, the service's port types and, per port type, the pairs of port name and SOAP address.
 * The read helper builds a creator from a WSDL location. One test reads the bundled quotes.wsdl
 * resource. The other writes a modified copy with a second service into a temporary directory and
 * expects construction to fail.
 */
package de.bellero.adept2.extensions.wssupport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.xml.XMLFormatException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reading a WSDL file for the web service import: its one service with the SOAP addresses of its ports by port type.
 */
class WSDLBundleCreatorTest
{
	static WSDLBundleCreator read(String wsdl) throws Exception
	{
		// Only the WSDL location is given; the other arguments are null and the flag is false.
		// Parsing happens here, which is why a bad file already throws from read.
		return new WSDLBundleCreator(null, null, null, null, null, wsdl, false);
	}

	@Test
	void readsTheServiceAndTheSoapPortsOfEachPortType() throws Exception
	{
		// getResource yields a URL, so toString gives the location form the creator is given.
		WSDLBundleCreator creator = read(WSDLBundleCreatorTest.class.getResource("quotes.wsdl").toString());
		assertEquals("QuoteService", creator.service.getName());
		assertEquals(List.of("QuotePortType"), List.copyOf(creator.service.getPortTypes()));
		// the port bound over plain HTTP has no SOAP address and is left out
		assertEquals(Set.of(new Pair<>("QuoteSoapPort", "http://localhost:8089/quotes")), creator.service.getPorts("QuotePortType"));
	}

	@Test
	void aFileWithTwoServicesIsRejected(@TempDir Path dir) throws Exception
	{
		// The second service reuses the existing SOAP binding and is spliced in before the closing
		// definitions tag, so the file differs from the resource only in its service count.
		String two = new String(WSDLBundleCreatorTest.class.getResourceAsStream("quotes.wsdl").readAllBytes(), "UTF-8").replace(
				"</definitions>", "<service name=\"OtherService\"><port name=\"P\" binding=\"tns:QuoteSoapBinding\">"
						+ "<soap:address location=\"http://localhost:8089/other\"/></port></service></definitions>");
		// The modified text cannot be served as a class-path resource, so it is written to the
		// temporary directory and passed as a file URI.
		Path file = Files.writeString(dir.resolve("two.wsdl"), two);
		assertThrows(XMLFormatException.class, () -> read(file.toUri().toString()));
	}
}
