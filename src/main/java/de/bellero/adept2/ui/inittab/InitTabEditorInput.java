package de.bellero.adept2.ui.inittab;

import java.util.Locale;

import nl.GlobalMessagesLoader;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

/**
 * This class is associated with a {@link InitTabEditor}.
 */
public class InitTabEditorInput implements IEditorInput {

	/**
	 * Input does not need to exist.
	 */
	@Override
	public boolean exists() {
		// Returning false keeps this input out of the workbench's recently used editor list.
		return false;
	}

	/**
	 * No Image descriptor is necessary.
	 */
	@Override
	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	/**
	 * Standard name. Will be used for display of Tab.
	 */
	@Override
	public String getName() {
		return "Init Tab";
	}

	/**
	 * Persistable element not necessary.
	 */
	@Override
	public IPersistableElement getPersistable() {
		// With no persistable, the editor is not restored when the workbench restarts.
		return null;
	}

	/**
	 * Standard text
	 */
	@Override
	public String getToolTipText() {
		// This uses the same Locale.ROOT name as the editor title.
		return GlobalMessagesLoader.forLocale( Locale.ROOT ).getString( "CompanyName" ) + " Init Tab";
	}

	/**
	 * Nothing necessary to adapt.
	 */
	@SuppressWarnings( "rawtypes" )
	@Override
	public Object getAdapter( Class adapter )
	{
		return null;
	}
}
