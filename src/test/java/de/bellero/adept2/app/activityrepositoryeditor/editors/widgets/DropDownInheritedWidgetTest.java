/*
 * Builds a DropDownInheritedWidget on a shell of the shared SWT display and drives its two
 * children, the combo and the inherit check box, by setting their state and firing the selection
 * event. It then reads back getSelectedData and whether the combo is enabled. The tests assume the
 * combo is child zero and the check box is child one. The display that widget creates on first use
 * is disposed once, after all tests.
 */
package de.bellero.adept2.app.activityrepositoryeditor.editors.widgets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import de.bellero.adept2.util.types.Pair;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * The own value a user picks in the combo is the one shown again when "inherit" is unchecked; a read-only widget
 * keeps its combo disabled when its value is set. Needs a display (xvfb-run).
 */
class DropDownInheritedWidgetTest
{
	/**
	 * Three choices whose label and value are the same, so a selected index maps directly to a
	 * value: index 1 is b.
	 */
	private static final List<Pair<String, ? extends String>> VALUES = List.of(Pair.pair("a", "a"), Pair.pair("b", "b"), Pair.pair("c", "c"));

	/** SWT allows one display at a time, so later tests in this JVM can make their own */
	@AfterAll
	static void disposeTheDisplay()
	{
		Display display = Display.getCurrent();
		if (display != null)
		{
			display.dispose();
		}
	}

	private static DropDownInheritedWidget<String> widget(boolean readOnly)
	{
		Display display = Display.getDefault();
		// The c passed here is what the widget reports while inherit is checked, and readOnly is
		// the flag the second test turns on.
		return new DropDownInheritedWidget<>(new Shell(display), SWT.NONE, VALUES, "a", "c", false, readOnly, new FormToolkit(display));
	}

	/** As a user clicks the control */
	private static void select(Combo combo, int index)
	{
		combo.select(index);
		// Combo.select sends no selection event itself, so the listener the widget put on the
		// combo only runs through this explicit notify.
		combo.notifyListeners(SWT.Selection, new Event());
	}

	private static void check(Button button, boolean checked)
	{
		button.setSelection(checked);
		button.notifyListeners(SWT.Selection, new Event());
	}

	@Test
	void uncheckingInheritShowsTheValueTheUserPicked()
	{
		DropDownInheritedWidget<String> widget = widget(false);
		Combo combo = (Combo) widget.getChildren()[0];
		Button inherit = (Button) widget.getChildren()[1];
		// Picking b before checking inherit is what the last assertion expects to get back once
		// inherit is unchecked again.
		select(combo, 1);
		check(inherit, true);
		assertEquals("c", widget.getSelectedData());
		check(inherit, false);
		assertEquals("b", widget.getSelectedData());
	}

	@Test
	void aReadOnlyWidgetKeepsItsComboDisabledWhenItsValueIsSet()
	{
		DropDownInheritedWidget<String> widget = widget(true);
		widget.setInitialData("b");
		assertEquals("b", widget.getSelectedData());
		assertFalse(widget.getChildren()[0].getEnabled());
	}
}
