/*
 * Builds a FixedDate from the single page's choices when the wizard finishes. Each of the earliest
 * and latest bounds comes from either a data element, which adds a parameter reference and a
 * Dependency, or a relative time point. The resulting FixedDate gets an update procedure with
 * UPDATE_PROCEDURE_ID, a configuration map and one DataElementUpdateTrigger per chosen data
 * element. The result goes into the inherited fixedDate field, and getParameterBindings returns
 * null until performFinish has run.
 */
package de.bellero.adept2.ui.processvisualisation.wizards.fixedDate.dataelementwizard;

import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginData;
import de.bellero.adept2.model.common.paramref.ParameterRef;
import de.bellero.adept2.model.common.systemdata.Dependency;
import de.bellero.adept2.model.common.timedata.TimePoint;
import de.bellero.adept2.model.common.viewer.ModelViewer;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.timemodel.FixedDate;
import de.bellero.adept2.model.processmodel.timemodel.FixedDateUpdateProcedureData;
import de.bellero.adept2.model.processmodel.timemodel.TimeModelTools;
import de.bellero.adept2.model.processmodel.timemodel.updatehandlers.DataElementFixedDateConfiguration;
import de.bellero.adept2.model.processmodel.timemodel.updatehandlers.DataElementUpdateTrigger;
import de.bellero.adept2.ui.processvisualisation.wizards.fixedDate.AbstractFixedDateWizard;
import de.bellero.adept2.ui.processvisualisation.wizards.fixedDate.IFixedDateWizard;

import java.util.HashMap;
import java.util.Map;

/**
 * Wizard for reading a fixed date from data elements. <br>
 * <br>
 * A {@link DataElementUpdateTrigger} is only added for data elements in the
 * date. Relative dates are updated by a changed data element, or are static
 * otherwise.
 */
