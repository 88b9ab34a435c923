/*
 * Writes a zip bundle holding one ECD and the objects reachable from it, read either from a fixed
 * revision or from a development branch. The two public entry points differ only in which
 * ARAdapter subclass they build; both hand off to exportBundle, which asks only the adapter for
 * data. exportBundle walks ECD, then operations, then each operation's ATDs, collecting
 * configuration set names, identifier IDs and icon IDs into sets as it goes. It then writes those
 * collected objects, so the later steps depend on the earlier ones having run.
 */
package de.bellero.adept2.app.activityrepositoryeditor.tools.bundle;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.ActivityRepository;
import de.bellero.adept2.model.activitymodel.ATDReference;
import de.bellero.adept2.model.activitymodel.Identifier;
import de.bellero.adept2.model.activitymodel.OperationReference;
import de.bellero.adept2.model.activitymodel.StorageActivityModelParameter;
import de.bellero.adept2.model.activitymodel.StorageActivityTemplateDefinition;
import de.bellero.adept2.model.activitymodel.StorageConfigurationSet;
import de.bellero.adept2.model.activitymodel.StorageExecutableComponentDescription;
import de.bellero.adept2.model.activitymodel.StorageOperation;
import de.bellero.adept2.model.activitymodel.StorageParameterTemplate;
import de.bellero.adept2.model.activitymodel.xml.ActivityModelXMLExport;
import de.bellero.adept2.model.common.IconDescriptor;
import de.bellero.adept2.model.common.IconDescriptor.Dimension;
import de.bellero.adept2.model.common.ResourceDescriptor;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.FileTools;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * This class allows to export data from the activity repository to bundles.
 *
 */
public class BundleExport
{
	/**
	 * Export bundle for revision.
	 * <p>
	 * This method exports a bundle from a particular revision of the given ECD
	 * and all objects related to the ECD.
	 *
	 * @param session
	 *            the session to operate with.
	 * @param ar
	 *            the activity repository.
	 * @param ecName
	 *            the name of the ECD that will be exported including all
	 *            related ARobjects.
	 * @param revision
	 *            the revision to operate with.
	 * @param targetFile
	 *            the output file. May not be {@code null}. In case of an error,
	 *            this file is deleted.
	 * @param monitor
	 *            an optional progress monitor.
	 * @throws IOException
	 *             if an I/O error occurs.
	 */
	public static void exportBundleRevision(SessionToken session, ActivityRepository ar, String ecName, long revision, File targetFile, IProgressMonitor monitor) throws IOException
	{
		// A RevisionAdapter pins every lookup during this export to the given revision; the export
		// walk itself is shared with the branch variant.
		exportBundle(session, new RevisionAdapter(session, ar, revision), ecName, targetFile, monitor);
	}

	/**
	 * Export bundle for a development branch.
	 * <p>
	 * This method exports a bundle from a particular development branch of the
	 * given ECD and all objects related to the ECD.
	 *
	 *
	 * @param session
	 *            the session to operate with.
	 * @param ar
	 *            the activity repository.
	 * @param ecName
	 *            the name of the ECD that will be exported including all
	 *            related ARobjects.
	 * @param branch
	 *            the branch to operate with.
	 * @param targetFile
	 *            the output file. May not be {@code null}. In case of an error,
	 *            this file is deleted.
	 * @param monitor
	 *            an optional progress monitor.
	 * @throws IOException
	 *             if an I/O error occurs.
	 */
	public static void exportBundleBranch(SessionToken session, ActivityRepository ar, String ecName, long branch, File targetFile, IProgressMonitor monitor) throws IOException
	{
		// Same walk as the revision export, but the BranchAdapter reads the development objects of
		// the given branch.
		exportBundle(session, new BranchAdapter(session, ar, branch), ecName, targetFile, monitor);
	}

