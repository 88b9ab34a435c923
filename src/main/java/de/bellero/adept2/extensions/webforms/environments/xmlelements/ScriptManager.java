/*
 * Gathers the script snippets a form needs and turns a control's EventAction elements into
 * per-event JavaScript strings. getJavaScripts appends literal script actions as they are and
 * expands reload actions into reloadElement calls, resolving each target through the control
 * manager of the shared RuntimeContext. While expanding reloads it also appends dependency entries
 * to globalVariables, so getGlobalVariables is complete only after every control's scripts have
 * been collected. Form-level onload, onsuspend and onsubmit scripts come from one shared helper
 * that keeps only script actions.
 */
package de.bellero.adept2.extensions.webforms.environments.xmlelements;

import de.bellero.adept2.extensions.webforms.environments.RuntimeContext;
import de.bellero.adept2.extensions.webforms.environments.XMLTools;
import de.bellero.adept2.extensions.webforms.environments.controls.Control;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class is to manage java script parts for the whole form. 
 *
 */
public class ScriptManager
{

	/**
	 * Script nodes keyed by control name; the getter returns this map itself, so callers see later
	 * additions and can change it.
	 */
	private Map<String,Node> controlScripts;
	
	private String mainJavaScripts;
	private String mainVBScripts;
	
	private String globalVariables;
	
	private final RuntimeContext rc;
	
	public ScriptManager(RuntimeContext rc)
	{
		this.rc = rc;
		this.controlScripts = new HashMap<String, Node>();
		this.mainJavaScripts = "";
		this.mainVBScripts = "";
		// Starts with the declaration of the globalDependentFields object, so every entry later
		// appended by getJavaScripts assigns into an object that already exists in the generated
		// script.
		this.globalVariables = "var globalDependentFields = {};\n";
	}

	public void setMainJavaScripts(String javaScripts)
	{
		this.mainJavaScripts = javaScripts;
	}
	
	public String getMainJavaScripts()
	{
		return this.mainJavaScripts;
	}
	
	public void setMainVBScripts(String vbScripts)
	{
		this.mainVBScripts = vbScripts;
	}
	
	public String getMainVBScripts()
	{
		return this.mainVBScripts;
	}
	
	public Map<String, Node> getControlScripts()
	{
		return this.controlScripts;
	}
	
