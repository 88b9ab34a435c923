/*
 * Turns template changes into undo/redo entries for an editor by keeping an XML snapshot of the
 * current template. After setTemplate registers it with the update manager, each finished
 * transaction exports a new snapshot and records an operation holding the previous and new
 * documents. A replaced template object is recorded the same way. Undo and redo import a stored
 * document, hand the rebuilt template to the editor and mark it dirty. They set expectReplaceEvent
 * so that the replacement they cause is not recorded again; dispose removes the listener.
 */
package de.bellero.adept2.ui.processediting;

import de.bellero.adept2.core.client.ModellingClientService;
import de.bellero.adept2.core.updatemanager.ChangeListener;
import de.bellero.adept2.core.updatemanager.PropertyChangeEvent;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLExport;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLImport;
import de.bellero.adept2.ui.processediting.editorinputs.TemplateInput;
import de.bellero.adept2.ui.statushandling.StatusTools;
import de.bellero.adept2.util.xml.XMLFormatException;

import java.io.IOException;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.w3c.dom.Document;

/**
 * Listens to updates for the given Template (via {@link UpdateManager}) and creates
 * {@link UndoableChangeOperation}s. Undo and redo reload the old/new {@link Template} from its stored
 * XML document and set it in the {@link Editor}.
 */
public class ChangeOperationTracker implements ChangeListener
{

    protected final Editor editor;
    final UpdateManager updateManager ;
    private Template template;

    protected final ProcessModelXMLImport xmlImport;
    protected final ProcessModelXMLExport  xmlExport;
    private Document doc;
    private String lastTransactionLabel;
    protected UndoableChangeOperation lastOperation, lastSavedOperation;
    private final IUndoContext undoContext;

    /**
     * Set by undo/redo just before they replace the template, and cleared by the next
     * OBJECT_REPLACED event, which is then ignored.
     */
    boolean expectReplaceEvent = false;

    public ChangeOperationTracker(Editor editor, IUndoContext undoContext)
    {
        this.editor = editor;
        this.undoContext = undoContext;

        ModellingClientService mcService = Activator.getDefault().getModellingClientService();
        updateManager = mcService.getUpdateManager();
        
        ProcessModelFactory pmf = mcService.getProcessModelFactory();
        // The factory is switched to changeable creation before it is handed to the importer that
        // undo and redo use.
        pmf.setCreateChangeable(true);

        xmlImport = new ProcessModelXMLImport(pmf);
        xmlExport = new ProcessModelXMLExport();
    }

