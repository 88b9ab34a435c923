package de.bellero.adept2.model.datamanagement;

import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.io.Serializable;
import java.util.Map;

/**
 * A data container whose complete parameter data can be read at once, e.g. to archive them in the data storage or to
 * show the data values of an instance.
 */
public interface ArchiveDataContainer extends Serializable, AutoCloseable
{
	/** @return the types of the input parameters by name */
	Map<String, AdeptDataType> getInputParameterTypes();

	/** @return the non-null values of the input parameters by name */
	Map<String, Serializable> getInputParameterValues();

	/** @return the types of the output parameters by name */
	Map<String, AdeptDataType> getOutputParameterTypes();

	/** @return the non-null values of the output parameters by name */
	Map<String, Serializable> getOutputParameterValues();
}
