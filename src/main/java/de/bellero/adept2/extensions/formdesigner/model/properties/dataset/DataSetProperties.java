package de.bellero.adept2.extensions.formdesigner.model.properties.dataset;

import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;
import de.bellero.adept2.extensions.formdesigner.model.dataset.DataSet;
import de.bellero.adept2.extensions.formdesigner.model.dataset.Query;
import de.bellero.adept2.extensions.formdesigner.model.dataset.dbdataset.DBDataSet;
import de.bellero.adept2.extensions.formdesigner.model.dataset.dbdataset.DBQuery;
import de.bellero.adept2.extensions.formdesigner.model.properties.AbstractPropertyNode;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Container for all data source related properties.
 */
public class DataSetProperties extends AbstractPropertyNode
{
	/**
	 * Used as an intermediate, so the collection does not 
	 * have to be instantiated every time.
	 */
	private List<Query> allQueries;

	/**
	 * The data sets of the worksheet
	 */
	private List<DataSet> dataSets;

	/**
	 * Creates an instance of this Node holding the given data sets.
	 *
	 */
	public DataSetProperties(AbstractWorksheetNode parent, List<DataSet> sets)
	{
		super(parent);
		setNodeContextName("Data Set");
		setDataSets(sets);
	}

	/**
	 * The list is rebuilt on every call, and the same instance is reused each time. A list kept
	 * from an earlier call is cleared and refilled by the next one. Only DBDataSet queries are
	 * collected. The result is empty when there are no data sets.
	 */
	public List<Query> getAllQueries()
	{
		if (allQueries == null)
		{
			allQueries = new ArrayList<>();
		}
		allQueries.clear();
		for (DataSet ds : getDataSets())
		{
			if (ds instanceof DBDataSet)
			{
				DBDataSet dbDataSet = (DBDataSet) ds;
				for (DBQuery dbQuery : dbDataSet.getQueries())
				{
					allQueries.add(dbQuery);
				}
			}
		}
		return allQueries;
	}

	/**
	 * Returns the data sets of the worksheet
	 * 
	 * @return the data sets
	 */
	public List<DataSet> getDataSets()
	{
		// Created lazily, so after setDataSets(null) the next access starts a new empty list.
		if (dataSets != null)
			return dataSets;

		dataSets = new ArrayList<>();
		return dataSets;
	}

	/**
	 * Sets the data sets of the worksheet
	 * 
	 * @param dataSets
	 *            the data sets to set
	 */
	public void setDataSets(List<DataSet> dataSets)
	{
		// The given list is kept rather than copied, so later changes the caller makes to it show
		// up here.
		this.dataSets = dataSets;
	}

	/**
	 * Adds a data set to the worksheet
	 * 
	 * @param toAdd
	 *            the data set
	 */
	public void addDataSet(DataSet toAdd)
	{
		getDataSets().add(toAdd);
	}

	/**
	 * Removes a data set from the worksheet
	 * 
	 * @param toRemove
	 *            the data set to remove
	 */
	public void removeDataSet(DataSet toRemove)
	{
		// Removes the first element equal to toRemove. Nothing changes if it is absent.
		getDataSets().remove(toRemove);
	}

	/**
	 * Searches for a certain dataSet with a certain dataSetId and returns it. Should
	 * the 'searched' dataSet does not exist, this methode will return null.
	 * 
	 * @param dataSetID
	 *            the ID of the data set to find
	 * @return the data set with the given ID or null
	 */
	public DBDataSet getDataSetByID(UUID dataSetID)
	{
		DBDataSet dbDataSet = null;
		for (DataSet ds : getDataSets())
		{
			// The first matching ID wins. A matching data set that is not a DBDataSet makes the
			// cast throw ClassCastException.
			if (ds.getID().equals(dataSetID))
			{
				dbDataSet = (DBDataSet) ds;
				break;
			}
		}
		return dbDataSet;
	}
}
