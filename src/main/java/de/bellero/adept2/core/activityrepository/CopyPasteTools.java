/*
 * Duplicates development contents within one branch. deepCopyECD walks every operation of a source
 * executable component and clones each under the new component name. It then copies that
 * operation's activity template definitions. deepCopyOperation copies only the definitions,
 * between two operations of one component. Both end in copyATDs, which reads each source
 * definition in full and stores a clone retargeted to the new names. All reads and writes go
 * through the repository's managers to the same branch, and the description named newECName is
 * itself neither read nor written here.
 */
package de.bellero.adept2.core.activityrepository;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.activitymodel.ATDReference;
import de.bellero.adept2.model.activitymodel.ActivityModelFactory;
import de.bellero.adept2.model.activitymodel.OperationReference;
import de.bellero.adept2.model.activitymodel.StorageActivityTemplateDefinition;
import de.bellero.adept2.model.activitymodel.StorageOperation;

/**
 * Copies the contents of executable component descriptions and operations in a branch of the activity
 * repository, e.g. when an executable component or operation is duplicated under a new name: the new
 * one is stored by the caller, and its operations and activity template definitions are copied here.
 */
public final class CopyPasteTools {

	/**
	 * Private so that this holder of static helpers is never instantiated.
	 */
	private CopyPasteTools() {
	}

	/**
	 * Copies the operations of an executable component, each with its activity template definitions, to
	 * another executable component (e.g. a copy stored under a new name).
	 * 
	 * @param session The session of the caller.
	 * @param ar The activity repository.
	 * @param amf The factory of the activity model.
	 * @param ecName The name of the executable component to copy from.
	 * @param newECName The name of the executable component to copy to.
	 * @param branch The branch to copy in.
	 */
	public static void deepCopyECD(SessionToken session, ActivityRepository ar, ActivityModelFactory amf, String ecName, String newECName,
			long branch) {
		OperationManager opMan = ar.getOperationManager();
		// A component without operations copies nothing; each reference only supplies the name
		// used to read the full operation.
		for (OperationReference opRef : opMan.getDevelopmentOperationReferencesOfECD(session, ecName, branch)) {
			// getStorageOperation turns the read operation back into the stored form that the
			// clone and store calls take.
			StorageOperation op = opMan.getDevelopmentOperation(session, ecName, opRef.getName(), branch).getStorageOperation();
			// Only the clone is written, under newECName with the same operation name, so the
			// source operation is not changed.
			opMan.storeDevelopmentOperation(session, amf.cloneStorageOperation(newECName, op.getName(), op), branch);
			// The definitions are copied after their operation has been stored, with the same
			// operation name on both sides.
			copyATDs(session, ar, amf, ecName, op.getName(), newECName, op.getName(), branch);
		}
	}

	/**
	 * Copies the activity template definitions of an operation to another operation of the same
	 * executable component (e.g. a copy stored under a new name).
	 * 
	 * @param session The session of the caller.
	 * @param ar The activity repository.
	 * @param amf The factory of the activity model.
	 * @param ecName The name of the executable component of the operations.
	 * @param opName The name of the operation to copy from.
	 * @param newOpName The name of the operation to copy to.
	 * @param branch The branch to copy in.
	 */
	public static void deepCopyOperation(SessionToken session, ActivityRepository ar, ActivityModelFactory amf, String ecName, String opName,
			String newOpName, long branch) {
		// The component is the same on both sides; only the operation name differs.
		copyATDs(session, ar, amf, ecName, opName, ecName, newOpName, branch);
	}

	/**
	 * Copies the activity template definitions of an operation to another operation; the copies keep
	 * their names and get new IDs.
	 */
	private static void copyATDs(SessionToken session, ActivityRepository ar, ActivityModelFactory amf, String ecName, String opName,
			String newECName, String newOpName, long branch) {
		ActivityTemplateDefinitionManager atdMan = ar.getATDManager();
		// Each source definition is read by name and stored once; an operation without definitions
		// copies nothing.
		for (ATDReference atdRef : atdMan.getDevelopmentATDReferencesOfOperation(session, ecName, opName, branch)) {
			StorageActivityTemplateDefinition atd = atdMan.getDevelopmentATD(session, ecName, opName, atdRef.getName(), branch).getStorageATD();
			// Stored through storeDevelopmentATD, not importDevelopmentATD, so the manager chooses
			// the ID. In the default manager a clone whose ID is null or already used, for example
			// still the source's, gets a random one.
			atdMan.storeDevelopmentATD(session, amf.cloneStorageActivityTemplateDefinition(newECName, newOpName, atd.getName(), atd), branch);
		}
	}
}
