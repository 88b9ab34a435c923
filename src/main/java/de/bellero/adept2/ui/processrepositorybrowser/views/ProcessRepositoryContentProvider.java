/*
 * Supplies a JFace tree with the contents of a process repository: one root label (the repository
 * name), the process types under it, and under each type either a flat list of templates or, in
 * hierarchy mode, the root template and its child templates. The constructor loads template
 * proxies from the repository into a map keyed by process-type name, and the update methods
 * refresh it. A second set records each template that is usable, or is an ancestor of a usable
 * template. Every method that writes these two collections locks on the cache map, and the two
 * view flags decide which tree shape and which filtering getChildren and hasChildren apply.
 */
package de.bellero.adept2.ui.processrepositorybrowser.views;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.processrepository.ProcessRepository;
import de.bellero.adept2.model.filter.Attribute;
import de.bellero.adept2.model.filter.AttributeFactory;
import de.bellero.adept2.model.filter.ComparisonOperator;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ProcessType;
import de.bellero.adept2.model.processmodel.TemplateProxy;
import de.bellero.adept2.ui.processrepositorybrowser.Activator;
import de.bellero.adept2.ui.processrepositorybrowser.model.TreeParent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Content provider for a tree view of a process repository
 * 
 * @see ITreeContentProvider
 */
public class ProcessRepositoryContentProvider implements ITreeContentProvider {

	/**
	 * Builds the attribute factory and the equality filter used to select templates by process
	 * type.
	 */
	protected final FilterFactory filtFact;
	protected final ProcessRepository processRepository;
	/**
	 * When true, a process type shows only its root template and templates expand into their
	 * children; when false, each type lists all its templates flat and templates have no children.
	 */
	private boolean showFullHierarchy = false;

	/**
	 * When true, templates that are neither usable nor ancestors of a usable template are left out
	 * of the tree.
	 */
	private boolean hideOutdated = true;
	/**
	 * Contains all templates
	 * 
	 * process type -&gt; {template id -&gt; template proxy}
	 */
	protected final Map<String, Map<UUID, TemplateProxy>> cache;
	/**
	 * Contains all TemplateIDs, whose templates themselves or at least one child is NOT OUTDATED
	 */
	protected final Set<UUID> hasNonOutdatedChildrenCache;


	/**
	 * Creates an instance of the TreeContentProvider which gets
	 * all its data from the provided process model repository.
	 * 
	 * @param processRepository
	 *            the repository to select data from
	 * @param filtFact
	 *            the factory used to create template filters
	 */
	public ProcessRepositoryContentProvider(ProcessRepository processRepository, FilterFactory filtFact) {
		this.processRepository = processRepository;
		this.filtFact = filtFact;
		this.cache = new HashMap<String, Map<UUID, TemplateProxy>>();
		this.hasNonOutdatedChildrenCache = new HashSet<>();

		// The cache is filled during construction, so the activator's administration service must
		// already provide a session when the provider is created.
		SessionToken session = Activator.getDefault().getAdministrationService().getSessionToken();
		initCache(session);
	}
	
	/**
	 * Loads templates from the repository and indexes them by ID; with a null process type no
	 * comparison filter is built and null is passed on as the filter.
	 */
	private Map<UUID, TemplateProxy> getFilteredTemplateProxiesForType(SessionToken session, String processType){
		AttributeFactory attrFact = this.filtFact.createAttributeFactory(TemplateProxy.class);
		Filter f = null;
		if(processType != null){
			Attribute attr = attrFact.selectAttribute("getProcessType");
			f = filtFact.createComparisonFilter(attr, ComparisonOperator.EQUALS, processType);
		}
		Set<TemplateProxy> templs = this.processRepository.getTemplateManager().getAllTemplateProxies(session, f);
		Map<UUID, TemplateProxy> ret = new HashMap<UUID, TemplateProxy>(templs.size());
		for(TemplateProxy templ : templs){
			ret.put(templ.getID(), templ);
		}
		return ret;
	}
	
	/**
	 * Rebuilds both caches from scratch: each template goes under its process-type name, and each
	 * is checked against every loaded template, so the parent walk can reach ancestors of any
	 * type.
	 */
	protected void initCache(SessionToken session){
		synchronized (this.cache) {
			this.cache.clear();
			this.hasNonOutdatedChildrenCache.clear();
	
			Map<UUID, TemplateProxy> relatives = getFilteredTemplateProxiesForType(session, null);
			Collection<UUID> nonOutdated = new HashSet<UUID>();
			for (TemplateProxy template : relatives.values()) {
				String typeName = template.getProcessType();
				Map<UUID, TemplateProxy> cached;
				if (this.cache.containsKey(typeName)) {
					cached = this.cache.get(typeName);
				} else {
					cached = new HashMap<UUID, TemplateProxy>();
					this.cache.put(typeName, cached);
				}
				cached.put(template.getID(), template);
				
				//Cache the templates that are usable or their children
				checkAndAddToNonOutdated(template, nonOutdated, relatives);
			}
			this.hasNonOutdatedChildrenCache.addAll(nonOutdated);
		}
	}
	
