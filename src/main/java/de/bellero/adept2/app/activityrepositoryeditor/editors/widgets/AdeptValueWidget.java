/*
 * Shows one editing control for a typed value (a checkbox for BOOLEAN, a date picker for DATE, a
 * text field with a multiline-editor button for STRING, a plain text field for other types) and,
 * optionally, an "inherit" or "do not care" checkbox beside it. setDatatype is the one place that
 * builds these controls. It disposes the old ones, parses currentValue for the new type, records
 * in isValid whether that worked, and recreates the checkbox after the value control. Later edits
 * arrive through modifyText and widgetSelected, which update currentValue and isValid and forward
 * events, with this composite as source, to listeners registered here.
 */
package de.bellero.adept2.app.activityrepositoryeditor.editors.widgets;

import de.bellero.adept2.app.activityrepositoryeditor.editors.RepositoryEditor;
import de.bellero.adept2.app.activityrepositoryeditor.tools.GridDataFactory;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.time.CalendarTools;

import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.miginfocom.swt.MigLayout;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.FormDialog;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class AdeptValueWidget extends Composite implements SelectionListener, ModifyListener {

	/**
	 * Type and value reloaded when the checkbox is cleared; also the starting pair when the widget
	 * is not created in inherited mode.
	 */
	private final ProcessConstants.AdeptDataType initialDataType;

	private final String initialValue;

	/**
	 * Type and value loaded when the checkbox is checked; null from the constructors that offer no
	 * inheritance.
	 */
	private final ProcessConstants.AdeptDataType inheritedDataType;

	private final String inheritedValue;

	private final FormToolkit toolkit;

	/**
	 * Each setDatatype call creates a fresh control for the new type, so fields for other types
	 * may still point at disposed controls; they are only compared against event sources.
	 */
	private Text textBox;
	private Text stringBox;
	private Button stringBoxButton;
	private Button booleBox;
	private DateTime datePicker;

	/**
	 * The control showing the value; for STRING it is the text field, whose disposal also disposes
	 * its enclosing composite.
	 */
	private Control currentWidget;
	private ProcessConstants.AdeptDataType currentDataType;
	/**
	 * Text form of the value: after setDatatype, the normalized form the control shows; while
	 * typing, the last input that parsed.
	 */
	private String currentValue;
	/**
	 * False when setDatatype had to fall back to a default or empty box, or when typed text fails
	 * to parse for the current type.
	 */
	private boolean isValid;

	private final List<ModifyListener> modifyListeners;
	private final List<SelectionListener> selectionListeners;
	/**
	 * While false, the inform methods return at once and the editor is not marked dirty.
	 */
	private boolean modifyEventsEnabled;
	private boolean selectionEventsEnabled;

	/**
	 * Null means no checkbox and a one-column layout; otherwise the value only seeds
	 * lastInheritedState on the first setDatatype call.
	 */
	private Boolean inherited;
	private Button inheritedButton;
	/**
	 * Checkbox state as of the last rebuild; widgetSelected compares the live selection with it to
	 * detect a real toggle.
	 */
	private boolean lastInheritedState;
	private final boolean dontCare;
	private final boolean isReadOnly;

	private final RepositoryEditor<?> editor;

	/**
	 * Caller's style bits, applied to the value controls; the composite itself uses SWT.NONE.
	 */
	private final int style;

	/** Creates an AdeptValueWidget without inherited data type and value. */
	public AdeptValueWidget(Composite parent, int style, ProcessConstants.AdeptDataType initialDataType,
			String initialValue, boolean readOnly, FormToolkit toolkit) {
		this(parent, style, initialDataType, initialValue, null, null, null, false, readOnly, null, toolkit);
	}

	/** Creates an AdeptValueWidget without inherited data type and value but with a "do not care" option. */
	public AdeptValueWidget(Composite parent, int style, ProcessConstants.AdeptDataType currentDataType,
			String currentValue, boolean dontCare, boolean readOnly, FormToolkit toolkit) {
		// Reuses the inherit slot: dontCare becomes the checkbox's starting state and the true
		// flag labels it "do not care". With no inherited type or value, checking it shows an
		// empty STRING field and a null value.
		this(parent, style, currentDataType, currentValue, null, null, dontCare, true, readOnly, null, toolkit);
	}

	/**
	 * Creates an AdeptValueWidget with an inherited data type and value. <br>
	 * Indicates if the value is inherited or explicitly set.
	 */
	public AdeptValueWidget(Composite parent, int style, ProcessConstants.AdeptDataType initialDataType,
			String initialValue, ProcessConstants.AdeptDataType inheritedDataType, String inheritedValue,
			boolean inherited, boolean readOnly, FormToolkit toolkit) {
		this(parent, style, initialDataType, initialValue, inheritedDataType, inheritedValue, inherited, false, readOnly,
				null, toolkit);
	}

	/**
	 * @param inherited
	 *            Whether the value is inherited (or "do not care" if {@code dontCare} is set); {@code null} if there
	 *            is no such option.
	 */
	private AdeptValueWidget(Composite parent, int style, ProcessConstants.AdeptDataType initialDataType,
			String initialValue, ProcessConstants.AdeptDataType inheritedDataType, String inheritedValue,
			Boolean inherited, boolean dontCare, boolean readOnly, RepositoryEditor<?> editor, FormToolkit toolkit) {
		super(parent, SWT.NONE);
		this.style = style;
		this.initialDataType = initialDataType;
		this.initialValue = initialValue;
		this.inheritedDataType = inheritedDataType;
		this.inheritedValue = inheritedValue;
		this.dontCare = dontCare;
		this.isReadOnly = readOnly;
		this.editor = editor;
		this.toolkit = toolkit;
		selectionEventsEnabled = false;
		modifyEventsEnabled = false;

		this.modifyListeners = new ArrayList<>();
		this.selectionListeners = new ArrayList<>();
		// The second column holds the checkbox, which setDatatype always creates after the value
		// control so it lands to the right.
		setLayout(new GridLayout((inherited == null) ? 1 : 2, false));
		this.currentWidget = null;
		this.isValid = true;

		this.inherited = inherited;
		this.toolkit.adapt(this);

		// Starting in inherited mode shows the inherited pair instead of the explicit one.
		if (inherited != null && inherited) {
			this.currentDataType = inheritedDataType;
			this.currentValue = inheritedValue;
		} else {
			this.currentDataType = initialDataType;
			this.currentValue = initialValue;
		}

		// Both flags are false here, so building the first controls notifies no one and marks
		// nothing dirty.
		setDatatype(this.currentDataType);
		selectionEventsEnabled = true;
		modifyEventsEnabled = true;
	}

	/**
	 * While this is false, getValue may still return an older value that parsed.
	 */
	public boolean isValid() {
		return isValid;
	}

	public ProcessConstants.AdeptDataType getDatatype() {
		return currentDataType;
	}

	/**
	 * setSelection raises no SWT selection event, so the toggle is processed by calling
	 * widgetSelected with a synthetic event from the checkbox. Nothing happens without a checkbox
	 * or when the state already matches.
	 */
	public void setInherited(boolean inherited) {
		if (inheritedButton != null) {
			boolean selected = inheritedButton.getSelection();
			if (selected ^ inherited) {
				inheritedButton.setSelection(inherited);
				Event e = new Event();
				e.widget = inheritedButton;
				this.widgetSelected(new SelectionEvent(e));
			}
		}
	}

	/**
	 * Rebuilds from currentValue, so callers wanting a different value must assign currentValue
	 * first, as widgetSelected does.
	 */
	public void setDatatype(ProcessConstants.AdeptDataType datatype) {
		selectionEventsEnabled = false;
		modifyEventsEnabled = false;
		try {
			if (datatype == null) {
				datatype = ProcessConstants.AdeptDataType.STRING;
			}
			this.currentDataType = datatype;
			if (currentWidget != null) {
				currentWidget.dispose();
				currentWidget = null;
			}

			String lastInheritedText = null;
			// The checkbox is disposed and recreated so it stays after the new value control in
			// the grid's child order, keeping its label and checked state. On the first call there
			// is no button yet, so the state and label come from inherited and dontCare.
			if (this.inheritedButton != null) {
				lastInheritedState = inheritedButton.getSelection();
				lastInheritedText = inheritedButton.getText();
				inheritedButton.dispose();
				inheritedButton = null;
			} else {
				if (this.inherited != null) {
					lastInheritedState = this.inherited;
					lastInheritedText = dontCare ? "do not care" : "inherit";
				}
			}

			layout(true);
			switch (datatype) {
			// Example: "abc" fails to parse, isValid becomes false and the box shows 0;
			// setOtherBox stores that text as currentValue, replacing the bad input.
			case INTEGER:
				Long liVal = ConfigurationTools.parseInteger(currentValue);
				isValid = liVal != null;
				if (liVal == null) {
					liVal = 0L;
				}
				setOtherBox(ConfigurationTools.toString(liVal.longValue()));
				break;

			case FLOAT:
				Double d = ConfigurationTools.parseFloat(currentValue);
				isValid = d != null;
				if (d == null) {
					d = 0.0;
				}
				setOtherBox(ConfigurationTools.toString(d.doubleValue()));
				break;

			case STRING:
				isValid = true;
				setStringBox(currentValue);
				break;

			case BOOLEAN:
				Boolean boolVal = ConfigurationTools.parseBoolean(currentValue);
				isValid = boolVal != null;
				if (boolVal == null) {
					boolVal = false;
				}
				setBooleBox(boolVal);
				break;

			// An unparsable date falls back to today, still flagged invalid.
			case DATE:
				Date dateVal = ConfigurationTools.parseDate(currentValue);
				isValid = dateVal != null;
				if (dateVal == null) {
					dateVal = new Date();
				}
				setDateBox(dateVal);
				break;

			// URI and USERDEFINED have no default: a failed parse leaves an empty box and a null
			// currentValue.
			case URI:
				URI uriVal = ConfigurationTools.parseURI(currentValue);
				isValid = uriVal != null;
				setOtherBox(isValid ? ConfigurationTools.toString(uriVal) : null);
				break;

			case USERDEFINED:
				byte[] udtVal = ConfigurationTools.parseUDT(currentValue);
				isValid = udtVal != null;
				setOtherBox(isValid ? ConfigurationTools.toString(udtVal) : null);
				break;
			}
			// modifyEventsEnabled is still false here, so no listener is called.
			informModifyListener();

			if (lastInheritedText != null) {
				inheritedButton = toolkit.createButton(this, lastInheritedText, SWT.CHECK);
				inheritedButton.setSelection(lastInheritedState);
				inheritedButton.addSelectionListener(this);
				// Text controls are locked through RepositoryEditor.setChangeable instead of being
				// disabled. The value control is locked while read-only or while the checkbox is
				// checked, and the STRING ellipsis button follows its text field.
				if (currentWidget instanceof Text) {
					RepositoryEditor.setChangeable((Text) currentWidget, !isReadOnly && !inheritedButton.getSelection());
					if (stringBox == currentWidget) {
						stringBoxButton.setEnabled(!isReadOnly && !inheritedButton.getSelection());
					}
				} else {
					currentWidget.setEnabled(!isReadOnly && !inheritedButton.getSelection());
				}
			} else {
				if (currentWidget != null) {
					currentWidget.setEnabled(!isReadOnly);
				}
			}
			if (inheritedButton != null) {
				this.inheritedButton.setEnabled(!isReadOnly);
			}
			// A second layout pass places the children created above.
			layout(true);
			this.redraw();
			this.update();
		} finally {
			// Restored in finally so a failure during the rebuild does not leave the widget
			// silent.
			selectionEventsEnabled = true;
			modifyEventsEnabled = true;
		}
	}

	protected void setBooleBox(Boolean value) {
		booleBox = toolkit.createButton(this, "True/False", SWT.CHECK | style);
		booleBox.setSelection(value);
		// Reading the value back from the checkbox stores the canonical boolean text rather than
		// the raw input.
		currentValue = ConfigurationTools.toString(booleBox.getSelection());
		currentWidget = booleBox;
		this.currentWidget.setLayoutData(GridDataFactory.gc());
		this.booleBox.addSelectionListener(this);
	}

	protected void setStringBox(String value) {
		// The text field and the ellipsis button share an inner two-column composite that fills
		// this widget's value cell.
		final Composite stringComposite = new Composite(this, SWT.NONE);
		stringComposite.setLayoutData(GridDataFactory.gc());
		stringComposite.setLayout(GridLayoutFactory.fillDefaults().numColumns(2).spacing(0, 0).create());
		stringBox = toolkit.createText(stringComposite, (value == null) ? "" : value, style | SWT.BORDER);

		GridData gd = GridDataFactory.ffg();
		gd.widthHint = 80;
		stringBox.setLayoutData(gd);

		stringBoxButton = new Button(stringComposite, SWT.FLAT);
		// A height hint of 1 keeps the button from making the row taller than the text field,
		// while fill lets it stretch to the row.
		stringBoxButton
				.setLayoutData(org.eclipse.jface.layout.GridDataFactory.fillDefaults().hint(SWT.DEFAULT, 1).create());
		stringBoxButton.setText("\u2026");
		// On OK, the dialog text goes into the field, which fires modifyText through the listener
		// below and so updates currentValue.
		stringBoxButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				TextDialogue dialogue = new TextDialogue(stringComposite.getShell());
				dialogue.setText(stringBox.getText());
				if (dialogue.open() == IDialogConstants.OK_ID) {
					stringBox.setText(dialogue.getText());
					stringBox.selectAll();
				}
				stringBox.setFocus();
			}

		});

		// STRING stores the value unchanged, including null, while the field shows an empty
		// string.
		currentValue = value;
		currentWidget = stringBox;
		stringBox.addModifyListener(this);
		// setDatatype disposes only currentWidget, the text field; this listener takes the inner
		// composite and its button with it.
		stringBox.addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(DisposeEvent e) {
				stringComposite.dispose();
			}

		});
	}

	protected void setDateBox(Date value) {
		// The time of day is cleared in a UTC calendar, so currentValue becomes that day's
		// midnight. Calendar.MONTH and the DateTime month are both zero-based, so the month passes
		// straight through.
		datePicker = new DateTime(this, SWT.DATE | style);
		this.datePicker.setLayoutData(GridDataFactory.lc());
		Calendar cal = CalendarTools.createUtcCalendar(true);
		cal.setTime(value);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		datePicker.setDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		datePicker.addSelectionListener(this);
		currentValue = ConfigurationTools.toString(cal.getTime());
		currentWidget = datePicker;
	}

	protected void setOtherBox(String value) {
		// Shared by INTEGER, FLOAT, URI and USERDEFINED; a null value shows an empty box but stays
		// null in currentValue.
		textBox = toolkit.createText(this, (value == null) ? "" : value, style | SWT.BORDER);
		currentValue = value;
		currentWidget = textBox;
		this.currentWidget.setLayoutData(GridDataFactory.gc());

		this.textBox.addModifyListener(this);
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// Only a real change against lastInheritedState reloads. Checking loads the inherited
		// pair; unchecking reloads the constructor's initial pair, so values typed before checking
		// are not restored. setDatatype then records the new selection in lastInheritedState.
		if (this.inheritedButton == e.widget) {
			if (inheritedButton.getSelection() && !lastInheritedState) {
				currentValue = inheritedValue;
				setDatatype(inheritedDataType);
			} else if (!inheritedButton.getSelection() && lastInheritedState) {
				currentValue = initialValue;
				setDatatype(initialDataType);
				if (currentWidget instanceof Text) {
					RepositoryEditor.setChangeable((Text) currentWidget, !inheritedButton.getSelection());
					if (stringBox == currentWidget) {
						this.stringBoxButton.setEnabled(!inheritedButton.getSelection());
					}
				} else {
					currentWidget.setEnabled(!inheritedButton.getSelection());
				}
			}
			// Only checkbox toggles reach this widget's selection listeners; boolean and date
			// changes go to the modify listeners.
			informSelectionListeners();
		} else if (booleBox == e.widget) {
			currentValue = ConfigurationTools.toString(booleBox.getSelection());
			isValid = true;
			informModifyListener();
		} else if (datePicker == e.widget) {
			Calendar cal = CalendarTools.createUtcCalendar(true);
			// Only year, month and day are set; other calendar fields keep what createUtcCalendar
			// produced.
			cal.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDay());
			currentValue = ConfigurationTools.toString(cal.getTime());
			isValid = true;
			informModifyListener();
		}

		if ((editor != null) && selectionEventsEnabled) {
			editor.setDirty(true);
		}
	}

	@Override
	public void modifyText(ModifyEvent e) {
		// Example with INTEGER: typing "12" stores "12"; then "12x" fails to parse, so isValid
		// turns false and getValue still returns "12" until the text parses again.
		if (textBox == e.widget) {
			if (ProcessConstants.AdeptDataType.INTEGER == currentDataType) {
				isValid = ConfigurationTools.parseInteger(textBox.getText()) != null;
			} else if (ProcessConstants.AdeptDataType.FLOAT == currentDataType) {
				isValid = ConfigurationTools.parseFloat(textBox.getText()) != null;
			} else if (ProcessConstants.AdeptDataType.URI == currentDataType) {
				isValid = ConfigurationTools.parseURI(textBox.getText()) != null;
			} else if (ProcessConstants.AdeptDataType.USERDEFINED == currentDataType) {
				isValid = ConfigurationTools.parseUDT(textBox.getText()) != null;
			}
			if (isValid) {
				currentValue = textBox.getText();
			}
		} else if (stringBox == e.widget) {
			currentValue = stringBox.getText();
			isValid = true;
		}

		// Listeners hear every keystroke, valid or not, so they must check isValid themselves.
		informModifyListener();

		if ((editor != null) && modifyEventsEnabled) {
			editor.setDirty(true);
		}
	}

	public void addModifyListener(ModifyListener listener) {
		this.modifyListeners.add(listener);
	}

	public void removeModifyListner(ModifyListener listener) {
		this.modifyListeners.remove(listener);
	}

	protected void informModifyListener() {
		if (!modifyEventsEnabled) {
			return;
		}
		for (ModifyListener listener : this.modifyListeners) {
			// Each listener gets a new event whose widget is this composite, not the inner
			// control.
			Event e = new Event();
			e.widget = this;
			listener.modifyText(new ModifyEvent(e));
		}
	}

	public void addSelectionListener(SelectionListener listener) {
		this.selectionListeners.add(listener);
	}

	public void removeSelectionListener(SelectionListener listener) {
		this.selectionListeners.remove(listener);
	}

	protected void informSelectionListeners() {
		if (!selectionEventsEnabled) {
			return;
		}
		for (SelectionListener listener : this.selectionListeners) {
			Event e = new Event();
			e.widget = this;
			listener.widgetSelected(new SelectionEvent(e));
		}
	}

	public boolean isInherited() {
		// False when the widget has no checkbox, since the field is then never assigned.
		return lastInheritedState;
	}

	public String getValue() {
		// May be null for STRING, URI or USERDEFINED.
		return currentValue;
	}

	@Override
	public void setEnabled(boolean enabled) {
		if (inheritedButton != null) {
			inheritedButton.setEnabled(enabled);
		}
		// Even when enabled, a Text control stays unchangeable while the checkbox is checked.
		if (currentWidget instanceof Text) {
			RepositoryEditor.setChangeable((Text) currentWidget,
					enabled && ((inheritedButton == null) || !inheritedButton.getSelection()));
		} else {
			currentWidget.setEnabled(enabled);
		}
		super.setEnabled(enabled);
	}

	/**
	 * Modal form dialog with one multiline field. The text field holds the value in and out, so it
	 * can still be read after the dialog's widgets are disposed.
	 */
	private static class TextDialogue extends FormDialog {

		private String title;

		private String text = "";

		private Text textBox;

		public TextDialogue(Shell parentShell) {
			super(parentShell);
		}

		@Override
		protected void configureShell(Shell newShell) {
			super.configureShell(newShell);
			newShell.setText("Multiline Value Editor");
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = (text == null) ? "" : text;
		}

		@Override
		protected void createFormContent(IManagedForm mform) {
			super.createFormContent(mform);
			final FormToolkit toolkit = mform.getToolkit();
			Composite body = mform.getForm().getBody();
			// One cell that grows and fills both ways, so the field follows the dialog size; the
			// field asks for 400 by 200 layout points with a minimum of 0.
			body.setLayout(new MigLayout("insets 0", "[grow, fill]", "[grow, fill]"));

			toolkit.decorateFormHeading(mform.getForm().getForm());
			mform.getForm().setText(title);
			textBox = toolkit.createText(body, "", SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
			textBox.setLayoutData("w 0:400lp, h 0:200lp");
			textBox.setText(text);
			textBox.selectAll();
		}

		@Override
		protected void okPressed() {
			// Read before super.okPressed closes the dialog and disposes textBox.
			text = textBox.getText();
			super.okPressed();
		}

	}

}
