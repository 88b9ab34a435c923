/*
 * Lets the user pick one qualified agent, an agent paired with an organisational position it
 * occupies, for a property cell. openDialogBox queries the org model through the client service
 * for all agent entities and expands each into one QualifiedAgent per occupied position. It then
 * adds the active agent's own qualified agent and offers the result in QualifiedAgentDialogue. The
 * chosen agent becomes the cell value, and updateContents shows its toString text.
 */
package de.bellero.adept2.ui.processvisualisation.propertysources;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.ADEPT2ClientService;
import de.bellero.adept2.core.orgmodelmanager.ModelExplorer;
import de.bellero.adept2.model.orgmodel.Entity;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.model.orgmodel.RelationType;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.ui.dialogues.QualifiedAgentDialogue;
import de.bellero.adept2.ui.processvisualisation.Activator;
import de.bellero.adept2.ui.statushandling.StatusTools;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.i18n.Messages;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Logger;

import nl.ProcessVisMessagesLoader;

import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A dialog cell editor for selecting a qualified agent.
 */
public class QualifiedAgentCellEditor extends DialogCellEditor {

  protected final Logger logger = LoggerTools.getLogger(this);

  private Template template;
  /**
   * Set only by the Instance constructor; the Template constructor leaves it null.
   */
  private Instance instance;

  public QualifiedAgentCellEditor(Composite parent, Template template) {
    super(parent);
    this.template = template;
  }

  public QualifiedAgentCellEditor(Composite parent, Instance instance) {
    super(parent);
    this.instance = instance;
    this.template = instance.getTemplate();
  }


  @Override
  protected Object openDialogBox(Control cellEditorWindow) {
    QualifiedAgent agent = (QualifiedAgent) getValue();

    ADEPT2ClientService clientService = Activator.getDefault().getFullService();
    Locale locale = clientService.getActiveAgent().getLocale();
    Messages messages = ProcessVisMessagesLoader.forLocale(locale);
    SessionToken session = clientService.getSessionToken();
    ModelExplorer orgModelExplorer = clientService.getOrgModelManager().getModelExplorer();

    // Collected in a HashSet, so an agent-position pair returned more than once appears once, as
    // far as QualifiedAgent equality allows.
    Set<QualifiedAgent> agents = new HashSet<QualifiedAgent>();
    try {
      for (Entity entity : orgModelExplorer.getEntities(session, EntityType.AGENT, true)) {
        agents.addAll(getQualifiedAgentsFor(entity.getInteger("id"),
            entity.getString("userName"), session, orgModelExplorer));
      }
    } catch (DataSourceException e) {
      // If any lookup fails, no dialogue is shown: the error is reported through StatusTools and
      // the previous value is kept.
      String message = "Error in the data source. Data source not available";
      StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), message, e);
      return agent;
    }

    QualifiedAgent qa = clientService.getActiveAgent().getQualifiedAgent();
    // Added after the lookup, so the active agent's own qualified agent is offered even when the
    // org model returns no agents.
    agents.add(qa);

    QualifiedAgentDialogue dialogue = new QualifiedAgentDialogue(cellEditorWindow.getShell(),
        messages.subMessages("SupervisorQA."), agents, false, false, false, qa);

    // Cancelling keeps the previous value; on OK the first element of the selection array is
    // returned.
    if (dialogue.open() != Window.OK) {
      return agent;
    } else {
      return dialogue.getSelectedAgents().toArray()[0];
    }
  }

  @Override
  protected void updateContents(Object value) {
    String text = "";
    if (value != null) {
      text = ((QualifiedAgent) value).toString();
    }
    super.updateContents(text);
  }

  /**
   * Builds one QualifiedAgent for each org position the agent occupies via
   * ORG_POSITION_OCCUPATION, all sharing the agent's ID and name. For example, an agent holding
   * two positions yields two entries, and one holding none yields an empty list.
   */
  private List<QualifiedAgent> getQualifiedAgentsFor(long agentID, String agentName,
      SessionToken session, ModelExplorer orgModelExplorer) throws DataSourceException {
    // data source errors should be handled by caller

    List<Entity> orgPositionEntities = orgModelExplorer.getRelatedEntities(session, EntityType.AGENT,
        agentID, RelationType.ORG_POSITION_OCCUPATION, false, true);

    List<QualifiedAgent> ret = new ArrayList<QualifiedAgent>(orgPositionEntities.size());
    for (Entity orgPosition : orgPositionEntities) {
      ret.add(QualifiedAgent.create(agentID, agentName,
          orgPosition.getInteger("id"), orgPosition.getString("name")));
    }
    return ret;
  }

}
