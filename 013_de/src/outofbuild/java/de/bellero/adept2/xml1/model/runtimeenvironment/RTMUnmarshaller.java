/*
 * Static helpers turn DOM nodes of runtime-environment XML into business objects: task and
 * activity states, session contexts, serialisable data contexts and two application exception
 * types. Each method walks the child elements of the given node one after another with
 * XMLHelperTools.getElement and nextElement, reading some elements by position and others by tag
 * name. Session-context parsing hands nested elements to PMUnmarshaller, EXMUnmarshaller,
 * BasicUnmarshaller and the data-context method here, then passes the collected values to the
 * RuntimeEnvironmentFactory. The deprecated overloads get a logger registered for DataContext and
 * forward to the versions that take a logger. The class has no fields, so calls share no state.
 */
package de.bellero.adept2.xml1.model.runtimeenvironment;

import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.runtimeenvironment.ActivityState.State;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.DataContext;
import de.bellero.adept2.model.runtimeenvironment.RuntimeEnvironmentFactory;
import de.bellero.adept2.model.runtimeenvironment.SerialisableDataContext;
import de.bellero.adept2.model.runtimeenvironment.SimpleSessionContext;
import de.bellero.adept2.model.runtimeenvironment.TaskState;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.xml.XMLHelperTools;
import de.bellero.adept2.xml1.model.common.CMNUnmarshaller;
import de.bellero.adept2.xml1.model.execution.EXMUnmarshaller;
import de.bellero.adept2.xml1.model.processmodel.PMUnmarshaller;
import de.bellero.adept2.xml1.util.BasicUnmarshaller;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
* Helper class which unmarshalls marshalled runtimeenvironment XML data in the internal DOM document representation to
* business objects.
 */

public class RTMUnmarshaller
{

	
	public static TaskState unmarshalTaskState(Node node)
	{
		// Enum.valueOf needs the text to match a constant name exactly, including case and
		// surrounding whitespace, or it throws IllegalArgumentException.
		return TaskState.valueOf(node.getTextContent());
	}
	
	public static State unmarshalState(Node node)
	{
		return State.valueOf(node.getTextContent());
	}
	
	public static State[] unmarshalStateList(Node node)
	{
		List<State> list = new ArrayList<>();
		// Each child element becomes one State in document order, so the array keeps the XML
		// order; a node with no child elements yields a zero-length array.
		for(Element e=XMLHelperTools.getElement(node.getFirstChild());e!=null;e=XMLHelperTools.nextElement(e))
			list.add(unmarshalState(e));
		return list.toArray(new State[list.size()]);
		
	}
	
	
	
	
	/**
	 * Unmarshals {@link SimpleSessionContext} XML representation using default logger.
	 * 
	 * @deprecated Use {@link RTMUnmarshaller#unmarshalSimpleSessionContext(RuntimeEnvironmentFactory, ProcessModelFactory, ExecutionFactory, Node node, Logger logger)} instead.
	 */
	@Deprecated(since = "15.0.0", forRemoval = true)
	public static SimpleSessionContext unmarshalSimpleSessionContext(RuntimeEnvironmentFactory ref, ProcessModelFactory pmf, ExecutionFactory ef, Node node) throws IOException
	{
		// The default logger is the one registered for DataContext, not for this class.
		Logger lgr = LoggerTools.getLogger(DataContext.class);
		return unmarshalSimpleSessionContext(ref, pmf, ef, node, lgr);
	}

