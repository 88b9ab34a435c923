package de.bellero.adept2.core.activityrepository.bundle;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.ActivityRepository;
import de.bellero.adept2.core.activityrepository.ActivityTemplateDefinitionManager;
import de.bellero.adept2.core.activityrepository.ConfigurationSetManager;
import de.bellero.adept2.core.activityrepository.ExecutableComponentDescriptionManager;
import de.bellero.adept2.core.activityrepository.IconManager;
import de.bellero.adept2.core.activityrepository.IdentifierManager;
import de.bellero.adept2.core.activityrepository.OperationManager;
import de.bellero.adept2.core.activityrepository.ResourceManager;
import de.bellero.adept2.core.activityrepository.bundle.BundleFormat.ECBEntity;
import de.bellero.adept2.model.activitymodel.AMTools;
import de.bellero.adept2.model.activitymodel.ATDReference;
import de.bellero.adept2.model.activitymodel.ActivityModelFactory;
import de.bellero.adept2.model.activitymodel.ChangeableIconDescriptor;
import de.bellero.adept2.model.activitymodel.ChangeableResourceDescriptor;
import de.bellero.adept2.model.activitymodel.Identifier;
import de.bellero.adept2.model.activitymodel.StorageActivityTemplateDefinition;
import de.bellero.adept2.model.activitymodel.StorageConfigurationSet;
import de.bellero.adept2.model.activitymodel.StorageExecutableComponentDescription;
import de.bellero.adept2.model.activitymodel.StorageOperation;
import de.bellero.adept2.model.activitymodel.xml.ActivityModelXMLImport;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.globals.SystemIdentifier;
import de.bellero.adept2.util.UnknownEntityException;
import de.bellero.adept2.util.xml.XMLFormatException;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class BundleImport {

	/**
	 * Imports entities as they are exported to .ecb files from such an
	 * ECB-File into the Activity Repository so that they are all in
	 * development in branch <code>targetBranch</code>.
	 */
	public static void importBundle(SessionToken session, ActivityRepository ar, ActivityModelFactory am,
			File sourceFile, long targetBranch, ProgressCallback progress) throws BundleFormatException, IOException {
		if (null == progress) {
			progress = new NullProgressCallback();
		}

		ActivityModelXMLImport io = new ActivityModelXMLImport(am);

		ExecutableComponentDescriptionManager ecdMan = ar.getECDManager();
		OperationManager opMan = ar.getOperationManager();
		ConfigurationSetManager csMan = ar.getCSManager();
		ActivityTemplateDefinitionManager atdMan = ar.getATDManager();
		IdentifierManager idMan = ar.getIdentifierManager();
		ResourceManager resMan = ar.getResourceManager();
		IconManager iconMan = ar.getIconManager();

		ZipFile bundle = null;
		boolean success = false;
		try {
			bundle = new ZipFile(sourceFile);
			int detectedVersion = 2;
			ZipEntry versionEntry = bundle.getEntry("version");
			if (versionEntry != null) {
				try (DataInputStream dis = new DataInputStream(bundle.getInputStream(versionEntry))) {
					detectedVersion = dis.readShort();
				}
			}
			if (detectedVersion != 2) {
				String msg = "The expected %s format version was 2, the detected version was %d.";
				msg = String.format(msg, BundleFormat.ECB_NAME, detectedVersion);
				throw new BundleFormatException(msg);
			}

			// count entities in the file
			int entityCount = 0;
			Enumeration<? extends ZipEntry> countEntries = bundle.entries();
			while (countEntries.hasMoreElements()) {
				ZipEntry entry = countEntries.nextElement();
				outerLoop: for (ECBEntity entity : ECBEntity.values()) {
					if (entry.getName().startsWith(entity.prefix())) {
						entityCount++;
						break outerLoop;
					}
				}
			}

			String taskName = String.format("Importing %s from '%s'...", BundleFormat.ECB_NAME,
					sourceFile.getAbsolutePath());
			progress.beginTask(taskName, entityCount);

			Enumeration<? extends ZipEntry> entries = bundle.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				if (entry.isDirectory()) continue;

				if (entry.getName().startsWith(ECBEntity.ECD.prefix())) {
					// ECDs
					progress.subTask(String.format("importing ECD entry %s", entry.getName()));
					InputStream in = bundle.getInputStream(entry);
					StorageExecutableComponentDescription ecd = io.getExecutableComponentDescription(in);

					boolean store = true;
					try {
						StorageExecutableComponentDescription oldECD = ecdMan
								.getDevelopmentECD(session, ecd.getName(), targetBranch).getStorageECD();
						if (AMTools.areEqual(ecd, oldECD)) {
							progress.updateProtocol(String.format("skipped ECD '%s' (unchanged)", ecd.getName()));
							store = false;
						}
					} catch (UnknownEntityException e) {
					}
					if (store) {
						ecdMan.storeDevelopmentECD(session, ecd, targetBranch);
						progress.updateProtocol(String.format("imported ECD '%s'", ecd.getName()));
					}
					progress.updateProgress(1);
				} else if (entry.getName().startsWith(ECBEntity.ID.prefix())) {
					// Identifiers
					progress.subTask(String.format("importing Identifier entry '%s'", entry.getName()));
					InputStream in = bundle.getInputStream(entry);
					Identifier identifier = io.getIdentifier(in);
					boolean store = true;
					if (SystemIdentifier.isSystemIdentifier(identifier.getID())) {
						progress.updateProtocol(String.format("skipped Identifier '%s' (System Identifier)",
								identifier.getName()));
						store = false;
					}
					if (store) {
						try {
							Identifier oldIdentifier = idMan.getDevelopmentIdentifier(session, identifier.getID(),
									targetBranch);
							if (AMTools.areEqual(identifier, oldIdentifier)) {
								progress.updateProtocol(String.format("skipped Identifier '%s' (unchanged)",
										identifier.getName()));
								store = false;
							}
						} catch (UnknownEntityException e) {
						}
					}

					if (store) {
						idMan.storeDevelopmentIdentifier(session, identifier, targetBranch);
						progress.updateProtocol(String.format("imported identifier '%s'",
								identifier.getName()));
					}
					progress.updateProgress(1);
				} else if (entry.getName().startsWith(ECBEntity.RES.prefix()) && !entry.getName().endsWith("$data")) {
					// Resources, each with its data entry
					progress.subTask(String.format("importing Resource entry %s", entry.getName()));
					InputStream in = bundle.getInputStream(entry);
					ChangeableResourceDescriptor resourceDescriptor = io.getResourceDescriptor(in);
					ZipEntry dataEntry = bundle.getEntry(BundleFormat.getResDataEntryName(resourceDescriptor.getID()));
					byte[] data = dataEntry == null ? null : bundle.getInputStream(dataEntry).readAllBytes();
					resMan.storeDevelopmentResourceDescriptor(session, resourceDescriptor, data, targetBranch);
					progress.updateProgress(1);
				} else if (entry.getName().startsWith(ECBEntity.ICO.prefix()) && !entry.getName().endsWith("$data")) {
					// Icons (their data entries are no descriptors; the icon manager stores descriptors only)
					progress.subTask(String.format("importing Icon entry %s", entry.getName()));
					InputStream in = bundle.getInputStream(entry);
					ChangeableIconDescriptor iconDescriptor = io.getIconDescriptor(in);
					iconMan.storeDevelopmentIconDescriptor(session, iconDescriptor, targetBranch);
					progress.updateProgress(1);
				}
			}

			// Operations
			Enumeration<? extends ZipEntry> opEntries = bundle.entries();
			while (opEntries.hasMoreElements()) {
				ZipEntry entry = opEntries.nextElement();
				if (entry.isDirectory()
						|| !entry.getName().startsWith(ECBEntity.OP.prefix())) continue;

				progress.subTask(String.format("importing Operation entry %s", entry.getName()));
				InputStream in = bundle.getInputStream(entry);
				StorageOperation op = io.getOperation(in);

				boolean store = true;
				try {
					StorageOperation oldOp = opMan.getDevelopmentOperation(session, op.getExecutableComponentName(),
							op.getName(), targetBranch).getStorageOperation();
					if (AMTools.areEqual(op, oldOp)) {
						progress.updateProtocol(String.format("skipped Operation '%s' > '%s' (unchanged)",
								op.getExecutableComponentName(), op.getName()));
						store = false;
					}
				} catch (UnknownEntityException e) {
				}
				if (store) {
					opMan.storeDevelopmentOperation(session, op, targetBranch);
					progress.updateProtocol(String.format("imported Operation '%s' > '%s'",
							op.getExecutableComponentName(), op.getName()));
				}
				progress.updateProgress(1);
			}

			// CS
			Enumeration<? extends ZipEntry> csEntries = bundle.entries();
			while (csEntries.hasMoreElements()) {
				ZipEntry entry = csEntries.nextElement();
				if (entry.isDirectory()
						|| !entry.getName().startsWith(ECBEntity.CS.prefix())) continue;

				progress.subTask(
						String.format("importing Configuration Set entry %s", entry.getName()));
				InputStream in = bundle.getInputStream(entry);
				StorageConfigurationSet cs = io.getConfigurationSet(in);

				boolean store = true;
				try {
					StorageConfigurationSet oldCS = csMan.getDevelopmentCS(session, cs.getName(), targetBranch)
							.getStorageCS();
					if (AMTools.areEqual(cs, oldCS)) {
						progress.updateProtocol(String.format("skipped Configuration Set '%s' (unchanged)",
								cs.getName()));
						store = false;
					}
				} catch (UnknownEntityException e) {
				}
				if (store) {
					csMan.storeDevelopmentCS(session, cs, targetBranch);
					progress.updateProtocol(String.format("imported Configuration Set '%s'", cs.getName()));
				}
				progress.updateProgress(1);
			}

			// ATDs
			Enumeration<? extends ZipEntry> atdEntries = bundle.entries();
			while (atdEntries.hasMoreElements()) {
				ZipEntry entry = atdEntries.nextElement();
				if (entry.isDirectory()) continue;

				String protMsg = null;
				if (entry.getName().startsWith(ECBEntity.ATD.prefix())) {
					progress.subTask(String.format("importing ATD entry %s", entry.getName()));
					InputStream in = bundle.getInputStream(entry);
					StorageActivityTemplateDefinition atd = io.getActivityTemplateDefinition(in);

					boolean store = true, revert = false;
					// branch shown in the protocol message
					long msgBranch = targetBranch;
					try {
						StorageActivityTemplateDefinition devAtd = atdMan.getDevelopmentATD(session,
								atd.getExecutableComponentName(), atd.getOperationName(),
								atd.getName(), targetBranch).getStorageATD();

						if (AMTools.areEqual(atd, devAtd) && devAtd.getID().equals(atd.getID())) {
							store = false;
							protMsg = "skipped ATD '%1$s' > '%2$s' > '%3$s' (unchanged)";
						} else {
							StorageActivityTemplateDefinition latestAtd = atdMan.getLatestATD(session,
									atd.getExecutableComponentName(), atd.getOperationName(),
									atd.getName()).getStorageATD();
							if (AMTools.areEqual(atd, latestAtd) && latestAtd.getID().equals(atd.getID())) {
								revert = true;
								store = false;
								protMsg = "reverted ATD to latest '%1$s' > '%2$s' > '%3$s' (unchanged)";
							}
						}

						if (store) {
							ATDReference oldAtdRef = atdMan.getATDReference(session, atd.getID());
							if (State.IN_PRODUCTION == oldAtdRef.getState()) {
								protMsg = "skipped ATD '%1$s' > '%2$s' > '%3$s' (ID already exists as released)";
							} else if (State.OUTDATED == oldAtdRef.getState()) {
								protMsg = "skipped ATD '%1$s' > '%2$s' > '%3$s' (ID already exists as outdated)";
							} else if (State.IN_DEVELOPMENT == oldAtdRef.getState()) {
								if (oldAtdRef.getBranch() == targetBranch) {
									protMsg = "skipped ATD '%1$s' > '%2$s' > '%3$s' (ID already exists in this branch)";
								} else {
									protMsg = "skipped ATD '%1$s' > '%2$s' > '%3$s' (ID already exists in branch #%4$d)";
									msgBranch = oldAtdRef.getBranch();
								}
							} else {
								protMsg = "skipped ATD '%1$s' > '%2$s' > '%3$s' (ID already exists)";
							}
							store = false;
						}
					} catch (UnknownEntityException ex) {
						// not present yet -> import
						protMsg = "imported ATD '%1$s' > '%2$s' > '%3$s'";
						store = true;
					}

					if (revert) {
						atdMan.revertDevelopmentATD(session, atd.getExecutableComponentName(),
								atd.getOperationName(), atd.getName(), targetBranch);
					} else if (store) {
						atdMan.importDevelopmentATD(session, atd, targetBranch);
					}
					progress.updateProtocol(String.format(protMsg, atd.getExecutableComponentName(),
							atd.getOperationName(), atd.getName(), msgBranch));
					progress.updateProgress(1);
				}
			}

			bundle.close();
			success = true;
		} catch (ZipException ex) {
			throw new BundleFormatException(ex);
		} catch (XMLFormatException ex) {
			throw new BundleFormatException(ex);
		} finally {
			try {
				if (bundle != null) bundle.close();
			} catch (IOException e) {
			}
			progress.endTask();
		}
	}
}
