/*
 * Shows and edits the deployment targets for the Deploy To action, which are kept under the
 * "deploymentTargets" key in the plugin's preference store as one comma-joined string. A list
 * editor splits that string into entries with DeployTools and joins them again on store. Adding or
 * editing an entry opens a modal dialog with label, cluster name and URI fields. The editor fills
 * the dialog through its setters before opening it, and reads the getters only after OK to build
 * the entry string with DeployTools.createEntry.
 */
package de.bellero.adept2.ui.processrepositorybrowser.preferences;

import de.bellero.adept2.ui.preferences.EditableListEditor;
import de.bellero.adept2.ui.processrepositorybrowser.Activator;
import de.bellero.adept2.ui.processrepositorybrowser.DeployTools;
import de.bellero.adept2.util.StringTools;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.ListEditor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

/**
 * Preference Page to configure the deployment targets for the "Deploy To" action.
 */
public class DeployToPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage
{

	/**
	 * Values live in plain String fields because closing the dialog disposes the Text widgets, so
	 * callers read the getters after open returns.
	 */
	private static class DeploymentTargetDialogue extends Dialog
	{

		private String label;

		private String clusterName;

		private String uri;

		private Text txLabel;

		private Text txCLusterName;

		private Text txUri;


		private DeploymentTargetDialogue(Shell parentShell)
		{
			super(parentShell);
			// Adds SWT.RESIZE to the inherited shell style so the user can resize the dialog.
			setShellStyle(getShellStyle() | SWT.RESIZE);
		}


		@Override
		protected void configureShell(Shell newShell)
		{
			newShell.setText("Deployment Target");
			super.configureShell(newShell);
		}


		/**
		 * {@inheritDoc}
		 *
		 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
		 */
		@Override
		protected Control createDialogArea(Composite parent)
		{
			Composite area = new Composite(parent, SWT.NONE);
			// Grabbing space in both directions lets the area fill the dialog when it is resized.
			area.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());

			// Two columns give each row a caption label on the left and its text field on the
			// right.
			GridLayout areaLayout = new GridLayout(2, false);
			areaLayout.marginWidth = 15;
			areaLayout.marginHeight = 10;
			area.setLayout(areaLayout);

			{
				Label l = new Label(area, SWT.NONE);
				l.setText("Label:");

				txLabel = new Text(area, SWT.BORDER);
				txLabel.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());
			}

			{
				Label l = new Label(area, SWT.NONE);
				l.setText("Clustername:");

				txCLusterName = new Text(area, SWT.BORDER);
				txCLusterName.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());
			}

			{
				Label l = new Label(area, SWT.NONE);
				l.setText("URI:");

				txUri = new Text(area, SWT.BORDER);
				GridData txUriLayoutData = GridDataFactory.fillDefaults().grab(true, false).create();
				// A preferred width of 500 pixels on the URI field widens the whole dialog when it
				// opens.
				txUriLayoutData.widthHint = 500;
				txUri.setLayoutData(txUriLayoutData);
			}

			// restore old values, if present
			if (label != null)
			{
				txLabel.setText(label);
			}
			if (clusterName != null)
			{
				txCLusterName.setText(clusterName);
			}
			if (uri != null)
			{
				txUri.setText(uri.toString());
			}

			return area;
		}


		@Override
		protected void okPressed()
		{
			// Reads the widgets before super.okPressed closes the dialog and disposes them; on
			// cancel the fields keep their preset values.
			label = txLabel.getText();
			clusterName = txCLusterName.getText();
			uri = txUri.getText();
			super.okPressed();
		}


		public void setLabel(String label)
		{
			this.label = label;
		}


		public String getLabel()
		{
			return label;
		}


		public void setClusterName(String clusterName)
		{
			this.clusterName = clusterName;
		}


		public String getClusterName()
		{
			return clusterName;
		}


		public void setURI(String uri)
		{
			this.uri = uri;
		}


		public String getURI()
		{
			return uri;
		}
	}


	/**
	 * Constructor for the preference page.
	 */
	public DeployToPreferencePage()
	{
		super(FieldEditorPreferencePage.FLAT);
		// The store must be set here, before field editors are created, so they load from and save
		// to this plugin's preferences.
		setPreferenceStore(Activator.getDefault().getPreferenceStore());
	}


	/**
	 * {@inheritDoc}
	 *
	 * @see org.eclipse.jface.preference.FieldEditorPreferencePage#createFieldEditors()
	 */
	@Override
	public void createFieldEditors()
	{
		final Composite parent = getFieldEditorParent();

		String msg = "The deployment targets available for the Deploy To action in the Process Repository View";
		FieldEditor pref = new EditableListEditor("deploymentTargets", msg, parent)
		{

			/**
			 * {@inheritDoc}
			 *
			 * @see de.bellero.adept2.ui.preferences.EditableListEditor#parseString(java.lang.String)
			 */
			@Override
			protected String[] parseString(String stringList)
			{
				// Must stay the inverse of createList below, or stored targets would not
				// round-trip through the editor.
				return DeployTools.parsePrefDeploymentTargets(stringList);
			}


			/**
			 * Create the list.
			 * 
			 * @param items
			 *            the entries of the list
			 * @return the created list
			 */
			@Override
			protected String createList(String[] items)
			{

				return StringTools.join(",", items);
			}


			@Override
			protected String getNewInputObject()
			{
				// Reuses the edit path with null so a new target starts from an empty dialog; this
				// relies on parseEntry(null) still returning a three-element array.
				return getEditedInputObject(null);
			}


			/**
			 * Returns the dialogue to edit or create a new deployment target.
			 * 
			 * @param value The entry used to fill the dialogue with values,
			 * 			<code>null</code> when creating a new target
			 */
			@Override
			protected String getEditedInputObject(String value)
			{
				String ret = null;
				Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
				DeploymentTargetDialogue dialog = new DeploymentTargetDialogue(shell);

				// Indexes 0, 1 and 2 hold label, cluster name and URI; a null part leaves that
				// field empty.
				String[] parsed = DeployTools.parseEntry(value);
				if (parsed[0] != null)
				{
					dialog.setLabel(parsed[0]);
				}
				if (parsed[1] != null)
				{
					dialog.setClusterName(parsed[1]);
				}
				if (parsed[2] != null)
				{
					dialog.setURI(parsed[2]);
				}

				// Only OK builds an entry; on cancel ret stays null and null is returned.
				if (dialog.open() == Window.OK)
				{
					ret = DeployTools.createEntry(dialog.getLabel(), dialog.getClusterName(), dialog.getURI());
				}
				return ret;
			}
		};
		// get the list control
		Control control = ((ListEditor) pref).getListControl(parent);
		// Makes the list fill the page in both directions so it grows when the page is resized.
		control.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Registering the editor is what makes the page load, store and reset its value.
		addField((ListEditor) pref);
	}


	@Override
	public void init(IWorkbench workbench)
	{
		// don't need to do anything here
	}
}
