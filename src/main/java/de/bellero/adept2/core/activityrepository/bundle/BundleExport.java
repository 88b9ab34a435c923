/*
 * Writes one executable component into a ZIP-based bundle file, along with its operations, its
 * activity template definitions, the configuration sets those definitions name, and the
 * identifiers and icons all of them point to. The two public entry points differ only in the
 * ARAdapter they pass. RevisionAdapter reads a fixed revision and BranchAdapter reads the
 * development state of a branch, while exportBundle drives both through the same abstract getters.
 * The order is fixed: version entry, ECD, each operation followed by its ATDs, then configuration
 * sets, identifiers, resources and icons. Configuration set names and identifier and icon IDs are
 * collected into sets during the early passes and written later, so each is written once. If
 * anything fails, the partly written file is deleted.
 */
package de.bellero.adept2.core.activityrepository.bundle;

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
import de.bellero.adept2.model.common.ResourceDescriptor;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.util.ArgChecks;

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

/**
 * This class provides methods to export a certain EC revision or the HEAD of a development branch to an EC bundle.
 *
 */
@SuppressWarnings("null")
public class BundleExport {
    /**
     * Exports the specified EC revision to an ECB file.
     *
     * @param session The user session to be used. Note that the permissions of the user above the EC affect exportability and visibility of data to a large extent.
     * @param ar An {@link ActivityRepository} instance to retrieve the necessary data.
     * @param ecName The name of the EC whose revision is to be exported.
     * @param revision The revision number to retrieve.
     *
     * @param targetFile The name of the ECB file to be created. If this file already exists, it will be replaced without warning.
     * @param progress A callback to notify the caller about the progress of the export. May be null, in which case no notifications will be sent.
     * @throws IOException If an error occurs while creating, writing, or closing the target file.
     */
    public static void exportBundleRevision(SessionToken session, ActivityRepository ar, String ecName, long revision, File targetFile,
            ProgressCallback progress) throws IOException {
        // The adapter binds every read to this one revision, so all entities in the bundle come
        // from the same revision.
        exportBundle(session, new RevisionAdapter(session, ar, revision), ecName, targetFile, progress);
    }

    /**
     * Exports the HEAD revision of the specified branch to an ECB file.
     * @param session The user session to be used. Note that the permissions of the user above the EC affect exportability and visibility of data to a large extent.
     * @param ar An {@link ActivityRepository} instance to retrieve the necessary data.
     * @param ecName The name of the EC whose branch is to be exported.
     * @param branch The branch whose HEAD is to be exported.
     * @param targetFile The name of the ECB file to be created. If this file already exists, it will be replaced without warning.
     * @param progress A callback to notify the caller about the progress of the export. May be null, in which case no notifications will be sent.
     * @throws IOException If an error occurs while creating, writing, or closing the target file.
     */
    public static void exportBundleBranch(SessionToken session, ActivityRepository ar, String ecName, long branch, File targetFile,
            ProgressCallback progress) throws IOException {
        // Same flow as the revision export; only the adapter differs, reading the development
        // state of the given branch.
        exportBundle(session, new BranchAdapter(session, ar, branch), ecName, targetFile, progress);
    }

