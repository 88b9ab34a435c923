package de.bellero.adept2.extensions.formdesigner.ui.settings;

import de.bellero.adept2.extensions.formdesigner.widgetset.DragAndDropContainer;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;

/**
 * Represents a process data entry shown within the input parameter / output parameter tables of {@link ProcessDataComponent} 
 * 
 */
public class ProcessDataEntry {

	/** Drag and drop container showing the parameter name */
	private DragAndDropContainer<?> nameContainer;
	/** Name of the parameter */
	private String name;
	/** Type of the parameter */
	private ProcessConstants.AdeptDataType type;
	/** Access type (READ or WRITE) */
	private ActivityConstants.AccessType accessType;
	/** Container */
	private String container;
	/** Name of the control linked to the process parameter */
	private String controlName;

	/**
	 * Constructor
	 * 
	 * @param nameContainer
	 *            container showing the parameter name
	 * @param name
	 *            name of the parameter
	 * @param type
	 *            data type of the parameter
	 * @param accessType
	 *            access type (READ or WRITE)
	 * @param container
	 *            container
	 * @param controlName
	 *            the name of the control linked to the process parameter
	 */
	public ProcessDataEntry(DragAndDropContainer<?> nameContainer,
			String name, ProcessConstants.AdeptDataType type, ActivityConstants.AccessType accessType,
			String container, String controlName) {
		// BeanItemContainer reads this class through its getters, so the table column ids
		// "nameContainer", "type", "container" and "controlName" depend on the getter names here.
		// Renaming one breaks the column binding.
		super();
		this.nameContainer = nameContainer;
		this.name = name;
		this.type = type;
		this.accessType = accessType;
		this.container = container;
		this.controlName = controlName;
	}

	/**
	 * Returns the container showing the parameter name
	 * 
	 * @return container
	 */
	public DragAndDropContainer<?> getNameContainer() {
		// Shown in the Name column. Its containment points back to this entry, so the two
		// reference each other.
		return nameContainer;
	}

	/**
	 * Sets the container showing the parameter name
	 * 
	 * @param nameContainer
	 *            the container
	 */
	public void setNameContainer(DragAndDropContainer<?> nameContainer) {
		this.nameContainer = nameContainer;
	}

	/**
	 * Returns the name of the parameter
	 * 
	 * @return name of the parameter
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the name of the parameter
	 * 
	 * @param name
	 *            name of the parameter
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the data type of the parameter
	 * @return type of the parameter
	 */
	public ProcessConstants.AdeptDataType getType() {
		return type;
	}
	
	
	/**
	 * Sets the data type of the parameter
	 * @param type data type 
	 */
	public void setType(ProcessConstants.AdeptDataType type) {
		this.type = type;
	}
	
	/**
	 * Returns the access type (READ or WRITE)
	 * 
	 * @return the access type
	 */
	public ActivityConstants.AccessType getAccessType() {
		// Not a visible table column. It records whether the entry belongs to the input or the
		// output table.
		return accessType;
	}

	/**
	 * Sets the access type (READ or WRITE)
	 * 
	 * @param accessType
	 *            the access type
	 */
	public void setAccessType(ActivityConstants.AccessType accessType) {
		this.accessType = accessType;
	}

	/**
	 * Returns the container
	 * 
	 * @return container
	 */
	public String getContainer() {
		// ProcessDataComponent always passes null here, so the Container column stays empty unless
		// setContainer is called.
		return container;
	}

	/**
	 * Sets the container
	 * 
	 * @param container
	 *            container
	 */
	public void setContainer(String container) {
		this.container = container;
	}

	/**
	 * Returns the name of the linked control
	 * 
	 * @return name of the linked control
	 */
	public String getControlName() {
		return controlName;
	}

	/**
	 * Sets the name of the linked control
	 * 
	 * @param controlName
	 *            name of the linked control
	 */
	public void setControlName(String controlName) {
		this.controlName = controlName;
	}

}
