package de.bellero.adept2.ui.util.jface.viewers;

import de.bellero.adept2.Activator;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.i18n.Messages;

import java.net.URI;
import java.util.Locale;

import nl.GlobalMessagesLoader;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;

/**
 * A cell editor for {@link URI}s.
 *
 */
public class UriCellEditor extends ExtendedTextCellEditor
{
	private boolean nullAllowed;
	protected final Messages messages;
	
	/**
	 * Creates a new URI cell editor. No cell validator is installed.
	 * @param parent the parent
	 */
	public UriCellEditor(Composite parent)
	{
		this(parent, false);
	}
	
	/**
	 * Creates a new URI cell editor. No cell validator is installed.
	 * @param parent the parent
	 * @param nullAllowed whether "null" should be allowed, i.e., a blank entry yields a URI of <code>null</code>.
	 */
	public UriCellEditor(Composite parent, boolean nullAllowed)
	{
		super(parent);
		this.nullAllowed = nullAllowed;
		
		// Messages are fixed at construction for the active agent's locale, so the administration
		// service and an active agent must exist by then; a later locale change is not picked up.
		Locale locale = Activator.getDefault().getAdministrationService().getActiveAgent().getLocale();
		this.messages = GlobalMessagesLoader.forLocale(locale);
	}
	
	/**
	 * Creates a new URI cell editor. No cell validator is installed.
	 * @param parent the parent
	 * @param nullAllowed whether "null" should be allowed, i.e., a blank entry yields a URI of <code>null</code>.
	 * @param errorBackground the background color to indicate an invalid entry; may be null for the default
	 */
	public UriCellEditor(Composite parent, boolean nullAllowed, Color errorBackground)
	{
		this(parent, nullAllowed);
		setErrorBackground(errorBackground);
	}
	
	@Override
	public LayoutData getLayoutData()
	{
		LayoutData ld = super.getLayoutData();
		// special minimum height value, not a size in pixels
		ld.minimumHeight = -2;
		return ld;
	}
	
	@Override
	protected boolean isCorrect(Object value)
	{
		
		// Only strings are checked here; parseURI returning null is what marks the text invalid.
		// Other values go straight to the superclass check.
		if(value instanceof String)
		{
			String s = (String) value;
			URI uri = ConfigurationTools.parseURI(s);
		    if (uri == null)
		    {
		        setErrorMessage(messages.getString("CEd.Invalid"));
		        return false;
		    }
		}
		return super.isCorrect(value);
	}
	
	@Override
	protected void doSetValue(Object value)
	{
		String valueString;
		// null is shown as empty text, the counterpart of the nullAllowed branch in doGetValue.
		if(value == null)
			valueString = "";
		else
			valueString = ConfigurationTools.toString((URI)value);
		super.doSetValue(valueString);
	}
	
	@Override
	protected Object doGetValue()
	{
		String valueString = (String)super.doGetValue();
		// Blank means whitespace only. Without nullAllowed, blank text still goes to parseURI and
		// its result, possibly null, is returned.
		if(valueString.trim().isEmpty() && nullAllowed)
			return null;
		return ConfigurationTools.parseURI(valueString);
	}
	
	
	
}
