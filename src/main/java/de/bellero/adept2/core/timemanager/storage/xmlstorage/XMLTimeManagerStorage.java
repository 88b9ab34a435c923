/*
 * Persists custom calendars, named schedule rules, in one XML file inside a configured data
 * directory. The whole file is read lazily on first access and cached as a map from ID to
 * Schedule. Each store or remove copies that map, changes the copy, rewrites the complete file
 * from it and only then replaces the cache. Reading builds each Schedule by parsing the element's
 * text with ScheduleParser, and writing stores each schedule's rule text, so rule text is what
 * survives a round trip.
 */
package de.bellero.adept2.core.timemanager.storage.xmlstorage;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.core.timemanager.ScheduleResolutionException;
import de.bellero.adept2.core.timemanager.storage.TimeManagerStorage;
import de.bellero.adept2.model.processmodel.timemodel.schedules.lang.ScheduleParser;
import de.bellero.adept2.model.processmodel.timemodel.schedules.lang.expression.CalendarExpression;
import de.bellero.adept2.model.timemodel.Schedule;
import de.bellero.adept2.model.timemodel.TimeModelFactory;
import de.bellero.adept2.model.timemodel.defaultimplementation.DefaultSchedule;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.xml.XMLFormatException;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.configuration2.Configuration;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLTimeManagerStorage implements TimeManagerStorage {

	/**
	 * Configuration key naming the data directory; construction fails when it is absent.
	 */
	public static final String		CONFIGURATION_DATA_DIR			= "StorageDataDir";
	/**
	 * A file name rather than a configuration key: the calendars file lives directly under the
	 * data directory with this name.
	 */
	public static final String		CONFIGURATION_FILE				= "customCalendars.config";

	private String					dataDirName;
	private Logger					logger							= LoggerTools.getLogger(this);
	private File					dataDir;

	private TimeModelFactory		factory;

	/**
	 * Null until first loaded; afterwards it holds the state last read or successfully written.
	 */
	private Map<String, Schedule>	customCalendars;

	/**
	 * Initialization of the storage for XML files.
	 * 
	 * @param configuration
	 *            Configuration of where to store the data
	 * @throws ConfigurationException
	 *             if the data directory is not set in the configuration
	 */
	public XMLTimeManagerStorage(Configuration configuration, TimeModelFactory factory) throws ConfigurationException {
		this.factory = factory;

		// read storage folder from configuration - if neccessary, create the given dir
		this.dataDirName = configuration.getString(XMLTimeManagerStorage.CONFIGURATION_DATA_DIR);
		if (this.dataDirName == null) {
			String message = String.format("The required configuration value '%s' is not set.",
					XMLTimeManagerStorage.CONFIGURATION_DATA_DIR);
			this.logger.severe(message);
			throw new ConfigurationException(message);
		}

		this.dataDir = new File(this.dataDirName);
		// mkdir creates only the last directory level, so the parent must already exist; if it
		// fails, only an error is logged and construction still succeeds.
		if (!this.dataDir.exists()) {
			this.logger.warning(String.format("Data dir '%s' does not exist. Creating it.", this.dataDir));

			boolean success = this.dataDir.mkdir();
			if (!success) {
				String msg = String.format("The directory %s could not be created!", this.dataDir.getAbsolutePath());
				this.logger.severe(msg);
			}
		}

	}

	@Override
	public Map<String, Schedule> getAllCustomCalendars() throws DataSourceException {
		// The first call reads the file; later calls return the cache even if the file has since
		// changed on disk.
		if (customCalendars == null) {

			this.customCalendars = internalGetReadCustomCalendars();

		}
		// Callers get a read-only view; changes go through storeCustomCalendar or
		// removeCustomCalendar.
		return Collections.unmodifiableMap(this.customCalendars);
	}

	private Map<String, Schedule> internalGetReadCustomCalendars() throws DataSourceException {
		try {
			File customCalendarFile = getCustomCalendarFile();

			if (customCalendarFile.exists()) {
				return readCustomCalendarsFromFile(customCalendarFile);
			}
			// A missing file means no calendars yet, not an error.
			return Collections.emptyMap();
		}
		catch (FileNotFoundException e) {
			String message = String.format("Exception while reading custom calendar file.");
			logger.log(Level.SEVERE, message, e);
			throw new DataSourceException(message, e);
		}
		catch (XMLFormatException e) {
			String message = String.format("Exception while reading custom calendar file.");
			logger.log(Level.SEVERE, message, e);
			throw new DataSourceException(message, e);
		}
		catch (IOException e) {
			String message = String.format("Exception while reading custom calendar file.");
			logger.log(Level.SEVERE, message, e);
			throw new DataSourceException(message, e);
		}
	}

	private Map<String, Schedule> readCustomCalendarsFromFile(File file)
			throws FileNotFoundException, XMLFormatException, IOException {

		Document document = XMLHelperTools.getDocumentFromFile(file, null, null);
		return getCustomCalendarsFromFile(document);
	}

	private Map<String, Schedule> getCustomCalendarsFromFile(Document document) {
		Element root = document.getDocumentElement();
		return getCustomCalendarsFromFile(this.factory, root);
	}

	private Map<String, Schedule> getCustomCalendarsFromFile(TimeModelFactory factory, Element root) {

		// <CustomCalendars>
		// <CustomCalendar id="id">rule</CustomCalendar>
		// </CustomCalendars>

		NodeList nodeList = root.getElementsByTagName("CustomCalendar");
		Map<String, Schedule> result = new HashMap<>();
		// getElementsByTagName matches CustomCalendar elements at any depth below the root, in
		// document order, so with a duplicate id the later element overwrites the earlier one in
		// result.
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node item = nodeList.item(i);
			Element element = XMLHelperTools.getElement(item);

			String id = element.getAttribute("id");

			// A rule that fails to parse yields null here, which is still stored under its id
			// rather than skipped.
			Schedule schedule = getCustomCalendar(factory, element);

			result.put(id, schedule);
		}
		return result;
	}

	private Schedule getCustomCalendar(TimeModelFactory factory, Element element) {
		String schedule = element.getTextContent();
		try {
			CalendarExpression calendarExpression = ScheduleParser.parse(schedule);
			// The raw text is kept as the rule next to the parsed expression; e.g. a calendar
			// written with rule R is read back as a schedule whose rule is R.
			return new DefaultSchedule(schedule, null, calendarExpression);
		}
		catch (ScheduleResolutionException e) {
			logger.log(Level.SEVERE, "An error occurred", e);
			return null;
		}
	}

	@Override
	public void storeCustomCalendar(String id, Schedule calendar) throws DataSourceException {
		// Copies because getAllCustomCalendars returns an unmodifiable view, and so the cache
		// stays untouched if writing fails; an existing id has its schedule replaced.
		Map<String, Schedule> allCustomCalendars = new HashMap<>(getAllCustomCalendars());
		allCustomCalendars.put(id, calendar);
		updateCustomCalendars(allCustomCalendars);
	}

	private void updateCustomCalendars(Map<String, Schedule> allCustomCalendars) throws DataSourceException {
		try {
			File file = getCustomCalendarFile();
			if (!file.exists()) {
				// The file is rewritten in full afterwards; this only ensures it exists before
				// writing.
				file.createNewFile();
			}
			writeCustomCalendarsToFile(file, allCustomCalendars);
		}
		catch (IOException e) {
			String message = String.format("Exception while reading custom calendar file.");
			logger.log(Level.SEVERE, message, e);
			throw new DataSourceException(message, e);
		}
		catch (XMLFormatException e) {
			String message = String.format("Exception while reading custom calendar file.");
			logger.log(Level.SEVERE, message, e);
			throw new DataSourceException(message, e);
		}
		// Reached only when the write succeeded, so the cache does not pick up changes that failed
		// to reach disk.
		this.customCalendars = allCustomCalendars;
	}

	private void writeCustomCalendarsToFile(File file, Map<String, Schedule> allCustomCalendars)
			throws IOException, XMLFormatException {
		Document document = XMLHelperTools.createDocument();
		writeCustomCalendarsFromFile(document, allCustomCalendars);
		XMLHelperTools.writeDocumentToFile(document, file, null);
	}

	private void writeCustomCalendarsFromFile(Document document, Map<String, Schedule> allCustomCalendars) {
		Element root = document.createElement("CustomCalendars");
		writeCustomCalendarsFromFile(root, allCustomCalendars);
		document.appendChild(root);
	}

	private void writeCustomCalendarsFromFile(Element root, Map<String, Schedule> allCustomCalendars) {
		for (Map.Entry<String, Schedule> s : allCustomCalendars.entrySet()) {
			Element element = root.getOwnerDocument().createElement("CustomCalendar");
			element.setAttribute("id", s.getKey());
			writeCustomCalendar(element, s.getValue());

			root.appendChild(element);
		}
	}

	private void writeCustomCalendar(Element element, Schedule value) {
		// A null schedule, such as one whose rule failed to parse, is written as an element with
		// an id and no text.
		if (value != null) {
			element.setTextContent(value.getRule());
		}
	}

	private File getCustomCalendarFile() {
		return new File(getDataDir(), CONFIGURATION_FILE);
	}

	/**
	 * @return the dataDir
	 */
	private File getDataDir() {
		return this.dataDir;
	}

	@Override
	public void removeCustomCalendar(String id) throws DataSourceException {
		Map<String, Schedule> allCustomCalendars = new HashMap<>(getAllCustomCalendars());
		// Removing an unknown id leaves the map as it is but still rewrites the file.
		allCustomCalendars.remove(id);
		updateCustomCalendars(allCustomCalendars);
	}

}