	/**
	 * Entries are written in a fixed order: a version marker, the ECD, each non-outdated operation
	 * followed by its ATDs, then configuration sets, identifiers, resources and icons. Any
	 * exception, including the IllegalArgumentException for an outdated ECD, leaves the output
	 * incomplete, and the finally block then closes the stream and deletes targetFile before the
	 * exception propagates.
	 */
	private static void exportBundle(SessionToken session, ARAdapter arAdapter, String ecName, File targetFile, IProgressMonitor monitor) throws IOException
	{
		// Replacing a null monitor lets the finally block call done() without a null check.
		if (monitor == null)
			monitor = new NullProgressMonitor();

		// Preliminaries.
		ActivityModelXMLExport amExport = new ActivityModelXMLExport();
		// Declared before the try so the finally block can reach the stream for cleanup.
		ZipOutputStream zipOut = null;
		// Becomes true only after the zip has been finished and closed, so a failure at any
		// earlier point, even in the close itself, leads to the file being deleted.
		boolean successful = false;

		try
		{
			// Open output file.
			zipOut = new ZipOutputStream(new FileOutputStream(targetFile));

			// Some sets for collecting various metadata IDs.
			Set<String> confSetNames = new HashSet<>();
			// HashSets deduplicate the IDs, so an identifier referenced by the ECD and by two ATDs
			// still yields one identifier entry.
			Set<UUID> identifiers = new HashSet<>();
			Set<UUID> resources = new HashSet<>();
			Set<UUID> icons = new HashSet<>();

			// For version control.
			ZipEntry entry = new ZipEntry("version");
			// The version entry holds a single short with value 2, written as two big-endian
			// bytes; DataOutputStream has no buffer of its own, so the bytes go straight into the
			// zip entry without a flush.
			zipOut.putNextEntry(entry);
			new DataOutputStream(zipOut).writeShort(2);

			// Object #1: ECD.
			StorageExecutableComponentDescription ecd = arAdapter.getECD(ecName);
			// The check runs after the version entry is already in the zip, so an outdated ECD
			// leaves a partial file that the finally block removes.
			if (ecd.getState() == State.OUTDATED)
			{
				String msg = "The ECD '%s' cannot be exported because it is outdated.";
				msg = String.format(msg, ecName);
				throw new IllegalArgumentException(msg);
			}
			// IDs are collected before the ECD entry is written, because step 5 needs them once
			// all objects are done.
			gatherIdentifierIDsFromParameterTemplates(identifiers, ecd.getParameterTemplates());
			if (ecd.getIconID() != null)
				icons.add(ecd.getIconID());
			entry = new ZipEntry(BundleFormat.getECDEntryName(ecName));
			zipOut.putNextEntry(entry);
			amExport.executableComponentDescriptionToStream(ecd, zipOut);

			// Objects #2: Operations
			Collection<OperationReference> opRefs = arAdapter.getOps(ecName);
			for (OperationReference opRef : opRefs)
			{
				// Skipping an outdated operation also skips all of its ATDs, since the ATD loop
				// runs inside this iteration.
				if (opRef.getState() == State.OUTDATED)
					continue;
				String opName = opRef.getName();
				StorageOperation op = arAdapter.getOp(ecName, opName);
				// Parameters of every activity-related access type can carry identifier IDs, so
				// each type's map is scanned.
				for (AccessType accessType : ActivityConstants.AccessType.activityRelatedValues())
					gatherIdentifierIDsFromParameters(identifiers, op.getParameters(accessType));
				gatherIdentifierIDsFromParameterTemplates(identifiers, op.getParameterTemplates());
				if (op.getIconID() != null)
					icons.add(op.getIconID());
				entry = new ZipEntry(BundleFormat.getOpEntryName(ecName, opName));
				zipOut.putNextEntry(entry);
				amExport.operationToStream(op, zipOut);

				// Objects #3: ATDs.
				Collection<ATDReference> atdRefs = arAdapter.getATDs(ecName, opName);
				for (ATDReference atdRef : atdRefs)
				{
					if (atdRef.getState() == State.OUTDATED)
						continue;
					// An ATD tied to an outdated configuration set is left out completely.
					// Otherwise its set name is recorded so step 4 writes the set once, even when
					// several ATDs share it. ATDs without a set name are exported whenever they
					// are not outdated.
					if (atdRef.getConfigurationSetName() != null)
					{
						StorageConfigurationSet cs = arAdapter.getCS(atdRef.getConfigurationSetName());
						if (cs.getState() == State.OUTDATED)
							continue;
						confSetNames.add(atdRef.getConfigurationSetName());
					}
					String atdName = atdRef.getName();
					StorageActivityTemplateDefinition atd = arAdapter.getATD(ecName, opName, atdName);
					for (AccessType accessType : ActivityConstants.AccessType.activityRelatedValues())
						gatherIdentifierIDsFromParameters(identifiers, atd.getParameters(accessType));
					gatherIdentifierIDsFromParameterTemplates(identifiers, atd.getParameterTemplates());
					if (atd.getIconID() != null)
						icons.add(atd.getIconID());
					entry = new ZipEntry(BundleFormat.getATDEntryName(ecName, opName, atdName));
					zipOut.putNextEntry(entry);
					amExport.activityTemplateDefinitionToStream(atd, zipOut);
				}
			}

			// Objects #4: Configurations sets.
			for (String csName : confSetNames)
			{
				// The set is fetched again here because the earlier lookup kept only its name.
				StorageConfigurationSet cs = arAdapter.getCS(csName);
				gatherIdentifierIDsFromParameterTemplates(identifiers, cs.getParameterTemplates());
				// Maps an ECD name to operation names; templates are gathered at three levels: the
				// whole set, each ECD, and each ECD plus operation.
				Map<String, Collection<String>> allOpNames = cs.getOperationNames();
				for (String csEcdName : allOpNames.keySet())
				{
					gatherIdentifierIDsFromParameterTemplates(identifiers, cs.getParameterTemplates(csEcdName));
					for (String csOpName : allOpNames.get(csEcdName))
						gatherIdentifierIDsFromParameterTemplates(identifiers, cs.getParameterTemplates(csEcdName, csOpName));
				}
				entry = new ZipEntry(BundleFormat.getCSEntryName(csName));
				zipOut.putNextEntry(entry);
				amExport.configurationSetToStream(cs, zipOut);
			}

			// Object #5: Identifiers.
			for (UUID identfierID : identifiers)
			{
				// The universal identifier is never written, even when parameters reference it.
				if (identfierID.equals(ProcessConstants.UNIVERSAL_IDENTIFIER_ID))
					continue;
				Identifier id = arAdapter.getIdentifier(identfierID);
				entry = new ZipEntry(BundleFormat.getIdentifierEntryName(identfierID));
				zipOut.putNextEntry(entry);
				amExport.identifierToStream(id, zipOut);
			}

			// Object #6: Resources
			for (UUID resourceID : resources)
			{
				// Each resource produces two entries: its descriptor as XML, then its raw bytes.
				ResourceDescriptor res = arAdapter.getResource(resourceID);
				entry = new ZipEntry(BundleFormat.getResEntryName(resourceID));
				zipOut.putNextEntry(entry);
				amExport.resourceDescriptorToStream(res, zipOut);
				byte[] resData = arAdapter.getResourceData(resourceID);
				entry = new ZipEntry(BundleFormat.getResDataEntryName(resourceID));
				zipOut.putNextEntry(entry);
				zipOut.write(resData);
			}

			// Object #7: Icons
			for (UUID iconID : icons)
			{
				// Each icon produces a descriptor entry plus one raw data entry for each dimension
				// the descriptor lists.
				IconDescriptor icon = arAdapter.getIcon(iconID);
				entry = new ZipEntry(BundleFormat.getIconEntryName(iconID));
				zipOut.putNextEntry(entry);
				amExport.iconDescriptorToStream(icon, zipOut);
				for (Dimension dim : icon.getDimensions())
				{
					byte[] iconData = arAdapter.getIconData(iconID, dim);
					entry = new ZipEntry(BundleFormat.getIconDataEntryName(iconID, dim));
					zipOut.putNextEntry(entry);
					zipOut.write(iconData);
				}
			}

			// Done.
			zipOut.finish();
			zipOut.flush();
			zipOut = FileTools.close(zipOut);
			successful = true;
		}
		finally
		{
			// The file is closed before the delete, and the delete runs only on failure.
			if (!successful)
			{
				FileTools.closeQuietly(zipOut);
				targetFile.delete();
			}
			// Runs on both success and failure, so the monitor is always marked done.
			monitor.done();
		}
	}

