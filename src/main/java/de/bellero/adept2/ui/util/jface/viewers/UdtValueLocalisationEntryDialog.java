package de.bellero.adept2.ui.util.jface.viewers;

import de.bellero.adept2.extensions.datatypes.LocalisationUdt;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.xml.XMLFormatException;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.eclipse.swt.widgets.Shell;

/**
 * A simple dialog to get user input for an UDT value of type LocalisationUdt.
 * Provides a text control for editing the XML representation.
 */
public class UdtValueLocalisationEntryDialog extends UdtValueGenericTextEntryDialog
{

	/**
	 * Creates a {@link UdtValueLocalisationEntryDialog} instance.
	 *
	 * @param parentShell
	 *            the parent shell
	 * @param readOnly
	 *            whether the data should be read-only
	 */
	public UdtValueLocalisationEntryDialog(Shell parentShell, boolean readOnly)
	{
		
		super(parentShell, "UdtValCEd.Local", "UdtValCEd.LocalDoc", "UdtValCEd.LocalErr", readOnly);
	}

	/**
	 * {@inheritDoc}
	 * Runtime exception: if error occurs while parsing the XML string into the {@link UDTValue}.
	 */
	public UDTValue getUdtValue()
	{
		String msg = getText();
		try 
		{
			// The text is handed to LocalisationUdt unchanged; an IOException becomes an
			// UncheckedIOException whose message contains the whole text.
			return LocalisationUdt.udtValueFromContentString(msg);
		} 
		catch (IOException ioe) 
		{
			msg = String.format("Exception while trying to create a Localisation UDT value from content: %1$s", msg);
			throw new UncheckedIOException(msg, ioe);
		}
	}

	/**
	 * {@inheritDoc}
	 * Runtime exception: if error occurs while encoding the {@link UDTValue} as XML string.
	 */
	public void setUdtValue(UDTValue udtValue)
	{
		try
		{
			// Serialisation failures are rethrown unchecked, naming the value's user-defined type.
			setText(LocalisationUdt.getContentString(udtValue));
		}
		catch (IOException e)
		{
			String msg = "Exception while trying to get the UDT value of type '%1$s' as string representation of a Localisation UDT.";
			msg = String.format(msg, udtValue.getUserDefinedType());
			throw new UncheckedIOException(msg, e);
		}
	}
	
	/**
	 * {@inheritDoc}
	 * Here, it is valid if it can successfully be parsed into a {@link LocalisationUdt}.
	 */
	@Override
	protected boolean isValid()
	{
		try
		{
			// Builds a throwaway LocalisationUdt from the text passed through
			// StreamTools.writeUtf8String; XML format errors and I/O errors both count as invalid,
			// other exceptions propagate.
			new LocalisationUdt(StreamTools.writeUtf8String(getText()));
		}
		catch (XMLFormatException | IOException e)
		{
			return false;
		}
		return true;
	}

	/**
	 * {@inheritDoc}
	 * Here, there is no default XML representation for "null".
	 */
	@Override
	protected String getDefaultNullText()
	{
		// Unlike the JSON dialog, null starts from an empty control; whether that text validates
		// is up to LocalisationUdt.
		return "";
	}

}
