package de.bellero.adept2.ui.processvisualisation.selectionmanager;

import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.ui.processvisualisation.parts.IProcessEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.TemplateEditPart;
import de.bellero.adept2.ui.processvisualisation.selectionmanager.events.ISelectionGroupChangeListener;
import de.bellero.adept2.ui.processvisualisation.selectionmanager.events.ISelectionGroupChangedProvider;
import de.bellero.adept2.ui.processvisualisation.selectionmanager.events.SelectionChangedDeltaEvent;
import de.bellero.adept2.ui.processvisualisation.selectionmanager.events.SelectionGroupChangedEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.eclipse.gef.GraphicalViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;

/**
 * A selection group consists of different selections that are logically related
 * to the process of a {@link SelectionManager}. The selection group has
 * different modes defined in the {@link SelectionGroupDefinition}. A selection
 * group forwards the events from its selections.
 * 
 */
public class SelectionGroup implements ISelectionChangedListener, ISelectionGroupChangedProvider
{

	/** whether this group is currently the active group of its manager */
	private boolean active;
	/**
	 * The group definition corresponding to the selection group
	 */
	private SelectionGroupDefinition definition = null;

	/**
	 * A selectionGroup consists of different selections
	 */
	private List <Selection> selections = new ArrayList <Selection>();

	/**
	 * Each selection group has one active selection
	 */
	private Selection activeSelection = null;

	/**
	 * the visible selections
	 */
	private List <Selection> visibleSelections = new ArrayList <Selection>();

	/**
	 * The manager of the group
	 */
	private SelectionManager parent = null;
	
	/** listeners that are informed about the changes */
	List<ISelectionGroupChangeListener> listeners = new ArrayList<ISelectionGroupChangeListener>();

	
	protected final Logger logger;
	 /**
	 * the group is only created by the selectionmanager
	 * 
	 * @param parent
	 * @param definition
	 */
	SelectionGroup(SelectionManager parent, SelectionGroupDefinition definition)
	{
		// A group is always tied to one manager and one definition; later code dereferences both
		// without checking.
		if (parent == null || definition == null)
			throw new IllegalArgumentException();
		this.definition = definition;
		this.parent = parent;
		// An anonymous logger is not registered under a name, so logging settings for this
		// package's named loggers do not apply to it.
		this.logger = Logger.getAnonymousLogger();

		// create the selections and add this instance as listener
		for (SelectionDefinition def : definition.getSelectionDefinitions())
		{
			Selection sel = new Selection(this, def);
			// The group listens to each of its selections so their changes reach selectionChanged
			// and update the part markers.
			sel.addSelectionChangedListener(this);
			selections.add(sel);
			// Every selection starts out visible.
			visibleSelections.add(sel);
		}

		// only one selection can be active
		if (selections.size() > 0)
		{
			// The group is still inactive here, so this only records the first definition's
			// selection as active and sets no part markers. With no definitions, no selection is
			// active.
			setActiveSelection(selections.get(0));
		}

	}

	public boolean isActive()
	{
		return active;
	}
	
	/**
	 * returns the definition of the group
	 * 
	 * @return {@link SelectionGroupDefinition}
	 */
	public SelectionGroupDefinition getDefinition()
	{
		return definition;
	}

	/**
	 * returns the parent
	 * 
	 * @return
	 */
	public SelectionManager getParent()
	{
		return parent;
	}

	/**
	 * Returns the active selection of the selection group.
	 * 
	 * @return {@link Selection}
	 */
	public Selection getActiveSelection()
	{
		return activeSelection;
	}

	/**
	 * Returns the selection corresponding to the definition or null if not
	 * found
	 * 
	 * @param definition
	 * @return
	 */
	public Selection getSelection(SelectionDefinition definition)
	{
		for (Selection selection : selections)
		{
			// Selections are matched by definition ID, not by identity. A null definition throws a
			// NullPointerException.
			if (selection != null && selection.getDefinition().getID().compareTo(definition.getID()) == 0)
				return selection;
		}
		return null;
	}

	/**
	 * Returns a list of all the selection of the group
	 * 
	 * @return
	 */
	public List <Selection> getAllSelections()
	{
		return selections;
	}

	/**
	 * checks if the editpart is selected
	 * 
	 * @param part
	 * @return
	 */
	public boolean isSelected(IProcessEditPart part)
	{
		// All selections are checked, hidden ones included.
		for (Selection seleciton : selections)
		{
			if (seleciton.isSelected(part))
				return true;
		}
		return false;
	}
	/**
	 * checks if the selection is visible. selection must 
	 * be set to visible set be seen
	 * @param selection
	 * @return
	 */
	public boolean isVisible(Selection selection)
	{
		return visibleSelections.contains(selection);
	}

