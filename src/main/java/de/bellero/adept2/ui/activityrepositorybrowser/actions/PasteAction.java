/*
 * Pastes a repository entity from the clipboard into the repository browser's working branch. run
 * first reads a typed clipboard object; if there is none, it reads clipboard text as XML and uses
 * the root tag to pick the import method. Either path yields at most one of a component
 * description, operation, template definition or identifier. The paste helpers store whichever is
 * non-null, and the tree selection supplies parent names for operations and template definitions.
 * Name clashes are settled through getName and askForOverride dialogs, and the browser is
 * refreshed at the end.
 */
package de.bellero.adept2.ui.activityrepositorybrowser.actions;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.ActivityRepository;
import de.bellero.adept2.core.activityrepository.CopyPasteTools;
import de.bellero.adept2.core.client.ActivityManagerService;
import de.bellero.adept2.model.activitymodel.ATDReference;
import de.bellero.adept2.model.activitymodel.ActivityModelFactory;
import de.bellero.adept2.model.activitymodel.ECDReference;
import de.bellero.adept2.model.activitymodel.Identifier;
import de.bellero.adept2.model.activitymodel.OperationReference;
import de.bellero.adept2.model.activitymodel.StorageActivityTemplateDefinition;
import de.bellero.adept2.model.activitymodel.StorageExecutableComponentDescription;
import de.bellero.adept2.model.activitymodel.StorageOperation;
import de.bellero.adept2.model.activitymodel.xml.ActivityModelXMLImport;
import de.bellero.adept2.ui.activityrepositorybrowser.Activator;
import de.bellero.adept2.ui.activityrepositorybrowser.views.RepositoryBrowser;
import de.bellero.adept2.ui.dialogues.NewNameMessageDialogue;
import de.bellero.adept2.ui.dnd.CPObjectTransfer;
import de.bellero.adept2.ui.dnd.ClipboardObject;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.UUIDTools;
import de.bellero.adept2.util.UnknownEntityException;
import de.bellero.adept2.util.xml.XMLFormatException;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.IOException;
import java.util.UUID;
import java.util.logging.Logger;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.actions.ActionFactory;
import org.w3c.dom.Document;

public class PasteAction extends Action {

   protected final Logger logger = LoggerTools.getLogger(this);
   private final RepositoryBrowser rb;
   private final Shell shell;
   /**
    * Reassigned from the activity manager service at the start of each run; every helper reads
    * them, so helpers are only valid once run has set them.
    */
   private ActivityRepository ar;
   private ActivityModelFactory amf;

   public PasteAction(RepositoryBrowser repositoryBrowser, Shell shell) {
      super();
      this.rb = repositoryBrowser;
      this.shell = shell;
   }

   public String getId() {
      return ActionFactory.PASTE.getId();
   }

