package de.bellero.adept2.app.activityrepositoryeditor.tools.bundle;

import de.bellero.adept2.app.activityrepositoryeditor.tools.bundle.BundleFormat.ECBEntity;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.ActivityRepository;
import de.bellero.adept2.core.activityrepository.ActivityTemplateDefinitionManager;
import de.bellero.adept2.core.activityrepository.ConfigurationSetManager;
import de.bellero.adept2.core.activityrepository.ExecutableComponentDescriptionManager;
import de.bellero.adept2.core.activityrepository.IconManager;
import de.bellero.adept2.core.activityrepository.IdentifierManager;
import de.bellero.adept2.core.activityrepository.OperationManager;
import de.bellero.adept2.core.activityrepository.ResourceManager;
import de.bellero.adept2.model.activitymodel.ActivityModelFactory;
import de.bellero.adept2.model.activitymodel.ChangeableIconDescriptor;
import de.bellero.adept2.model.activitymodel.ChangeableResourceDescriptor;
import de.bellero.adept2.model.activitymodel.Identifier;
import de.bellero.adept2.model.activitymodel.StorageActivityTemplateDefinition;
import de.bellero.adept2.model.activitymodel.StorageConfigurationSet;
import de.bellero.adept2.model.activitymodel.StorageExecutableComponentDescription;
import de.bellero.adept2.model.activitymodel.StorageOperation;
import de.bellero.adept2.model.activitymodel.xml.ActivityModelXMLImport;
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

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * 
 * Contains an implementation of importing executable component descriptions, operations,
 * configuration sets, activity template definitions, {@link Identifier}s, resource descriptors
 * and icon descriptors from a bundle {@link File} to the Activity Repository. 
 * 
 */
public class BundleImport {

