// Stand-in for the FILERO document-management data source, which is not available: works on a local folder.
package de.bellero.filero.datasource;

import java.util.Map;

/**
 * A node of the archive tree, read from the folder's <code>archive.properties</code>
 * (<code>&lt;id&gt;=&lt;path&gt;</code>, captions as <code>&lt;id&gt;@caption.&lt;language&gt;</code>).
 */
public class FileroArchiveNode
{
	private final long id;
	private final long parentId;
	private final String name;
	private final Map<String, String> captions;

	FileroArchiveNode(long id, long parentId, String name, Map<String, String> captions)
	{
		this.id = id;
		this.parentId = parentId;
		this.name = name;
		this.captions = captions;
	}

	public long getId()
	{
		return id;
	}

	/** @return The ID of the parent node, 0 for a node at the top. */
	public long getParentId()
	{
		return parentId;
	}

	public String getName()
	{
		return name;
	}

	/** @return The caption in the first of the languages that has one, else the name. */
	public String getCaption(String... languages)
	{
		return FileroClass.caption(captions, languages, name);
	}

	@Override
	public String toString()
	{
		return name;
	}
}