   @Override
   public void run() {

      ISelection selection = rb.getSelection();
      // Any selection that is not a tree selection makes paste a no-op before the clipboard is
      // read.
      if (! (selection instanceof TreeSelection))
         return;
      TreeSelection ts = (TreeSelection) selection;

      ActivityManagerService amService = Activator.getDefault().getActivityManagerService();
      this.ar = amService.getActivityRepository();
      this.amf = amService.getActivityModelFactory();

      final SessionToken session = amService.getSessionToken();

      ActivityModelXMLImport xmlImport = new ActivityModelXMLImport(this.amf);

      final ClipboardObject object = getObjectFromClipboard();

      StorageExecutableComponentDescription newECD = null;
      StorageOperation newOP = null;
      StorageActivityTemplateDefinition newATD = null;
      Identifier newIdentifier = null;
      // Only a typed clipboard object sets this flag, so content pasted as XML never triggers the
      // deep copy of children after a rename.
      boolean deepCopy = false;

      if (object != null) {
         deepCopy = true;
         // isAssignableFrom also accepts subclasses of the declared type; any other type leaves
         // all four variables null, so nothing is stored and only the refresh happens.
         if (StorageExecutableComponentDescription.class.isAssignableFrom(object.getType()))
            newECD = (StorageExecutableComponentDescription) object.getObject();
         else if (StorageOperation.class.isAssignableFrom(object.getType()))
            newOP = (StorageOperation) object.getObject();
         else if (StorageActivityTemplateDefinition.class.isAssignableFrom(object.getType()))
            newATD = (StorageActivityTemplateDefinition) object.getObject();
         else if (Identifier.class.isAssignableFrom(object.getType()))
            newIdentifier = (Identifier) object.getObject();
      } else {
         String xml = getXMLFromClipboard();
         try {
            // On a parse or read failure the error is only logged; every variable stays null, each
            // paste helper returns at once, and run still refreshes the browser.
            Document doc = XMLHelperTools.getDocumentFromString(xml, null);
            String tagName = doc.getDocumentElement().getTagName();
            if (tagName.equals("executableComponentDescription")) {
               newECD = xmlImport.getExecutableComponentDescription(xml);
            } else if (tagName.equals("operation")) {
               newOP = xmlImport.getOperation(xml);
            } else if (tagName.equals("activityTemplateDefinition")) {
               newATD = xmlImport.getActivityTemplateDefinition(xml);
            } else if (tagName.equals("identifier")) {
               newIdentifier = xmlImport.getIdentifier(xml);
            }
         } catch (XMLFormatException e) {
            String msg = "A XMLFormatException occurred while trying to get an object from a string. " + "The paste operation will be ignored!";
            logger.warning(msg);
         } catch (IOException e) {
            String msg = "An IOException occurred while trying to get an object from a string. "
                  + "The paste operation will be ignored!";
            logger.warning(msg);
         }
      }

      // A component description needs no parent names, so it is pasted whatever is selected.
      // Operations need a selected component, operation or template definition. Template
      // definitions need a selected operation or template definition, since a component reference
      // carries no operation name.
      pasteECD(session, newECD, deepCopy);

      if (ts.getFirstElement() instanceof ECDReference) {
         final String ecName = ((ECDReference) ts.getFirstElement()).getName();

         pasteOp(session, ecName, newOP, deepCopy);
      } else if (ts.getFirstElement() instanceof OperationReference) {
         final String ecName = ((OperationReference) ts.getFirstElement()).getExecutableComponentName();
         final String opName = ((OperationReference) ts.getFirstElement()).getName();

         pasteOp(session, ecName, newOP, deepCopy);
         pasteATD(session, ecName, opName, newATD);
      } else if (ts.getFirstElement() instanceof ATDReference) {
         final String ecName = ((ATDReference) ts.getFirstElement()).getExecutableComponentName();
         final String opName = ((ATDReference) ts.getFirstElement()).getOperationName();

         pasteOp(session, ecName, newOP, deepCopy);
         pasteATD(session, ecName, opName, newATD);
      }

      // Identifiers are pasted independently of the selection.
      pasteIdentifier(session, newIdentifier);
      rb.refreshFromRepository();
   }

   /**
    * Stores nothing when the browser has no working branch. When getName returns a different name,
    * the description is cloned under it, and for typed clipboard objects its children are
    * deep-copied from the old name to the new one. Overwriting under the same name stores the
    * pasted object as is, with no deep copy.
    */
   private void pasteECD(SessionToken session, final StorageExecutableComponentDescription newECD, final boolean deepCopy) {
      if (newECD == null) {
         return;
      }
      StorageExecutableComponentDescription ecd = newECD;
      String name = newECD.getName();
      Long branch = rb.getWorkingBranch();
      boolean clone = false;
      if (branch != null) {
         String newName = getName(session, Type.ECD, name, null, null);
         // A null name means the user cancelled, so the paste is abandoned.
         if (newName == null)
            return;
         if (!newName.equals(name)) {
            clone = true;
            ecd = this.amf.cloneStorageExecutableComponentDescription(newName, newECD);
         }
         this.ar.getECDManager().storeDevelopmentECD(session, ecd, branch);
         if (deepCopy && clone) {
            CopyPasteTools.deepCopyECD(session, ar, amf, name, newName, branch);
         }
      }
   }

   /**
    * Mirrors pasteECD, but the operation belongs to the component named by the selection. On
    * rename the clone is created under ecName, and the deep copy reads the old operation name in
    * that same component.
    */
   private void pasteOp(SessionToken session, final String ecName, final StorageOperation newOP, final boolean deepCopy) {
      if (newOP == null) {
         return;
      }
      StorageOperation op = newOP;
      String name = newOP.getName();
      Long branch = rb.getWorkingBranch();
      boolean clone = false;
      if (branch != null) {
         String newName = getName(session, Type.OP, ecName, name, null);
         if (newName == null) {
            return;
         }
         if (!newName.equals(name)) {
            clone = true;
            op = this.amf.cloneStorageOperation(ecName, newName, newOP);
         }
         this.ar.getOperationManager().storeDevelopmentOperation(session, op, branch);

         if (deepCopy && clone) {
            CopyPasteTools.deepCopyOperation(session, ar, amf, ecName, name, newName, branch);
         }

      }
   }

