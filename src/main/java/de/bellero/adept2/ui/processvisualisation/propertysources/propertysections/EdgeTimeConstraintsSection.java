/*
 * createControls builds a form holding a TimeLagPropertySection and registers this section as its
 * modify listener. setInput takes the selected edge part, works out whether it belongs to a
 * template or an instance, and makes the form read-only when that owner is not changeable; refresh
 * passes the edge to the sub-section. A commit happens on each modification, before the selection
 * switches to another edge and before the tab is hidden. commitChanges copies the edge's stored
 * plugin data map, lets the sub-section write into a view of it and stores the map back through a
 * transaction on the template or instance. The fields edgePart, template and instance are shared
 * by these steps and are replaced only by setInput.
 */
package de.bellero.adept2.ui.processvisualisation.propertysources.propertysections;

import de.bellero.adept2.core.changeoperations.EndTransaction;
import de.bellero.adept2.core.changeoperations.StartTransaction;
import de.bellero.adept2.core.changeoperations.UpdatePluginDataContainer;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginData;
import de.bellero.adept2.model.common.viewer.ModelViewer;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.ConstraintEdge;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.timemodel.ConstraintEdgeTemporalInformation;
import de.bellero.adept2.ui.processvisualisation.timeconstraints.Activator;
import de.bellero.adept2.ui.processvisualisation.parts.ConstraintEdgeEditPart;
import de.bellero.adept2.ui.processvisualisation.propertysources.propertysections.sections.TimeLagPropertySection;
import de.bellero.adept2.util.LoggerTools;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.Assert;
import org.eclipse.gef.EditPart;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.TableWrapLayout;
import org.eclipse.ui.views.properties.tabbed.AbstractPropertySection;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

/**
 * Property tab that edits the time lag of one constraint edge. Every modification is committed at
 * once as plugin data of the edge, inside its own template or instance transaction.
 */
public class EdgeTimeConstraintsSection extends AbstractPropertySection implements ModifyListener {

    protected final Logger logger = LoggerTools.getLogger(this);

    /**
     * Edge part of the last selection; null until the first setInput, and every lookup of the edge
     * model goes through it.
     */
    private ConstraintEdgeEditPart edgePart;

    /**
     * When an instance is selected, this holds that instance's template.
     */
    Template template;

    /**
     * Null when the edge belongs to a template rather than an instance.
     */
    Instance instance;

    private Form form;

    /**
     * Null before createControls and again after dispose; the methods that use it check for null
     * first.
     */
    private AbstractConstraintEdgePropertySection timeLagPropertySection;

    @Override
    public void createControls(Composite parent, final TabbedPropertySheetPage aTabbedPropertySheetPage) {
        super.createControls(parent, aTabbedPropertySheetPage);

        TabbedPropertySheetWidgetFactory toolkit = getWidgetFactory();
        form = toolkit.createForm(parent);
        form.setText("Time Lag");
        toolkit.decorateFormHeading(form);
        form.getBody().setLayout(new TableWrapLayout());

        timeLagPropertySection = new TimeLagPropertySection(this);
        timeLagPropertySection.createControls(form.getBody());
        // Each setModified on the sub-section reaches modifyText here and triggers a commit.
        timeLagPropertySection.addModifyListener(this);
    }

    @Override
    public void setInput(IWorkbenchPart part, ISelection selection) {
        super.setInput(part, selection);

        //only allow single selection
        Assert.isTrue(selection instanceof IStructuredSelection);
        // Only the first element of the selection is used.
        Object input = ((IStructuredSelection) selection).getFirstElement();

        Assert.isTrue(input instanceof ConstraintEdgeEditPart);

        // Returns after the assertions but before edgePart changes, so nothing is tracked while
        // the controls are missing or disposed.
        if (timeLagPropertySection == null || form.isDisposed())
            return;

        // Pending edits are committed while edgePart still points at the old edge; after the
        // assignment below they would be written to the newly selected edge.
        if (isModified() && (edgePart != null) && isValidEditPart(edgePart)) {
            commitChanges();
        }
        edgePart = (ConstraintEdgeEditPart) input;
        // An instance takes precedence, and the template is then taken from that instance.
        if (edgePart.getInstance() != null) {
            instance = edgePart.getInstance();
            template = instance.getTemplate();
        }
        else {
            template = edgePart.getTemplate();
            instance = null;
        }
        // An unchangeable template or instance makes the form read-only; commitChanges also stores
        // nothing in that case, since neither of its branches matches.
        if ((instance == null && !(template instanceof ChangeableTemplate)) || (instance != null && !(instance instanceof ChangeableInstance))) {
            form.setMessage("Read-only mode: Attributes of Template / Instance not changeable!");
            form.setEnabled(false);
        }
        else {
            form.setMessage(null);
            form.setEnabled(true);
        }
    }

    @Override
    public void aboutToBeHidden() {
        super.aboutToBeHidden();
        // isValidEditPart is false for a null edgePart, so nothing is committed before the first
        // input.
        if (isValidEditPart(edgePart) && isModified()) {
            commitChanges();
        }
    }

