/*
 * Resizable title-area dialog that hosts a TranslationUIComponent for editing translations of
 * plugin data and, when a localised process model class is given, of that class as well. Callers
 * set default locales and plugin data before open, because createDialogArea reads those fields
 * once, when it builds the component. getPluginDatas delegates to the component, so it works only
 * after the dialog area has been created.
 */
package de.bellero.adept2.ui.i18n;

import de.bellero.adept2.model.common.ModelViewerProvider;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.util.ArgChecks;

import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.LayoutConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class TranslationDialogue extends TitleAreaDialog
{
	private ModelViewerProvider modelViewerProvider;
	private Class<?> localisedProcessModelClass;
	private TranslationUIComponent translationUI;
	private Collection<Locale> defaultLocales;
	private Collection<PluginData> pluginData;

	
	public TranslationDialogue(Shell parentShell, ModelViewerProvider modelViewerProvider) 
	{
		// A null class selects the plug-in-only heading message.
		this(parentShell, modelViewerProvider, null);		
	}
	
	
	public TranslationDialogue(Shell parentShell,
								ModelViewerProvider modelViewerProvider,
								Class<?> localisedProcessModelClass)
	{
		super(parentShell);

		ArgChecks.notNull(modelViewerProvider, "modelViewerProvider");
		
		this.modelViewerProvider = modelViewerProvider;
		this.localisedProcessModelClass = localisedProcessModelClass;
		
		// Adds resizing to the inherited shell style so the translation table can be enlarged.
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}
	
	
	@Override
	protected void configureShell(Shell newShell) 
	{
		super.configureShell(newShell);
		
		newShell.setText("Translation Dialogue");
	}
	
	
	@Override
	protected Control createDialogArea(Composite parent) 
	{
		setTitle("Attribute Translations");
		
		if (this.localisedProcessModelClass == null) 
		{
			setMessage("Translate plug-in attributes.");	
		}
		else
		{
			String msg = "Translate %s and plug-in attributes.";
						
			// For a class whose simple name is "Foo", the message becomes "Translate Foo and
			// plug-in attributes.".
			msg = String.format(msg, this.localisedProcessModelClass.getSimpleName());
			
			setMessage(msg);
		}
		
		
		Composite dialogArea = (Composite) super.createDialogArea(parent);
		Composite selectorArea = new Composite(dialogArea, SWT.NONE);
		selectorArea.setLayoutData(new GridData(GridData.FILL_BOTH | GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL));
		GridLayoutFactory.fillDefaults().margins(LayoutConstants.getMargins()).applyTo(selectorArea);

		
		// defaultLocales is passed as stored, so it is null when no setter was called.
		this.translationUI = new TranslationUIComponent(selectorArea,
														this.modelViewerProvider,
														this.localisedProcessModelClass,
														this.defaultLocales);
		
		
		// Height hint of 300 gives the component a usable starting height; the width comes from
		// its own preferred size.
		GridDataFactory.fillDefaults().grab(true, true).hint(-1, 300).applyTo(this.translationUI.getControl());

		// Plugin data is pushed into the component only when the caller supplied some before open.
		if (this.pluginData != null)
		{
			this.translationUI.setPluginData(this.pluginData);
		}
		
		return selectorArea;
	}
	
	
	public void setDefaultLocales(Locale ... locales)
	{
		if (locales != null)
		{
			// Arrays.asList wraps the array in a fixed-size list backed by it rather than copying
			// it.
			this.defaultLocales = Arrays.asList(locales);
		}
		else
		{
			this.defaultLocales = null;
		}
	}
	
	
	public void setDefaultLocales(Collection<Locale> locales)
	{
		// Stored by reference; changes the caller makes before open are visible to the component.
		this.defaultLocales = locales;
	}
	
	
	public Map<String,PluginData> getPluginDatas()
	{
		// The component's map, keyed by plugin ID, is what TranslateAction writes back on OK.
		return this.translationUI.getPluginDatas();
	}
	
	
	public void setPluginDatas(Collection<PluginData> pluginData)
	{
		this.pluginData = pluginData;
	}
}
