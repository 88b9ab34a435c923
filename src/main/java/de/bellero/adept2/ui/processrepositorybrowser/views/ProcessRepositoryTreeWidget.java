/*
 * Displays process-repository contents in an SWT tree with five columns: name with icon, internal
 * version, locking agent, creation time and last modification time. The constructor installs a
 * default sort, which orders process types by locale-aware name and templates by version, and then
 * initialises the columns. registerColumns gives each column its label provider, and a comparator
 * for the two time columns. Named separator groups are added to the context menu before the
 * inherited entries, and timestamps are formatted in the active agent's locale.
 */
package de.bellero.adept2.ui.processrepositorybrowser.views;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.processrepository.ProcessRepository;
import de.bellero.adept2.model.processmodel.ProcessType;
import de.bellero.adept2.model.processmodel.TemplateProxy;
import de.bellero.adept2.ui.images.Misc;
import de.bellero.adept2.ui.processrepositorybrowser.Activator;
import de.bellero.adept2.ui.processrepositorybrowser.Images;
import de.bellero.adept2.ui.util.columnlayout.ColumnData;
import de.bellero.adept2.ui.util.columnsort.ColumnComparator;
import de.bellero.adept2.ui.util.list.ListUIComponent;
import de.bellero.adept2.util.Version;

import java.text.Collator;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;

public class ProcessRepositoryTreeWidget extends ListUIComponent {
	
	/**
	 * Column IDs. The first three also serve as header labels, while the two time columns get
	 * other header texts in registerColumns.
	 */
	public final static String COLUMN_NAME = "Name";
	public final static String COLUMN_VERSION = "Version";
	public final static String COLUMN_LOCKED_BY = "Locked by";
	public final static String COLUMN_CREATIONTIME = "Creation";
	public final static String COLUMN_MODIFICATION = "Modification";
	
	/**
	 * Built from the constructor's locale, so names sort by that language's collation rules.
	 */
	private final Collator collator;

	public ProcessRepositoryTreeWidget(Composite parent, int style, final Locale locale) {
		super(Tree.class, parent, style | SWT.FULL_SELECTION);
		
		this.collator = Collator.getInstance(locale);
		setDefaultViewerComparator(new ViewerComparator(){
		    @Override
		    public int compare(final Viewer viewer, final Object e1, final Object e2) {
		        final int cat1 = category(e1);
		        final int cat2 = category(e2);
		        
		        if (cat1 != cat2) {
		            // Categories are compared first; a negative result puts e1 before e2.
		            return cat1 - cat2;
		        } else { // category and depth are the same
		            if (e1 instanceof ProcessType) {
    		        	final ProcessType p1 = (ProcessType) e1;
    		        	final ProcessType p2 = (ProcessType) e2;
    		        	return ProcessRepositoryTreeWidget.this.collator.compare(p1.getName(), p2.getName());
    		        } else if (e1 instanceof TemplateProxy) {
    		            final TemplateProxy t1 = (TemplateProxy) e1;
    		        	final TemplateProxy t2 = (TemplateProxy) e2;
    		            // Templates of equal category are ordered by their version strings through
    		            // Version's comparator.
    		            return Version.getVersionStringComparatorInstance().compare(t1.getVersion(), t2.getVersion());
    		        }
		            
		            // Elements of any other type fall back to ViewerComparator's default ordering.
		            return super.compare(viewer, e1, e2);
		        }
		    }
		});
		
		final String[] cols = {COLUMN_NAME, COLUMN_VERSION, COLUMN_LOCKED_BY, COLUMN_CREATIONTIME, COLUMN_MODIFICATION};
		// Passes the five column IDs that registerColumns registers.
		initColumns(cols, null, null, true);
	}
	
