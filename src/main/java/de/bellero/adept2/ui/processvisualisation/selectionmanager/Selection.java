package de.bellero.adept2.ui.processvisualisation.selectionmanager;

import de.bellero.adept2.ui.processvisualisation.parts.IProcessEditPart;
import de.bellero.adept2.ui.processvisualisation.selectionmanager.events.SelectionChangedDeltaEvent;
import de.bellero.adept2.util.ArgChecks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;

/**
 * Selection provider whose parts are validated by its SelectionDefinition. Each event carries the
 * parts added and removed since the previous event.
 */
public class Selection implements ISelectionProvider {

	/**
	 * {@link IStructuredSelection} for this SelectionGroup.
	 */
	public static class SelectionList
	implements IStructuredSelection {

		protected final List<IProcessEditPart> list;

		/**
		 * Constructor. Creates empty list.
		 */
		protected SelectionList() {
			list = new ArrayList<>();
		}

		/**
		 * Constructor. Creates list with this part.
		 *
		 * @param part
		 */
		protected SelectionList(final IProcessEditPart part) {
			this.list = new ArrayList<>(1);
			this.list.add(ArgChecks.notNull(part, "part"));
		}

		/**
		 * @param coll
		 */
		protected SelectionList(final Collection<IProcessEditPart> coll) {
			// Rejects an empty collection. Use the no-argument constructor for an empty list.
			this.list = new ArrayList<>(ArgChecks.notEmpty(coll, "coll"));
		}

		/**
		 * @see org.eclipse.jface.viewers.ISelection#isEmpty()
		 */
		@Override
		public boolean isEmpty() {
			return list.isEmpty();
		}

		/**
		 * @see org.eclipse.jface.viewers.IStructuredSelection#getFirstElement()
		 */
		@Override
		public Object getFirstElement() {
			Object ret = null;
			if (size() > 0) {
				ret = list.get(0);
			}
			return ret;
		}

		/**
		 * @see org.eclipse.jface.viewers.IStructuredSelection#iterator()
		 */
		@Override
		public Iterator iterator() {
			return list.iterator();
		}

		/**
		 * @see org.eclipse.jface.viewers.IStructuredSelection#size()
		 */
		@Override
		public int size() {
			return list.size();
		}

		/**
		 * @see org.eclipse.jface.viewers.IStructuredSelection#toArray()
		 */
		@Override
		public Object[] toArray() {
			return list.toArray();
		}

		/**
		 * @see org.eclipse.jface.viewers.IStructuredSelection#toList()
		 */
		@Override
		public List<?> toList() {
			// return a clone of the internal list
			return (List<?>)((ArrayList<?>)list).clone();
		}

		/**
		 * Returns the actual collection without any copy operation involved.
		 *
		 * @return the actual list.
		 */
		Collection<IProcessEditPart> getTypedCollection() {
			// Returns the live list. Changes made through it alter the selection without firing an
			// event.
			return list;
		}
	}

	private final SelectionDefinition definition;

	private final SelectionList selectedEditParts = new SelectionList();

	private final List<IProcessEditPart> addedParts = new ArrayList<>();
	private final List<IProcessEditPart> removedParts = new ArrayList<>();

	private final SelectionGroup parent;

	private final List<ISelectionChangedListener> listeners = new ArrayList<>();

	/**
	 * Constructor of the Selection class.
	 *
	 * @param parent
	 *            The SelectionGroup belonging to this Selection.
	 * @param selectionDefinition
	 *            The SelectionDefinition.
	 */
	public Selection(final SelectionGroup parent, final SelectionDefinition selectionDefinition) {
		this.parent = parent;
		definition = selectionDefinition;
	}

	/**
	 * @return definition used to create this Selection.
	 */
	public SelectionDefinition getDefinition() {
		return definition;
	}

	/**
	 * @return SelectionGroup belonging to this Selection.
	 */
	public SelectionGroup getParent() {
		return parent;
	}

