/*
 * Wizard page that shows the parameter-to-data-element mappings of an activity or subprocess in
 * two tables: READ parameters in the first and WRITE parameters in the second, each backed by its
 * own MappingDataList. The page registers itself on both lists in two roles. As a change listener
 * it turns row statuses into a page error and a completion flag. As a change-effect listener it
 * lets one list ask how an edit affects the other. Edits stay in the lists until commit, which
 * runs when the page's next or previous page is requested and pushes only changed rows into the
 * wizard data. For a subprocess used in fork mode, the output table is disabled and a red notice
 * is shown, and a wizard-data listener keeps both in step when the fork setting changes.
 */
package de.bellero.adept2.ui.processediting.wizards.pnp;

import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.ui.processediting.model.MappingChangeEffectListener;
import de.bellero.adept2.ui.processediting.model.MappingData;
import de.bellero.adept2.ui.processediting.model.MappingDataList;
import de.bellero.adept2.ui.processediting.model.MappingDataListChangeListener;
import de.bellero.adept2.ui.processediting.model.MappingDataListChangedEvent;
import de.bellero.adept2.ui.processediting.model.MappingDataProperty;
import de.bellero.adept2.ui.processediting.model.ParameterMappingTableInitialiser;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.ActivityPnPWizardData;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.EBPPnPWizardData;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.LWPPnPWizardData;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.PnPWizardChangeListener;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.PossibleTemplateUsage;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

public class ParameterMappingWizardPage extends WizardPage implements MappingDataListChangeListener, MappingChangeEffectListener
{
    public static final String PAGE_NAME = "parameterMapping";

    private EBPPnPWizardData data;
    /**
     * Both lists are null until createControl runs; commit and affectsOtherMappingList check for
     * that.
     */
    private MappingDataList inMDataList;
    private MappingDataList outMDataList;

    private static final int GROUP_MARGIN_HEIGHT = 3;
    private static final int GROUP_MARGIN_WIDTH = 3;

    public ParameterMappingWizardPage(EBPPnPWizardData data)
    {
        super(PAGE_NAME);
        this.data = data;
    }

    /**
     * This method creates the layout for the wizard page.
     */
    @Override
    public void createControl(Composite parent)
    {
        // Activity wizard data gets the activity wording; any other wizard data is described as a
        // subprocess.
        String description = "";
        if (data instanceof ActivityPnPWizardData)
        {
            description = "This wizard page helps mapping activity parameters to data elements.";
        }
        else
        {
            description =
                "This wizard page helps the user connecting the input and output data of a subprocess to the "
                    + "data elements of the parent process";
        }

        setTitle("Parameter Mapping");
        setDescription(description);

        Composite container = new Composite(parent, SWT.NULL);

        // Must run before the status loops below, because createPageContent creates both mapping
        // lists.
        createPageContent(container);

        setControl(container);

        // Statuses are computed for every row once both lists exist, so conflicts already present
        // in the stored mappings are evaluated before the user edits anything.
        for (MappingData data : inMDataList.getMappingDataList())
        {
            inMDataList.calculateStatus(data, data.getDataElement(), data.getDataMappingType());
        }

        for (MappingData data : outMDataList.getMappingDataList())
        {
            outMDataList.calculateStatus(data, data.getDataElement(), data.getDataMappingType());
        }
    }

    /**
     * This method disposes all elements on this wizard page.
     */
    @Override
    public void dispose()
    {
        super.dispose();
    }