	@Override
	protected void registerColumns(){
		// The inherited columns are registered before the ones added here.
		super.registerColumns();
		
		// name
		registerColumn(COLUMN_NAME, COLUMN_NAME, SWT.NONE,
				new ColumnData(100, 1.0f), //default width
				new NameColumnLabelProvider(), null);
		
		// version
		registerColumn(COLUMN_VERSION, COLUMN_VERSION, SWT.NONE,
				new ColumnData(),
				new ColumnLabelProvider(){
					@Override
					public String getText(Object element){
						String ret = "";
						if(element instanceof TemplateProxy){
							// Non-template rows such as process types show an empty version.
							ret = ((TemplateProxy)element).getInternalVersion();
						}
						return ret;
					}
				},
				
				null
		);
		
		// lock
		registerColumn(COLUMN_LOCKED_BY, COLUMN_LOCKED_BY, SWT.NONE,
				new ColumnData(),
				new ColumnLabelProvider(){
					@Override
					public String getText(Object element){
						String ret = "";
						if(element instanceof TemplateProxy){
							QualifiedAgent lockingAgent = ((TemplateProxy)element).getLockingAgent();
							if(lockingAgent != null){
								StringBuilder sb = new StringBuilder();
								// Renders as "userName (positionName)"; templates with no locking
								// agent show an empty cell.
								sb.append(lockingAgent.getAgentUserName());
								sb.append(" (").append(lockingAgent.getOrgPositionName()).append(")");
								ret = sb.toString();
							}
						}
						return ret;
					}
				},
				null
		);
		
		// creation time
		registerColumn(COLUMN_CREATIONTIME, "Created", SWT.NONE,
				new ColumnData(0, 1.0f, -1),
				new ColumnLabelProvider(){
					@Override
					public String getText(Object element){
						String ret = "";
						if(element instanceof TemplateProxy){
							ret = getDateString(((TemplateProxy)element).getCreationTime());
						}
						return ret;
					}
				},
				new ColumnComparator(){
					@Override
					public int compare(final Viewer viewer, final Object e1, final Object e2) {
						// Process types are always ordered by name through the collator, without
						// applying the sort direction.
						if (e1 instanceof ProcessType){
							final ProcessType p1 = (ProcessType) e1;
							final ProcessType p2 = (ProcessType) e2;
							return ProcessRepositoryTreeWidget.this.collator.compare(p1.getName(), p2.getName());
						} else if (e1 instanceof TemplateProxy) {
							final TemplateProxy t1 = (TemplateProxy) e1;
							final TemplateProxy t2 = (TemplateProxy) e2;
							// signum reduces the difference to -1, 0 or 1; for example, times 5000
							// and 3000 give 1, and adaptResultToSortDirection then applies the
							// current sort direction.
							final int res = Long.signum(t1.getCreationTime() - t2.getCreationTime());
							return adaptResultToSortDirection(res);
						}
						
						// Other element types compare as equal.
						return 0;
					}
				});
		
		// Same as the creation column, but based on the last modification time.
		registerColumn(COLUMN_MODIFICATION, "Last Modified", SWT.NONE,
				new ColumnData(0, 1.0f, -1),
				new ColumnLabelProvider(){
					@Override
					public String getText(Object element){
						String ret = "";
						if(element instanceof TemplateProxy){
							ret = getDateString(((TemplateProxy)element).getLastModificationTime());
						}
						return ret;
					}
				},
				new ColumnComparator(){
					@Override
					public int compare(final Viewer viewer, final Object e1, final Object e2) {
						if (e1 instanceof ProcessType) {
							final ProcessType p1 = (ProcessType) e1;
							final ProcessType p2 = (ProcessType) e2;
							return ProcessRepositoryTreeWidget.this.collator.compare(p1.getName(), p2.getName());
						} else if (e1 instanceof TemplateProxy) {
							final TemplateProxy t1 = (TemplateProxy) e1;
							final TemplateProxy t2 = (TemplateProxy) e2;
							final int res = Long.signum(t1.getLastModificationTime() - t2.getLastModificationTime());
							return adaptResultToSortDirection(res);
						}
						
						return 0;
					}
				});
	}
	
	@Override
	protected void fillContextMenu(MenuManager menu) {
		// some inter-group separators
		menu.add(new Separator("create")); //New
		menu.add(new Separator("state")); //Block, Activate, Delete
		menu.add(new Separator("parents")); //View parents
		menu.add(new Separator("newversion")); //New version
		menu.add(new Separator("eximport")); //Export, Import
		menu.add(new Separator("unlock")); //Force Unlocking
		
		super.fillContextMenu(menu);
	}

    /**
     * A new formatter is built on each call from the active agent's locale, with a medium date and
     * a short time. Values of 0 or below are shown as "Not set".
     */
    String getDateString(final long date) {
		final DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT,
				Activator.getDefault().getAdministrationService().getActiveAgent().getLocale());
		return (date <= 0l) ? "Not set" : formatter.format(new Date(date));
	}
	
	static class NameColumnLabelProvider extends ColumnLabelProvider {
		
		@Override
		public Image getImage(final Object element) {
			// Picks the icon and text for the name column by element type.
			if (element instanceof TemplateProxy) {
				return Images.getProxyIcon((TemplateProxy) element);
			} else if (element instanceof ProcessType) {
				return Activator.getDefault().getImage(Misc.class, "/images/misc/template.gif");
			} else if (element instanceof ProcessRepository || element instanceof String) {
				// The tree root arrives as a String (the repository name from the content
				// provider), so it shares the repository icon.
				return Activator.getDefault().getImage(Misc.class, "/images/misc/repository.gif");
			} else {
				return super.getImage(element);
			}
		}

		@Override
		public String getText(final Object element) {
			if (element instanceof TemplateProxy) {
				return ((TemplateProxy) element).getName();
			} else if (element instanceof ProcessType) {
				return ((ProcessType) element).getName();
			} else if (element instanceof ProcessRepository) {
				return ((ProcessRepository) element).getUniqueRepositoryName();
			} else if (element instanceof String) {
				return (String) element;
			} else {
				// Elements of any unhandled type get a fixed placeholder text.
				return "Unknown element";
			}
		}
	}
}