	/**
	 * Adds the identifier ID of each parameter, skipping null entries and parameters that report
	 * an inherited identifier ID.
	 */
	private static void gatherIdentifierIDsFromParameters(Set<UUID> identifierIDs, Map<String, StorageActivityModelParameter> params)
	{
		for (StorageActivityModelParameter param : params.values())
		{
			if (param == null || param.isIdentifierIDInherited())
				continue;
			identifierIDs.add(param.getIdentifierID());
		}
	}

	/**
	 * Same filtering as for parameters; it is a separate method because the map holds a different
	 * value type.
	 */
	private static void gatherIdentifierIDsFromParameterTemplates(Set<UUID> identifierIDs, Map<String, StorageParameterTemplate> templates)
	{
		for (StorageParameterTemplate param : templates.values())
		{
			if (param == null || param.isIdentifierIDInherited())
				continue;
			identifierIDs.add(param.getIdentifierID());
		}
	}

	/**
	 * The read interface the export walk relies on; each subclass binds every lookup to one
	 * revision or one branch. The constructor rejects a null session or repository through
	 * ArgChecks, before any field is set.
	 */
	private static abstract class ARAdapter {
		protected SessionToken		session;
		protected ActivityRepository	ar;

		private ARAdapter(SessionToken session, ActivityRepository ar) {
			ArgChecks.checkForNull(session, "session");
			ArgChecks.checkForNull(ar, "ar");

			this.session = session;
			this.ar = ar;
		}