	/**
	 * activates the group and sets all the markers of the selection correctly.
	 * the parameter newState is the new active state of the group.
	 * 
	 * @param newState
	 */
	@SuppressWarnings ("unchecked")
	public void activate(boolean newState)
	{
		// nothing to do .. old state === new state
		if (this.active == newState)
			return;

		// second use case - newstate = false;
		if (newState == false)
		{
			// Deactivation clears the markers of every selection, hidden ones included, so no
			// colour remains after the group is hidden.
			this.active = newState;
			for (Selection selection : selections)
			{
				for (Object part : selection.getSelection())
				{
					((IProcessEditPart) part).setBackgroundColor(null);
					((IProcessEditPart) part).setSelected(false);
				}
			}
		}
		// first use case - newstate = true;
		else
		{

			// deactivate the group that was active in the parent so far
			SelectionGroup oldActiveGroup = this.parent.getActiveGroup();
			if (oldActiveGroup != null)
			{
				// The previously active group is switched off first, which clears its markers
				// before this group paints its own.
				oldActiveGroup.activate(false);
			}
			this.active = newState;
			// Only visible selections are coloured, and only the active selection's parts are also
			// marked as selected.
			for (Selection selection : visibleSelections)
			{
				for (Object part : selection.getSelection())
				{
					((IProcessEditPart) part).setBackgroundColor(selection.getDefinition().getColor());
					if (selection == activeSelection)
					{
						((IProcessEditPart) part).setSelected(true);
					}
				}
			}
		}
	}

	/**
	 * Sets the definition to an active definition.
	 * 
	 * @param definition
	 */
	public void setActivSelection(SelectionDefinition definition)
	{
		if (definition == null)
			return;
		Selection selection = getSelection(definition);
		
		// Activating a hidden selection also makes it visible again. That alone fires no event; an
		// event is fired only when the active selection changes.
		if(!visibleSelections.contains(selection))
		{
			visibleSelections.add(selection);
		}
		
		if (this.activeSelection != selection)
		{
			this.setActiveSelection(selection);

			// fire a new event
			fireSelectionGroupChangedEvent();
		}
		
		
		
	}

	/**
	 * switch the active selection to the next selection on first call the first
	 * selection is set to active. returns the active selection index
	 */
	public int switchActiveSelection()
	{
		int index = this.visibleSelections.indexOf(this.activeSelection);
		if (this.visibleSelections.isEmpty())
			return index;
		// The active selection is hidden or none is active, so cycling restarts at the first
		// visible selection.
		if (-1 == index)
		{
			index = 0;
			Selection sel = this.visibleSelections.get(index);
			this.setActiveSelection(sel);

			// fire an event
			this.fireSelectionGroupChangedEvent();
		}
		else
		{
			// Cycles through the visible selections and wraps around. With three visible
			// selections and the active one at index 2, the next index is 0.
			index = index + 1 < this.visibleSelections.size() ? index + 1 : 0;
			this.setActiveSelection(this.visibleSelections.get(index));

			// fire an event
			this.fireSelectionGroupChangedEvent();
		}
		return index;
	}
	
	/**
	 * shows a selection in the group for selection. If the parameter is no selection of the group nothing happens. The
	 * parameter must be a selection of the group
	 * @param selection
	 */
	public void showSelection(Selection selection)
	{		
		if (!this.selections.contains(selection)) return;
		
		// make the selection visible and inform the listeners
		if (!this.visibleSelections.contains(selection))
		{		
			this.visibleSelections.add(selection);
			this.fireSelectionGroupChangedEvent();
		}
	}
	
	/**
	 * hides a selection of the group
	 * @param selection
	 */
	public void hideSelection(Selection selection)
	{
		if (this.visibleSelections.contains(selection))
		{	
			this.visibleSelections.remove(selection);
			if (selection == this.activeSelection)
			{
				// When the active selection is hidden, the group has no active selection. Adding
				// to the active selection then does nothing, and switchSelection and setSelection
				// return early.
				this.setActiveSelection(null);
			}
			this.fireSelectionGroupChangedEvent();
		}
	}
	
	/**
	 * shows all the selections of a group
	 */
	public void showAllSelections()
	{
		boolean fireEvent = false;
		for (Selection sel : selections)
		{
			if (!this.visibleSelections.contains(sel))
			{
				fireEvent = true;
				this.visibleSelections.add(sel);
			}
		}
		if (fireEvent)
		{
			this.fireSelectionGroupChangedEvent();
		}
	}
	
