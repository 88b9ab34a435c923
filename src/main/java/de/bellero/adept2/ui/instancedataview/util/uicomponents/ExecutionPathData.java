/*
 * Flattens a chain of PathElement steps into one lookup table of values, keyed by data element id,
 * name and node-id list. Each constructor walks from the given element back through getPrevious,
 * adds every step's instance name and input parameter values, and keeps the instance of the first
 * step in the chain. UDT values are cloned as they are added, and close releases the stored values
 * through a collection close task registered once the table is filled.
 */
package de.bellero.adept2.ui.instancedataview.util.uicomponents;

import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.ArchiveDataContainer;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.InstanceReference;
import de.bellero.adept2.ui.instancedataview.model.PathElement;
import de.bellero.adept2.util.Cleanup;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.types.Triple;

import java.io.Closeable;
import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

public class ExecutionPathData implements Closeable
{
	protected final Logger logger;
	
	private InstanceReference instance;

	/**
	 * Key (-1, "InstName", nodeList) holds a step's instance name, while other keys carry a data
	 * element id and name. On equal keys the step nearer the chain's start wins, because it is
	 * added later.
	 */
	private final Map<Triple<Integer, String, List<Integer>>, Serializable> data;	

	protected final Cleanup<IOException> cleanup;

	/**
	 * Same as the constructor below, but it creates its own logger and rethrows an IOException
	 * from cloning as UncheckedIOException.
	 */
	@Deprecated(since = "15.0.0", forRemoval = true)
	public ExecutionPathData(PathElement executionPath, Map<UUID, Map<Integer, String>> des)
	{
		this.logger = LoggerTools.getLogger(ExecutionPathData.class);
		this.data = new HashMap<>();
		
		PathElement lastNode = executionPath;
		PathElement root = lastNode;
		while (lastNode != null)
		{
			try
			{
				addPathElementData(lastNode, des);
			} catch (IOException ioe)
			{
				String msg = "Failed to clone UDTValue required for ExecutionPathData."; //$NON-NLS-1$
				throw new UncheckedIOException(msg, ioe); 
			}

			root = lastNode;
			lastNode = lastNode.getPrevious();
		}

		this.instance = root.getInstance();
		
		this.cleanup = Cleanup.register(this, IOException.class);
		this.cleanup.addTask(new Cleanup.CollectionCloseTask("ExecDataPathUdtValueClosing", this.logger, data.values())); //$NON-NLS-1$
	}

	public ExecutionPathData(PathElement executionPath, Map<UUID, Map<Integer, String>> des, Logger logger) throws IOException
	{
		this.logger = logger;
		this.data = new HashMap<>();
		
		PathElement lastNode = executionPath;
		PathElement root = lastNode;
		while (lastNode != null)
		{
			addPathElementData(lastNode, des);
			root = lastNode;
			lastNode = lastNode.getPrevious();
		}

		// root stops on the last non-null element, the one whose getPrevious is null, so a null
		// executionPath leaves root null and this call fails.
		this.instance = root.getInstance();
		
		this.cleanup = Cleanup.register(this, IOException.class);
		this.cleanup.addTask(new Cleanup.CollectionCloseTask("ExecDataPathUdtValueClosing", this.logger, data.values())); //$NON-NLS-1$
	}

	public InstanceReference getInstance()
	{
		return instance;
	}
	
	public Serializable getValue(Triple<Integer, String, List<Integer>> triple)
	{
		return data.get(triple);
	}	

	public boolean containsString(String searchString)
	{
		// An absent or empty search string matches everything. Otherwise each non-null value's
		// text is lower-cased with the English locale and searched for the string exactly as
		// given.
		boolean ret = !StringTools.hasValue(searchString);

		if (!ret)
		{
			for (Serializable value : data.values())
			{
				if (value != null && value.toString().toLowerCase(Locale.ENGLISH).contains(searchString))
				{
					ret = true;
					break;
				}
			}
		}

		return ret;
	}

	void addPathElementData(PathElement pathElement, Map<UUID, Map<Integer, String>> deNames) throws IOException
	{
		List<Integer> nodeList = pathElement.getNodeList();
		data.put(new Triple<>(-1, "InstName", nodeList), pathElement.getInstance().getName());

		ArchiveDataContainer dc = pathElement.getDataContainer();

		if (dc == null)
		{
			return;
		}

		Map<String, AdeptDataType> inputParameterTypes = dc.getInputParameterTypes();
		Map<String, Serializable> inputParameterValues = dc.getInputParameterValues();

		for (String deIdString : inputParameterTypes.keySet())
		{
			// Parameter keys must be decimal ids, and deNames must hold an entry for the step's
			// base template, or the parsing or the nested get throws.
			int deId = Integer.parseInt(deIdString);
			String deName = deNames.get(pathElement.getBaseTemplId()).get(deId);

			Serializable value = inputParameterValues.get(deIdString);
			if (value instanceof UDTValue)
			{
				// The clone is what the cleanup task later closes.
				value = ADEPT2UDTValue.clone((UDTValue) value, false);
			}

			data.put(new Triple<Integer, String, List<Integer>>(deId, deName, nodeList), value);
		}
	}

	@Override
	public void close() throws IOException
	{
		cleanup.clean();
	}
}
