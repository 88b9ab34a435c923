package de.bellero.adept2.ui.processvisualisation.propertysources;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.ComboBoxPropertyDescriptor;

/**
 * Extension of the <code>ComboBoxPropertyDescriptor</code> which creates read-only combo box editors.
 */
public class ExtendedComboBoxPropertyDescriptor extends ComboBoxPropertyDescriptor
{
  /**
   * Identifier of the property.
   */
  protected Object                   id;

  /**
   * Labels to show.
   */
  protected final String[]           labels;

  /**
   * Property source to which this descriptor belongs.
   */
  protected AbstractPropertySource   propertySource;


  /**
   * Creates a new combo box property descriptor.
   * 
   * @param anId
   *          the id of this property
   * @param aDisplayName
   *          the display name for this property
   * @param aLabelsArray
   *          the labels for this combo box or <code>null</code> if no labels
   * @param aPropertySource
   *          property source to which this descriptor belongs.
   */
  public ExtendedComboBoxPropertyDescriptor(Object anId, String aDisplayName, String[] aLabelsArray, AbstractPropertySource aPropertySource)
  {
    super(anId, aDisplayName, aLabelsArray);
    this.id = anId;
    if (aLabelsArray != null)
    {
      // Copied so later changes to the caller's array leave the offered labels untouched.
      this.labels = aLabelsArray.clone();
    }
    else
    {
      // Null becomes an empty array, so the editor opens with no entries rather than failing.
      this.labels = new String[0];
    }
    this.propertySource = aPropertySource;
  }

  /**
   * Creates and returns a new read-only combo box editor for this property.
   * 
   * @param parent
   *          The parent composite
   * @return The property editor
   */
  @Override
  public CellEditor createPropertyEditor(Composite parent)
  {
    // READ_ONLY limits the user to the listed labels. The edited value is the selected index, not
    // the label text.
    CellEditor result = new ComboBoxCellEditor(parent, this.labels, SWT.READ_ONLY);
    // The validator is passed on only when one is set.
    if (getValidator() != null)
    {
      result.setValidator(getValidator());
    }
    return result;
  }
}
