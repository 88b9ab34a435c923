package de.bellero.adept2.app.activityrepositoryeditor.editors.widgets;

import de.bellero.adept2.app.activityrepositoryeditor.editors.RepositoryEditor;
import de.bellero.adept2.util.types.Pair;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * A standardized drop down combo box (non-editable) using enums as populating objects.<br>
 * Uses {@link Enum#name()} of each enum value as label string.
 *
 * @param <E>
 *          Enum type of the values
 */
public class DropDownInheritedEnumWidget<E extends Enum<E>>
	extends
	DropDownInheritedWidget<E>
{
	/**
	 * Creates a new combo box with a label.
	 *
	 * @param parent
	 *          the parent composite
	 * @param style
	 *          the style (eg. SWT.READONLY, SWT.BORDER)
	 * @param values
	 *          possible enum values
	 * @param initialValue
	 *          initial displayed value
	 * @param parentEditor
	 *          the parent editor
	 * @param toolkit
	 *          the form toolkit
	 */
	public DropDownInheritedEnumWidget(
			Composite parent,
			int style,
			E[] values,
			E initialValue,
			RepositoryEditor<?> parentEditor,
			FormToolkit toolkit)
	{
		// All constructors pass the values through convertToPairList, so a null array reaches the
		// superclass as a null list.
		super(parent, style, convertToPairList(values), initialValue, parentEditor,
				toolkit);
	}

	/**
	 * Creates a new combo box with a label.
	 *
	 * @param parent
	 *          the parent composite
	 * @param style
	 *          the style (eg. SWT.READONLY, SWT.BORDER)
	 * @param values
	 *          possible enum values
	 * @param initialValue
	 *          initial displayed value
	 * @param readOnly
	 *          <code>true</code> if the combo box should be read only
	 * @param toolkit
	 *          the form toolkit
	 */
	public DropDownInheritedEnumWidget(
			Composite parent,
			int style,
			E[] values,
			E initialValue,
			boolean readOnly,
			FormToolkit toolkit)
	{
		super(parent, style, convertToPairList(values), initialValue, readOnly,
				toolkit);
	}

	/**
	 * Creates a new combo box with a label.
	 *
	 * @param parent
	 *          the parent composite
	 * @param style
	 *          the style (eg. SWT.READONLY, SWT.BORDER)
	 * @param values
	 *          possible enum values
	 * @param currentValue
	 *          initial displayed value
	 * @param dontCare
	 *          <code>true</code> if the selection equal to none selection
	 * @param readOnly
	 *          <code>true</code> if the combo box should be read only (not
	 *          enabled)
	 * @param toolkit
	 *          the form toolkit
	 */
	public DropDownInheritedEnumWidget(
			Composite parent,
			int style,
			E[] values,
			E currentValue,
			boolean dontCare,
			boolean readOnly,
			FormToolkit toolkit)
	{
		// dontCare and readOnly are passed unchanged to the superclass, together with the
		// converted values.
		super(parent, style, convertToPairList(values), currentValue, dontCare,
				readOnly, toolkit);
	}

	/**
	 * Creates a new combo box with a label inheriting a value.
	 * 
	 * @param parent
	 *          the parent composite
	 * @param style
	 *          the style (eg. SWT.READONLY, SWT.BORDER)
	 * @param values
	 *          possible enum values
	 * @param initialValue
	 *          initial displayed value
	 * @param inheritedValue
	 *          possible inherited value
	 * @param inherited
	 *          whether the value is inherited
	 * @param parentEditor
	 *          the parent editor
	 * @param toolkit
	 *          the form toolkit
	 */
	public DropDownInheritedEnumWidget(
			Composite parent,
			int style,
			E[] values,
			E initialValue,
			E inheritedValue,
			boolean inherited,
			RepositoryEditor<?> parentEditor,
			FormToolkit toolkit)
	{
		// The inherited value is passed as the enum constant itself; only the listed values get a
		// label.
		super(parent, style, convertToPairList(values), initialValue,
				inheritedValue, inherited, parentEditor, toolkit);
	}

	/**
	 * Creates a new combo box with a label inheriting a value.
	 * 
	 * @param parent
	 *          the parent composite
	 * @param style
	 *          the style (eg. SWT.READONLY, SWT.BORDER)
	 * @param values
	 *          possible enum values
	 * @param initialValue
	 *          initial displayed value
	 * @param inheritedValue
	 *          possible inherited value
	 * @param inherited
	 *          whether the value is inherited
	 * @param readOnly
	 *          <code>true</code> if the combo box should be read only
	 * @param toolkit
	 *          the form toolkit
	 */
	public DropDownInheritedEnumWidget(
			Composite parent,
			int style,
			E[] values,
			E initialValue,
			E inheritedValue,
			boolean inherited,
			boolean readOnly,
			FormToolkit toolkit)
	{
		super(parent, style, convertToPairList(values), initialValue,
				inheritedValue, inherited, readOnly, toolkit);
	}

	/**
	 * Converts a list of enum values to a list of pairs of an enum value via its
	 * <code>name()</code> as string and its value.
	 * 
	 * @param values
	 *          the enum values
	 * @return the list of pairs (string, value)
	 */
	protected static <E extends Enum<E>> List<Pair<String, ? extends E>> convertToPairList(
			E[] values)
	{
		// A null array yields null rather than an empty list. An empty array yields an empty list.
		List<Pair<String, ? extends E>> ret = null;
		if (values != null)
		{
			// Order is kept, so the items appear in the same order as the array.
			ret = new ArrayList<>(values.length);
			for (E value : values)
			{
				// The label is name(), so an overridden toString() does not change what is shown.
				// Example: {A, B} gives [("A", A), ("B", B)]. A constant listed twice gives two
				// pairs.
				ret.add(new Pair<String, E>(value.name(), value));
			}
		}
		return ret;
	}
}
