package de.bellero.adept2.ui.processvisualisation.selectionmanager;

import de.bellero.adept2.util.ArgChecks;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.swt.graphics.Color;

/**
 * Describes a kind of selection: its ID, display data, mode and the model types its parts may
 * have.
 */
public class SelectionDefinition {

	/**
	 * Possible modes for the selection of Model Elements.
	 */
	public enum SelectionMode {

		/**
		 * This selection can contain exactly one Model Element.
		 */
		SINGLE,
		/**
		 * This selection can contain arbitrary many Model Elements.
		 */
		MULTIPLE,
		/**
		 * Empty selection. You can't add anything.
		 */
		NONE
	}

	private String id;

	private String name;

	private String description;

	private Color color;

	private SelectionMode mode;

	/**
	 * With no types, the loop in isValidAddAction never runs, so any EditPart is accepted.
	 */
	private List<Class<?>> acceptableTypes = new ArrayList<>();

	/**
	 * Creates a new SelectionDefinition.
	 *
	 * @param id
	 *            ID of this Selection.
	 * @param name
	 *            Name of this Selection.
	 * @param description
	 *            Description of this Selection.
	 * @param color
	 *            Color of this Selection.
	 * @param mode
	 *            SelectionMode of this Selection.
	 * @param types
	 *            Acceptable types for this selection.
	 */
	public SelectionDefinition(
			final String id,
			final String name,
			final String description,
			final Color color,
			final SelectionMode mode,
			final Class<?>... types) {

		this.id = ArgChecks.notNull(id, "id");
		this.name = ArgChecks.notNull(name, "name");
		this.description = ArgChecks.notNull(description, "description");
		// Color and mode are not checked. A null mode is not NONE and not SINGLE, so it behaves
		// like MULTIPLE.
		this.color = color;
		this.mode = mode;

		for (Class<?> type : types) {
			acceptableTypes.add(type);
		}
	}

	/**
	 * @return A copy of the List of all acceptable types of this SelectionDefinition.
	 */
	public List<Class<?>> getAcceptableTypes() {
		// return a copy of the acceptable types
		List<Class<?>> res = new ArrayList<>(this.acceptableTypes);
		return res;
	}

	/**
	 * @return The color of this SelectionDefinition.
	 */
	public Color getColor() {
		return color;
	}

	/**
	 * @return The description of this SelectionDefinition.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @return The ID of this SelectionDefinition.
	 */
	public String getID() {
		return id;
	}

	/**
	 * @return the SelectionMode of this SelectionDefinition.
	 */
	public SelectionMode getMode() {
		return mode;
	}

	/**
	 * @return the name of this SelectionDefinition.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Checks, whether the provided Selection can be created by this SelectionDefinition.
	 *
	 * @param selection
	 *            A {@link Selection}.
	 * @return true, if it is valid, false otherwise.
	 */
	public boolean isValidSelection(Selection selection) {
		// Matches by ID only, not by object identity.
		if (selection.getDefinition().getID().compareTo(this.id) == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Checks, whether the provided Model Element can be added to the provided Selection.
	 *
	 * @param selection
	 *            Selection to which the element shall be added.
	 * @param element
	 *            Element that shall be added.
	 * @return true, if it is valid, false otherwise.
	 */
	public boolean isValidAddAction(Selection selection, Object element) {
		boolean ret = false;

		// NONE rejects everything before the arguments are checked, so nulls are accepted here.
		if (this.mode != SelectionMode.NONE) {
			ArgChecks.notNull(selection, "selection");
			ArgChecks.notNull(element, "element");
			// check for right type of selection
			ret = this.id.equals(selection.getDefinition().getID());
			// also provided element shall be Model Element
			ret &= element instanceof EditPart;
			if (ret) {
				// Types are tested against the edit part's model, not the edit part.
				Object model = ((EditPart) element).getModel();
				for (Class<?> accepted : this.acceptableTypes) {
					// check, if the provided Model Element can be
					// cast to one of the provided classes.
					ret = accepted.isInstance(model);
					if (ret) {
						break;
					}
				}
				if (ret) {
					// SINGLE accepts a part only while the selection is empty.
					// Selection.isAllowedToChange relies on this when it fills the list step by
					// step.
					if (SelectionMode.SINGLE == this.mode) {
						// reject, if Selection does already contain an
						// Element.
						ret = selection.getSelection().isEmpty();
					}
				}
			}
		}

		return ret;
	}
}