   /**
    * Same flow as pasteOp, but without a deep copy; a renamed template definition is only cloned
    * under the selected component and operation.
    */
   private void pasteATD(SessionToken session, final String ecName, final String opName, final StorageActivityTemplateDefinition newATD) {
      if (newATD == null) {
         return;
      }
      StorageActivityTemplateDefinition atd = newATD;
      String name = newATD.getName();
      Long branch = rb.getWorkingBranch();
      if (branch != null) {
         String newName = getName(session, Type.ATD, ecName, opName, name);
         if (newName == null) {
            return;
         }
         if (!newName.equals(name)) {
            atd = this.amf.cloneStorageActivityTemplateDefinition(ecName, opName, newName, newATD);
         }
         this.ar.getATDManager().storeDevelopmentATD(session, atd, branch);
      }
   }

   /**
    * Existence is checked by the identifier's UUID, not its name, and only one dialog is shown,
    * with no loop like getName's. Overwrite keeps the pasted identifier; rename creates a new one.
    */
   private void pasteIdentifier(SessionToken session, final Identifier newIdentifier) {
      if (newIdentifier == null) {
         return;
      }
      Identifier identifier = newIdentifier;
      String name = newIdentifier.getName();
      UUID identifierID = newIdentifier.getID();
      Long branch = rb.getWorkingBranch();
      if (branch != null) {
         String newName = name;
         if (checkIdentifierExistence(session, identifierID, branch)) {
            // only ask for override if there is an identifier with the same ID, no need to ask if the name has changed
            newName = askForOverride(name, Type.ID.getName(), true);
         }
         if (newName == null) {
            return;
         }
         if (!newName.equals(name)) {
            // A rename gets a fresh random UUID, so the copy does not collide with the existing
            // identifier's ID. Description, revision, state and user attributes are carried over.
            identifier = this.amf.createIdentifier(UUIDTools.createRandomUUID(), newName, identifier.getDescription(), identifier.getRevision(), identifier.getState(), identifier, identifier.getUserAttributes());
         }
         this.ar.getIdentifierManager().storeDevelopmentIdentifier(session, identifier, branch);
      }
   }

   /**
    * Returns the contents of the first available clipboard type that the object transfer supports,
    * or null when none does, which sends run to the XML path.
    */
   private ClipboardObject getObjectFromClipboard() {
      Clipboard cp = new Clipboard(shell.getDisplay());
      TransferData[] availableTypes = cp.getAvailableTypes();
      CPObjectTransfer objectTransfer = CPObjectTransfer.getInstance();
      for (int i = 0; i < availableTypes.length; i++) {
         if (objectTransfer.isSupportedType(availableTypes[i])) {
            ClipboardObject object = (ClipboardObject) cp.getContents(objectTransfer);
            return object;
         }
      }
      return null;
   }

   private String getXMLFromClipboard() {
      Clipboard cp = new Clipboard(shell.getDisplay());
      return (String) cp.getContents(TextTransfer.getInstance());
   }

