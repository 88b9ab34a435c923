/*
 * Shows init tab entries in a filtered list, one row per entry, with columns registered under the
 * COL_* keys. The template name and instance columns query the administration service lazily while
 * rendering and cache their results per entry. Template names are cached in a map owned by that
 * column's label provider, and instance references in the shared instanceRefs map. setInput clears
 * only the instance cache before handing new entries to the superclass, so instance data is
 * fetched again for each new input while cached template names are kept.
 */
package de.bellero.adept2.ui.inittab;

import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.inittab.InitTabManager;
import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.adept2.core.processmanager.TemplateManager;
import de.bellero.adept2.model.inittab.InitTabEntry;
import de.bellero.adept2.model.processmodel.InstanceReference;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.ui.util.columnlayout.ColumnData;
import de.bellero.adept2.ui.util.list.FilteredListUIComponent;
import de.bellero.adept2.util.LoggerTools;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class InitTabList extends FilteredListUIComponent {

	private static final Logger logger = LoggerTools.getLogger(InitTabList.class);

	/**
	 * Keys that the initColumnOrder and initHiddenColumns arrays passed to the constructor refer
	 * to.
	 */
	public static final String COL_LEVEL = "level";
	public static final String COL_TEMPLATE_ID = "templateID";
	public static final String COL_TEMPLATE_NAME = "templateName";
	public static final String COL_FORKING = "forking";
	public static final String COL_COMMENT = "comment";
	public static final String COL_INSTANCE_ID = "instanceID";
	public static final String COL_INSTANCE_NAME = "instanceName";
	public static final String COL_INSTANCE_EXECUTION_STATE = "instanceExecutionState";
	public static final String COL_ENABLED = "enabled";

	protected final InitTabManager initTabMgr;

	protected final ProcessManager processManager;

	/**
	 * Cache filled by getInstanceReference, keyed by the entry's equals and hashCode. Only
	 * successful lookups are stored, so an entry without an instance is queried again every time
	 * it is rendered.
	 */
	protected final Map<InitTabEntry, InstanceReference> instanceRefs = new HashMap<>();

	public InitTabList(Composite parent, int treeStyle, String[] initColumnOrder, String[] initHiddenColumns,
			InitTabManager initTabMgr, ProcessManager processManager) {
		super(parent, treeStyle);

		initColumns(initColumnOrder, initHiddenColumns, null, true);

		this.initTabMgr = initTabMgr;
		this.processManager = processManager;
	}

	@Override
	protected void registerColumns() {
		super.registerColumns();

		// Captured by the template name provider for the session token it needs on each lookup.
		AdministrationService service = Activator.getDefault().getAdministrationService();

		registerColumn(COL_LEVEL, "Level", SWT.CENTER, new ColumnData(1f), new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				InitTabEntry entry = (InitTabEntry) element;
				return "" + entry.getLevel();
			}
		}, null);

		registerColumn(COL_ENABLED, "Enabled", SWT.CENTER, new ColumnData(1f), new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				InitTabEntry entry = (InitTabEntry) element;
				return entry.isEnabled() ? "yes" : "no";
			}
		}, null);

		registerColumn(COL_TEMPLATE_ID, "Template ID", SWT.CENTER, new ColumnData(1f), new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				InitTabEntry entry = (InitTabEntry) element;
				return entry.getTemplateID().toString();
			}
		}, null);

		registerColumn(COL_TEMPLATE_NAME, "Template Name", SWT.LEFT, new ColumnData(1f), new ColumnLabelProvider() {

			// Kept per provider for as long as it exists. A missing template's placeholder is
			// cached as well, so a deleted template is not queried again.
			Map<InitTabEntry, String> templateNames = new HashMap<>();

			@Override
			public String getText(Object element) {
				InitTabEntry entry = (InitTabEntry) element;
				if (templateNames.containsKey(entry)) {
					return templateNames.get(entry);
				}

				TemplateManager templateManager = processManager.getTemplateManager();
				String templateName = null;
				try {
					TemplateReference templateReference = templateManager.getTemplateReference(service.getSessionToken(),
							entry.getTemplateID());
					templateName = templateReference.getName();
				} catch (IllegalArgumentException iae) {
					templateName = "<Template does not exist!!!>";
				}
				templateNames.put(entry, templateName);
				return templateName;
			}

		}, null);

		registerColumn(COL_FORKING, "Fork", SWT.CENTER, new ColumnData(1f), new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				InitTabEntry entry = (InitTabEntry) element;
				return entry.isForking() ? "yes" : "no";
			}
		}, null);

		registerColumn(COL_COMMENT, "Comment", SWT.LEFT, new ColumnData(2f), new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				InitTabEntry entry = (InitTabEntry) element;
				return entry.getComment();
			}
		}, null);

		registerColumn(COL_INSTANCE_ID, "Instance ID", SWT.CENTER, new ColumnData(1f), new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				InitTabEntry entry = (InitTabEntry) element;
				// All three instance columns go through the same cached lookup, so one row causes
				// at most one successful fetch.
				InstanceReference reference = getInstanceReference(entry);
				return reference != null ? reference.getID().toString() : "<none>";
			}
		}, null);

		registerColumn(COL_INSTANCE_NAME, "Instance Name", SWT.CENTER, new ColumnData(1f), new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				InitTabEntry entry = (InitTabEntry) element;
				InstanceReference reference = getInstanceReference(entry);
				return reference != null ? reference.getName() : "<none>";
			}
		}, null);

		registerColumn(COL_INSTANCE_EXECUTION_STATE, "Execution State", SWT.RIGHT, new ColumnData(1f),
				new ColumnLabelProvider() {
					@Override
					public String getText(Object element) {
						InitTabEntry entry = (InitTabEntry) element;
						InstanceReference reference = getInstanceReference(entry);
						return reference != null ? reference.getExecutionStatus().readableName : "<none>";
					}
				}, null);

	}

	/**
	 * Looks in the cache first. Otherwise it asks the init tab manager for the instance ID by the
	 * entry's type and level, then fetches that instance's reference from the instance manager. No
	 * ID returns null; an ID whose instance no longer exists is logged as SEVERE and also returns
	 * null, and neither case is cached. The whole lookup holds the map's lock, so concurrent
	 * renders cannot interleave the check and the put.
	 */
	protected InstanceReference getInstanceReference(InitTabEntry entry) {
		synchronized (instanceRefs) {

			if (instanceRefs.containsKey(entry)) {
				return instanceRefs.get(entry);
			}

			AdministrationService service = Activator.getDefault().getAdministrationService();
			UUID instanceID = service.getInitTabManager().getInstanceIDForEntry(service.getSessionToken(),
					entry.getInitType(), entry.getLevel());

			if (instanceID == null) {
				return null;
			}

			InstanceReference instanceReference;
			try {
				instanceReference = service.getProcessManager().getInstanceManager()
						.getInstanceReference(service.getSessionToken(), instanceID);
			} catch (IllegalArgumentException iae) {
				logger.log(Level.SEVERE, "Instance of the init tab entry doesn't exist any more.", iae);
				return null;
			}

			instanceRefs.put(entry, instanceReference);

			return instanceReference;
		}
	}

	/**
	 * Clearing first makes rows for the new input show current instance state instead of
	 * references cached for earlier entries.
	 */
	protected void setInput(Collection<InitTabEntry> entries) {
		instanceRefs.clear();
		super.setInput(entries);
	}

}
