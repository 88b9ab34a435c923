/*
 * Edits a UUID-valued property by opening an identifier selection dialogue and returning the ID of
 * the chosen identifier. The cell always shows the identifier's resolved name rather than the raw
 * UUID. Both constructors end with a template set, because the instance constructor takes the
 * template from the instance. Selection is refused unless that template is a ChangeableTemplate.
 */
package de.bellero.adept2.ui.processvisualisation.propertysources;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.ADEPT2ClientService;
import de.bellero.adept2.model.activitymodel.Identifier;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.ui.dialogues.SelectIdentifierDialogue;
import de.bellero.adept2.ui.processvisualisation.Activator;
import de.bellero.adept2.util.LoggerTools;

import java.util.Collection;
import java.util.UUID;
import java.util.logging.Logger;

import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Uses an identifier selection dialogue to choose Identifiers for an
 * <code>UUID</code>property.
 */
public class IdentifierCellEditor extends DialogCellEditor
{
  protected final Logger   logger     = LoggerTools.getLogger(this);

  private Template         template;

  /**
   * Stays null when built from a template; the dialogue path only reads the template.
   */
  private Instance         instance;

  /**
   * Constructor.
   * @param parent
   *          parent composite
   * @param aTemplate
   *          supplying the data elements
   */
  public IdentifierCellEditor(Composite parent, Template aTemplate)
  {
    super(parent);
    this.template = aTemplate;
  }

  /** 
   * Constructor.
   * @param parent
   *          parent composite
   * @param anInstance
   *          supplying the data elements
   */
  public IdentifierCellEditor(Composite parent, Instance anInstance)
  {
    super(parent);
    this.instance = anInstance;
    // Taking the instance's template makes the changeability check work the same way for
    // instances.
    this.template = anInstance.getTemplate();
  }

  /**
   * Opens an identifier selection dialogue and applies the selection, if any
   * 
   * {@inheritDoc}
   */
  @Override
  protected Object openDialogBox(Control cellEditorWindow)
  {
    // The cell value must be a UUID or null, or this cast throws.
    UUID identifier = (UUID) getValue();

    if (!(this.template instanceof ChangeableTemplate))
    {
      this.logger.severe("The data element identifier dialogue was called for a non-changeable template. Ignoring request!");
      // Returning the current value leaves the property unchanged.
      return identifier;
    }

    // Open identifier selection dialogue
    ADEPT2ClientService cs = Activator.getDefault().getFullService();
    SessionToken session = cs.getSessionToken();
    Collection<Identifier> identifiers = cs.getActivityRepository().getIdentifierManager().getLatestIdentifiers(cs.getSessionToken(), true);
    SelectIdentifierDialogue dia = new SelectIdentifierDialogue(session, cellEditorWindow.getShell(),
        Activator.getDefault().getPluginID(), identifiers, cs.getFilterFactory(), identifier, false, null);
    // On cancel the original identifier is returned, so the value does not change.
    if (dia.open() == Window.OK)
    {
      identifier = dia.getIdentifier().getID();
      // Deactivates the editor once a selection has been made.
      deactivate();
    }
    return identifier;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void updateContents(Object value)
  {
    // Non-UUID values, null included, are shown as empty text.
    String text = "";
    // Pretty print the value
    if (value instanceof UUID)
    {
      text = (new IdentifierLabelProvider()).getText(value);
    }
    super.updateContents(text);
  }
}
