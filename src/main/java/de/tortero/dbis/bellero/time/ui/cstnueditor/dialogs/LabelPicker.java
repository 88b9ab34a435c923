/*
 * Shows choice variables as a checkbox tree, with the bindings of each variable's decision time
 * point beneath it, and turns the checked bindings into a label. setChoiceVariables sets the tree
 * input, which the inner content provider splits into root rows and child rows. A selection
 * listener keeps the checks consistent: a click on a variable row clears that variable's checks,
 * and a click on a binding clears its siblings and grays its variable. getLabel and setLabel
 * convert between checked rows and a label; setLabel walks the list given to setChoiceVariables,
 * so that call must come first.
 */
package de.tortero.dbis.bellero.time.ui.cstnueditor.dialogs;

import de.bellero.adept2.model.timemodel.tcn.Label;
import de.bellero.adept2.model.timemodel.tcn.Label.ChoiceVariable;
import de.bellero.adept2.model.timemodel.tcn.Label.ChoiceVariableBinding;
import de.bellero.adept2.model.timemodel.tcn.ObservationTimePoint;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.ObservationBinding;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.Proposition;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class LabelPicker extends Composite {

	private CheckboxTreeViewer checkboxTreeViewer;
	private List<ChoiceVariable> choiceVariables;

	private final class ChoiceVariableTreeContentProvider implements ITreeContentProvider {
		public void dispose() {
			// nothing to do;
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			// nothing to do;
		}

		/**
		 * Expects the viewer input to be the List<ChoiceVariable> from setChoiceVariables; any
		 * other input fails the cast.
		 */
		public Object[] getElements(Object inputElement) {
			List<ChoiceVariable> choiceVariables = (List<ChoiceVariable>) inputElement;
			return choiceVariables.toArray();
		}

		/**
		 * Bindings are leaves: anything that is not a variable gets an empty array.
		 */
		public Object[] getChildren(Object parentElement) {
			if (parentElement instanceof Label.ChoiceVariable) {
				ObservationTimePoint observationTimePoint = ((Label.ChoiceVariable) parentElement)
						.getDecisionTimePoint();
				return observationTimePoint.getChoiceVariableBindings();
			}
			return new Object[] {};
		}

		public Object getParent(Object element) {
			return null;
		}

		/**
		 * Every variable reports children, even one whose time point has no bindings, so each
		 * shows an expand arrow.
		 */
		public boolean hasChildren(Object element) {
			if (element instanceof Label.ChoiceVariable) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Create the composite.
	 * 
	 * @param parent
	 * @param style
	 */
	public LabelPicker(Composite parent, int style) {
		super(parent, style);

		createContentArea(this);
	}

	public void setChoiceVariables(List<ChoiceVariable> choiceVariables) {
		this.choiceVariables = choiceVariables;
		checkboxTreeViewer.setInput(choiceVariables);
	}

	protected void createContentArea(Composite parent) {
		GridLayout gridLayout = new GridLayout(1, false);
		// Zero spacing and margins let the tree fill the whole composite.
		gridLayout.verticalSpacing = 0;
		gridLayout.horizontalSpacing = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		parent.setLayout(gridLayout);

		checkboxTreeViewer = new CheckboxTreeViewer(parent, SWT.BORDER);
		final Tree tree = checkboxTreeViewer.getTree();
		tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		checkboxTreeViewer.setContentProvider(new ChoiceVariableTreeContentProvider());
		tree.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				if (event.detail == SWT.CHECK) {
					if (event.item.getData() instanceof ChoiceVariable) {
						// A variable row is not a choice itself. The event is muted for listeners
						// that run after this one, the click's flip is undone, and the variable
						// and all its bindings are unchecked.
						event.detail = SWT.NONE;
						event.type = SWT.None;
						event.doit = false;
						try {
							// Redraw is suspended during the changes and restored in finally, even
							// if one of them throws.
							tree.setRedraw(false);
							TreeItem treeItem = (TreeItem) event.item;
							treeItem.setChecked(!treeItem.getChecked());
							checkboxTreeViewer.setSubtreeChecked(treeItem.getData(), false);
						} finally {
							tree.setRedraw(true);
						}
					} else if (event.item.getData() instanceof ChoiceVariableBinding) {
						try {
							tree.setRedraw(false);
							TreeItem treeItem = (TreeItem) event.item;
							ChoiceVariableBinding binding = (ChoiceVariableBinding) treeItem.getData();
							ChoiceVariable variable = binding.getVariable();

							// Unchecks every other binding of the same decision time point, so a
							// click leaves no sibling checked, like a radio group. This runs
							// whether the click checked or unchecked the row, and the variable is
							// grayed either way.
							for (ChoiceVariableBinding b : variable.getDecisionTimePoint().getChoiceVariableBindings()) {
								if (b == binding)
									continue;
								checkboxTreeViewer.setChecked(b, false);
							}
							checkboxTreeViewer.setGrayed(variable, true);
						} finally {
							tree.setRedraw(true);
						}
					}
				}
			}
		});
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		checkboxTreeViewer.getTree().setEnabled(enabled);
	}

	public Label getLabel() {
		// Only checked ObservationBinding rows count; variable rows and other binding types are
		// skipped. With nothing checked, the proposition is built from an empty list.
		Object[] checkedElements = checkboxTreeViewer.getCheckedElements();
		List<ObservationBinding> literals = new ArrayList<ObservationBinding>();
		for (Object e : checkedElements) {
			if (e instanceof ObservationBinding) {
				literals.add((ObservationBinding) e);
			}
		}
		return new Proposition(literals);
	}

	/**
	 * Only adds checks for bindings the label holds; checks already in the tree stay as they are.
	 */
	public void setLabel(Label label) {
		for (ChoiceVariable variable : choiceVariables) {
			ChoiceVariableBinding binding = label.getBinding(variable);
			if (binding != null) {
				// Expanding the variable first creates the tree items for its bindings, so the
				// viewer has an item to check.
				checkboxTreeViewer.expandToLevel(variable, 1);
				checkboxTreeViewer.setChecked(binding, true);
			}
		}
	}
}
