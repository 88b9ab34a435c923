package de.bellero.adept2.app.activityrepositoryeditor.editors.widgets;

import de.bellero.adept2.app.activityrepositoryeditor.editors.RepositoryEditor;
import de.bellero.adept2.util.types.Pair;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * A standardized drop down combo box (non-editable) using String as populating
 * objects.<br>
 * Uses the string as label string.
 */
public class DropDownInheritedStringWidget
	extends
	DropDownInheritedWidget<String>
{
	/**
	 * Creates a new combo box with a label.
	 * 
	 * @param parent
	 *          the parent composite
	 * @param style
	 *          the style (eg. SWT.READONLY, SWT.BORDER)
	 * @param values
	 *          possible string values
	 * @param initialValue
	 *          initial displayed value
	 * @param parentEditor
	 *          the parent editor
	 * @param toolkit
	 *          the form toolkit
	 */
	public DropDownInheritedStringWidget(
			Composite parent,
			int style,
			String[] values,
			String initialValue,
			RepositoryEditor<?> parentEditor,
			FormToolkit toolkit)
	{
		// Values are wrapped by convertToPairList before reaching the superclass.
		super(parent, style, convertToPairList(values), initialValue, parentEditor,
				toolkit);
	}

	/**
	 * Creates a new combo box with a label inheriting a value.
	 * 
	 * @param parent
	 *          the parent composite
	 * @param style
	 *          the style (eg. SWT.READONLY, SWT.BORDER)
	 * @param values
	 *          possible string values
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
	public DropDownInheritedStringWidget(
			Composite parent,
			int style,
			String[] values,
			String initialValue,
			String inheritedValue,
			boolean inherited,
			RepositoryEditor<?> parentEditor,
			FormToolkit toolkit)
	{
		super(parent, style, convertToPairList(values), initialValue,
				inheritedValue, inherited, parentEditor, toolkit);
	}

	/**
	 * Converts a list of string values to a list of pairs of each string and
	 * itself.
	 * 
	 * @param values
	 *          the string values
	 * @return the list of pairs (string, value)
	 */
	protected static List<Pair<String, ? extends String>> convertToPairList(
			String[] values)
	{
		// A null array yields null; an empty array yields an empty list.
		List<Pair<String, ? extends String>> ret = null;
		if (values != null)
		{
			ret = new ArrayList<>(values.length);
			for (String value : values)
			{
				// Label and value are the same string. Example: {"x", "y"} gives [("x", "x"),
				// ("y", "y")]. A null element becomes (null, null).
				ret.add(new Pair<String, String>(value, value));
			}
		}
		return ret;
	}
}