	/**
	 * hides all selections of a group
	 */
	public void hideAllSelections()
	{
		visibleSelections.clear();
		this.setActiveSelection(null);
		this.fireSelectionGroupChangedEvent();
	}

	/**
	 * Adds an editpart to the active selection of the selection group. if the
	 * addition is failing nothing happens. It's not necessary to perform the
	 * validation function before calling this method
	 * 
	 * @param editPart
	 */
	public void addEditPartToActiveSelection(IProcessEditPart editPart)
	{
		// add the editpart only if the group definition allows it
		if (this.definition.isValidAddAction(this, editPart))
		{
			// isValidAddAction returns false when there is no active selection, so activeSelection
			// is not null here.
			this.activeSelection.addPart(editPart);
		}
	}

	/**
	 * removes an editpart from the active selection if this part is selected
	 * 
	 * @param editPart
	 */
	public void removeEditPartFromActiveSelection(IProcessEditPart editPart)
	{
		if (this.activeSelection != null)
		{
			this.activeSelection.removePart(editPart);
		}
	}

	/** resets all selceted objects in the active selection */
	public void resetActiveSelection()
	{
		if (this.activeSelection != null)
		{
			this.activeSelection.reset();
		}
	}
	
	/** resets all selceted objects in the selection */
	public void resetAllSelections()
	{
		for(Selection sel : selections)
		{
			sel.reset();
		}
		// The manager's active edit part is cleared only when this group is the manager's active
		// group.
		if (this.parent.getActiveGroup() == this)
		{
			this.parent.setActiveEditPart(null);
		}
	}

	/**
	 * validates the selection of the different selections depending of the corresponding definitions. This method
	 * must guarantees:
	 * - element is added only in one selection and valid class
	 * - the element is contained in the current template
	 * if a selected element do not match this, the element is removed from the
	 * selection
	 * 
	 * @param {@link Selection} selection to validate
	 */
	public void validateSelection(Selection selection)
	{
		// only supported if the viewer shows a template
		GraphicalViewer viewer = this.getParent().getViewer();
		if (!(viewer.getContents() instanceof TemplateEditPart))
		{
			logger.info("No Template Editpart");
			return;
		}
		
		// check if the selection corresponds to this group
		if (!this.selections.contains(selection))
			return;
		
		SelectionDefinition def = selection.getDefinition();
		Template template = (Template) viewer.getContents().getModel();
		
		for (Object object : selection.getSelection())
		{
			// check if the object corresponds to the definition of the selection
			boolean accepted = false;
			for (Class <?>cls : def.getAcceptableTypes())
			{
				// Acceptable types are checked against the runtime class of the edit part, so
				// subclasses of an accepted type pass.
				if (cls.isAssignableFrom(object.getClass()))
				{
					accepted = true;
					break;
				}
			}
			IProcessEditPart editPart = (IProcessEditPart) object;
			if (!accepted)
			{
				selection.removePart(editPart);
				continue;
			}

			// remove the element from this selection if another selection
			// of the group contains it
			for (Selection otherSelection : this.selections)
			{
				// When two selections hold the same part, validating either one removes the part
				// from that one. validateAllSelections works in list order, so the part stays in
				// the later selection: if A and B both hold x, validating A removes x from A, and
				// B keeps it.
				if (otherSelection != selection && otherSelection.isSelected(editPart))
				{
					selection.removePart(editPart);
				}
			}
			
			// check if the element is contained in the template
			if (editPart.getModel() instanceof Node)
			{
				// Only parts whose model is a Node are checked against the template; other models
				// are not checked by node ID.
				int id = ((Node) editPart.getModel()).getID();
				if (template.getNode(id) == null)
					selection.removePart(editPart);
			}
		}
	}
	
	/**
	 * validates all the selections and removes operations that no longer are valid
	 */
	public void validateAllSelections()
	{
		for (Selection sel: this.selections)
		{
			this.validateSelection(sel);
		}
	}

	/**
	 * adds a listener
	 */
	@Override
	public void addSelectionGroupChangedListener(ISelectionGroupChangeListener listener)
	{
		this.listeners.add(listener);
	}

	/**
	 * removes a listener
	 */
	@Override
	public void removeSelectionGroupChangedListener(ISelectionGroupChangeListener listener)
	{
		this.listeners.remove(listener);
	}

	/**
	 * fires an event to all listeners
	 */
	@Override
	public void fireSelectionGroupChangedEvent()
	{
		SelectionGroupChangedEvent event = new SelectionGroupChangedEvent(this);
		for (ISelectionGroupChangeListener listener : this.listeners)
		{
			listener.selectionGroupChanged(event);
		}
	}
	
