/*
 * Provides a preference page that edits a comma-separated list of deployment targets kept in the
 * DeployTo plugin's preference store. The list editor splits the stored string into items for
 * display and joins them back when saving. Adding or editing an item opens a modal dialog whose
 * three fields (label, cluster name and URI) are pre-filled from DeployToPlugin.parseEntry. On OK,
 * DeployToPlugin.createEntry combines those fields into one item string. The dialog copies its
 * field texts into plain strings when OK is pressed, so callers read the results through its
 * getters after open returns.
 */
package de.bellero.adept2.ui.processrepositorybrowser.deployto.preferences;

import de.bellero.adept2.ui.preferences.EditableListEditor;
import de.bellero.adept2.ui.processrepositorybrowser.deployto.DeployToPlugin;
import de.bellero.adept2.util.StringTools;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.ListEditor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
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
 * The DeployTo preference page for BelleRo ADEPT2.
 * 
 */
public class DeployToPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

    /**
     * Constructor.
     */
    public DeployToPreferencePage() {
        // GRID lays the page out as a grid so each field editor's label and controls line up in
        // columns.
        super(GRID);
        setPreferenceStore(DeployToPlugin.getDefault().getPreferenceStore());
    }

    @Override
    public void createFieldEditors() {
        // The parent must come from getFieldEditorParent so the editor joins the page's grid
        // layout.
        Composite parent = getFieldEditorParent();
        // Deployment targets
        ListEditor editor = new EditableListEditor(PreferenceConstants.PREF_DEPLOYMENT_TARGETS,
                "The deployment targets available for the Deploy To action in the Process Repository View", parent) {

            @Override
            protected String[] parseString(String stringList) {
                // An empty or null stored value must give no items, because String.split on ""
                // returns one empty item and would show a blank row.
                if (stringList == null || stringList.length() == 0) {
                    return new String[0];
                }
                // Whitespace around each comma is dropped, so "a , b" yields "a" and "b".
                return stringList.split("\\s*,\\s*");
            }

            @Override
            protected String createList(String[] items) {
                // Items are joined with a bare comma, which parseString splits back apart on the
                // next load.
                return StringTools.join(",", items);
            }

            @Override
            protected String getNewInputObject() {
                // A new entry uses the same dialog with nothing to pre-fill, and a null return
                // from cancelling adds nothing.
                return getEditedInputObject(null);
            }

            @Override
            protected String getEditedInputObject(String value) {
                // The dialog is parented to the active workbench window's shell so it opens
                // modally over that window.
                final Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
                DeploymentTargetDialogue d = new DeploymentTargetDialogue(shell);
                // Indexes 0, 1 and 2 hold label, cluster name and URI, and a null slot leaves that
                // field blank.
                String[] parsed = DeployToPlugin.parseEntry(value);

                if (parsed[0] != null) {
                    d.setLabel(parsed[0]);
                }
                if (parsed[1] != null) {
                    d.setClusterName(parsed[1]);
                }
                if (parsed[2] != null) {
                    d.setURI(parsed[2]);
                }

                // Cancelling or closing the window returns null, so the list is left as it was.
                if (d.open() != Window.OK) {
                    return null;
                }

                // On OK the three edited strings are combined back into a single list item.
                return DeployToPlugin.createEntry(d.getLabel(), d.getClusterName(), d.getURI());
            }

        };
        // Lets the list grow in both directions when the page is resized.
        editor.getListControl(parent).setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        addField(editor);
    }

    @Override
    public void init(IWorkbench workbench) {
        // Nothing to do here.
    }

    @SuppressWarnings("javadoc")
    private static class DeploymentTargetDialogue extends Dialog {

        // Label of the deployment target
        private String label;

        private String clusterName;
        
        private String uri;

        // Label input
        private Text txLabel;

        // Cluster name input
        private Text txCLusterName;

        private Text txUri;

        /**
         * Instantiates a new deployment target dialog.
         * 
         * @param parentShell
         *            the parent shell
         */
        private DeploymentTargetDialogue(final Shell parentShell) {
            super(parentShell);
            // Adds SWT.RESIZE to the default style so the user can resize the dialog.
            setShellStyle(getShellStyle() | SWT.RESIZE);
        }

        @Override
        protected void configureShell(final Shell newShell) {
            newShell.setText("Deployment Target");
            super.configureShell(newShell);
        }

        @Override
        protected Control createDialogArea(final Composite parent) {
            Composite area = new Composite(parent, SWT.NONE);
            area.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());
            // Two columns put each caption beside its text field, and only the text fields grab
            // extra width.
            GridLayout areaLayout = new GridLayout(2, false);
            areaLayout.marginWidth = 15;
            areaLayout.marginHeight = 10;
            area.setLayout(areaLayout);

            // Display the label name
            Label label = new Label(area, SWT.NONE);
            label.setText("Label:");

            // Text control for the label
            txLabel = new Text(area, SWT.BORDER);
            txLabel.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());

            // Clustername
            Label clusterName = new Label(area, SWT.NONE);
            clusterName.setText("Clustername:");

            // Text control for the cluster name
            txCLusterName = new Text(area, SWT.BORDER);
            txCLusterName.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());
            
            // Display the URI label
            Label uri = new Label(area, SWT.NONE);
            uri.setText("URI:");

            // Text control for the URI
            txUri = new Text(area, SWT.BORDER);
            txUri.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());

            // Set the data in the control widgets
            if (this.label != null) {
                // Values passed to the setters before open are copied in here, because the widgets
                // exist only once the dialog area is built.
                txLabel.setText(this.label);
            }
            if (this.clusterName != null) {
                txCLusterName.setText(this.clusterName);
            }
            if (this.uri != null) {
                txUri.setText(this.uri.toString());
            }

            return area;
        }

        @Override
        protected Point getInitialSize() {
            // Fixed starting size in pixels, which the user can still change since the shell is
            // resizable.
            return new Point(500, 180);
        }

        @Override
        protected void okPressed() {
            // Deployment target
            label = txLabel.getText();
            clusterName = txCLusterName.getText();
            uri = txUri.getText();
            
            // Closing with OK disposes the Text widgets, so their texts had to be copied into the
            // fields first.
            super.okPressed();
        }

        /**
         * Setters take effect only when called before open, as createDialogArea reads them once;
         * after cancel the getters still return the preset values.
         */
        public void setLabel(String label) {
            this.label = label;
        }
        
        public String getLabel() {
            return label;
        }

        public void setClusterName(String clusterName) {
            this.clusterName = clusterName;
        }
        
        public String getClusterName() {
            return clusterName;
        }

        public void setURI(String uri) {
            this.uri = uri;
        }

        public String getURI() {
            return uri;
        }
    }


}