    /**
     * This method creates the content of the wizard page including all input parameters, output parameters and elementMappings
     */
    private void createPageContent(Composite container)
    {
        // Three columns, with each child spanning all three, so the input group, the notice label
        // and the output group each take a full row.
        GridLayout gridLayout = new GridLayout(3, false);
        container.setLayout(gridLayout);

        Group inputParamGroup = createGroup(container, "Input Parameters");

        final Label label = new Label(container, SWT.NULL);
        label.setForeground(container.getDisplay().getSystemColor(SWT.COLOR_RED));
        // exclude removes the label from the layout, so it takes no space when there is no fork
        // notice to show.
        GridData gd = new GridData();
        gd.horizontalSpan = 3;
        boolean isFork = false;

        // Only subprocess wizard data carries a template usage; for any other data the notice
        // starts hidden.
        if (data instanceof LWPPnPWizardData)
        {
            if (((LWPPnPWizardData) data).getTemplateUsage().equals(PossibleTemplateUsage.FORKED))
            {
                gd.exclude = false;
                label.setText("The subprocess is used in fork mode. All output parameters will be disabled by default.");
                isFork = true;
            }
            else
            {
                gd.exclude = true;
                label.setText("");
            }
        }
        else
        {
            gd.exclude = true;
            label.setText("");
        }

        label.setLayoutData(gd);

        Group outputParamGroup = createGroup(container, "Output Parameters");

        ParameterMappingTableInitialiser inputTable =
            new ParameterMappingTableInitialiser(inputParamGroup, SWT.SINGLE | SWT.BORDER | SWT.HIDE_SELECTION | SWT.FULL_SELECTION,
                ActivityConstants.AccessType.READ);
        inMDataList = new MappingDataList(data, ActivityConstants.AccessType.READ);
        // Each list gets this page as both kinds of listener before it is handed to its table.
        inMDataList.addChangeEffectListener(this);
        inMDataList.addChangeListener(this);
        inputTable.setInputData(inMDataList);
        ParameterMappingTableInitialiser outputTable =
            new ParameterMappingTableInitialiser(outputParamGroup, SWT.SINGLE | SWT.BORDER | SWT.HIDE_SELECTION | SWT.FULL_SELECTION,
                ActivityConstants.AccessType.WRITE);
        outMDataList = new MappingDataList(data, ActivityConstants.AccessType.WRITE);
        outMDataList.addChangeEffectListener(this);
        outMDataList.addChangeListener(this);
        outputTable.setInputData(outMDataList);
        // In fork mode the output table starts disabled, matching the notice text.
        outputTable.getTable().setEnabled(!isFork);

        // Keeps the output table and the notice in step with later fork changes. A new GridData
        // and container.layout() are needed so that the label gains or gives up its row.
        data.addChangeListener(new PnPWizardChangeListener()
        {

            @Override
            public void changeNotify(PnPWizardChangeType type, Object affectedObject)
            {
                if (type == PnPWizardChangeType.FORK_CHANGED)
                {
                    // The cast unboxes the affected object, so for FORK_CHANGED it must be a
                    // Boolean; null would throw NullPointerException.
                    boolean isFork = (boolean) affectedObject;
                    outputTable.getTable().setEnabled(!isFork);
                    if (isFork)
                    {
                        label.setText("The subprocess is used in fork mode. All output parameters will be disabled by default.");
                        GridData gd = new GridData();
                        gd.horizontalSpan = 3;
                        gd.exclude = false;
                        label.setLayoutData(gd);
                        label.setVisible(true);
                        container.layout();
                    }
                    else
                    {
                        label.setText("");
                        GridData gd = new GridData();
                        gd.horizontalSpan = 3;
                        gd.exclude = true;
                        label.setLayoutData(gd);
                        label.setVisible(false);
                        container.layout();
                    }
                }

            }
        });

    }

    /**
     * Each group fills its row across all three columns with a 150-pixel height hint, and its
     * FillLayout makes the table fill the group inside 3-pixel margins.
     */
    private Group createGroup(Composite parent, String title)
    {
        Group group = new Group(parent, SWT.SHADOW_NONE);

        group.setText(title);

        GridData gridData = new GridData(GridData.FILL_BOTH);
        gridData.horizontalSpan = 3;
        gridData.heightHint = 150;
        group.setLayoutData(gridData);
        FillLayout fillLayout = new FillLayout();
        fillLayout.marginHeight = GROUP_MARGIN_HEIGHT;
        fillLayout.marginWidth = GROUP_MARGIN_WIDTH;
        group.setLayout(fillLayout);

        return group;
    }

    /**
     * Show the given status on this wizard-page
     * @param status Shows if there is a doubly used element
      */
    public void updatePageStatus(String status)
    {
        String message = null;
        if (status != null && status.equals("/images/misc/error_tsk.gif"))
        {
            message = "Two or more Parameters are mapped to the same data element";
        }

        setErrorMessage(message);

        setPageComplete(message == null);
    }

    /**
     * type is the access type of the list holding mData. READ is checked against the output list
     * and WRITE against the input list, and the other list's calculateStatus result is returned.
     * System access types are rejected.
     */
    public String checkEffectsOnOtherMappingTable(MappingData mData, DataElement newDataElement, ProcessConstants.DataMappingType newType,
        ActivityConstants.AccessType type)
    {
        String status = null;
        MappingDataList otherMDataList;
        switch (type)
        {
            case READ:
                otherMDataList = outMDataList;
                break;
            case WRITE:
                otherMDataList = inMDataList;
                break;
            case SYSTEM_READ:
            case SYSTEM_WRITE:
                throw new IllegalArgumentException("This wizard only supports mapping activity related access types.");
            default:
                throw new AssertionError("An unknown access type was found!");
        }
        status = otherMDataList.calculateStatus(mData, newDataElement, newType);

        return status;
    }

