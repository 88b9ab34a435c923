/*
 * Turns the text of a DOM node back into an enum constant of the globals package by its name. Each
 * method trims the node's whole text content and passes it to the enum's valueOf, so the match is
 * exact and case-sensitive. The class keeps no state.
 */
package de.bellero.adept2.xml1.model.globals;

import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.WorklistConstants;

import org.w3c.dom.Node;

/**
 * Utility class for unmarshalling the constants of the {@code globals} package. The marshallers
 * write a constant as the text content of its node, by its name (see
 * {@code BasicMarshaller.marshalEnum}); an unknown name makes {@code valueOf} throw an
 * {@link IllegalArgumentException}.
 */
public class GLBUnmarshaller
{

	/**
	 * @return the {@link AdeptDataType} named by the text content of the node
	 */
	public static AdeptDataType unmarshalAdeptDataType(Node node)
	{
		// Trimming removes whitespace around the name, for example from indented XML, which
		// valueOf would otherwise reject.
		return AdeptDataType.valueOf(node.getTextContent().trim());
	}

	/**
	 * @return the {@link EBPType} named by the text content of the node
	 */
	public static EBPType unmarshalEBPType(Node node)
	{
		return EBPType.valueOf(node.getTextContent().trim());
	}

	/**
	 * @return the worklist item state named by the text content of the node
	 */
	public static WorklistConstants.WorklistItemState unmarshalWorklistItemState(Node node)
	{
		// getTextContent joins the text of all descendants, so a node with nested elements gives a
		// combined name that valueOf rejects.
		return WorklistConstants.WorklistItemState.valueOf(node.getTextContent().trim());
	}

	/**
	 * @return the worklist item update type named by the text content of the node
	 */
	public static WorklistConstants.WorklistItemUpdateType unmarshalWorklistItemUpdateType(Node node)
	{
		return WorklistConstants.WorklistItemUpdateType.valueOf(node.getTextContent().trim());
	}
}
