package de.bellero.adept2.extensions.generatedforms2.view.multilinetextform;

import de.bellero.adept2.extensions.datatypes.ListUdt;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.SystemDataConstants;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.ComponentObjectInputStream;
import de.bellero.adept2.ui.dialogues.SimpleBrowserDialogue;
import de.bellero.adept2.ui.swtgui.SelectedBrowser;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.xml.XMLFormatException;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import lombok.SneakyThrows;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Constants (mainly parameter assignment of the process activities) used for multi-line text forms.
 * 
 */
public class MultiLineTextFormConstants {

	/** Intro panels. */
	public static final String PATC_SECTION = "Section";
	public static final String PATC_POSITION = "Position";

	/** Table panels. */
	public static final String PATC_COLUMNS = "Columns";
	public static final String PATC_LINES = "Lines";

	/** ListSelection panels. */
	public static final String PATC_SELECT = "Select";
	public static final String PATC_SELECT_PRESELCT = "Preselect";
	public static final String PATC_SELECT_FROM_INPUT = "SelectFromInput";
	public static final String PATC_PLUGIN_CLASS = "PluginClass";

	/** CheckBox panel. */
	public static final String PATC_CHECK_DEFAULT = "CheckBoxDefault";

	/** Width of left hand side panels used to render the label names. */
	public static final int NAME_LABEL_WIDTH = 120;

	public static final String PATC_BROWSER_URL = "BrowserURL";

	public static final String PATC_TABLE = "Table";

	/**
	 * Create a browser widget for an activity parameter panel. The browser URL location is here fetched from the current
	 * activity parameter table column configuration.
	 * 
	 * @param parent
	 *            Parent panel for the created input field in the table column.
	 * @param patc
	 *            Process activity parameter table column configuration.
	 * @param formToolkit
	 *            The form toolkit that should be used to set adequate background colors.
	 * 
	 * @return The created Browser widget.
	 */
	protected static Browser createBrowserWidget(Composite parent, Configuration patc, FormToolkit formToolkit) {
		return createBrowserWidget(parent, patc.getString(PATC_BROWSER_URL), formToolkit);
	}

	/**
	 * Create a browser widget for an activity parameter panel. The browser URL is passed as a String parameter.
	 * 
	 * @param parent
	 *            Parent panel for the created input field in the table column.
	 * @param browserURL
	 *            The URL of the site to display in the browser widget
	 * @param formToolkit
	 *            The form toolkit that should be used to set adequate background colors.
	 *
	 * @return The created Browser widget.
	 */
	protected static Browser createBrowserWidget(Composite parent, String browserURL, FormToolkit formToolkit) {
		// A null or empty URL creates no widget, and the method returns null. Callers must handle
		// that.
		if (browserURL != null && browserURL.length() > 0) {
			try {

				SelectedBrowser selectedBrowser = new SelectedBrowser(parent, SWT.BORDER);
				Browser browser = selectedBrowser.getBrowser();

				// Size the whole table column panel to the chosen size.
				GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
				// Spans two columns of the parent's grid. The 650 by 550 pixel hints are preferred
				// sizes that fill and grab may enlarge.
				gridData.horizontalSpan = 2;
				gridData.widthHint = 650;
				gridData.heightHint = 550;
				browser.setLayoutData(gridData);

				browser.setUrl(browserURL);
				return browser;
			} catch (SWTError swte) {
				SelectedBrowser.handleBrowserCreationProblem("activity parameter", swte, parent, formToolkit);
			}
		}
		return null;
	}

	/**
	 * Converts the value of a {@link UDTValue} to an object.
	 *
	 * @param value
	 *            The user-defined type value to convert.
	 *
	 * @return The object value of the user-defined type.
	 *
	 * @throws ApplicationEnvironmentException
	 *             If ADEPT2 is not able to find the corresponding class when trying to convert a UDT value to an
	 *             object.
	 * @throws ApplicationFailedException
	 *             If an {@link IOException} or an {@link XMLFormatException} occurs when ADEPT2 tries to convert the
	 *             value of the user-defined type to an object or to a plain Java collection.
	 */
	@SneakyThrows
	public static Object convertUDTValue(UDTValue value) {
		try {
			// List UDTs become plain Java collections through ListUdt. Every other UDT is
			// deserialised as one object from its stream.
			if (SystemDataConstants.isListUdt(value.getUserDefinedType())) {
				// The ListUdt is closed when the block ends, after getListPlain has returned the
				// plain list.
				try (ListUdt listUdt = new ListUdt(value)) {
					return listUdt.getListPlain();
				}
			} else {
				try (ComponentObjectInputStream ois = new ComponentObjectInputStream(value.getInputStream())) {
					return ois.readObject();
				}
			}
		} catch (IOException e) {
			String msg = "Problems converting the value of a UDTValue to an object when reading from the stream.";
			// Stream failures and XML failures share one error code and one number. Only the
			// message tells them apart.
			throw new ApplicationFailedException(msg, "ADEPT2:ExecEnvironment:UDTObjectConversionFailed", 800000L);
		} catch (XMLFormatException e) {
			String msg = "Problems converting the value of a UDTValue to ListUdt when reading from the stream.";
			throw new ApplicationFailedException(msg, "ADEPT2:ExecEnvironment:UDTObjectConversionFailed", 800000L);
		} catch (ClassNotFoundException e) {
			String msg = "Unable to convert the value of a UDTValue to an object because the corresponding class is not found.";
			// A missing class is reported as an environment problem, not as an application
			// failure.
			throw new ApplicationEnvironmentException(msg, -402200L);
		}
	}

	/**
	 * Alter the layout of the activity parameter from the owner composite parent by drawing up an additional button
	 * underneath the value composite. The button will open a browser url that is set as data attribute to the button
	 * widget.
	 *
	 * @param valueComposite
	 *            Potential value widgets.
	 * @param formToolkit
	 *            The form toolkit used to create the button.
	 */
	public static Button createOpenBrowserButton(Composite valueComposite, FormToolkit formToolkit) {
		final Button button = formToolkit.createButton(valueComposite, "Open", SWT.NONE);
		button.addSelectionListener(new SelectionAdapter() {

			/**
			 * Calls an SWT Browser in a new Shell with the url passed to the button
			 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The button does nothing until a URL has been stored with setData. Any non-null
				// data must be a String, or the cast fails.
				if (button.getData() == null) {
					return;
				}
				String url = (String) button.getData();
				Dialog dialog = new SimpleBrowserDialogue(button.getShell(), url);
				dialog.open();
			}
		});
		return button;
	}

	/**
	 * An AutoCloseable is closed as a whole, since that check comes first. Collections and map
	 * values are handed to IoTools. Anything else, including null, is ignored.
	 */
	public static void closeUnchecked(Object o) {
		if (o instanceof AutoCloseable) {
			IoTools.closeUnchecked((AutoCloseable) o);
		} else if (o instanceof Collection) {
			IoTools.closeUnchecked((Collection<?>) o);
		} else if (o instanceof Map) {
			IoTools.closeUnchecked(((Map<?, ?>) o).values());
		}
	}

}