    /**
     * Remembers the last occurred transaction label in {@link #lastTransactionLabel}.<br>
     * When the transaction is finished, a new {@link UndoableChangeOperation} is created and executed.
     */
    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
        // The label arrives before the transaction ends and is held until TRANSACTION_ENDED. It is
        // reset to null after a recorded operation, so a later unlabelled transaction falls back
        // to "Change Operation".
        if (event.getProperty().equals(UpdateManager.TransactionProperties.TRANSACTION_LABEL)) {
            lastTransactionLabel = (String) event.getNewValue();
        }
        if (event.getProperty().equals(UpdateManager.TransactionProperties.TRANSACTION_ENDED)) {
            if (lastTransactionLabel == null) {
                lastTransactionLabel = "Change Operation";
            }

            try {
                // doc still holds the snapshot from before this transaction, and updateDoc
                // replaces it. Example: with snapshot A from setTemplate, the first transaction
                // yields B and is recorded as A→B; the next yields C and is recorded as B→C.
                Document oldTemplateDoc = doc;
                updateDoc();
                Document newTemplateDoc = doc;

                lastOperation = new UndoableChangeOperation(lastTransactionLabel, oldTemplateDoc, newTemplateDoc);
                lastOperation.addContext(undoContext);
                // The history's execute calls UndoableChangeOperation.execute, which does nothing
                // and returns OK, so this only records the already applied change.
                editor.getOperationhistory().execute(lastOperation, null, null);

                lastTransactionLabel = null;

            }
            catch (ExecutionException e) {
                // If executing fails, no operation is added and the label is kept for the next
                // transaction.
                return;
            }
        }
        else if (event.getProperty().equals(UpdateManager.ProcessProperties.OBJECT_REPLACED)) {
            // A replacement caused by undo or redo is skipped once. Any other replacement is
            // recorded as "Replace Template", using snapshots of the old and new template objects
            // carried by the event.
            if (expectReplaceEvent) {
                expectReplaceEvent = false;
            }
            else {
                Document oldTemplateDoc;
                Document newTemplateDoc;
                try {
                    oldTemplateDoc = xmlExport.getDocumentForTemplate((Template) event.getOldValue());
                    newTemplateDoc = xmlExport.getDocumentForTemplate((Template) event.getNewValue());
                }
                catch (XMLFormatException e) {
                    String message = "Error creating undo information.";
                    StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), message, e);
                    return;
                }
                lastOperation = new UndoableChangeOperation("Replace Template", oldTemplateDoc, newTemplateDoc);
                lastOperation.addContext(undoContext);
                try {
                    editor.getOperationhistory().execute(lastOperation, null, null);
                }
                catch (ExecutionException e) {
                    return;
                }
            }
        }
    }

    /**
     * On export failure, doc keeps its previous value and the error is reported through
     * StatusTools.
     */
    private void updateDoc()
    {
        try {
            doc = xmlExport.getDocumentForTemplate(template);
        }
        catch (XMLFormatException e) {
            String message = "Error creating undo information.";
            StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), message, e);
            return;
        }
    }

    /**
     * Moves the listener from the previous template to the new one and takes a fresh snapshot, so
     * the next recorded transaction starts from this template.
     */
    public void setTemplate(Template template)
    {
        updateManager.removeListener(this.template, this);
        this.template = template;
        updateManager.addListener(template, this);
        updateDoc();
    }

    public void dispose()
    {
        updateManager.removeListener(template, this);
    }

    /**
     * Declared as an inner class so undo and redo can reach the tracker's importer, editor and
     * expectReplaceEvent flag.
     */
    public class UndoableChangeOperation extends AbstractOperation implements IUndoableOperation
    {
        private final Document oldTemplateDoc;
        private final Document newTemplateDoc;

        public UndoableChangeOperation(String label, Document oldTemplateDoc, Document newTemplateDoc)
        {
            super(label);
            this.oldTemplateDoc = oldTemplateDoc;
            this.newTemplateDoc = newTemplateDoc;
        }

        /**
         * Intentionally does nothing: the change already happened before the operation was
         * recorded.
         */
        @Override
        public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
        {
            return Status.OK_STATUS;
        }

        @Override
        public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
        {
            try {
                // The import runs before the flag is set, so a failed import leaves
                // expectReplaceEvent false and the next genuine replacement is still recorded.
                Template newTemplate = xmlImport.getTemplateFromDocument(newTemplateDoc);

                expectReplaceEvent = true;
                TemplateInput.Holder holder = new TemplateInput.Holder(newTemplate, null);
                editor.setTemplate(holder);
                editor.setLocalDirty(true);
                return Status.OK_STATUS;
            }
            catch (IOException ioe) {
                String msg = "Reading template from XML file failed. Cannot redo.";
                throw new ExecutionException(msg, ioe);
            }
            catch (Exception e) {
                String msg = "The process checks failed on the next process template. Cannot redo.";
                throw new ExecutionException(msg, e);
            }
        }

        @Override
        public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
        {
            try {
                // Mirrors redo, using the snapshot taken before the change.
                Template oldTemplate = xmlImport.getTemplateFromDocument(oldTemplateDoc);

                expectReplaceEvent = true;
                TemplateInput.Holder holder = new TemplateInput.Holder(oldTemplate, null);
                editor.setTemplate(holder);
                editor.setLocalDirty(true);
                return Status.OK_STATUS;
            }
            catch (IOException ioe) {
                String msg = "Reading template from XML file failed. Cannot undo.";
                throw new ExecutionException(msg, ioe);
            }
            catch (Exception e) {
                String msg = "The process checks failed on the next process template. Cannot undo.";
                throw new ExecutionException(msg, e);
            }
        }
    }
}
