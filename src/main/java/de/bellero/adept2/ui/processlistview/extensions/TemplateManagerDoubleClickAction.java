/*
 * Declares no members; concrete subclasses must implement doubleClick and inherit the view
 * handling.
 */
package de.bellero.adept2.ui.processlistview.extensions;

import org.eclipse.jface.viewers.IDoubleClickListener;

public abstract class TemplateManagerDoubleClickAction extends TemplateManagerAction implements IDoubleClickListener
{

}
