/*
 * Keeps a map from activity reference to resume time in memory and mirrors it in one XML file. The
 * map is loaded once by the constructor, and every change rewrites the whole file from the map.
 * Public methods are synchronized, so reads, changes and the saves they trigger never interleave.
 * Read and write failures are only logged: the map stays usable even when the file cannot be read
 * or written.
 */
package de.bellero.adept2.core.automaticclient;

import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.xml1.model.processmodel.PMMarshaller;
import de.bellero.adept2.xml1.model.processmodel.PMUnmarshaller;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Persistence of the individual worklist item settings the automatic client could not store in the worklist: the
 * automatic resume times of activities. They are kept in the file <code>IWLISPersistence.xml</code> in the data
 * directory, each activity reference in the XML form of {@link PMMarshaller}.
 */
public class IWLISPersistence
{
	/**
	 * The name of the file in the data directory.
	 */
	public static final String FILE_NAME = "IWLISPersistence.xml";

	/**
	 * The element and attribute names are shared by load and save and fix the file layout: root
	 * element, entry elements with a resume time attribute, and each entry's child holding the
	 * marshalled reference.
	 */
	private static final String ROOT = "iwlis";

	private static final String ENTRY = "entry";

	private static final String EBP_IR = "ebpIR";

	private static final String RESUME_TIME = "resumeTime";

	private final ProcessModelFactory pmf;

	private final File file;

	private final Logger logger;

	/**
	 * LinkedHashMap keeps insertion order, so entries are written in the order first stored;
	 * lookup relies on equals and hashCode of EBPInstanceReference.
	 */
	private final Map<EBPInstanceReference, Long> resumeTimes = new LinkedHashMap<EBPInstanceReference, Long>();

	/**
	 * Loads the stored resume times.
	 * 
	 * @param pmf
	 *            the process model factory creating the activity references
	 * @param persistenceDataDir
	 *            the data directory
	 * @param logService
	 *            the log service of the owner
	 */
	public IWLISPersistence(ProcessModelFactory pmf, String persistenceDataDir, LogService logService)
	{
		this.pmf = pmf;
		this.file = new File(persistenceDataDir, FILE_NAME);
		this.logger = logService.getClassSpecificJulLogger(IWLISPersistence.class);
		// A failed load is only logged, so construction always succeeds; it may start with an
		// empty or partial map.
		load();
	}

	/**
	 * @param ebpIR
	 *            the activity
	 * @return the stored resume time of the activity, <code>null</code> if there is none
	 */
	public synchronized Long getResumeTime(EBPInstanceReference ebpIR)
	{
		return resumeTimes.get(ebpIR);
	}

	/**
	 * Stores the resume time of the activity.
	 * 
	 * @param ebpIR
	 *            the activity
	 * @param resumeTime
	 *            the time to resume the activity at
	 */
	public synchronized void storeResumeTime(EBPInstanceReference ebpIR, long resumeTime)
	{
		resumeTimes.put(ebpIR, Long.valueOf(resumeTime));
		// Saves on every put, even when the time is unchanged.
		save();
	}

	/**
	 * Deletes the resume time of the activity.
	 * 
	 * @param ebpIR
	 *            the activity
	 */
	public synchronized void deleteResumeTime(EBPInstanceReference ebpIR)
	{
		// The file is rewritten only when an entry was actually removed.
		if (resumeTimes.remove(ebpIR) != null)
		{
			save();
		}
	}

	private void load()
	{
		// A missing file is the normal first start and leaves the map empty without a warning.
		if (!file.isFile())
		{
			return;
		}
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Namespace awareness makes getLocalName return a value; the fallback to getNodeName
			// below covers nodes without one.
			dbf.setNamespaceAware(true);
			Document doc = dbf.newDocumentBuilder().parse(file);
			// getElementsByTagName matches entry elements at any depth below the root, not only
			// direct children.
			NodeList entries = doc.getDocumentElement().getElementsByTagName(ENTRY);
			for (int i = 0; i < entries.getLength(); i++)
			{
				Element entry = (Element) entries.item(i);
				Element ebpIRElement = null;
				for (Node child = entry.getFirstChild(); child != null; child = child.getNextSibling())
				{
					// If an entry has several matching children, the last one wins.
					if (child instanceof Element && EBP_IR.equals(child.getLocalName() != null ? child.getLocalName() : child.getNodeName()))
					{
						ebpIRElement = (Element) child;
					}
				}
				if (ebpIRElement != null)
				{
					EBPInstanceReference ebpIR = PMUnmarshaller.unmarshalEBPInstanceReference(pmf, ebpIRElement);
					// A missing or non-numeric resume time makes Long.valueOf throw; the catch
					// then stops the loop, and entries already read stay in the map.
					resumeTimes.put(ebpIR, Long.valueOf(entry.getAttribute(RESUME_TIME)));
				}
			}
		}
		catch (Exception e)
		{
			String msg = "Could not read the stored resume times from '%s'. They are lost.";
			logger.log(Level.WARNING, String.format(msg, file), e);
		}
	}

	private void save()
	{
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			Document doc = dbf.newDocumentBuilder().newDocument();
			Element root = doc.createElement(ROOT);
			doc.appendChild(root);
			for (Map.Entry<EBPInstanceReference, Long> resumeTime : resumeTimes.entrySet())
			{
				Element entry = doc.createElement(ENTRY);
				// The time is written in decimal, which Long.valueOf parses back on load.
				entry.setAttribute(RESUME_TIME, resumeTime.getValue().toString());
				Element ebpIR = doc.createElement(EBP_IR);
				PMMarshaller.marshalEBPInstanceReference(resumeTime.getKey(), ebpIR, root);
				entry.appendChild(ebpIR);
				root.appendChild(entry);
			}

			File dir = file.getParentFile();
			// The parent directory is created on demand; a failure is thrown into the catch below,
			// so nothing is written.
			if (dir != null && !dir.isDirectory() && !dir.mkdirs())
			{
				throw new IllegalStateException(String.format("Cannot create the data directory '%s'.", dir));
			}
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// The existing file is overwritten in place with the full current map.
			transformer.transform(new DOMSource(doc), new StreamResult(file));
		}
		catch (Exception e)
		{
			// The map keeps the change even when saving fails, so memory and file differ until the
			// next successful save.
			String msg = "Could not store the resume times in '%s'.";
			logger.log(Level.SEVERE, String.format(msg, file), e);
		}
	}
}