	public boolean isSelected(final IProcessEditPart part) {
		return selectedEditParts.getTypedCollection().contains(part);
	}

	/**
	 * @param editPart
	 */
	public void addPart(final IProcessEditPart editPart) {
		if (isAllowedToAdd(editPart)) {
			// The event is fired only if the part passed the definition check and the list
			// changed.
			if (selectedEditParts.getTypedCollection().add(editPart)) {
				addedParts.add(editPart);
				fireSelectionChangedEvent();
			}
		}
	}

	/**
	 * @param editPart
	 */
	public void removePart(final IProcessEditPart editPart) {
		// No event if the part was not selected.
		if (selectedEditParts.getTypedCollection().remove(editPart)) {
			removedParts.add(editPart);
			fireSelectionChangedEvent();
		}
	}

	/**
	 * Removes all SelectionItems from this Selection.
	 */
	public void reset() {
		if (!selectedEditParts.isEmpty()) {
			// Every current part is reported as removed. An already empty selection fires nothing.
			removedParts.addAll(selectedEditParts.getTypedCollection());
			selectedEditParts.getTypedCollection().clear();
			fireSelectionChangedEvent();
		}
	}

	/**
	 * Fires a selections changed event.
	 */
	public void fireSelectionChangedEvent() {

		// copy collections not to leak inner state
		SelectionList selection = new SelectionList();
		// Listeners get copies, so they cannot alter the internal list or the pending deltas.
		selection.getTypedCollection().addAll(selectedEditParts.getTypedCollection());
		List<IProcessEditPart> added = (List<IProcessEditPart>)((ArrayList<IProcessEditPart>)addedParts).clone();
		added = Collections.unmodifiableList(added);
		List<IProcessEditPart> removed = (List<IProcessEditPart>)((ArrayList<IProcessEditPart>)removedParts).clone();
		removed = Collections.unmodifiableList(removed);

		SelectionChangedEvent event = new SelectionChangedDeltaEvent(this, selection, added, removed);

		for (ISelectionChangedListener listener : listeners) {
			listener.selectionChanged(event);
		}
		// Deltas are cleared only after all listeners have run, so the next event reports only
		// later changes.
		addedParts.clear();
		removedParts.clear();
	}

	/**
	 * @see org.eclipse.jface.viewers.ISelectionProvider#addSelectionChangedListener(org.eclipse.jface.viewers.ISelectionChangedListener)
	 */
	@Override
	public void addSelectionChangedListener(final ISelectionChangedListener listener) {
		listeners.add(listener);
	}

	/**
	 * @see org.eclipse.jface.viewers.ISelectionProvider#removeSelectionChangedListener(org.eclipse.jface.viewers.ISelectionChangedListener)
	 */
	@Override
	public void removeSelectionChangedListener(final ISelectionChangedListener listener) {
		listeners.remove(listener);
	}

	/**
	 * @see org.eclipse.jface.viewers.ISelectionProvider#getSelection()
	 */
	@Override
	public SelectionList getSelection() {
		// Returns the internal list object itself, which reflects later changes.
		return selectedEditParts;
	}

	/**
	 * @see org.eclipse.jface.viewers.ISelectionProvider#setSelection(org.eclipse.jface.viewers.ISelection)
	 */
	@Override
	public void setSelection(final ISelection selection) {

		Collection<IProcessEditPart> coll = null;
		// Any other ISelection type is ignored without an event.
		if (selection instanceof SelectionList) {
			coll = ((SelectionList)selection).getTypedCollection();
		} else if (selection instanceof Collection) {
			coll = (Collection<IProcessEditPart>)selection;
		}
		// The whole replacement must pass isAllowedToSet. Otherwise nothing changes and no event
		// fires.
		if ((coll != null) && isAllowedToSet(selection)) {
			Collection<IProcessEditPart> selectedColl = selectedEditParts.getTypedCollection();
			// Deltas are computed against the old contents before they are overwritten.
			for (IProcessEditPart part : coll) {
				if (false == selectedColl.contains(part)) {
					addedParts.add(part);
				}
			}
			for (IProcessEditPart part : selectedColl) {
				if (false == coll.contains(part)) {
					removedParts.add(part);
				}
			}
			coll = new ArrayList<>(coll);
			selectedColl.clear();
			selectedColl.addAll(coll);
			fireSelectionChangedEvent();
		}
	}