    /**
     * Synchronized so that overlapping calls from modifyText, setInput and aboutToBeHidden do not
     * commit the same edge concurrently.
     */
    private synchronized void commitChanges() {
        if (timeLagPropertySection == null)
            return;
        if (!isModified())
            logger.warning("calling commit without beeing modified");

        ConstraintEdge edge = getConstraintEdge();
        UpdateManager updateManager = Activator.getModellingClientService().getUpdateManager();

        String transactionLabel = String.format("Changing duration of TimeLag %s", edge.toString());

        // The stored map is copied so that writing into the view leaves the edge's current plugin
        // data alone until the update operation replaces it; an edge without data starts from an
        // empty map.
        Map<String, String> temporalInformation = null;
        if (getConstraintEdge().getPluginData("TimeData.ConstraintEdgeTemporalInformation") != null) {
            temporalInformation = new HashMap<>(getConstraintEdge().getPluginData("TimeData.ConstraintEdgeTemporalInformation").getPluginData());
        }
        else {
            temporalInformation = new HashMap<>();
        }
        // The map itself, not this view, is what gets stored below under the key
        // TimeData.ConstraintEdgeTemporalInformation.
        ConstraintEdgeTemporalInformation edgeTemporalInformation = ModelViewer.createView(temporalInformation, ConstraintEdgeTemporalInformation.class);
        try {
            timeLagPropertySection.commit(edgeTemporalInformation);
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while commiting changes!", e);
            // Returns before any transaction is started, so a failed commit stores nothing.
            return;
        }

        // without an instance the data of a changeable template is changed, for a changeable instance
        // it is changed through the instance
        if (instance == null && template instanceof ChangeableTemplate) {
            // The finally block always ends the transaction that was started here, even when the
            // update throws, and the update runs only if isPossible allows it.
            StartTransaction.performOperation(getTemplate(), updateManager);
            try {
                PluginData edgeTemporalInformationPluginData = new DefaultPluginData("TimeData.ConstraintEdgeTemporalInformation", temporalInformation);
                if (UpdatePluginDataContainer.isPossible(getTemplate(), getConstraintEdge(), "TimeData.ConstraintEdgeTemporalInformation", "TimeData.ConstraintEdgeTemporalInformation", edgeTemporalInformationPluginData)) {
                    UpdatePluginDataContainer.performOperation(getTemplate(), getConstraintEdge(), "TimeData.ConstraintEdgeTemporalInformation", "TimeData.ConstraintEdgeTemporalInformation", edgeTemporalInformationPluginData, updateManager);
                }
            }
            finally {
                EndTransaction.performOperation(getTemplate(), updateManager, transactionLabel);
            }
        }
        else if (instance instanceof ChangeableInstance) {
            // Same sequence as the template branch, but the transaction and update run on the
            // instance.
            StartTransaction.performOperation((ChangeableInstance) instance, updateManager);
            try {
                PluginData edgeTemporalInformationPluginData = new DefaultPluginData("TimeData.ConstraintEdgeTemporalInformation", temporalInformation);
                if (UpdatePluginDataContainer.isPossible((ChangeableInstance) instance, getConstraintEdge(), "TimeData.ConstraintEdgeTemporalInformation", "TimeData.ConstraintEdgeTemporalInformation", edgeTemporalInformationPluginData)) {
                    UpdatePluginDataContainer.performOperation((ChangeableInstance) instance, getConstraintEdge(), "TimeData.ConstraintEdgeTemporalInformation", "TimeData.ConstraintEdgeTemporalInformation", edgeTemporalInformationPluginData, updateManager);
                }
            }
            finally {
                EndTransaction.performOperation((ChangeableInstance) instance, updateManager, transactionLabel);
            }
        }
    }

    /**
     * The cast holds only on the template branch of commitChanges, which checks ChangeableTemplate
     * first.
     */
    private ChangeableTemplate getTemplate() {
        return (ChangeableTemplate) template;
    }

    private ConstraintEdge getConstraintEdge() {
        // Throws a NullPointerException when edgePart is null, so callers check isValidEditPart
        // first.
        return (ConstraintEdge) edgePart.getModel();
    }

    private boolean isValidEditPart(EditPart part) {
        // A null part fails instanceof and returns false.
        if (part instanceof ConstraintEdgeEditPart) {
            return true;
        }
        return false;
    }

    public void refresh() {
        if (form.isDisposed()) {
            return;
        }

        // Without a selected edge, a message is shown and the sub-section is hidden instead of
        // being given input.
        if (!isValidEditPart(edgePart)) {
            form.setText("TimeConstraints are not available for this element.");
            timeLagPropertySection.setVisible(false);
            return;
        }
        form.setText("Time Constraints");
        timeLagPropertySection.setVisible(true);
        ConstraintEdge edge = getConstraintEdge();
        // The sub-section's setInput keeps its modified flag, so edits not yet committed stay
        // pending.
        timeLagPropertySection.setInput(template, edge);
    }

    private boolean isModified() {
        if (timeLagPropertySection == null)
            return false;

        // The sub-section's isModified first dispatches pending UI events, so edits still queued
        // can set the flag before it is read.
        if (!timeLagPropertySection.isModified())
            return false;

        return true;
    }

    @Override
    public void dispose() {
        super.dispose();
        if (timeLagPropertySection != null) {
            AbstractConstraintEdgePropertySection temp = timeLagPropertySection;
            // The field is cleared before the listener is removed and the sub-section disposed, so
            // later calls to commitChanges or isModified return early.
            timeLagPropertySection = null;
            temp.removeModifyListener(this);
            temp.dispose();
        }
    }

    @Override
    public void modifyText(ModifyEvent e) {
        // Commits right away, so every keystroke that marks the sub-section as modified runs a
        // transaction of its own.
        if (isValidEditPart(edgePart) && isModified()) {
            commitChanges();
        }
    }
}