	public void addControlScript(String controlName, Node scriptNode)
	{
		// A second script for a name already present is ignored, so the first registration wins.
		if(!this.controlScripts.containsKey(controlName))
		{
			this.controlScripts.put(controlName, scriptNode);
		}
	}
	
	
	/**
	 * Collects the scripts of all event actions of the given node, grouped by event type.
	 * 
	 * @param scriptNode
	 * @return
	 */
	public Map<String,String> getJavaScripts(Node scriptNode)
	{
		Map<String,String> javaScripts = new HashMap<String, String>();
		
		Element scriptElement = (Element)scriptNode;
		
		// getElementsByTagName searches all descendants, not only direct children, so nested
		// EventAction elements are collected too.
		NodeList scripts   = scriptElement.getElementsByTagName("EventAction");
		String   onClick   = "";
		String   onDblClick= "";
		String   onFocus   = "";
		String   onBlur    = "";
		String   onChange  = "";
		String   onRowAdd  = "";
		String   onRowDelete = "";

		for(int i=0; i<scripts.getLength(); i++)
		{
			Element eventActionElement = (Element)scripts.item(i);
			
			String type        = eventActionElement.getAttribute("type");
			String actiontype  = eventActionElement.getAttribute("actiontype");
			String action      = eventActionElement.getAttribute("action");

			// Only the script and reload action types contribute; other action types, and event
			// types outside the seven handled names, are skipped without notice.
			if(actiontype.equalsIgnoreCase("script"))
			{
				if(type.equalsIgnoreCase("onclick"))
				{
					onClick += action;
				}
				else if(type.equalsIgnoreCase("ondblclick"))
				{
					onDblClick += action;
				}
				else if(type.equalsIgnoreCase("onfocus"))
				{
					onFocus += action;
				}
				else if(type.equalsIgnoreCase("onblur"))
				{
					onBlur += action;
				}
				else if(type.equalsIgnoreCase("onchange"))
				{
					onChange += action;
				} 
				else if (type.equalsIgnoreCase("rowadd")) {
					onRowAdd += action;
				} 
				else if (type.equalsIgnoreCase("rowdelete")) {
					onRowDelete += action;
				}
			}
			else if(actiontype.equalsIgnoreCase("reload"))
			{
				// The action lists target fields separated by commas with optional whitespace,
				// e.g. "A , B" gives A and B.
				String[] fieldNames = action.split("\\s*,\\s*");
				String actionCall = "";
				for (int j = 0; j < fieldNames.length; j++) {					
					String elementName = fieldNames[j];
					String subtableView  = this.rc.getControlManager().getSubtableViewForControl(elementName);

					//in case of subtable column control, we have to provide the control name in the form: "subtableViewName:subtableColumnName"
					if(subtableView != null && elementName.length() > subtableView.length() && elementName.charAt(subtableView.length())=='_')
					{
						elementName = elementName.substring(0,subtableView.length()) + ":" + elementName.substring(subtableView.length()+1);
					}
					
					Control control = this.rc.getControlManager().getControl(elementName);
					
					if (control != null) {
					
						String controlType = control.getAttribute("type");
						
						List<String> dependentControls = control.getDependentControlsForReload();
						
						String fieldString = "";
						for (int k = 0; k < dependentControls.size(); k++)
						{
							String dependentControlName = dependentControls.get(k);
							fieldString += dependentControlName + ",";
						}
						
						// Dropping the trailing comma turns dependents B and C into "B,C",
						// recorded as globalDependentFields['A'] = 'B,C'; a control without
						// dependents adds no entry.
						if (fieldString.length() > 0) {
							fieldString = fieldString.substring(0, fieldString.length()-1);
							
							globalVariables += "globalDependentFields['"+elementName+"'] = '"+fieldString+"';"+"\n";
						}
						
						// The third argument is "1" when a subtable view was found for the field
						// and "0" otherwise; the control type is passed in lower case.
						actionCall += "reloadElement(\""+elementName+"\", this.id, \""+(subtableView != null ? "1" : "0")+"\", \""+controlType.toLowerCase() +"\");";
						
					} else {
						this.rc.getLogger().warning("unknown control/subtable column found in reload action: " + elementName);
					}
				}
				
				if(type.equalsIgnoreCase("onclick"))
				{
					onClick += actionCall;
				}
				else if(type.equalsIgnoreCase("ondblclick"))
				{
					onDblClick += actionCall;
				}
				else if(type.equalsIgnoreCase("onfocus"))
				{
					onFocus += actionCall;
				}
				else if(type.equalsIgnoreCase("onblur"))
				{
					onBlur += actionCall;
				}
				else if(type.equalsIgnoreCase("onchange"))
				{
					onChange += actionCall;
				} 
				else if (type.equalsIgnoreCase("rowadd")) {
					onRowAdd += actionCall;
				} 
				else if (type.equalsIgnoreCase("rowdelete")) {
					onRowDelete += actionCall;
				}
			}
		}
		
		// All seven keys are always present, holding an empty string for events without actions,
		// so callers can read any of them without a null check.
		javaScripts.put("onclick",    onClick);
		javaScripts.put("ondblclick", onDblClick);
		javaScripts.put("onfocus",    onFocus);
		javaScripts.put("onblur",     onBlur);
		javaScripts.put("onchange",   onChange);
		javaScripts.put("rowadd",	  onRowAdd);
		javaScripts.put("rowdelete",  onRowDelete);

		return javaScripts;
	}
	
	private String getSubtableViewControl(String fieldName)
	{
		Iterator iterator = this.rc.getControlManager().getSubtableViews().iterator();
		while(iterator.hasNext())
		{
			String subtableView = (String)iterator.next();
			if(fieldName.startsWith(subtableView))
				return subtableView;
		}
		return null;
	}
	
	
	public String getOnLoadScripts(Node scriptNode)
	{
		return getFormEventScripts((Element)scriptNode, "onload");
	}
	
	public String getOnSuspendScripts(Node scriptNode)
	{
		return getFormEventScripts((Element)scriptNode, "onsuspend");
	}
	
	public String getOnSubmitScripts(Node scriptNode)
	{
		return getFormEventScripts((Element)scriptNode, "onsubmit");
	}
	
	/**
	 * Concatenates the script actions of all event actions of the given form event.
	 * 
	 * @param scriptNode
	 * @param event
	 * @return
	 */
	private String getFormEventScripts(Element scriptNode, String event)
	{
		String formEventScripts = "";
		
		// Only EventAction elements whose type attribute equals the requested event are
		// considered; their script actions are concatenated in element order and other action
		// types are skipped.
		Element [] scripts = XMLTools.getChildElementsWithAttributeValue(scriptNode, "EventAction", "type", event);

		for(int i=0; i<scripts.length; i++)
		{
			Element eventActionElement = scripts[i];
			
			String actiontype  = eventActionElement.getAttribute("actiontype");
			String action      = eventActionElement.getAttribute("action");

			if(actiontype.equalsIgnoreCase("script"))
			{
				formEventScripts += action;
			}
		}

		return formEventScripts;
	}
	
	/**
	 * Entries accumulate across calls to getJavaScripts and are never cleared.
	 */
	public String getGlobalVariables()
	{
		return this.globalVariables;
	}
}