	/**
	 * Checks, if it is allowed to add the provided EditPart to this Selection's selected
	 * EditParts.
	 *
	 * @param part
	 *            The {@link IProcessEditPart} to add.
	 * @return <code>true</code>, if the part is valid, <code>false</code> otherwise.
	 */
	public boolean isAllowedToAdd(IProcessEditPart part) {
		// SelectionList(part) rejects a null part.
		return isAllowedToAdd(new SelectionList(part));
	}

	/**
	 * Checks, if it is allowed to add the provided list of EditParts to this action's selected
	 * EditParts.
	 *
	 * @param list
	 *            The {@link ISelection} with the new selections.
	 * @return <code>true</code>, if the complete list is valid, <code>false</code> otherwise.
	 */
	public boolean isAllowedToAdd(ISelection list) {
		return isAllowedToChange(false, list);
	}

	/**
	 * Compares the old and the prospective selections and determines whether the given selection
	 * constitutes a valid change.
	 *
	 * @param replace
	 * @param list
	 * @return <code>true</code> if the prospective selection is acceptable, <code>false</code>
	 *         otherwise.
	 */
	protected boolean isAllowedToChange(boolean replace, ISelection list) {
		// Temporarily changes the live list so each definition check sees the parts accepted
		// before it. The previous contents are put back afterwards.
		boolean ret = false;

		Collection<IProcessEditPart> prospectiveColl = null;
		if (list instanceof SelectionList) {
			prospectiveColl = ((SelectionList) list).getTypedCollection();
		} else if (list instanceof Collection) {
			prospectiveColl = (Collection<IProcessEditPart>) list;
		}
		if (prospectiveColl != null) {
			Collection<IProcessEditPart> typedColl = selectedEditParts.getTypedCollection();
			// remember the current selection to restore it after the check
			Collection<IProcessEditPart> clone = (Collection<IProcessEditPart>) ((ArrayList<IProcessEditPart>) typedColl).clone();
			// For a replacement, the check starts from an empty selection, just as setSelection
			// would.
			if (replace) {
				typedColl.clear();
			}
			ret = true;
			// Parts are checked in order, each after the earlier ones were added. In SINGLE mode,
			// a list of two parts fails on the second one.
			for (IProcessEditPart part : prospectiveColl) {
				if (definition.isValidAddAction(this, part)) {
					typedColl.add(part);
				} else {
					ret = false;
					break;
				}
			}
			// Restores the selection that existed before the check.
			typedColl.clear();
			typedColl.addAll(clone);
		}
		return ret;
	}

	/**
	 * Checks, if it is allowed to replace this SelectionItem's selected EditParts with the provided
	 * list of EditParts.
	 *
	 * @param part
	 *            The {@link IProcessEditPart} to set.
	 * @return <code>true</code>, if the complete list is valid, <code>false</code> otherwise.
	 */
	public boolean isAllowedToSet(IProcessEditPart part) {
		return isAllowedToSet(new SelectionList(part));
	}

	/**
	 * Checks, if it is allowed to replace this SelectionItem's selected EditParts with the provided
	 * list of EditParts.
	 *
	 * @param list
	 *            The {@link ISelection} with the new selections.
	 * @return <code>true</code>, if the complete list is valid, <code>false</code> otherwise.
	 */
	public boolean isAllowedToSet(ISelection list) {
		return isAllowedToChange(true, list);
	}
}