		abstract StorageExecutableComponentDescription getECD(String ecName);

		abstract Collection<OperationReference> getOps(String ecName);

		abstract StorageOperation getOp(String ecName, String opName);

		abstract Collection<ATDReference> getATDs(String ecName, String opName);

		abstract StorageActivityTemplateDefinition getATD(String ecName, String opName,
				String atdName);

		abstract StorageConfigurationSet getCS(String csName);

		abstract Identifier getIdentifier(UUID id);

		abstract ResourceDescriptor getResource(UUID id);

		abstract byte[] getResourceData(UUID id);

		abstract IconDescriptor getIcon(UUID id);

		abstract byte[] getIconData(UUID id, Dimension dimension);
	}

	/**
	 * Each method calls the matching revision lookup of a repository manager with the stored
	 * revision, and for ECDs, operations, ATDs and configuration sets unwraps the storage object
	 * from the result.
	 */
	private static class RevisionAdapter extends ARAdapter {
		private long	revision;

		private RevisionAdapter(SessionToken session, ActivityRepository ar, long revision) {
			super(session, ar);
			this.revision = revision;
		}

		@Override
		public StorageExecutableComponentDescription getECD(String ecName)
		{
			// Unwraps the storage form, which is the type ActivityModelXMLExport writes into the
			// bundle.
			return this.ar.getECDManager().
					getECDRevision(this.session, ecName, this.revision).getStorageECD();
		}

		@Override
		public Collection<OperationReference> getOps(String ecName)
		{
			return this.ar.getOperationManager().
					getOperationReferencesRevisionOfECD(this.session, ecName, this.revision);
		}

		@Override
		public StorageOperation getOp(String ecName, String opName)
		{
			return this.ar.getOperationManager().getOperationRevision(this.session, ecName, opName,
					this.revision).getStorageOperation();
		}

		@Override
		Collection<ATDReference> getATDs(String ecName, String opName)
		{
			return this.ar.getATDManager().getATDReferencesRevisionOfOperation(this.session, ecName,
					opName, this.revision);
		}

