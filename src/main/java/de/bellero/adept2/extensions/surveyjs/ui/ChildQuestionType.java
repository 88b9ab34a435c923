/*
 * Holds the name path, data type and optionality of a question nested inside one or more container
 * questions. forParent is called once for each enclosing level, from the inside outward. Each call
 * prepends the container name, wraps the type in one more list UDT, and ORs in the container's
 * optionality. getPathAsJsonArray then renders the path outermost first as [{"name":...}, ...].
 */
package de.bellero.adept2.extensions.surveyjs.ui;

import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.SystemDataConstants;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChildQuestionType
{
	protected final String description;

	protected final List<String> parents;

	protected ProcessConstants.AdeptDataType adt;

	protected String udtName;

	protected boolean isOptional;

	@Deprecated(since = "12.0.0", forRemoval = true)
	protected final boolean isColumn;

	public ChildQuestionType(String colName, String description, ProcessConstants.AdeptDataType adt, String udtName, boolean isOptional, boolean isColumn)
	{
		this.description = description;
		this.parents = new LinkedList<>();
		this.parents.add(colName);
		this.adt = adt;
		this.udtName = udtName;
		this.isOptional = isOptional;
		this.isColumn = isColumn;
	}

	public ChildQuestionType forParent(String qName, boolean qIsOptional)
	{
		// This mutates the object and returns it. For example, a STRING column "c" with
		// forParent("m") and then forParent("p") ends with parents [p, m, c] and a
		// list-of-list-of-STRING UDT name.
		this.parents.add(0, qName);
		if (ProcessConstants.AdeptDataType.USERDEFINED != adt)
		{
			udtName = SystemDataConstants.getUdtNameListUdtOfSimpleType(adt);
		}
		else
		{
			udtName = SystemDataConstants.getUdtNameListUdtOfUdt(udtName);
		}
		adt = ProcessConstants.AdeptDataType.USERDEFINED;
		// The result stays optional once any enclosing container is optional.
		isOptional |= qIsOptional;
		return this;
	}

	@Deprecated(since = "12.0.0", forRemoval = true)
	public boolean isColumn()
	{
		return isColumn;
	}

	public JSONArray getPathAsJsonArray()
	{
		JSONArray ret = new JSONArray();

		for (int i = 0; parents.size() > i; ++i)
		{
			JSONObject json = new JSONObject();
			json.put("name", parents.get(i));
			ret.put(i, json);
		}

		return ret;
	}
}
