package de.bellero.adept2.ui.loggerview.preferences;

import de.bellero.adept2.ui.loggerview.Activator;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * This class represents a preference page that is contributed to the Preferences dialog. By subclassing <samp>FieldEditorPreferencePage</samp>, we can use the field support built into JFace that allows us to create a page that is
 * small and knows how to save, restore and apply itself.<br>
 * <br>
 * This page is used to modify preferences only. They are stored in the preference store that belongs to the main plug-in class. That way, preferences can be accessed directly via the preference store.
 */
public class LoggerViewPreferencesPage
		extends FieldEditorPreferencePage
		implements IWorkbenchPreferencePage
{

	public static final String	ID				= "de.bellero.adept2.ui.loggerview.preferences.LoggerViewPreferencesPage"; //$NON-NLS-1$

	/**
	 * Stored in the activator's preference store; readers must use the same store and key names.
	 */
	public static final String	P_ENTRY_LIMIT_ENABLED	= "entryLimitEnabled"; //$NON-NLS-1$
	public static final String	P_ENTRY_LIMIT			= "entryLimit"; //$NON-NLS-1$
	public static final String	P_SCROLL_LOCK			= "scrollLock"; //$NON-NLS-1$
	

	private IntegerFieldEditor	limit;
	private Group				entryLimit;

	/**
	 * Constructor
	 */
	public LoggerViewPreferencesPage()
	{
		super( GRID );
		// getDefault may return a fallback activator, whose store then receives these values.
		setPreferenceStore( Activator.getDefault().getPreferenceStore() );
		setDescription( "Logger View Preferences" ); //$NON-NLS-1$
	}

	/**
	 * Creates the field editors. Field editors are abstractions of the common GUI blocks needed to manipulate various types of preferences. Each field editor knows how to save and restore itself.
	 */
	public void createFieldEditors()
	{
		entryLimit = new Group( getFieldEditorParent(), SWT.SHADOW_NONE );
		entryLimit.setText( "Log Entry Limit" ); //$NON-NLS-1$
		entryLimit.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, false ) );

		BooleanFieldEditor limitEnabled = new BooleanFieldEditor( P_ENTRY_LIMIT_ENABLED,
				"Use Entry Limit:", entryLimit ); //$NON-NLS-1$
		addField( limitEnabled );

		limit = new IntegerFieldEditor( P_ENTRY_LIMIT, "Limit items in Log to:", entryLimit ); //$NON-NLS-1$
		// Zero is accepted as a limit.
		limit.setValidRange( 0, Integer.MAX_VALUE );
		addField( limit );
		// Initial state comes from the stored value. propertyChange only reacts to later edits of
		// the check box.
		limit.setEnabled( getPreferenceStore().getBoolean( P_ENTRY_LIMIT_ENABLED ), entryLimit );
		
		BooleanFieldEditor scrollLock = new BooleanFieldEditor( P_SCROLL_LOCK,
				"Scroll Lock:", getFieldEditorParent() ); //$NON-NLS-1$
		addField( scrollLock );
	}

	/**
	 * Keeps the limit field editable only while the entry limit check box is checked. The super
	 * call must stay so the page still tracks validity of its editors.
	 */
	@Override
	public void propertyChange( PropertyChangeEvent event )
	{
		// the limit field is only editable while the entry limit is enabled
		if ( event.getProperty().equals( FieldEditor.VALUE ) &&
				event.getSource() instanceof BooleanFieldEditor &&
				( (BooleanFieldEditor) event.getSource() ).getPreferenceName().equals(
						P_ENTRY_LIMIT_ENABLED ) )
		{
			limit.setEnabled(
					( (BooleanFieldEditor) event.getSource() ).getBooleanValue(),
					entryLimit );
		}
		super.propertyChange( event );
	}

	public void init( IWorkbench workbench )
	{
	}

}