		@Override
		StorageActivityTemplateDefinition getATD(String ecName, String opName, String atdName)
		{
			return this.ar.getATDManager().getATDRevision(this.session, ecName, opName, atdName,
					this.revision).getStorageATD();
		}

		@Override
		StorageConfigurationSet getCS(String csName)
		{
			return this.ar.getCSManager().getCSRevision(this.session, csName, this.revision)
					.getStorageCS();
		}

		@Override
		Identifier getIdentifier(UUID id)
		{
			return this.ar.getIdentifierManager().getIdentifierRevision(this.session, id,
					this.revision);
		}

		@Override
		ResourceDescriptor getResource(UUID id)
		{
			return this.ar.getResourceManager().getResourceDescriptorRevision(this.session, id,
					this.revision);
		}

		@Override
		byte[] getResourceData(UUID id)
		{
			return this.ar.getResourceManager().getResourceRevision(this.session, id, this.revision);
		}

		@Override
		IconDescriptor getIcon(UUID id)
		{
			return this.ar.getIconManager().getIconDescriptorRevision(this.session, id, this.revision);
		}

		@Override
		byte[] getIconData(UUID id, Dimension dimension)
		{
			return this.ar.getIconManager().getIconRevision(this.session, id, dimension, this.revision);
		}
	}

	/**
	 * Mirrors RevisionAdapter method for method, but calls the development lookups of each manager
	 * with the stored branch number.
	 */
	private static class BranchAdapter extends ARAdapter {
		private long	branch;

		private BranchAdapter(SessionToken session, ActivityRepository ar, long branch) {
			super(session, ar);
			this.branch = branch;
		}

		@Override
		public StorageExecutableComponentDescription getECD(String ecName)
		{
			// The branch lookup also returns a wrapper whose storage form is what gets exported.
			return this.ar.getECDManager().
					getDevelopmentECD(this.session, ecName, this.branch).getStorageECD();
		}

		@Override
		public Collection<OperationReference> getOps(String ecName)
		{
			return this.ar.getOperationManager().
					getDevelopmentOperationReferencesOfECD(this.session, ecName, this.branch);
		}

		@Override
		public StorageOperation getOp(String ecName, String opName)
		{
			return this.ar.getOperationManager().
					getDevelopmentOperation(
							this.session,
							ecName,
							opName,
							this.branch)
					.getStorageOperation();
		}

		@Override
		Collection<ATDReference> getATDs(String ecName, String opName)
		{
			return this.ar.getATDManager().getDevelopmentATDReferencesOfOperation(this.session, ecName,
					opName, this.branch);
		}

		@Override
		StorageActivityTemplateDefinition getATD(String ecName, String opName, String atdName)
		{
			return this.ar.getATDManager().getDevelopmentATD(this.session, ecName, opName, atdName,
					this.branch).getStorageATD();
		}

		@Override
		StorageConfigurationSet getCS(String csName)
		{
			return this.ar.getCSManager().getDevelopmentCS(this.session, csName, this.branch)
					.getStorageCS();
		}

		@Override
		Identifier getIdentifier(UUID id)
		{
			return this.ar.getIdentifierManager().getDevelopmentIdentifier(this.session, id, this.branch);
		}

		@Override
		ResourceDescriptor getResource(UUID id)
		{
			return this.ar.getResourceManager().getDevelopmentResourceDescriptor(this.session, id,
					this.branch);
		}

		@Override
		byte[] getResourceData(UUID id)
		{
			return this.ar.getResourceManager().getDevelopmentResource(this.session, id, this.branch);
		}

		@Override
		IconDescriptor getIcon(UUID id)
		{
			return this.ar.getIconManager().getDevelopmentIconDescriptor(this.session, id, this.branch);
		}

		@Override
		byte[] getIconData(UUID id, Dimension dimension)
		{
			// Raw icon bytes for one dimension; exportBundle calls this once for each dimension
			// the icon descriptor lists.
			return this.ar.getIconManager().getDevelopmentIcon(this.session, id, dimension, this.branch);
		}
	}
}
