package de.bellero.adept2.app.activityrepositoryeditor.editors.widgets;

import de.bellero.adept2.app.activityrepositoryeditor.editors.RepositoryEditor;
import de.bellero.adept2.model.common.ExecutionControlProperties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * A section with an {@link ExecutionControlPropertiesWidget} as client
 */
public class ExecutionControlPropertiesSection extends Composite
{
   protected ExecutionControlPropertiesWidget ecpWidget;



   /**
    * Constructor.
    * The readOnly state depends on the editor readOnly state.
    * @param parent The parent widget
    * @param style the SWT style bits used to create section
    * @param sectionTitle the title, can be null
    * @param sectionDescription the description, can be null
    * @param editor The parent editor
    * @param initialValue the initial value
    * @param toolkit the FormToolkit to adapt the section (cannot be null)
    */
   public ExecutionControlPropertiesSection(Composite parent, int style, String sectionTitle, String sectionDescription,
         ExecutionControlProperties initialValue, RepositoryEditor<?> editor, FormToolkit toolkit)
   {
      // Not inheritable, so no inherit button is created and the passed null inherited value and
      // false flag are unused.
      this(parent, style, sectionTitle, sectionDescription, initialValue, null, false, false, editor, toolkit);
   }



   /**
    * Constructor.
    * @param parent The parent widget
    * @param style the SWT style bits to create the section
    * @param sectionTitle the title, can be null
    * @param sectionDescription the description, can be null
    * @param initialValue the initial value
    * @param inheritedValue the inherited value
    * @param inherited whether the current value is inherited (i.e. the inherited button is checked and the other buttons disabled)
    * @param editor The parent editor
    * @param toolkit the FormToolkit to adapt the section (cannot be null)
    */
   public ExecutionControlPropertiesSection(Composite parent, int style, String sectionTitle, String sectionDescription,
         ExecutionControlProperties initialValue, ExecutionControlProperties inheritedValue, boolean inherited, RepositoryEditor<?> editor,
         FormToolkit toolkit)
   {
      this(parent, style, sectionTitle, sectionDescription, initialValue, inheritedValue, inherited, true, editor, toolkit);
   }



   /**
    * Constructor.
    * @param parent The parent widget
    * @param style the SWT style bits to create the section
    * @param sectionTitle the title, can be null
    * @param sectionDescription the description, can be null
    * @param initialEcp the initial value
    * @param inheritedEcp the inherited value
    * @param inherited whether the current value is inherited (i.e. the inherited button is checked and the other buttons disabled)
    * @param ecpInheritable <tt>true</tt> if execution control properties could be inherited, <tt>false</tt> if not
    * @param editor The parent editor
    * @param toolkit the FormToolkit to adapt the section (cannot be null)
    */
   private ExecutionControlPropertiesSection(Composite parent, int style, String sectionTitle, String sectionDescription,
         ExecutionControlProperties initialEcp, ExecutionControlProperties inheritedEcp, boolean inherited,
         boolean ecpInheritable, RepositoryEditor<?> editor, FormToolkit toolkit)
   {
      super(parent, SWT.NONE);
      this.setLayout(new FillLayout());
      int usedStyle = style | Section.TITLE_BAR | Section.DESCRIPTION;
      if (editor == null)
      {
         // Without an editor the section can be collapsed via a twistie.
         usedStyle |= Section.TWISTIE;
      }
      Section section = toolkit.createSection(this, usedStyle);
      section.setText(sectionTitle);
      section.setDescription(sectionDescription);

      Composite client = toolkit.createComposite(section);
      client.setLayout(new GridLayout(1, false));

      if (ecpInheritable)
      {
         // editor may be null here; the widget is then never read-only.
         ecpWidget = new ExecutionControlPropertiesWidget(client, SWT.NONE, initialEcp, inheritedEcp, inherited, editor, toolkit);
      } else
      {
         ecpWidget = new ExecutionControlPropertiesWidget(client, SWT.NONE, initialEcp, editor, toolkit);
      }
      section.setClient(client);

   }



   /**
    * @return the ExecutionControlProperties
    */
   public ExecutionControlProperties getExecutionControlProperties()
   {
      // Returns the check box states as shown, i.e. the inherited flags while the inherit button
      // is checked.
      return ecpWidget.getValue();
   }



   /**
    * @return whether the execution control properties are the own values and not inherited
    */
   public boolean hasOwnValue()
   {
      // Always true when the section was built without an inherit button.
      return !ecpWidget.isInherited();
   }
}