public class DataElementFixedDateWizard extends AbstractFixedDateWizard
		implements IFixedDateWizard {

	/**
	 * Used as the plugin data id of the stored update procedure configuration.
	 */
	private static final String ID = "de.bellero.adept2.ui.processvisualisation.wizards.fixedDate.DataElementFixedDateWizard";

	/**
	 * Stored as the procedure ID of the created FixedDate and reported by
	 * getSupportedUpdateProcedureIDs.
	 */
	public static final String UPDATE_PROCEDURE_ID = "de.bellero.adept2.model.processmodel.timemodel.updatehandlers.DataElementFixedDateUpdateHandler";

	private FixedDateDataElementWizardPage chooseDataElement;

	/**
	 * Keys are the parameter names chosen on the page, and values are data element dependencies.
	 * It is null before the first finish.
	 */
	private Map<String, Dependency> parameterBindings;

	/**
	 * New Wizard
	 */
	public DataElementFixedDateWizard() {
		setWindowTitle("Data element based fixed date");
		// The page receives this wizard as its second argument.
		chooseDataElement = new FixedDateDataElementWizardPage(
				"ChooseDataElement", this);
		addPage(chooseDataElement);
	}

	@Override
	public boolean performFinish() {
		// A new map on each finish keeps bindings from an earlier run from leaking in.
		parameterBindings = new HashMap<>();

		// Create configuration for the update procedure
		Map<String, String> configuration = new HashMap<String, String>();
		// config is a typed view over configuration. The plain map, not the view, is what gets
		// stored in the procedure below.
		DataElementFixedDateConfiguration config = ModelViewer.createView(
				configuration, DataElementFixedDateConfiguration.class);

		// Set earliest parameter reference
		DataElement dataElementEarliest = chooseDataElement
				.getSelectedDataElementEarliest();
		// A chosen data element takes precedence over a relative time point. If neither is set,
		// the configuration has no earliest entry.
		if (dataElementEarliest != null) {
			String parameterName = chooseDataElement.getEarliestParameterName();

			config.setEarliestDateParameterName(getParameterReference(
					parameterName, dataElementEarliest));

			Dependency dependency = new Dependency(
					Dependency.DEPENDENCY_TYPE_DATA_ELEMENT, dataElementEarliest);

			// If earliest and latest use the same parameter name, the latest binding below
			// replaces this one.
			parameterBindings.put(parameterName, dependency);
		} else if (chooseDataElement.getEarliestRelativeTimePoint() != null) {
			config.setEarliestRelativeDate(chooseDataElement
					.getEarliestRelativeTimePoint());
		}

		// Set latest parameter reference
		DataElement dataElementLatest = chooseDataElement
				.getSelectedDataElementLatest();

		if (dataElementLatest != null) {
			String parameterName = chooseDataElement.getLatestParameterName();

			config.setLatestDateParameterName(getParameterReference(
					parameterName, dataElementLatest));

			Dependency dependency = new Dependency(
					Dependency.DEPENDENCY_TYPE_DATA_ELEMENT, dataElementLatest);

			parameterBindings.put(parameterName, dependency);
		} else if (chooseDataElement.getLatestRelativeTimePoint() != null) {
			config.setLatestRelativeDate(chooseDataElement
					.getLatestRelativeTimePoint());
		}

		// Create FixedDate
		FixedDate result = ModelViewer.createNew(FixedDate.class);
		FixedDateUpdateProcedureData procedure = ModelViewer.createNew(FixedDateUpdateProcedureData.class);
		procedure.setConfiguration(new DefaultPluginData(ID, configuration));
		procedure.setProcedureID(UPDATE_PROCEDURE_ID);

		String description = chooseDataElement.getUpdateProcedureDescription();
		// The description typed on the page wins, and an empty one falls back to the generated
		// text.
		if (!description.isEmpty()) {
			procedure.setDescription(description);
		} else {
			procedure.setDescription(getDescription(config));
		}

		// Create Trigger List
		int updateCount = 0;
		// Sizes the trigger array. For example, only a latest element gives 1, both give 2, and
		// neither gives an empty array.
		updateCount = dataElementEarliest != null ? updateCount + 1
				: updateCount;
		updateCount = dataElementLatest != null ? updateCount + 1 : updateCount;
		PluginData[] triggerList = new PluginData[updateCount];

		// The counter is reused as the write index, so triggers appear with earliest first, then
		// latest.
		updateCount = 0;
		if (dataElementEarliest != null) {
			Map<String, String> map = new HashMap<>();
			DataElementUpdateTrigger trigger = ModelViewer.createView(map,
					DataElementUpdateTrigger.class);
			// Writes the element ID through the view into map, which becomes the trigger's plugin
			// data.
			trigger.setDataElementID(dataElementEarliest.getID());
			triggerList[updateCount++] = new DefaultPluginData(
					"de.bellero.adept2.model.processmodel.timemodel.updatehandlers.DataElementUpdateTrigger",
					map);
		}

		if (dataElementLatest != null) {
			Map<String, String> map = new HashMap<>();
			DataElementUpdateTrigger trigger = ModelViewer.createView(map,
					DataElementUpdateTrigger.class);
			trigger.setDataElementID(dataElementLatest.getID());
			triggerList[updateCount++] = new DefaultPluginData(
					"de.bellero.adept2.model.processmodel.timemodel.updatehandlers.DataElementUpdateTrigger",
					map);
		}
		procedure.setUpdateTriggerList(triggerList);

		result.setFixedDateUpdateProcedure(procedure);

		// Sets the inherited field that getFixedDate returns. Finish always succeeds.
		fixedDate = result;
		return true;
	}

	/**
	 * Creates a textual description of the dates defined by <code>config</code>
	 * 
	 * @param config
	 *            the configuration
	 * @return textual description
	 */
	private String getDescription(DataElementFixedDateConfiguration config) {
		StringBuilder description = new StringBuilder();
		String earliestParameterName = config.getEarliestDateParameterName();
		String latestParameterName = config.getLatestDateParameterName();

		// A named earliest parameter is printed directly. A relative earliest date is shown only
		// against a latest parameter. For example, a latest of "D" with an offset gives "Earliest
		// Date: D - " plus the converted offset.
		if (earliestParameterName != null && !earliestParameterName.isEmpty()) {
			description.append("Earliest Date: " + earliestParameterName);
		} else {
			TimePoint relativeDate = config.getEarliestRelativeDate();
			if (relativeDate != null) {
				if (latestParameterName != null
						&& !latestParameterName.isEmpty()) {
					description
							.append("Earliest Date: "
									+ latestParameterName
									+ " - "
									+ TimeModelTools
											.convertToString(relativeDate));
				}
			}
		}

		// The newline is added only when an earliest line was written.
		if (description.length() > 0) {
			description.append('\n');
		}

		if (latestParameterName != null && !latestParameterName.isEmpty()) {
			description.append("Latest Date: " + latestParameterName);
		} else {
			TimePoint relativeDate = config.getLatestRelativeDate();
			if (relativeDate != null) {
				// A relative latest date is expressed as an offset after the earliest parameter,
				// as "Latest Date: E + offset".
				if (earliestParameterName != null
						&& !earliestParameterName.isEmpty()) {
					description.append("Latest Date: "
							+ earliestParameterName
							+ " + "
							+ TimeModelTools.convertToString(relativeDate));
				}
			}
		}
		// The result is empty when both bounds are relative or unset.
		return description.toString();
	}

	/**
	 * Converts the given <code>dataElement</code> into a string that can be
	 * used to access the data element
	 * 
	 * @param parameterName
	 * @param dataElement
	 * @return string to access data element
	 */
	private String getParameterReference(String parameterName,
			DataElement dataElement) {
		// The text of a ParameterRef built from the element's data type and the parameter name is
		// stored in the configuration. It also appears in the generated description.
		ParameterRef parameterRef = new ParameterRef(
				dataElement.getDataType(), parameterName);
		return parameterRef.toString();
	}

	@Override
	public String getName() {
		return "Read Fixed Date from Data Element";
	}
	
	@Override
	public Map<String, Dependency> getParameterBindings() {
		return parameterBindings;
	}

	/**
	 * Reports the single procedure this wizard creates.
	 */
	public String[] getSupportedUpdateProcedureIDs() {
		return new String[] { UPDATE_PROCEDURE_ID };
	}
}
