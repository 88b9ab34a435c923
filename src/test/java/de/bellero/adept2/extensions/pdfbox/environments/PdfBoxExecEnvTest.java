/*
 * Runs PdfBoxExecEnv through the XPath execution harness with one URI input "pdf" and the outputs
 * a test asks for, then reads the results from the returned data context. One test writes a real
 * one-page PDF with PDFBox first; the other passes a plain text file under a .pdf name.
 */
package de.bellero.adept2.extensions.pdfbox.environments;

import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.conf;
import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.param;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.extensions.xpathsupport.environments.GenericXPathExecutionEnvironmentTest;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.SettableDataContext;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The PDF text activity: the text of the PDF behind the input URI is written to the text output; a file that is no PDF
 * is reported in the error outputs.
 */
class PdfBoxExecEnvTest
{
	/**
	 * Wraps the run so every test also asserts that the activity closed. That holds for the
	 * non-PDF case too, so an unreadable file is reported through the error outputs rather than by
	 * failing the activity.
	 */
	static SettableDataContext extract(URI pdf, ProcessModelParameter... out)
	{
		AtomicBoolean closed = new AtomicBoolean();
		SettableDataContext dc = GenericXPathExecutionEnvironmentTest.run(PdfBoxExecEnv::new, "de.bellero.pdf.PdfBox", "extractText",
				conf(), Map.of(param("pdf", AdeptDataType.URI, null), pdf), List.of(out), closed);
		assertTrue(closed.get());
		return dc;
	}

	@Test
	void writesTheTextOfThePdf(@TempDir Path dir) throws Exception
	{
		Path file = dir.resolve("letter.pdf");
		// Builds a one-page PDF holding the single line "Invoice 4711" in Helvetica 12, placed 72
		// points from the left and 700 from the bottom.
		try (PDDocument doc = new PDDocument())
		{
			PDPage page = new PDPage();
			doc.addPage(page);
			try (PDPageContentStream cs = new PDPageContentStream(doc, page))
			{
				cs.beginText();
				cs.setFont(PDType1Font.HELVETICA, 12);
				cs.newLineAtOffset(72, 700);
				cs.showText("Invoice 4711");
				cs.endText();
			}
			doc.save(file.toFile());
		}
		SettableDataContext dc = extract(file.toUri(), param("text", AdeptDataType.STRING, null));
		// The extracted text carries line breaks around the line, so it is trimmed before
		// comparing.
		assertEquals("Invoice 4711", dc.storedStringParameterValue("text").trim());
	}

	@Test
	void aFileThatIsNoPdfIsReportedInTheErrorOutputs(@TempDir Path dir) throws Exception
	{
		// The file ends in .pdf but holds plain text, so opening it as a PDF fails.
		Path file = Files.writeString(dir.resolve("letter.pdf"), "no PDF");
		SettableDataContext dc = extract(file.toUri(), param("text", AdeptDataType.STRING, null),
				param("errorCode", AdeptDataType.INTEGER, null), param("errorMessage", AdeptDataType.STRING, null));
		// The activity declares errorCode and errorMessage outputs, and the open failure is
		// written into them.
		assertEquals(PdfBoxExecEnv.ERR_CODE_OPEN_PDF_URI, dc.storedIntegerParameterValue("errorCode"));
		assertTrue(dc.storedStringParameterValue("errorMessage").startsWith("Cannot open PDF file from URL"));
	}
}
