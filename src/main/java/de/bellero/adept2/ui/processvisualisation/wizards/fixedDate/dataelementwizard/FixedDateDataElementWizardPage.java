/*
 * Lets the user configure the earliest and latest bounds of a data-element-driven fixed date for
 * an activity. Each bound is none, absolute (a parameter name plus an INTEGER or DATE data element
 * of the template), or relative to the other bound (a TimePoint). createControl builds the widgets
 * and then calls init, which fills the data element combos and restores any configuration held by
 * the parent wizard's FixedDate. setTypeEarliest and setTypeLatest keep the two radio groups
 * consistent: at most one bound can be relative, and only while the other bound is absolute.
 * Radio, text and combo changes rerun validatePageComplete, and the parent wizard reads the
 * entered values back through the getters at the end.
 */
package de.bellero.adept2.ui.processvisualisation.wizards.fixedDate.dataelementwizard;

import de.bellero.adept2.model.common.paramref.ParameterRef;
import de.bellero.adept2.model.common.systemdata.SystemDataTools;
import de.bellero.adept2.model.common.timedata.TimePoint;
import de.bellero.adept2.model.common.viewer.ModelViewer;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.timemodel.FixedDate;
import de.bellero.adept2.model.processmodel.timemodel.FixedDateUpdateProcedureData;
import de.bellero.adept2.model.processmodel.timemodel.updatehandlers.DataElementFixedDateConfiguration;
import de.bellero.adept2.ui.processvisualisation.widgets.TimePointWidget;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class FixedDateDataElementWizardPage extends WizardPage {

    /**
     * Type codes passed to setTypeEarliest and setTypeLatest; any value other than ABSOLUTE_DATE
     * or RELATIVE_DATE falls into their default branch and is treated as none.
     */
    protected static final int NO_DATE = 0;

    protected static final int ABSOLUTE_DATE = 1;

    protected static final int RELATIVE_DATE = 2;

    /**
     * Supplies the FixedDate being edited, plus the node and template used to resolve parameters
     * and list data elements.
     */
    private DataElementFixedDateWizard parentWizard;

    private Combo cbEarliestDataElement;

    /**
     * Usable data elements in the same order as the items of both combos, so a combo selection
     * index maps directly to an entry here; the order is whatever the HashSet in initDataElements
     * yields.
     */
    private DataElement[] dataElements;

    private Text txtEarliestParameter;

    private Group grpAbsolutEarliest;

    private Group grpRelativeEarliest;

    private Group grpAbsoluteLatest;

    private Text txtLatestParameter;

    private Combo cbLatestDataElement;

    private TimePointWidget spnLatestDist;

    private Group grpRelativeLatest;

    private Button btnLatestRelative;

    private Button btnEarliestRelative;

    private Button btnEarliestNone;

    private Button btnLatestNone;

    private TimePointWidget spnEarliestDist;

    private Button btnEarliestAbsolut;

    private Button btnLatestAbsolut;

    private Group grpComment;

    private Text textComment;

    /**
     * Only stores the wizard; no widgets exist until createControl runs.
     */
    protected FixedDateDataElementWizardPage(String pageName, DataElementFixedDateWizard parentWizard) {
        super(pageName);
        setTitle("Data element based Fixed Date");
        setMessage("Please configure the Fixed Date for the Activity.");
        this.parentWizard = parentWizard;
    }

    @Override
    public void createControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(1, false));
        // WizardPage requires its top-level control to be registered here, or the wizard cannot
        // show the page.
        setControl(composite);

        grpComment = new Group(composite, SWT.NONE);
        grpComment.setLayout(new GridLayout(1, false));
        grpComment.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        grpComment.setText("Comment");

        textComment = new Text(grpComment, SWT.BORDER | SWT.WRAP | SWT.V_SCROLL | SWT.MULTI);
        GridData gd_textComment = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
        // Define a desired height for the multiline (in pixels)
        gd_textComment.heightHint = 30;
        gd_textComment.minimumHeight = 30;

        textComment.setLayoutData(gd_textComment);

        Group grpEarliestDate = new Group(composite, SWT.NONE);
        grpEarliestDate.setLayout(new GridLayout(4, false));
        grpEarliestDate.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
        grpEarliestDate.setText("Earliest Date:");

        Label lblTypeEarliest = new Label(grpEarliestDate, SWT.NONE);
        lblTypeEarliest.setText("Type:");

        btnEarliestNone = new Button(grpEarliestDate, SWT.RADIO);

        btnEarliestNone.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Switching type changes which fields validation checks, so the page state is
                // recomputed right after.
                setTypeEarliest(NO_DATE);
                setPageComplete(validatePageComplete());
            }
        });
        // Preselection only affects the very first paint; init applies NO_DATE again and may then
        // restore a saved configuration.
        btnEarliestNone.setSelection(true);
        btnEarliestNone.setText("None");

        btnEarliestAbsolut = new Button(grpEarliestDate, SWT.RADIO);
        btnEarliestAbsolut.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                setTypeEarliest(ABSOLUTE_DATE);
                setPageComplete(validatePageComplete());
            }
        });
        btnEarliestAbsolut.setText("Absolute Date");

        btnEarliestRelative = new Button(grpEarliestDate, SWT.RADIO);
        btnEarliestRelative.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                setTypeEarliest(RELATIVE_DATE);
                setPageComplete(validatePageComplete());
            }
        });
        btnEarliestRelative.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        btnEarliestRelative.setText("Relative to Latest Date");

        // Spans all four columns of the parent grid so it sits on its own row beneath the Type
        // label and the three radio buttons.
        grpAbsolutEarliest = new Group(grpEarliestDate, SWT.NONE);
        grpAbsolutEarliest.setText("Absolute Date");
        grpAbsolutEarliest.setLayout(new GridLayout(2, false));
        grpAbsolutEarliest.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 4, 1));

        Label lblParameterEarliest = new Label(grpAbsolutEarliest, SWT.NONE);
        lblParameterEarliest.setText("Parameter Name:");
        Label lblDataElementEarliest = new Label(grpAbsolutEarliest, SWT.NONE);
        lblDataElementEarliest.setText("Data Element:");

        txtEarliestParameter = new Text(grpAbsolutEarliest, SWT.BORDER);
        txtEarliestParameter.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
        // Default name shown for a new configuration; init replaces it with the saved parameter
        // name when one exists.
        txtEarliestParameter.setText("earliestFixedDate");
        txtEarliestParameter.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                setPageComplete(validatePageComplete());
            }
        });

        cbEarliestDataElement = new Combo(grpAbsolutEarliest, SWT.READ_ONLY);
        cbEarliestDataElement.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        grpRelativeEarliest = new Group(grpEarliestDate, SWT.NONE);
        grpRelativeEarliest.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 4, 1));
        grpRelativeEarliest.setText("Relative to Latest Date");
        grpRelativeEarliest.setLayout(new GridLayout(1, false));
        // One factory serves both TimePointWidgets; each create() call yields a fresh GridData, so
        // the widgets never share a layout data object.
        GridDataFactory gridDataFactory = GridDataFactory.createFrom(new GridData(SWT.FILL, SWT.CENTER, true, false));

        spnEarliestDist = new TimePointWidget(grpRelativeEarliest, SWT.NONE, "Relative to Latest Date", null);
        spnEarliestDist.setLayoutData(gridDataFactory.create());

        cbEarliestDataElement.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                setPageComplete(validatePageComplete());
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                widgetSelected(e);
            }
        });

        // Mirrors the earliest date group, except its relative option is measured from the
        // earliest date.
        Group grpLatestDate = new Group(composite, SWT.NONE);
        grpLatestDate.setText("Latest Date:");
        grpLatestDate.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
        grpLatestDate.setLayout(new GridLayout(4, false));

        Label lblTypeLatest = new Label(grpLatestDate, SWT.NONE);
        lblTypeLatest.setText("Type:");

        btnLatestNone = new Button(grpLatestDate, SWT.RADIO);
        btnLatestNone.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                setTypeLatest(NO_DATE);
                setPageComplete(validatePageComplete());
            }
        });
        btnLatestNone.setSelection(true);
        btnLatestNone.setText("None");

        btnLatestAbsolut = new Button(grpLatestDate, SWT.RADIO);
        btnLatestAbsolut.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                setTypeLatest(ABSOLUTE_DATE);
                setPageComplete(validatePageComplete());
            }
        });
        btnLatestAbsolut.setText("Absolute Date");

        btnLatestRelative = new Button(grpLatestDate, SWT.RADIO);
        btnLatestRelative.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                setTypeLatest(RELATIVE_DATE);
                setPageComplete(validatePageComplete());
            }
        });
        btnLatestRelative.setText("Relative to Earliest Date");

        grpAbsoluteLatest = new Group(grpLatestDate, SWT.NONE);
        grpAbsoluteLatest.setText("Absolute Date");
        grpAbsoluteLatest.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 4, 1));
        grpAbsoluteLatest.setLayout(new GridLayout(2, false));

        Label lblParameterLatest = new Label(grpAbsoluteLatest, SWT.NONE);
        lblParameterLatest.setText("Parameter Name:");
        Label lblDataElementLatest = new Label(grpAbsoluteLatest, SWT.NONE);
        lblDataElementLatest.setText("Data Element:");

        txtLatestParameter = new Text(grpAbsoluteLatest, SWT.BORDER);
        txtLatestParameter.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        txtLatestParameter.setText("latestFixedDate");
        txtLatestParameter.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                setPageComplete(validatePageComplete());
            }
        });

        cbLatestDataElement = new Combo(grpAbsoluteLatest, SWT.READ_ONLY);
        cbLatestDataElement.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                setPageComplete(validatePageComplete());
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                widgetSelected(e);
            }
        });
        cbLatestDataElement.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        grpRelativeLatest = new Group(grpLatestDate, SWT.NONE);
        grpRelativeLatest.setText("Relative to Earliest Date");
        grpRelativeLatest.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 4, 1));
        grpRelativeLatest.setLayout(new GridLayout(1, false));

        spnLatestDist = new TimePointWidget(grpRelativeLatest, SWT.NONE, "Relative to Earliest Date", null);
        spnLatestDist.setLayoutData(gridDataFactory.create());

        // Must run last, because setTypeEarliest and setTypeLatest touch buttons and groups of
        // both date sections and would fail on any widget not yet created.
        init();
    }

    /**
     * Applies a latest-date type and enforces the pairing rule with the earliest side, possibly
     * calling setTypeEarliest in turn. For example, with earliest relative and the user choosing
     * latest None, the default branch disables and clears the earliest relative option via
     * setTypeEarliest(NO_DATE); that call finds btnLatestRelative already cleared, so the mutual
     * recursion stops after one step.
     */
    protected void setTypeLatest(int type) {
        switch (type) {
            case ABSOLUTE_DATE:
                btnLatestNone.setSelection(false);
                btnLatestAbsolut.setSelection(true);
                btnLatestRelative.setSelection(false);
                setEnabled(grpAbsoluteLatest, true);
                setEnabled(grpRelativeLatest, false);
                // Earliest may be relative only when latest is absolute, since it needs a concrete
                // date to measure from.
                btnEarliestRelative.setEnabled(true);
                break;

            case RELATIVE_DATE:
                btnLatestNone.setSelection(false);
                btnLatestAbsolut.setSelection(false);
                btnLatestRelative.setSelection(true);
                setEnabled(grpAbsoluteLatest, false);
                setEnabled(grpRelativeLatest, true);
                // Two relative bounds would refer to each other, so the earliest relative option
                // is locked while latest is relative.
                btnEarliestRelative.setEnabled(false);
                // If earliest was already relative it would now be inconsistent, so it is reset to
                // none rather than left selected but disabled.
                if (btnEarliestRelative.getSelection()) {
                    setTypeEarliest(NO_DATE);
                }
                break;

            default:
                btnLatestNone.setSelection(true);
                btnLatestAbsolut.setSelection(false);
                btnLatestRelative.setSelection(false);
                setEnabled(grpAbsoluteLatest, false);
                setEnabled(grpRelativeLatest, false);
                // With no latest date there is nothing for the earliest date to be relative to.
                btnEarliestRelative.setEnabled(false);
                if (btnEarliestRelative.getSelection()) {
                    setTypeEarliest(NO_DATE);
                }
                break;
        }
    }

    /**
     * Counterpart of setTypeLatest for the earliest bound; each side clears its own relative radio
     * before calling the other, which is what ends the recursion between the two methods.
     */
    protected void setTypeEarliest(int type) {
        switch (type) {
            case ABSOLUTE_DATE:
                btnEarliestAbsolut.setSelection(true);
                btnEarliestNone.setSelection(false);
                btnEarliestRelative.setSelection(false);
                setEnabled(grpAbsolutEarliest, true);
                setEnabled(grpRelativeEarliest, false);
                // Latest may be relative only while earliest is absolute.
                btnLatestRelative.setEnabled(true);
                break;

            case RELATIVE_DATE:
                btnEarliestAbsolut.setSelection(false);
                btnEarliestNone.setSelection(false);
                btnEarliestRelative.setSelection(true);
                setEnabled(grpAbsolutEarliest, false);
                setEnabled(grpRelativeEarliest, true);
                btnLatestRelative.setEnabled(false);
                // Drops a latest relative choice that just lost its reference point, forcing
                // latest back to none.
                if (btnLatestRelative.getSelection()) {
                    setTypeLatest(NO_DATE);
                }
                break;

            default:
                btnEarliestAbsolut.setSelection(false);
                btnEarliestNone.setSelection(true);
                btnEarliestRelative.setSelection(false);
                setEnabled(grpAbsolutEarliest, false);
                setEnabled(grpRelativeEarliest, false);
                btnLatestRelative.setEnabled(false);
                if (btnLatestRelative.getSelection()) {
                    setTypeLatest(NO_DATE);
                }
                break;
        }
    }

    /**
     * Applies the flag to every descendant as well as to the container, so nested composites such
     * as a TimePointWidget show the same enabled state throughout.
     */
    private void setEnabled(Composite composite, boolean enabled) {
        composite.setEnabled(enabled);
        for (Control child : composite.getChildren()) {
            child.setEnabled(enabled);
            if (child instanceof Composite) {
                setEnabled((Composite) child, enabled);
            }
        }
    }

    /**
     * Resets both sections first so button enablement starts in a known state before any saved
     * values are applied.
     */
    private void init() {
        setTypeEarliest(NO_DATE);
        setTypeLatest(NO_DATE);

        initDataElements();
        for (DataElement data : dataElements) {
            // Items are added in array order, keeping combo index i equal to dataElements index i;
            // the leading space and ID keep elements with equal names apart.
            cbEarliestDataElement.add(" " + data.getID() + ": " + data.getName());
            cbLatestDataElement.add(" " + data.getID() + ": " + data.getName());
        }

        FixedDate fixedDate = parentWizard.getFixedDate();

        if (fixedDate != null) {
            FixedDateUpdateProcedureData updateProcedure = fixedDate.getFixedDateUpdateProcedure();
            // A FixedDate without an update procedure or configuration leaves the page at its
            // defaults.
            if (updateProcedure != null && updateProcedure.getConfiguration() != null) {
                // Reads the procedure's plugin data through the typed configuration view to get
                // the stored parameter names and relative time points.
                DataElementFixedDateConfiguration config = ModelViewer.createView(updateProcedure.getConfiguration().getPluginData(),
                        DataElementFixedDateConfiguration.class);
                textComment.setText(fixedDate.getFixedDateUpdateProcedure().getDescription());

                // getParameterRef yields null for a missing or empty name, meaning this bound has
                // no absolute data element.
                ParameterRef parameterRefEarliest = getParameterRef(config.getEarliestDateParameterName());
                DataElement dataElementEarliest = null;
                if (parameterRefEarliest != null) {
                    dataElementEarliest = getDataElement(parameterRefEarliest);
                }

                ParameterRef parameterRefLatest = getParameterRef(config.getLatestDateParameterName());
                DataElement dataElementLatest = null;
                if (parameterRefLatest != null) {
                    dataElementLatest = getDataElement(parameterRefLatest);
                }

                // Matching is by identity against the filtered list; if the resolved element is
                // absent, the index stays -1, the combo stays unselected and validation reports
                // the missing data element.
                if (parameterRefEarliest != null) {
                    int indexEarliest = -1;
                    for (int i = 0; i < dataElements.length; i++) {
                        if (dataElements[i] == dataElementEarliest) {
                            indexEarliest = i;
                            break;
                        }
                    }
                    cbEarliestDataElement.select(indexEarliest);
                    txtEarliestParameter.setText(parameterRefEarliest.getName());
                    setTypeEarliest(ABSOLUTE_DATE);

                    // A relative latest date is restored only when latest has no data element of
                    // its own, since both cannot apply at once.
                    if (config.getLatestRelativeDate() != null && dataElementLatest == null) {
                        spnLatestDist.setTimePoint(config.getLatestRelativeDate());
                        // The radio is set directly as well, although setTypeLatest(RELATIVE_DATE)
                        // also selects it.
                        btnLatestRelative.setSelection(true);
                        setTypeLatest(RELATIVE_DATE);
                    }
                }

                if (parameterRefLatest != null) {
                    int indexLatest = -1;
                    for (int i = 0; i < dataElements.length; i++) {
                        if (dataElements[i] == dataElementLatest) {
                            indexLatest = i;
                        }
                    }
                    cbLatestDataElement.select(indexLatest);
                    txtLatestParameter.setText(parameterRefLatest.getName());
                    // Runs after the earliest block, so an absolute latest bound takes precedence
                    // over a relative latest date restored above.
                    setTypeLatest(ABSOLUTE_DATE);

                    // Likewise the earliest bound becomes relative only when it has no data
                    // element.
                    if (config.getEarliestRelativeDate() != null && dataElementEarliest == null) {
                        spnEarliestDist.setTimePoint(config.getEarliestRelativeDate());
                        setTypeEarliest(RELATIVE_DATE);
                    }
                }

            }
        }
        // Validates the restored state so an incomplete saved configuration shows its error as
        // soon as the page opens.
        setPageComplete(validatePageComplete());
    }

    /**
     * Looks up the node's connector for the parameter name with system-read access, then asks the
     * template which data element is bound to that connector on this node.
     */
    private DataElement getDataElement(ParameterRef parameterRef) {
        return getTemplate().getDataElement(getNode().getID(),
                                            getNode().getConnector(parameterRef.getName(), ActivityConstants.AccessType.SYSTEM_READ));
    }

    /**
     * Returns null for a null or empty name instead of parsing it; callers treat null as no
     * absolute bound.
     */
    protected ParameterRef getParameterRef(String parameterName) {
        if (parameterName != null && parameterName.length() != 0) {
            ParameterRef parameterRefsEarliest = SystemDataTools.parseParameterReference(parameterName);
            return parameterRefsEarliest;
        }
        return null;
    }

    private Node getNode() {
        return parentWizard.getNode();
    }

    private Template getTemplate() {
        return parentWizard.getTemplate();
    }

    /**
     * Only INTEGER and DATE data elements are offered, as those are the types this page accepts
     * for a fixed date.
     */
    private void initDataElements() {
        Set<DataElement> usableDataElements = new HashSet<DataElement>();

        Set<DataElement> dataElementsAllTypes = getTemplate().getDataElements();

        for (DataElement element : dataElementsAllTypes) {
            if (element.getDataType() == ProcessConstants.AdeptDataType.INTEGER
                    || element.getDataType() == ProcessConstants.AdeptDataType.DATE) {
                usableDataElements.add(element);
            }
        }

        dataElements = usableDataElements.toArray(new DataElement[0]);
    }

    /**
     * Only absolute bounds have required fields; none and relative always pass. The earliest side
     * is checked first, so its error wins when both are incomplete. For example, an absolute
     * earliest bound with the name "  " trims to "" and fails before the combo is looked at. The
     * null checks cover calls before createControl has built the buttons.
     */
    private boolean validatePageComplete() {
        if (btnEarliestAbsolut != null && btnEarliestAbsolut.getSelection()) {

            if ("".equals(txtEarliestParameter.getText().trim())) {
                setErrorMessage("Parameter name for earliest date must be set!");
                return false;
            } else if (cbEarliestDataElement.getSelectionIndex() == -1) {
                setErrorMessage("A data element must be selected for earliest date!");
                return false;
            }
        }
        if (btnLatestAbsolut != null && btnLatestAbsolut.getSelection()) {
            if ("".equals(txtLatestParameter.getText().trim())) {
                setErrorMessage("Parameter name for latest date must be set!");
                return false;
            } else if (cbLatestDataElement.getSelectionIndex() == -1) {
                setErrorMessage("A data element must be selected for latest date!");
                return false;
            }
        }

        // Clears any earlier error once every selected absolute bound is complete.
        setErrorMessage(null);

        return true;
    }

    /**
     * Maps the combo index back into dataElements; returns null when nothing is selected, whatever
     * type the latest bound has.
     */
    DataElement getSelectedDataElementLatest() {
        int index = cbLatestDataElement.getSelectionIndex();
        if (index > -1) {
            return dataElements[index];
        }
        return null;
    }

    DataElement getSelectedDataElementEarliest() {
        int index = cbEarliestDataElement.getSelectionIndex();
        if (index > -1) {
            return dataElements[index];
        }
        return null;
    }

    /**
     * Trimmed the same way validatePageComplete checks it, so a validated name is never blank.
     */
    public String getEarliestParameterName() {
        return txtEarliestParameter.getText().trim();
    }

    /**
     * Returns the widget's time point whether or not the earliest bound is currently set to
     * relative.
     */
    public TimePoint getEarliestRelativeTimePoint() {
        return spnEarliestDist.getTimePoint();
    }

    public String getLatestParameterName() {
        return txtLatestParameter.getText().trim();
    }

    public TimePoint getLatestRelativeTimePoint() {
        return spnLatestDist.getTimePoint();
    }

    /**
     * Returned untrimmed, exactly as typed in the comment box.
     */
    public String getUpdateProcedureDescription() {
        return textComment.getText();
    }
}