    /**
     * Entries are written while the tree of ECD, operations and ATDs is walked, and dependencies
     * are collected for later passes. The method ends by throwing if any step fails, including the
     * undeclared IllegalArgumentException for an outdated ECD and unchecked exceptions from the
     * adapter getters.
     */
    private static void exportBundle(SessionToken session, ARAdapter arAdapter, String ecName, File targetFile, ProgressCallback progress)
            throws IOException {

        // Substituting a no-op callback lets the finally block call endTask without a null check.
        if (progress == null) {
            progress = new NullProgressCallback();
        }

        ActivityModelXMLExport amExport = new ActivityModelXMLExport();
        // Set only after try-with-resources has closed the ZIP stream, so a failure during close
        // also counts as a failed export and leads to deletion.
        boolean successful = false;
        try {
            // FileOutputStream creates or truncates the target; try-with-resources closes the ZIP
            // stream, and with it the file stream, on every path.
            try (ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(targetFile))) {
                // These sets deduplicate: a configuration set named by several ATDs, or an
                // identifier or icon shared by several entities, yields one entry. HashSet
                // iteration order is unspecified, so the order of those entries may differ between
                // runs.
                Set<String> confSetNames = new HashSet<>();
                Set<UUID> identifiers = new HashSet<>();
                Set<UUID> resources = new HashSet<>();
                Set<UUID> icons = new HashSet<>();

                // write version
                ZipEntry entry = new ZipEntry(BundleFormat.ECB_VERSION_ENTRY);
                zipOut.putNextEntry(entry);
                // DataOutputStream writes the short big-endian, so the version entry holds exactly
                // the two bytes 0x00 0x02. The wrapper is deliberately not closed, because closing
                // it would close zipOut.
                new DataOutputStream(zipOut).writeShort(2);

                StorageExecutableComponentDescription ecd = arAdapter.getECD(ecName);

                // The check runs after the version entry has already been started, so on rejection
                // the finally block deletes the partial file.
                if (ecd.getState() == State.OUTDATED) {
                    String msg = "The ECD '%s' cannot be exported because it is outdated.";
                    msg = String.format(msg, ecName);
                    throw new IllegalArgumentException(msg);
                }

                // IDs are only collected at this point; the identifier entries themselves are
                // written after all ECD, operation, ATD and CS entries.
                gatherIdentifierIDsFromParameterTemplates(identifiers, ecd.getParameterTemplates());

                if (ecd.getIconID() != null) {
                    icons.add(ecd.getIconID());
                }

                // write ECD
                entry = new ZipEntry(BundleFormat.getECDEntryName(ecName));
                zipOut.putNextEntry(entry);
                // putNextEntry closes the previous entry, so each writer call must leave zipOut
                // open; closing it here would end the whole archive.
                amExport.executableComponentDescriptionToStream(ecd, zipOut);

                Collection<OperationReference> opRefs = arAdapter.getOps(ecName);

                // An outdated operation is skipped together with all of its ATDs. Its parameters,
                // templates and icon contribute nothing to the collected sets.
                for (OperationReference opRef : opRefs) {
                    if (opRef.getState() == State.OUTDATED) {
                        continue;
                    }

                    String opName = opRef.getName();
                    StorageOperation op = arAdapter.getOp(ecName, opName);

                    // Parameters are gathered once for each activity-related access type;
                    // templates are gathered separately below.
                    for (ActivityConstants.AccessType accessType : ActivityConstants.AccessType.activityRelatedValues()) {
                        gatherIdentifierIDsFromParameters(identifiers, op.getParameters(accessType));
                    }

                    gatherIdentifierIDsFromParameterTemplates(identifiers, op.getParameterTemplates());

                    if (op.getIconID() != null) {
                        icons.add(op.getIconID());
                    }

                    // write OP
                    entry = new ZipEntry(BundleFormat.getOpEntryName(ecName, opName));
                    zipOut.putNextEntry(entry);
                    amExport.operationToStream(op, zipOut);

                    Collection<ATDReference> atdRefs = arAdapter.getATDs(ecName, opName);

                    for (ATDReference atdRef : atdRefs) {
                        if (atdRef.getState() == State.OUTDATED) {
                            continue;
                        }

                        // An ATD without a configuration set name is written with no CS. With a
                        // name, the set is loaded here only for the state check and is loaded
                        // again in the CS loop for writing.
                        if (atdRef.getConfigurationSetName() != null) {
                            StorageConfigurationSet cs = arAdapter.getCS(atdRef.getConfigurationSetName());

                            // An outdated configuration set drops the whole ATD, not just the set.
                            // The continue precedes identifier and icon gathering, so that ATD
                            // adds nothing to any set.
                            if (cs.getState() == State.OUTDATED) {
                                continue;
                            }

                            // Only the name is recorded; the set is written after every operation
                            // has been processed.
                            confSetNames.add(atdRef.getConfigurationSetName());
                        }

                        String atdName = atdRef.getName();
                        StorageActivityTemplateDefinition atd = arAdapter.getATD(ecName, opName, atdName);

                        for (ActivityConstants.AccessType accessType : ActivityConstants.AccessType.activityRelatedValues()) {
                            gatherIdentifierIDsFromParameters(identifiers, atd.getParameters(accessType));
                        }

                        gatherIdentifierIDsFromParameterTemplates(identifiers, atd.getParameterTemplates());

                        if (atd.getIconID() != null) {
                            icons.add(atd.getIconID());
                        }

                        // write ATD
                        entry = new ZipEntry(BundleFormat.getATDEntryName(ecName, opName, atdName));
                        zipOut.putNextEntry(entry);
                        amExport.activityTemplateDefinitionToStream(atd, zipOut);
                    }
                }

                // Runs after all ATDs, so confSetNames is complete. Templates are gathered at
                // three levels: set-wide, per key of getOperationNames, and per key and operation
                // name pair. For example, a map {ecA: [op1, op2]} yields 1 + 1 + 2 = 4 template
                // maps.
                for (String csName : confSetNames) {
                    StorageConfigurationSet cs = arAdapter.getCS(csName);

                    gatherIdentifierIDsFromParameterTemplates(identifiers, cs.getParameterTemplates());

                    for (Map.Entry<String, Collection<String>> allOpNames : cs.getOperationNames().entrySet()) {
                        gatherIdentifierIDsFromParameterTemplates(identifiers, cs.getParameterTemplates(allOpNames.getKey()));

                        for (String csOpName : allOpNames.getValue()) {
                            gatherIdentifierIDsFromParameterTemplates(identifiers, cs.getParameterTemplates(allOpNames.getKey(), csOpName));
                        }
                    }

                    // write CS
                    entry = new ZipEntry(BundleFormat.getCSEntryName(csName));
                    zipOut.putNextEntry(entry);
                    amExport.configurationSetToStream(cs, zipOut);
                }

                // Placed after the CS loop so that identifiers referenced only by configuration
                // sets are included too.
                for (UUID identfierID : identifiers) {
                    // The universal identifier is never written as an entry, even when parameters
                    // reference it.
                    if (identfierID.equals(ProcessConstants.UNIVERSAL_IDENTIFIER_ID)) {
                        continue;
                    }

                    Identifier id = arAdapter.getIdentifier(identfierID);

                    // write identifier
                    entry = new ZipEntry(BundleFormat.getIdentifierEntryName(identfierID));
                    zipOut.putNextEntry(entry);
                    amExport.identifierToStream(id, zipOut);
                }

                // Each resource yields a descriptor entry plus a separate raw-byte entry whose
                // name carries the $data suffix.
                for (UUID resourceID : resources) {
                    ResourceDescriptor res = arAdapter.getResource(resourceID);

                    // write RES descriptor
                    entry = new ZipEntry(BundleFormat.getResEntryName(resourceID));
                    zipOut.putNextEntry(entry);
                    amExport.resourceDescriptorToStream(res, zipOut);

                    // write RES data
                    byte[] resData = arAdapter.getResourceData(resourceID);
                    entry = new ZipEntry(BundleFormat.getResDataEntryName(resourceID));
                    zipOut.putNextEntry(entry);
                    zipOut.write(resData);
                }

                // Icons come from the ECD, operations and ATDs. Each icon yields a descriptor
                // entry plus one data entry per dimension it lists; for example, two dimensions
                // give three entries.
                for (UUID iconID : icons) {
                    IconDescriptor icon = arAdapter.getIcon(iconID);

                    // write ICO descriptor
                    entry = new ZipEntry(BundleFormat.getIconEntryName(iconID));
                    zipOut.putNextEntry(entry);
                    amExport.iconDescriptorToStream(icon, zipOut);

                    // write ICO data
                    for(IconDescriptor.Dimension dim : icon.getDimensions()){
                        byte[] iconData = arAdapter.getIconData(iconID, dim);
                        entry = new ZipEntry(BundleFormat.getIconDataEntryName(iconID, dim));
                        zipOut.putNextEntry(entry);
                        zipOut.write(iconData);
                    }
                }

                // finish completes the ZIP structure while leaving the stream open;
                // try-with-resources then closes it.
                zipOut.finish();
                zipOut.flush();
            }
            successful = true;

        } finally {
            if (!successful) {
                // Runs after any exception, so a failed export removes the partially written file;
                // the exception still propagates after this block.
                targetFile.delete();
            }

            // endTask is signalled on success and on failure alike.
            progress.endTask();
        }
    }

    /**
     * Adds the identifier ID of each non-null parameter whose ID is not inherited; null map values
     * and inherited IDs are skipped. Repeated IDs collapse in the set.
     */
    private static void gatherIdentifierIDsFromParameters(Set<UUID> identifierIDs,
            Map<String, StorageActivityModelParameter> params) {
        for (StorageActivityModelParameter param : params.values()) {
            if (param == null) {
                continue;
            } else if(param.isIdentifierIDInherited()){
                continue;
            }

            identifierIDs.add(param.getIdentifierID());
        }
    }

    /**
     * Applies the same skip rules as the parameter variant, but to parameter templates.
     */
    private static void gatherIdentifierIDsFromParameterTemplates(Set<UUID> identifierIDs,
            Map<String, StorageParameterTemplate> templates) {
        for (StorageParameterTemplate param : templates.values()) {
            if (param == null) {
                continue;
            } else if(param.isIdentifierIDInherited()){
                continue;
            }

            identifierIDs.add(param.getIdentifierID());
        }
    }

    /**
     * Hides where the entity reads come from. Each subclass binds every getter to one repository
     * version and passes the session captured here to every manager call.
     */
    private abstract static class ARAdapter {
        protected SessionToken session;
        protected ActivityRepository ar;

        /**
         * Both arguments are checked once here, so the getters use the fields without further
         * checks.
         */
        ARAdapter(SessionToken session, ActivityRepository ar) {
            ArgChecks.notNull(session, "session");
            ArgChecks.notNull(ar, "ar");
            this.session = session;
            this.ar = ar;
        }

        abstract StorageExecutableComponentDescription getECD(String ecName);

        abstract Collection<OperationReference> getOps(String ecName);

        abstract StorageOperation getOp(String ecName, String opName);

        abstract Collection<ATDReference> getATDs(String ecName, String opName);

        abstract StorageActivityTemplateDefinition getATD(String ecName, String opName, String atdName);

        abstract StorageConfigurationSet getCS(String csName);

        abstract Identifier getIdentifier(UUID id);

        abstract ResourceDescriptor getResource(UUID id);

        abstract byte[] getResourceData(UUID id);

        abstract IconDescriptor getIcon(UUID id);

        abstract byte[] getIconData(UUID id, IconDescriptor.Dimension dimension);
    }

    /**
     * Reads every entity at the fixed revision. For ECD, operation, ATD and CS, the getters unwrap
     * the storage form from the manager's revision result.
     */
    private static class RevisionAdapter extends ARAdapter {
        private long revision;

        RevisionAdapter(SessionToken session, ActivityRepository ar, long revision) {
            super(session, ar);
            this.revision = revision;
        }

        @Override
        public StorageExecutableComponentDescription getECD(String ecName) {
            // getStorageECD is called directly on the manager result, so a missing result surfaces
            // as an exception that aborts the export.
            return this.ar.getECDManager().getECDRevision(session, ecName, revision).getStorageECD();
        }

        @Override
        public Collection<OperationReference> getOps(String ecName) {
            return this.ar.getOperationManager().getOperationReferencesRevisionOfECD(session, ecName, revision);
        }

        @Override
        public StorageOperation getOp(String ecName, String opName) {
            return this.ar.getOperationManager().getOperationRevision(session, ecName, opName, revision).getStorageOperation();
        }

        @Override
        Collection<ATDReference> getATDs(String ecName, String opName) {
            return this.ar.getATDManager().getATDReferencesRevisionOfOperation(session, ecName, opName, revision);
        }

        @Override
        StorageActivityTemplateDefinition getATD(String ecName, String opName, String atdName) {
            return this.ar.getATDManager().getATDRevision(session, ecName, opName, atdName, revision).getStorageATD();
        }

        @Override
        StorageConfigurationSet getCS(String csName) {
            return this.ar.getCSManager().getCSRevision(session, csName, revision).getStorageCS();
        }

        @Override
        Identifier getIdentifier(UUID id) {
            return this.ar.getIdentifierManager().getIdentifierRevision(session, id, revision);
        }

        @Override
        ResourceDescriptor getResource(UUID id) {
            return this.ar.getResourceManager().getResourceDescriptorRevision(session, id, revision);
        }

        @Override
        byte[] getResourceData(UUID id) {
            return this.ar.getResourceManager().getResourceRevision(session, id, revision);
        }

        @Override
        IconDescriptor getIcon(UUID id) {
            return this.ar.getIconManager().getIconDescriptorRevision(session, id, revision);
        }

        @Override
        byte[] getIconData(UUID id, IconDescriptor.Dimension dimension) {
            return this.ar.getIconManager().getIconRevision(session, id, dimension, revision);
        }
    }

    /**
     * Branch counterpart of RevisionAdapter, with the same getter-to-manager mapping but using the
     * development methods keyed by branch.
     */
    private static class BranchAdapter extends ARAdapter {
        private long branch;

        BranchAdapter(SessionToken session, ActivityRepository ar, long branch) {
            super(session, ar);
            this.branch = branch;
        }

        @Override
        public StorageExecutableComponentDescription getECD(String ecName) {
            // As in the revision adapter, the storage form is taken from the development result
            // and handed straight to the exporter.
            return this.ar.getECDManager().getDevelopmentECD(session, ecName, branch).getStorageECD();
        }

        @Override
        public Collection<OperationReference> getOps(String ecName) {
            return this.ar.getOperationManager().getDevelopmentOperationReferencesOfECD(session, ecName, branch);
        }

        @Override
        public StorageOperation getOp(String ecName, String opName) {
            return this.ar.getOperationManager().getDevelopmentOperation(session, ecName, opName, branch).getStorageOperation();
        }

        @Override
        Collection<ATDReference> getATDs(String ecName, String opName) {
            return this.ar.getATDManager().getDevelopmentATDReferencesOfOperation(session, ecName, opName, branch);
        }

        @Override
        StorageActivityTemplateDefinition getATD(String ecName, String opName, String atdName) {
            return this.ar.getATDManager().getDevelopmentATD(session, ecName, opName, atdName, branch).getStorageATD();
        }

        @Override
        StorageConfigurationSet getCS(String csName) {
            return this.ar.getCSManager().getDevelopmentCS(session, csName, branch).getStorageCS();
        }

        @Override
        Identifier getIdentifier(UUID id) {
            return this.ar.getIdentifierManager().getDevelopmentIdentifier(session, id, branch);
        }

        @Override
        ResourceDescriptor getResource(UUID id) {
            return this.ar.getResourceManager().getDevelopmentResourceDescriptor(session, id, branch);
        }

        @Override
        byte[] getResourceData(UUID id) {
            return this.ar.getResourceManager().getDevelopmentResource(session, id, branch);
        }

        @Override
        IconDescriptor getIcon(UUID id) {
            return this.ar.getIconManager().getDevelopmentIconDescriptor(session, id, branch);
        }

        @Override
        byte[] getIconData(UUID id, IconDescriptor.Dimension dimension) {
            return this.ar.getIconManager().getDevelopmentIcon(session, id, dimension, branch);
        }
    }
}