	/**
	 * Unmarshals {@link SimpleSessionContext} XML representation using specified logger.
	 */
	public static SimpleSessionContext unmarshalSimpleSessionContext(RuntimeEnvironmentFactory ref, ProcessModelFactory pmf, ExecutionFactory ef, Node node, Logger logger) throws IOException
	{
		// The first child element is read by position as the session ID with no tag check, so it
		// must be present.
		Element e=XMLHelperTools.getElement(node.getFirstChild());
		String sessionID = e.getTextContent();
		
		e=XMLHelperTools.nextElement(e);
		String savepoint=null;
		
		EBPInstanceReference ebpIR=null;
		SerialisableDataContext dataContext=null;
		ActivityInstance activity=null;
		// default value
		ExecutionMode executionMode=ExecutionMode.PRODUCTION;
		Enquiry currentEnquiry=null;
		Enquiry repliedEnquiry=null;
		
		// An absent userAttributes element leaves an immutable empty map rather than null.
		Map<String,String> userAttributes=Collections.emptyMap();
		

		// After the session ID, elements are matched by tag in any order; unknown tags are
		// skipped, and a repeated tag replaces the earlier value.
		while(e!=null) {
			if (XMLHelperTools.hasTagName(e, "savepoint")) {
				savepoint = e.getTextContent();
			} else if (XMLHelperTools.hasTagName(e, "ebpIR")) {
				ebpIR = PMUnmarshaller.unmarshalEBPInstanceReference(pmf, e);
			} else if (XMLHelperTools.hasTagName(e, "dataContext")) {
				dataContext = unmarshalSerialisableDataContext(ref, e, logger);
			} else if (XMLHelperTools.hasTagName(e, "activityInstance")) {
				activity = EXMUnmarshaller.unmarshalActivityInstance(pmf, ef, e, logger);
			} else if (XMLHelperTools.hasTagName(e, "testMode")) {
				boolean value = BasicUnmarshaller.unmarshalBoolean(e);
				// A false flag leaves the mode unchanged, so when both flags are true the later
				// element wins: testMode true then viewOnly true gives VIEW_ONLY.
				if (value)
					executionMode = ExecutionMode.COMPONENT_TEST;
			} else if (XMLHelperTools.hasTagName(e, "viewOnly")) {
				boolean value = BasicUnmarshaller.unmarshalBoolean(e);
				if (value) {
					executionMode = ExecutionMode.VIEW_ONLY;
				}
				
			} else if (XMLHelperTools.hasTagName(e, "currentEnquiry")) {
				currentEnquiry=EXMUnmarshaller.unmarshalEnquiry(ef, e);
				
			} else if (XMLHelperTools.hasTagName(e, "repliedEnquiry")) {
				repliedEnquiry=EXMUnmarshaller.unmarshalEnquiry(ef, e);
				
			} else if (XMLHelperTools.hasTagName(e, "userAttributes")) {
				userAttributes=BasicUnmarshaller.unmarshalStringMap(e);
				
				
			}
			e=XMLHelperTools.nextElement(e);
		}

		SimpleSessionContext ret;
		// The factory overload is chosen by whether a savepoint element was seen; without one, the
		// variant without a savepoint argument is used.
		if(null!=savepoint) {
			ret=ref.createSimpleSessionContext(sessionID, savepoint, ebpIR, dataContext, activity, executionMode, currentEnquiry, repliedEnquiry, userAttributes);
			
		}else {
			ret=ref.createSimpleSessionContext(sessionID, ebpIR, dataContext, activity, executionMode, currentEnquiry, repliedEnquiry, userAttributes);
		}
		return ret;
	}
	
	/**
	 * Unmarshals {@link SerialisableDataContext} XML representation using default logger.
	 * 
	 * @deprecated Use {@link RTMUnmarshaller#unmarshalSerialisableDataContext(RuntimeEnvironmentFactory, Node, Logger)} instead.
	 */
	@Deprecated(since = "15.0.0", forRemoval = true)
	public static SerialisableDataContext unmarshalSerialisableDataContext(RuntimeEnvironmentFactory ref, Node node) throws IOException
	{
		Logger lgr = LoggerTools.getLogger(DataContext.class);
		return unmarshalSerialisableDataContext(ref, node, lgr);
	}
	