   /**
    * Returns the name to store under, or null on cancel. Example: pasting component "A" when "A"
    * exists; the user picks Rename and enters "B"; "B" also exists, so the later dialog offers
    * only Rename or Cancel; the user enters "C", which is free, and "C" is returned. Choosing Yes
    * in the first dialog returns "A" unchanged, and the caller overwrites it. With no clash the
    * pasted name comes back without any dialog.
    */
   private String getName(SessionToken session, Type type, String ecName, String opName, String atdName) {
      // Unboxes the working branch; every caller checks it for null first.
      long branch = rb.getWorkingBranch();
      String checkName;
      switch (type) {
         case ECD:
            checkName = ecName;
            break;
         case OP:
            checkName = opName;
            break;
         case ATD:
            checkName = atdName;
            break;
         default:
            // Type.ID is not handled here, since identifiers are matched by UUID in
            // pasteIdentifier.
            return null;
      }
      String newName = checkName;
      boolean existing = true;
      boolean initial = true;

      while (existing) {
         switch (type) {
            case ECD:
               existing = checkECDExistence(session, checkName, branch);
               break;
            case OP:
               existing = checkOpExistence(session, ecName, checkName, branch);
               break;
            case ATD:
               existing = checkATDExistence(session, ecName, opName, checkName, branch);
               break;
            default:
               return null;
         }
         if (existing) {
            newName = askForOverride(checkName, type.getName(), initial);
            if (newName == null) {
               return null;
            }
            // An unchanged name means overwrite the entity that exists, including when a later
            // rename dialog returns the same name, so the loop ends without another check.
            if (checkName.equals(newName)) {
               break;
            }
            checkName = newName;
            // After the first round the dialog no longer offers overwrite, only another rename or
            // cancel.
            initial = false;
         }
      }
      return newName;
   }

   /**
    * Any successful lookup counts as existing; only UnknownEntityException is read as absence. The
    * three checks below follow the same pattern.
    */
   private boolean checkECDExistence(SessionToken session, String name, long branch) {
      boolean ret = false;
      try {
         this.ar.getECDManager().getDevelopmentECD(session, name, branch);
         ret = true;
      } catch (UnknownEntityException e) {
      }
      return ret;
   }

   private boolean checkOpExistence(SessionToken session, String ecName, String name, long branch) {
      boolean ret = false;
      try {
         this.ar.getOperationManager().getDevelopmentOperation(session, ecName, name, branch);
         ret = true;
      } catch (UnknownEntityException e) {
      }
      return ret;
   }

   private boolean checkATDExistence(SessionToken session, String ecName, String opName, String atdName, long branch) {
      boolean ret = false;
      try {
         this.ar.getATDManager().getDevelopmentATD(session, ecName, opName, atdName, branch);
         ret = true;
      } catch (UnknownEntityException e) {
      }
      return ret;
   }

   private boolean checkIdentifierExistence(SessionToken session, UUID identifierID, long branch) {
      boolean ret = false;
      try {
         this.ar.getIdentifierManager().getDevelopmentIdentifier(session, identifierID, branch);
         ret = true;
      } catch (UnknownEntityException e) {
      }
      return ret;
   }

   /**
    * Returns the given name to overwrite, the newly entered name to rename, or null for cancel, a
    * closed dialog, or a dismissed rename dialog. The first dialog has buttons Yes(0), Rename(1)
    * and Cancel(2); later dialogs have only Rename(0) and Cancel(1), so the button codes differ
    * between the branches. Yes is the default button in the first dialog, and Rename in later
    * ones.
    */
   private String askForOverride(final String name, final String type, final boolean initial) {
      if (initial) {
         String msg = String.format("There is already an existing %s with the name '%s'! "
               + "Do you want to override the existing one?", type, name);
         String title = "Do you want to override the existing one?";
         MessageDialog md = new MessageDialog(shell, title, null, msg, 3, 0, IDialogConstants.YES_LABEL, "Rename",
               IDialogConstants.CANCEL_LABEL);
         int code = md.open();
         if (code == 0) { // YES was pressed
            return name;
         }
         if (code == 1) { // Rename was pressed
            md = new NewNameMessageDialogue(shell, name);
            if (md.open() == 0) {
               return ((NewNameMessageDialogue) md).getName();
            }
         }
      } else {
         String msg = String.format("There is also an existing %s with the name '%s'! "
               + "Do you want to try another name?", type, name);
         String title = "Do you want to try another name?";
         MessageDialog md = new MessageDialog(shell, title, null, msg, 3, 0, "Rename", IDialogConstants.CANCEL_LABEL);
         int code = md.open();
         if (code == 0) { // Rename was pressed
            md = new NewNameMessageDialogue(shell, name);
            if (md.open() == 0) {
               return ((NewNameMessageDialogue) md).getName();
            }
         }
      }
      return null;
   }

   /**
    * Display names inserted into the dialog messages; getName also switches on the first three
    * values to choose its lookup.
    */
   private static enum Type {
      ECD("executable component description"), OP("operation"), ATD("activity template definition"), ID("identifier");

      private final String name;

      private Type(String name) {
         this.name = name;
      }

      String getName() {
         return this.name;
      }
   }
}