	/**
	 * Imports the contents of an executable component bundle into the Activity Repository.
	 * 
	 * @param sessionToken a session token for accessing components of ADEPT2
	 * @param activityRepo an implementation of the {@link ActivityRepository}
	 * @param amFactory the factory used for creating the imported activity model objects
	 * @param sourceFile the file that contains the bundle
	 * @param targetBranch the id of the branch where the imported entities should be
	 * stored to
	 * @param pm an implementation of an {@link IProgressMonitor} that shows the
	 *        user the progress; may be <code>null</code>
	 * @throws BundleFormatException if the format of the bundle could not be recognized
	 * @throws IOException if the file does not exist or reading from it failed
	 */
	public static void importBundle(SessionToken sessionToken, ActivityRepository activityRepo,
			ActivityModelFactory amFactory, File sourceFile, long targetBranch, IProgressMonitor pm)
			throws BundleFormatException, IOException {
		ActivityModelXMLImport amImport;
		ZipFile bundle;
		ExecutableComponentDescriptionManager ecdMan;
		OperationManager opMan;
		ConfigurationSetManager csMan;
		ActivityTemplateDefinitionManager atdMan;
		IdentifierManager idMan;
		ResourceManager resMan;
		IconManager iconMan;

		// Later code calls pm without null checks, including pm.done() in the finally block.
		if (pm == null) {
			pm = new NullProgressMonitor();
		}

		/* prepare the managers */
		amImport = new ActivityModelXMLImport(amFactory);
		ecdMan = activityRepo.getECDManager();
		opMan = activityRepo.getOperationManager();
		csMan = activityRepo.getCSManager();
		atdMan = activityRepo.getATDManager();
		idMan = activityRepo.getIdentifierManager();
		resMan = activityRepo.getResourceManager();
		iconMan = activityRepo.getIconManager();
		bundle = null;

		boolean finished = false;

		// Entities stored before a failure stay in the repository, because this method removes
		// nothing.
		try {
			bundle = new ZipFile(sourceFile);

			/* check bundle version */
			int version = 2;
			// A bundle without a version entry is treated as version 2.
			ZipEntry versionEntry = bundle.getEntry(BundleFormat.ECB_VERSION_ENTRY);
			if (versionEntry != null) {
				DataInputStream in = new DataInputStream(bundle.getInputStream(versionEntry));
				// readShort reads two big-endian bytes. A shorter entry throws EOFException, which
				// propagates as IOException rather than BundleFormatException.
				version = in.readShort();
			}
			// Any other version is rejected before anything is stored.
			if (version != 2) {
				String msg ="The expected %s format version was %d, the detected version was %d.";
				msg = String.format(msg, BundleFormat.ECB_NAME, 2, version);
				throw new BundleFormatException(msg);
			}

			/* find out how many entries there are in the bundle */
			int totalEntries = 0;
			// Directory entries under a prefix are counted here, though the import loops skip
			// them. pm.done() in the finally block closes the task either way.
			Enumeration<? extends ZipEntry> entries = bundle.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				// The break counts an entry only once, even if it matched more than one prefix.
				for (ECBEntity ecbEntity : ECBEntity.values()) {
					if (entry.getName().startsWith(ecbEntity.prefix())) {
						totalEntries++;
						break;
					}
				}
			}
			String taskName = String.format("Importing %s from '%s'...", BundleFormat.ECB_NAME,
					sourceFile.getAbsolutePath());
			pm.beginTask(taskName, totalEntries);

			/*
			 * import the different entry types in the right order: ECD, ID, RES, ICO, OP, CS and ATD
			 */
			/* import ECDs, identifiers, resources and icons */
			Enumeration<? extends ZipEntry> componentEntries = bundle.entries();
			// Each pass walks the whole bundle, so every entry of an earlier pass is stored before
			// any entry of a later pass, whatever order the ZIP lists them in.
			while (componentEntries.hasMoreElements()) {
				ZipEntry componentEntry = componentEntries.nextElement();
				if (componentEntry.isDirectory()) {
					continue;
				}

				if (componentEntry.getName().startsWith(ECBEntity.ECD.prefix())) {
					String msg = String.format("importing ECD entry %s", componentEntry.getName());
					pm.subTask(msg);
					InputStream entryStream = bundle.getInputStream(componentEntry);
					StorageExecutableComponentDescription xec = amImport
							.getExecutableComponentDescription(entryStream);
					ecdMan.storeDevelopmentECD(sessionToken, xec, targetBranch);
					pm.worked(1);
				} else if (componentEntry.getName().startsWith(ECBEntity.ID.prefix())) {
					String msg = String.format("importing Identifier entry %s", componentEntry.getName());
					pm.subTask(msg);
					InputStream entryStream = bundle.getInputStream(componentEntry);
					Identifier identifier = amImport.getIdentifier(entryStream);
					// System identifiers are not stored but still count as one unit of work.
					if (!SystemIdentifier.isSystemIdentifier(identifier.getID()))
						idMan.storeDevelopmentIdentifier(sessionToken, identifier, targetBranch);
					pm.worked(1);
				} else if (componentEntry.getName().startsWith(ECBEntity.RES.prefix())
						&& !componentEntry.getName().endsWith("$data")) {
					// The data entry of a resource is read together with its descriptor.
					String msg = String.format("importing Resource entry %s", componentEntry.getName());
					pm.subTask(msg);
					InputStream entryStream = bundle.getInputStream(componentEntry);
					ChangeableResourceDescriptor resDescriptor = amImport
							.getResourceDescriptor(entryStream);
					ZipEntry dataEntry = bundle.getEntry(BundleFormat.getResDataEntryName(resDescriptor.getID()));
					byte[] resData = dataEntry == null ? null : bundle.getInputStream(dataEntry).readAllBytes();
					resMan.storeDevelopmentResourceDescriptor(sessionToken, resDescriptor, resData,
							targetBranch);
					pm.worked(1);
				} else if (componentEntry.getName().startsWith(ECBEntity.ICO.prefix())
						&& !componentEntry.getName().endsWith("$data")) {
					// Icon data entries are no descriptors; the icon manager stores descriptors only.
					String msg = String.format("importing Icon entry %s", componentEntry.getName());
					pm.subTask(msg);
					InputStream entryStream = bundle.getInputStream(componentEntry);
					ChangeableIconDescriptor icon = amImport
							.getIconDescriptor(entryStream);
					iconMan.storeDevelopmentIconDescriptor(sessionToken, icon, targetBranch);
					pm.worked(1);
				}
			}
			/* import OPs */
			Enumeration<? extends ZipEntry> opEntries = bundle.entries();
			while (opEntries.hasMoreElements()) {
				ZipEntry opEntry = opEntries.nextElement();
				if (opEntry.isDirectory()){
					continue;
				}

				if (opEntry.getName().startsWith(ECBEntity.OP.prefix())) {
					String msg = String.format("importing Operation entry %s", opEntry.getName());
					pm.subTask(msg);
					InputStream entryStream = bundle.getInputStream(opEntry);
					StorageOperation op = amImport.getOperation(entryStream);
					opMan.storeDevelopmentOperation(sessionToken, op, targetBranch);
					pm.worked(1);
				}
			}
			/* import CS and ATD */
			Enumeration<? extends ZipEntry> csEntries = bundle.entries();
			while (csEntries.hasMoreElements()) {
				ZipEntry csEntry = csEntries.nextElement();
				if (csEntry.isDirectory()){
					continue;
				}

				if (csEntry.getName().startsWith(ECBEntity.CS.prefix())) {
					String msg = String.format("importing Configuration Set entry %s", csEntry.getName());
					pm.subTask(msg);
					InputStream entryStream = bundle.getInputStream(csEntry);
					StorageConfigurationSet cs = amImport.getConfigurationSet(entryStream);
					csMan.storeDevelopmentCS(sessionToken, cs, targetBranch);
					pm.worked(1);
				}
			}
			Enumeration<? extends ZipEntry> atdEntries = bundle.entries();
			while (atdEntries.hasMoreElements()) {
				ZipEntry atdEntry = atdEntries.nextElement();
				if (atdEntry.isDirectory()){
					continue;
				}

				if (atdEntry.getName().startsWith(ECBEntity.ATD.prefix())) {
					String msg = String.format("importing ATD entry %s", atdEntry.getName());
					pm.subTask(msg);
					InputStream entryStream = bundle.getInputStream(atdEntry);
					StorageActivityTemplateDefinition atd = amImport
							.getActivityTemplateDefinition(entryStream);
					// getATDReference only probes for existence. Only UnknownEntityException leads
					// to the import, and any other exception aborts the whole import.
					try {
						/* an ATD that already exists is not imported again */
						atdMan.getATDReference(sessionToken, atd.getID());
					} catch (UnknownEntityException e) {
						atdMan.importDevelopmentATD(sessionToken, atd, targetBranch);
					}
					pm.worked(1);
				}
			}

			bundle.close();

			finished = true;

		} catch (ZipException e) {
			// Only ZipException and XMLFormatException become BundleFormatException. Other
			// IOExceptions propagate unchanged.
			throw new BundleFormatException(e);
		} catch (XMLFormatException e) {
			throw new BundleFormatException(e);
		} finally {
			// A failing close is ignored so it cannot replace an exception already propagating,
			// and pm.done() still runs.
			try {
				if (bundle != null) {
					bundle.close();
				}
			} catch (IOException e) {
			}
			pm.done();
		}
	}

}