    /**
     * True when the other list maps a parameter, by DATAELEMENT, to the same data element and the
     * two parameters have different identifiers, neither of them universal. For example, if input
     * parameter X and output parameter Y both map to element D with identifiers I1 and I2, the
     * result is true; if either identifier is UNIVERSAL_IDENTIFIER_ID, the result is false.
     */
    public boolean affectsOtherMappingList(DataElement data, ProcessModelParameter param, ActivityConstants.AccessType type)
    {
        MappingDataList otherMDataList;
        switch (type)
        {
            case READ:
                otherMDataList = outMDataList;
                break;
            case WRITE:
                otherMDataList = inMDataList;
                break;
            case SYSTEM_READ:
            case SYSTEM_WRITE:
                throw new IllegalArgumentException("This wizard only supports mapping activity related access types.");
            default:
                throw new AssertionError("An unknown access type was found!");
        }

        // Before createControl there are no lists, so nothing can be affected.
        if (otherMDataList == null)
        {
            return false;
        }

        List<MappingData> mappingDataList = otherMDataList.getMappingDataList();
        for (MappingData otherMData : mappingDataList)
        {
            if ((otherMData.getDataMappingType() == ProcessConstants.DataMappingType.DATAELEMENT && (otherMData.getDataElement()).equals(data))
                && !((otherMData.getParameter().getIdentifierID()).equals(param.getIdentifierID())
                || otherMData.getParameter().getIdentifierID().equals(ProcessConstants.UNIVERSAL_IDENTIFIER_ID)
                || param.getIdentifierID().equals(ProcessConstants.UNIVERSAL_IDENTIFIER_ID)))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Always returns true. It does nothing before createControl; checking inMDataList is enough
     * because both lists are created together.
     */
    public boolean commit()
    {
        if (inMDataList != null)
        {
            commitChangesToWizardData(inMDataList, ActivityConstants.AccessType.READ);
            commitChangesToWizardData(outMDataList, ActivityConstants.AccessType.WRITE);
        }
        return true;
    }

    private void commitChangesToWizardData(MappingDataList mappingList, ActivityConstants.AccessType accessType)
    {
        for (MappingData mData : mappingList.getMappingDataList())
        {
            // Only changed rows are written. Their change flag is reset afterwards, so repeated
            // commits from page navigation do not reapply the same change.
            if (mData.hasChanged())
            {
                data.changeMapping(mData.getParameter(), mData.getDataElement(), mData.getDataMappingType(), accessType);
                mData.setChangeStatus(false);
            }
        }
    }

    /**
     * Compares by identity: any list other than the input list is treated as the output list, so
     * the input list is asked about the effects.
     */
    @Override
    public String checkEffectsOnOtherMappingDataLists(MappingData mData, DataElement newDataElement, MappingDataList list)
    {
        String status = null;
        if (inMDataList == list)
        {
            status = outMDataList.checkEffectsOfDataMappingChange(mData, newDataElement);
        }
        else
        {
            status = inMDataList.checkEffectsOfDataMappingChange(mData, newDataElement);

        }
        return status;
    }

    @Override
    public void modelChanged(MappingDataListChangedEvent mappingDataListChangedEvent)
    {
        List<MappingDataProperty> propertyList = Arrays.asList(mappingDataListChangedEvent.getChangedProperties());
        // Only status changes matter; other property changes leave the page message untouched.
        if (propertyList.contains(MappingDataProperty.STATUS))
        {
            // The event source must be a MappingData; its own status wins when it is non-null.
            MappingData changedData = (MappingData) mappingDataListChangedEvent.getSource();
            String status = changedData.getStatus();

            // When the changed entry has no status, the page shows the first non-null status from
            // the input list, then from the output list.
            if (status == null)
            {
                for (MappingData data : inMDataList.getMappingDataList())
                {
                    if (data.getStatus() != null)
                    {
                        status = data.getStatus();
                        break;
                    }
                }
            }
            if (status == null)
            {
                for (MappingData data : outMDataList.getMappingDataList())
                {
                    if (data.getStatus() != null)
                    {
                        status = data.getStatus();
                        break;
                    }
                }
            }
            // When no row anywhere has a status, null is passed, which clears the error and marks
            // the page complete.
            updatePageStatus(status);
        }
    }

    @Override
    public IWizardPage getNextPage()
    {
        // Table edits are committed before moving on. JFace's WizardPage.canFlipToNextPage also
        // calls getNextPage, so commits can happen whenever the wizard buttons are refreshed.
        commit();
        return super.getNextPage();
    }

    @Override
    public IWizardPage getPreviousPage()
    {
        // Going back also commits, so edits are not lost when the user returns to an earlier page.
        commit();
        return super.getPreviousPage();
    }
}