	/**
	 * Refreshes one process type. If the type is not cached yet, its map is created from the
	 * freshly loaded templates. Otherwise cached templates missing from the fresh result are
	 * dropped and the rest are swapped for their fresh proxies.
	 */
	protected void update(SessionToken session, String procType){
		synchronized (this.cache) {
			Map<UUID, TemplateProxy> relatives = getFilteredTemplateProxiesForType(session, procType);
			Set<UUID> nonOutdated = new HashSet<UUID>();
			Map<UUID, TemplateProxy> cached;
			boolean created;
			if(this.cache.containsKey(procType)){
				cached = this.cache.get(procType);
				created = false;
			} else {
				cached = new HashMap<>();
				cached.putAll(relatives);
				this.cache.put(procType, cached);
				created = true;
			}
			for(Iterator<Map.Entry<UUID, TemplateProxy>> it = cached.entrySet().iterator(); it.hasNext();){
				Map.Entry<UUID, TemplateProxy> entry = it.next();
				if(!created){
					TemplateProxy fresh = relatives.get(entry.getKey());
					if(fresh == null){
						// Removing through the iterator is what lets the loop drop entries without
						// a ConcurrentModificationException.
						it.remove();
						continue;
					}
					// Replacing the value of a key already in the HashMap is not a structural
					// change, so the iterator keeps working and the entry now returns the fresh
					// proxy.
					cached.put(entry.getKey(), fresh);
				}
				// Parent lookups here can only find templates of this one process type.
				checkAndAddToNonOutdated(entry.getValue(), nonOutdated, relatives);
			}
			this.hasNonOutdatedChildrenCache.addAll(nonOutdated);
		}
	}
	
	/**
	 * Updates the templates by reloading this template from the PR and updating all outdatedChildren-cache entries
	 * 
	 * @param session
	 * @param procType Needed for optimization reasons and lookup inside the cache ONLY
	 * @param templId
	 */
	protected void update(SessionToken session, String procType, UUID templId){
		synchronized (this.cache) {
			TemplateProxy newProxy = this.processRepository.getTemplateManager().getTemplateProxy(session, templId);
			
			//Update the template in the actual cache
			Map<UUID, TemplateProxy> templates = this.cache.get(procType);
			if(templates != null){
				templates.put(newProxy.getID(), newProxy);
			} else {
				// With the type not cached, the empty map ends the parent walk at the template
				// itself, so only its own ID can be added.
				templates = Collections.emptyMap();
			}
			
			Set<UUID> nonOutdated = new HashSet<>();
			checkAndAddToNonOutdated(newProxy, nonOutdated, templates);
			this.hasNonOutdatedChildrenCache.addAll(nonOutdated);
		}
	}


	/**
	 * A template qualifies if it is usable at top level and not outdated for that use, or usable
	 * as a subprocess and not outdated for that use. A qualifying template adds its own ID and
	 * each ancestor's ID found in the given map. Example: C is usable, its parent is B and B's
	 * parent is A, so C, B and A are added; later D under B adds D, finds B already present and
	 * stops. The walk also ends when a parent ID is not in the map.
	 */
	protected void checkAndAddToNonOutdated(TemplateProxy current, Collection<UUID> nonOutdated, Map<UUID, TemplateProxy> procType){
		if(	(current.isTopLevelUsable() && !current.isOutdated(false))
				|| (ProcessConstants.TemplateUsage.NO_SUBPROCESS != current.getUsageAsSubprocess()&& !current.isOutdated(true))){
			while (current != null){
				// add returns false for an ID already recorded, and that ID's ancestors were added
				// along with it.
				if(nonOutdated.add(current.getID())){
					if(current.getParentTemplateID() != null){
						current = procType.get(current.getParentTemplateID());
					}else {
						current = null;
					}
				} else {
					//Don't search further, the parents were already processed
					current = null;
				}
			}
		}
	}
	