	/**
	 * Unmarshals {@link SerialisableDataContext} XML representation using specified logger.
	 */
	public static SerialisableDataContext unmarshalSerialisableDataContext(RuntimeEnvironmentFactory ref, Node node, Logger logger) throws IOException
	{
		Map<String, Serializable> inputParameters = null;
		Map<String, Serializable> outputParameters = null;
		
		Node child=XMLHelperTools.getElement(node.getFirstChild());
		// The first child element is read by position as the read-only flag, so it must come
		// before any parameter block.
		boolean isReadOnly = BasicUnmarshaller.unmarshalBoolean(child);
		child=XMLHelperTools.nextElement(child);
		
		Map<String, AdeptDataType> inputTypes, outputTypes;
		
		try{
			// inputParameters is optional, but when present it must come directly after the flag;
			// child only advances when it matched, so outputParameters is tested on the same
			// element otherwise.
			if(XMLHelperTools.hasTagName(child, "inputParameters"))
			{
				Pair<Map<String, AdeptDataType>, Map<String, Serializable>> parameters;
				parameters = CMNUnmarshaller.unmarshalParameterValues(child);
				inputTypes = parameters.getFirst();
				inputParameters = parameters.getSecond();
				child=XMLHelperTools.nextElement(child);
			} else
			{
				// Missing blocks become empty mutable maps, so the factory never receives null
				// type or value maps.
				inputTypes = new HashMap<>();
				inputParameters = new HashMap<>();
			}
			if(XMLHelperTools.hasTagName(child, "outputParameters"))
			{
				Pair<Map<String, AdeptDataType>, Map<String, Serializable>> parameters;
				parameters = CMNUnmarshaller.unmarshalParameterValues(child);
				outputTypes = parameters.getFirst();
				// child is not advanced here, so any elements after outputParameters are ignored.
				outputParameters = parameters.getSecond();
			} else
			{
				outputTypes = new HashMap<>();
				outputParameters = new HashMap<>();
			}
	
			SerialisableDataContext dataContext;
			dataContext=ref.createSerialisableDataContext(isReadOnly, inputTypes, inputParameters, 
						outputTypes, outputParameters, null, null, null,logger);
			return dataContext;
			
		}finally 
		{
			// The finally block runs on success and on failure; the null checks cover a failure in
			// the first unmarshalParameterValues call, before any map was assigned.
			if(null!=outputParameters) 
				IoTools.closeLogged(logger, outputParameters.values());
			if(null!=inputParameters)	
				IoTools.closeLogged(logger, inputParameters.values());
		}
	}

	
	
	
	
	
	/**
	 * Unmarshal an {@link ApplicationFailedException}.
	 */
	public static ApplicationFailedException unmarshalApplicationFailedException(Node node)
	{
		String msg=null;
		Node child=XMLHelperTools.getElement(node.getFirstChild());
		// The message element is optional and recognised only as the first child; otherwise msg
		// stays null and the first element is taken as the state.
		if (XMLHelperTools.hasTagName(child, "message")) {
			msg = child.getTextContent();
			child=XMLHelperTools.nextElement(child);
		}
		// The state is the next element by position, with no tag check.
		String state=child.getTextContent();
		child=XMLHelperTools.nextElement(child);
		// The error code is the element after the state; the constructor receives it as a long.
		long errCode=BasicUnmarshaller.unmarshalInteger(child);
		return new ApplicationFailedException(msg, state, errCode);
	}


	/**
	 * Unmarshal an {@link ApplicationEnvironmentException}.
	 */
	public static ApplicationEnvironmentException unmarshalApplicationEnvironmentException(Node node)
	{
		String msg=null;
		Node child=XMLHelperTools.getElement(node.getFirstChild());
		// As in the failed-application case, a leading message element is optional and msg stays
		// null without it.
		if (XMLHelperTools.hasTagName(child, "message")) {
			msg = child.getTextContent();
			child=XMLHelperTools.nextElement(child);
		}
		// With no state element here, the error code directly follows the message or is the first
		// child.
		long errCode=BasicUnmarshaller.unmarshalInteger(child);
		return new ApplicationEnvironmentException(msg, errCode);
	}
	
}
