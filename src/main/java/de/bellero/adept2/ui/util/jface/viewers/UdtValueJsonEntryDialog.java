package de.bellero.adept2.ui.util.jface.viewers;

import de.bellero.adept2.model.datamanagement.JsonUdtValue;
import de.bellero.adept2.model.datamanagement.UDTValue;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.eclipse.swt.widgets.Shell;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple dialog to get user input for an UDT value of type JSON UDT. Provides a 
 * text control for editing the JSON string.
 *
 */
public class UdtValueJsonEntryDialog extends UdtValueGenericTextEntryDialog
{
	/**
	 * Creates an {@link UdtValueJsonEntryDialog} instance.
	 * @param parentShell the parent shell 
	 * @param readOnly whether the data should be read-only
	 */
	public UdtValueJsonEntryDialog(Shell parentShell, boolean readOnly)
	{
		// The three strings are message keys passed on unchanged to
		// UdtValueGenericTextEntryDialog.
		super(parentShell, "UdtValCEd.JSON", "UdtValCEd.EnterJSON","UdtValCEd.JSONErr", readOnly);
	}

	/**
	 * {@inheritDoc}
	 * Runtime exception: if error occurs while parsing the JSON string into the {@link UDTValue}.
	 */
	public UDTValue getUdtValue()
	{
		String msg = getText();
		try
		{
			// The control's text is parsed unchanged; a parse failure becomes an
			// UncheckedIOException whose message holds the full text and whose cause is the
			// IOException.
			return new JsonUdtValue(msg);
		}
		catch (IOException ioe)
		{
			msg = String.format("Exception while trying to create a JSON UDT value from content: %1$s", msg);
			throw new UncheckedIOException(msg, ioe);
		}
	}

	/**
	 * {@inheritDoc}
	 * Runtime exception: if error occurs while encoding the {@link UDTValue} as JSON string.
	 */
	public void setUdtValue(UDTValue udtValue)
	{
		try
		{
			// Encoding failures are rethrown unchecked, with the value's user-defined type in the
			// message.
			setText(JsonUdtValue.getJsonString(udtValue));
		}
		catch (IOException ioe)
		{
			String msg = "Exception while trying to get the UDT value of type '%1$s' as string representation of a JSON object.";
			msg = String.format(msg, udtValue.getUserDefinedType());
			throw new UncheckedIOException(msg, ioe);
		}
	}
	
	/**
	 * {@inheritDoc}
	 * Here, it is valid if it can successfully be parsed into a {@link JSONObject}.
	 */
	@Override
	protected boolean isValid() 
	{
		try
		{
		    // Only a JSON object passes: org.json rejects a top-level array or bare value here, so
		    // such text counts as invalid.
		    new JSONObject(getText());
		}
		catch (JSONException e)
		{
		    return false;
		}
		return true;
	}

	/**
	 * {@inheritDoc}
	 * Here, there is a default JSON representation for "null".
	 */
	@Override
	protected String getDefaultNullText() 
	{
		// An empty object with a blank inner line; it parses, so the default for null already
		// passes isValid.
		return "{\n" + "\n" + "}\n";
	}

}