	/**
	 * Returns the children for each kind of tree element: the repository name String, a process
	 * type, a template (hierarchy mode only) or a TreeParent.
	 */
	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof TreeParent) {
			TreeParent treeParent = (TreeParent) parentElement;
			return treeParent.getChildren();
		} else if (parentElement instanceof ProcessType) {
			if (this.showFullHierarchy) {
				TemplateProxy root = ((ProcessType) parentElement).getRootTemplate();

				// Returns null rather than an empty array here. The root is hidden only when it is
				// absent from the usable set and also fails both usability tests itself.
				if(this.hideOutdated
						&& !this.hasNonOutdatedChildrenCache.contains(root.getID()) 
						&& (!root.isTopLevelUsable() || root.isOutdated(false))
						&& (root.getUsageAsSubprocess() == ProcessConstants.TemplateUsage.NO_SUBPROCESS
						|| root.isOutdated(true))
						){
					//root and all of its children are outdated
					return null;
				} else {
					return new Object[] { root };
				}
			} else {
				String typeName = ((ProcessType) parentElement).getName();

				Collection<TemplateProxy> items;
				synchronized (this.cache) {
					if (this.cache.containsKey(typeName)) {
						if(this.hideOutdated){
							Map<UUID, TemplateProxy> unfiltered = this.cache.get(typeName);
							items = new ArrayList<TemplateProxy>(unfiltered.size());
							for(TemplateProxy current : unfiltered.values()){
								// In flat mode each template is tested directly with the same rule
								// as checkAndAddToNonOutdated; ancestry does not count, since no
								// hierarchy is shown.
								if((current.isTopLevelUsable() && !current.isOutdated(false))
										|| (ProcessConstants.TemplateUsage.NO_SUBPROCESS != current.getUsageAsSubprocess()
										&& !current.isOutdated(true))){
									items.add(current);
								}
							}
						} else {
							items = this.cache.get(typeName).values();
						}
					} else {
						// A type with no cached templates yields an empty array.
						items = Collections.emptySet();
					}
				}
				return items.toArray();
			}
		} else if (parentElement instanceof TemplateProxy && this.showFullHierarchy) {
			TemplateProxy parent = (TemplateProxy) parentElement;
			String typeName = parent.getProcessType();
			Collection<TemplateProxy> items;
			synchronized (this.cache) {
				if (this.cache.containsKey(typeName)) {
					items = this.cache.get(typeName).values();
				} else {
					items = Collections.emptySet();
				}
			}
			// For each child ID, in the parent's order, every cached template of the same type is
			// scanned. Children missing from the cache are skipped, and with hideOutdated only
			// children in the usable set are kept.
			List<UUID> childTemplateIDs = parent.getChildTemplateIDs();
			List<TemplateProxy> ret = new ArrayList<TemplateProxy>(childTemplateIDs.size());
			for (UUID childId : childTemplateIDs) {
				for (TemplateProxy item : items) {
					if (childId.equals(item.getID())) {
						if(!this.hideOutdated || this.hasNonOutdatedChildrenCache.contains(childId)){
							ret.add(item);
						}
					}
				}
			}
			return ret.toArray();
		} else if (parentElement instanceof String) {
			SessionToken session = Activator.getDefault().getAdministrationService().getSessionToken();
			Set<ProcessType> allProcessTypes = this.processRepository.getAllProcessTypes(session);
			List<ProcessType> shownProcessTypes;
			if (this.showFullHierarchy) {
				shownProcessTypes = new ArrayList<>(allProcessTypes);
			} else {
				//to show a user-friendlier version:
				//only types that have at least one template are to be shown
				shownProcessTypes = new ArrayList<>(allProcessTypes.size());
				for (ProcessType processType : allProcessTypes) {
					if (this.cache.containsKey(processType.getName())) {
						shownProcessTypes.add(processType);
					}
				}
			}
			return shownProcessTypes.toArray();
		}
		// Any other element yields null.
		return null;
	}

	public Object getParent(Object element) {
		// we can return null here, as Eclipse's ViewPart can also work without
		return null;
	}

	public boolean hasChildren(Object element) {
		boolean ret = false;

		if (element instanceof TemplateProxy) {
			if (this.showFullHierarchy) {
				TemplateProxy proxy = (TemplateProxy) element;
				ret = proxy.getChildTemplateIDs().size() > 0;
				if(ret && this.hideOutdated){
					ret = this.hasNonOutdatedChildrenCache.contains(proxy.getID());
				}
			} else {
				ret = false;
			}
		} else if (element instanceof ProcessType) {
			synchronized (this.cache) {
				if(this.hideOutdated){
					// With hideOutdated, a process type has children only if its root template is
					// in the usable set, in both view modes.
					ret = this.hasNonOutdatedChildrenCache.contains(((ProcessType) element).getRootTemplate().getID());
				} else {
					Map<UUID, TemplateProxy> templs = this.cache.get(((ProcessType) element).getName());
					ret = templs != null && templs.size() > 0;
				}
			}
		} else {
			// Any other element, such as the repository-name root, has children when the
			// repository reports at least one process type.
			SessionToken session = Activator.getDefault().getAdministrationService().getSessionToken();

			Set<ProcessType> types = this.processRepository.getAllProcessTypes(session);
			ret = types.size() > 0;
		}
		return ret;
	}

	/**
	 * The tree has a single root, the repository's unique name; getChildren turns that String into
	 * the list of process types.
	 */
	public Object[] getElements(Object inputElement) {
		return new Object[] { this.processRepository.getUniqueRepositoryName() };
	}

	public void dispose() {
		synchronized (this.cache) {
			this.cache.clear();
			this.hasNonOutdatedChildrenCache.clear();
		}
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// nothing to do here
	}

	public boolean isShowFullHierarchy() {
		return this.showFullHierarchy;
	}

	/**
	 * The setters only store the flag; the new value takes effect on the viewer's next getChildren
	 * and hasChildren calls.
	 */
	public void setShowFullHierarchy(boolean showFullHierarchy) {
		this.showFullHierarchy = showFullHierarchy;
	}
	
	public boolean getHideOutdated(){
		return this.hideOutdated;
	}
	
	public void setHideOutdated(SessionToken session, boolean hideOutdated){
		this.hideOutdated = hideOutdated;
	}

}
