/*
 * Adds a single configuration page for an OpenOffice activity to the executable-component wizard
 * and binds the page's widgets to keys in the wizard data's configuration. The page reads the
 * operation name once. It takes it from the existing EBP when one is being edited, and otherwise
 * from the activity template. That name decides what createControl builds: a document-type combo
 * for createDocument, a template URI field for createDocumentFromTemplate, and nothing beyond the
 * title for every other operation. Each control it builds writes its text back to the
 * configuration on every modification.
 */
package de.bellero.adept2.ui.processediting.wizards.pnp;

import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.ActivityPnPWizardData;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.PnPWizardChangeListener;
import de.bellero.adept2.util.LoggerTools;

import java.util.logging.Logger;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class OpenOfficeWizard extends ExecutableComponentWizard
{
    /**
     * Created in init, so it is null until init has run.
     */
    protected OpenOfficePage page;
    /**
     * The chosen entry is stored verbatim under "OpenOffice.NewDocumentType". On reopen it is matched by
     * exact string, so renaming an entry stops stored configurations from being preselected.
     */
    final static String[] documentTypes =
    { "Base Document", "Calc Document", "Draw Document", "Impress Document", "Math Document", "Web Document",
        "Text Document" };
    /**
     * Used only to warn about operation names the page does not recognise.
     */
    protected final Logger logger = LoggerTools.getLogger(this);


    @Override
    public void init(ActivityPnPWizardData data)
    {
        // The data must reach the superclass before the page is built, because the OpenOfficePage
        // constructor reads getData() to find the operation name.
        super.init(data);
        this.page = new OpenOfficePage();
        addPage(page);
    }

    /**
     * Inner, non-static page, so it can reach the wizard's getData() and logger. The combo and
     * templateURLText fields stay null unless the matching operation built them.
     */
    protected class OpenOfficePage extends WizardPage
    {
        Combo combo;
        Text templateURLText;
        /**
         * Fixed at construction; createControl and hasContent both branch on this value.
         */
        String operationName;

        public OpenOfficePage()
        {
            super("Configure OpenOfficeActivity");
            setTitle("OpenOffice Activity");
            // An existing EBP's own operation name takes precedence over the one in the activity
            // template.
            if (getData().isExistingEBP())
            {
                operationName = getData().getOriginalEBP().getOperationName();
            }
            else
            {
                operationName = getData().getActivityTemplate().getOperationName();
            }
        }

        public void createControl(Composite parent)
        {
            Composite container = new Composite(parent, SWT.NULL);
            GridLayout containerLayout = new GridLayout(2, false);
            containerLayout.marginRight = 20;
            containerLayout.marginLeft = 20;
            container.setLayout(containerLayout);

            Control titleLable = PnPOverviewWizardPage.createBoldLabel(container, String.format("Configure operation '%s'", operationName));
            GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
            gridData.horizontalSpan = 2;
            gridData.grabExcessHorizontalSpace = true;
            // A negative indent pulls the title 10 pixels left, into the container's 20-pixel left
            // margin.
            gridData.horizontalIndent = -10;
            titleLable.setLayoutData(gridData);

            if (operationName.equals("createDocument"))
            {
                Label documentTypelabel = new Label(container, SWT.NULL);
                documentTypelabel.setText("Document type:");

                // DROP_DOWN without READ_ONLY leaves the combo editable, so a user can type a
                // value that is not in the list, and the listener stores that text as is.
                combo = new Combo(container, SWT.DROP_DOWN);
                combo.setItems(OpenOfficeWizard.documentTypes);
                // Index 0, "Base Document", is the fallback when no type is stored or the stored
                // text matches no entry.
                combo.select(0);

                String docType = getData().getConfiguration().getString("OpenOffice.NewDocumentType");
                // A null or empty stored value keeps the default. For example, a stored "Calc
                // Document" matches index 1 and selects it.
                if (docType != null && docType.length() > 0)
                {
                    for (int i = 0; i < OpenOfficeWizard.documentTypes.length; i++)
                    {
                        if (OpenOfficeWizard.documentTypes[i].equals(docType))
                        {
                            combo.select(i);
                            break;
                        }
                    }
                }

                // The listener is added after the preselection, so only user changes write
                // "OpenOffice.NewDocumentType" back to the configuration.
                combo.addModifyListener(new ModifyListener()
                {
                    @Override
                    public void modifyText(ModifyEvent e)
                    {
                        getData().getConfiguration().setString("OpenOffice.NewDocumentType", combo.getText());
                    }
                });
            }
            else if (operationName.equals("createDocumentFromTemplate"))
            {
                Label documentTypelabel = new Label(container, SWT.NULL);

                documentTypelabel.setText("Template:");

                templateURLText = new Text(container, SWT.BORDER | SWT.SINGLE);
                // Set default text for the text box
                String defaultURI = getData().getConfiguration().getString("OpenOffice.NewDocumentTemplateURI");
                if (defaultURI == null)
                {
                    defaultURI = "file:///";
                }
                // setText runs before the listener is attached, so the default URI is not written
                // to the configuration until the user edits it.
                templateURLText.setText(defaultURI);

                gridData = new GridData(GridData.FILL_HORIZONTAL);
                templateURLText.setLayoutData(gridData);

                templateURLText.addModifyListener(new ModifyListener()
                {
                    @Override
                    public void modifyText(ModifyEvent e)
                    {
                        getData().getConfiguration().setString("OpenOffice.NewDocumentTemplateURI", templateURLText.getText());
                    }
                });
            }
            else if (operationName.equals("editDocument"))
            {
                // nothing to do
            }
            else if (operationName.equals("showDocument"))
            {
                // nothing to do
            }
            else
            {
                // An unknown operation still gets a page, showing only the title.
                logger.warning("unknown operation: " + operationName);
            }

            setControl(container);
        }

        /**
         * True for createDocument. True for createDocumentFromTemplate only when the wizard data
         * has no READ parameter named "Template". False for editDocument, showDocument and unknown
         * operations.
         */
        public boolean hasContent()
        {
            boolean templateURIParameterExists = false;
            // The lookup uses READ access only, so a "Template" parameter with any other access
            // type does not count here.
            if(getData().getParameter("Template", ActivityConstants.AccessType.READ) != null)
            {
                templateURIParameterExists = true;
            }
            if ((operationName.equals("createDocumentFromTemplate") && !templateURIParameterExists) || operationName.equals("createDocument"))
            {
                return true;
            }
            else
            {
                return false;
            }
        }

    }

    /**
     * Wizard change notifications do not affect this page, whose controls are fixed when they are
     * created.
     */
    @Override
    public void changeNotify(PnPWizardChangeListener.PnPWizardChangeType type, Object affectedObject)
    {
        // ignore
    }

}