	/**
	 * method is called if a selection of the group changed. updates the markers
	 * of the affected editparts.
	 */
	@SuppressWarnings ({"unchecked", "rawtypes"})
	@Override
	public void selectionChanged(SelectionChangedEvent event)
	{

		Selection selection = (Selection) event.getSource();
		SelectionDefinition def = selection.getDefinition();
		
		// if we have no deltaEvent parts
		if (!(event instanceof SelectionChangedDeltaEvent))
		{
			// Without delta information, every part in the event is coloured and marked selected,
			// whether or not this selection is active.
			for (IProcessEditPart part : (List <IProcessEditPart>) (List) event.getSelection())
			{
				// set the default backround
				part.setBackgroundColor(def.getColor());
				part.setSelected(true);
				// set the active color if this selection is an active selection
				if (this.activeSelection == selection)
				{
					// selection is disabled - we set the selected flag to false
					if (!(def.getMode() == SelectionDefinition.SelectionMode.NONE))
					{
						part.setBackgroundColor(def.getColor());
					}
				}
			}
			logger.info("No detailed information about the selectionchange");
			return;
		}

		// compute list of parts to remove
		SelectionChangedDeltaEvent e = (SelectionChangedDeltaEvent) event;
		
		if (!e.hasChangedEditParts())
			return;
		// reset the markers of the removed editparts and
		// apply the styled background to the added ones
		for (IProcessEditPart part : e.getRemovedEditParts())
		{
			// Removed parts lose both their colour and their selected mark.
			part.setBackgroundColor(null);
			part.setSelected(false);
		}
		for (IProcessEditPart part : e.getAddedEditParts())
		{
			// set the default backround
			part.setBackgroundColor(def.getColor());

			// set the active color if this selection is an active selection
			if (this.activeSelection == selection)
			{
				// selection is disabled - we set the selected flag to false
				if (!(def.getMode() == SelectionDefinition.SelectionMode.NONE))
				{
					part.setBackgroundColor(def.getColor());
					// Added parts are marked selected only in the active selection, and only when
					// its mode is not NONE.
					part.setSelected(true);
				}
			}
		}
	}

	/**
	 * sets a new {@link Selection} as the active selection
	 * 
	 * @param selection
	 */
	private void setActiveSelection(Selection selection)
	{
		// deselect all objects in the old active selection
		if (this.activeSelection != null && this.active)
		{
			// The old active selection's marks must be cleared before the field is reassigned.
			// Markers change only while the group is active.
			for (Object editPart : activeSelection.getSelection())
			{
				((IProcessEditPart) editPart).setSelected(false);
			}
		}

		// no selection is active anymore
		if (selection == null)
		{
			this.activeSelection = null;
			return;
		}

		// select the new active selection' objects
		SelectionDefinition def = selection.getDefinition();
		this.activeSelection = selection;
		// A selection in mode NONE never marks its parts as selected, although they keep its
		// colour.
		if (SelectionDefinition.SelectionMode.NONE != def.getMode() && this.active)
		{
			for (Object editPart : selection.getSelection())
			{
				((IProcessEditPart) editPart).setSelected(true);
			}
		}
	}
	
	/**
	 * Switches an object in a selection. the part is removed from all selections and added only to
	 * the active selection.
	 * @param part
	 */
	public void switchSelection(IProcessEditPart part)
	{
		if (this.activeSelection == null)
			return;
		
		// This acts as a toggle. A part already in the active selection is removed from it.
		// Otherwise, if the part is allowed, it is moved there from any other selection.
		if (activeSelection.isSelected(part))
		{
			activeSelection.removePart(part);
			return;
		}

		if (!this.activeSelection.isAllowedToAdd(part))
			return;
		for (Selection selection : this.selections)
		{
			if (selection.isSelected(part))
				selection.removePart(part);
		}
		this.activeSelection.addPart(part);
	}
	
	/**
	 * sets the editpart as the only selection in the activ selection
	 * @param part
	 */
	public void setSelection(IProcessEditPart part)
	{
		if (this.activeSelection == null)
			return;
		
		ISelection list = new Selection.SelectionList(part);
		if (!this.activeSelection.isAllowedToSet(list)) return;
		
		// The part is taken out of the other selections first, so that after replacement it
		// belongs only to the active selection.
		for (Selection selection : this.selections)
		{
			if (selection != this.activeSelection && selection.isSelected(part))
				selection.removePart(part);
		}
		
		this.activeSelection.setSelection(list);
	}
}
