/*
 * Holds one step of an instance execution path: the instance, its base template id, the node-id
 * list leading to it and an optional archive data container, linked to the step before it through
 * prev. Following getPrevious until null reaches the start of the path. close runs the cleanup
 * registered in the constructor, whose only task was given the data container.
 */
package de.bellero.adept2.ui.instancedataview.model;

import de.bellero.adept2.model.datamanagement.ArchiveDataContainer;
import de.bellero.adept2.model.processmodel.InstanceReference;
import de.bellero.adept2.util.Cleanup;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

public class PathElement implements Closeable
{
	/**
	 * Null marks the first element of the path.
	 */
	protected final PathElement prev;

	protected final InstanceReference inst;

	protected final UUID baseTemplId;
	
	protected final List<Integer> nodeList;

	protected ArchiveDataContainer dc;

	protected final Cleanup<IOException> cleanup;

	public PathElement(PathElement prev, InstanceReference inst, UUID baseTemplId, List<Integer> nodeList, ArchiveDataContainer dc)
	{
		this.prev = prev;
		this.inst = inst;
		this.baseTemplId = baseTemplId;
		this.nodeList = nodeList;
		this.dc = dc;
		this.cleanup = Cleanup.register(this, IOException.class)
				.addTask("PathElementDcClosing", dc);
	}

	public PathElement getPrevious()
	{
		return prev;
	}

	public InstanceReference getInstance()
	{
		return this.inst;
	}

	public UUID getBaseTemplId()
	{
		return baseTemplId;
	}

	public List<Integer> getNodeList()
	{
		return nodeList;
	}

	public ArchiveDataContainer getDataContainer()
	{
		return this.dc;
	}

	@Override
	public void close() throws IOException
	{
		cleanup.clean();
	}
}
