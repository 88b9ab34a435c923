// Stand-in for the FILERO document-management data source, which is not available: works on a local folder.
package de.bellero.filero.datasource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The record classes and the archive tree of a FILERO folder, as read when the catalog was requested.
 */
public class FileroCatalog
{
	private final List<FileroClass> classes;
	private final List<FileroArchiveNode> archiveNodes;

	FileroCatalog(List<FileroClass> classes, List<FileroArchiveNode> archiveNodes)
	{
		this.classes = Collections.unmodifiableList(classes);
		this.archiveNodes = archiveNodes;
	}

	public List<FileroClass> getClasses()
	{
		return classes;
	}

	/** @return The archives, that is the nodes at the top of the tree. */
	public List<FileroArchiveNode> getArchives()
	{
		return getChildArchiveNodes(0L);
	}

	public List<FileroArchiveNode> getChildArchiveNodes(long parentId)
	{
		List<FileroArchiveNode> ret = new ArrayList<>();
		for (FileroArchiveNode n : archiveNodes)
			if (n.getParentId() == parentId)
				ret.add(n);
		return ret;
	}

	/** @return The node with the given ID, or <code>null</code> (also for the root, 0). */
	public FileroArchiveNode getArchiveNode(long id)
	{
		for (FileroArchiveNode n : archiveNodes)
			if (n.getId() == id)
				return n;
		return null;
	}
}
