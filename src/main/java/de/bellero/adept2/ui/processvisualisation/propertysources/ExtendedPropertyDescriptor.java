package de.bellero.adept2.ui.processvisualisation.propertysources;

import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.util.LoggerTools;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * Extension of the <code>PropertyDescriptor</code>.
 */
public class ExtendedPropertyDescriptor extends PropertyDescriptor
{
  // #########################################################################
  // Fields & Instance Initialiser

  /**
   * Used {@link CellEditor}.
   */
  Class<?>           cellEditor;

  private Template   template;

  private Instance   instance;

  protected final Logger       logger;


  // #########################################################################
  // Constructors

  /**
   * Creates a new descriptor.
   * 
   * @param anId
   *          the id of this property
   * @param aDisplayName
   *          the display name for this property
   * @param aCellEditor
   *          the {@link CellEditor} that should be used for this property
   * @param anInstance
   *          the source instance, or <code>null</code> if not applicable.
   * @param aTemplate
   *          the source template, or <code>null</code> if not applicable.
   */
  public ExtendedPropertyDescriptor(Object anId, String aDisplayName, Class<?> aCellEditor, Instance anInstance, Template aTemplate)
  {
    super(anId, aDisplayName);
    this.instance = anInstance;
    this.template = aTemplate;
    this.cellEditor = aCellEditor;
    this.logger = LoggerTools.getLogger(this);
  }

  /**
   * {@inheritDoc}
   * 
   * @see PropertyDescriptor#createPropertyEditor(Composite)
   */
  @Override
  public CellEditor createPropertyEditor(Composite parent)
  {
    CellEditor result = null;
    // Without an editor class the property shows in the sheet but cannot be edited.
    if (this.cellEditor == null)
    {
      return null;
    }
    try
    {
      Constructor<?> con;
      // An instance takes precedence over a template. The class needs a public constructor taking
      // a Composite plus an Instance or a Template to match, since getConstructor only finds
      // public ones.
      if (this.instance != null)
      {
        con = this.cellEditor.getConstructor(new Class[] { Composite.class, Instance.class });
        result = (CellEditor) con.newInstance(new Object[] { parent, this.instance });
      }
      else
      {
        con = this.cellEditor.getConstructor(new Class[] { Composite.class, Template.class });
        // If both sources were null, the template constructor is called with null.
        result = (CellEditor) con.newInstance(new Object[] { parent, this.template });
      }
    }
    catch (NoSuchMethodException nsme)
    {
      // A reflection failure is logged and null is returned, so the sheet offers no editor instead
      // of throwing. A class that is not a CellEditor still fails on the cast.
      this.logger.log(Level.SEVERE, "This PropertyDescriptor does not know how to handle " + this.cellEditor + " Cell Editors", nsme);
    }
    catch (IllegalAccessException iae)
    {
      this.logger.log(Level.SEVERE, "Constructor of " + this.cellEditor + " Cell Editor is inaccessible", iae);
    }
    catch (InstantiationException ie)
    {
      this.logger.log(Level.SEVERE, "The " + this.cellEditor + " Cell Editor is an abstract class", ie);
    }
    catch (InvocationTargetException ite)
    {
      this.logger.log(Level.SEVERE, "The " + this.cellEditor + " Cell Editor constructor throwed an exception", ite);
    }
    return result;
  }
}
