/*
 * Main wizard page where the user picks a time model type and reviews seven timing values. The
 * values are grouped under control flow and structure nodes, and each is edited in a
 * TimeDistanceControl. createControl builds the widgets and then calls initDefault, which
 * preselects the type and fills every field from the TimeModelPreferences singleton. The "Use
 * Default" checkbox only switches whether the fields can be edited; their current values are
 * always reported. The wizard reads getTimeModelType to choose a factory and getConfiguration to
 * pass each value to it in milliseconds.
 */
package de.tortero.dbis.bellero.time.ui.cstnueditor.wizards;

import de.bellero.adept2.ui.processvisualisation.preferences.TimeModelPreferences;
import de.bellero.adept2.ui.processvisualisation.preferences.TimeModelPreferences.TimeModelType;

import java.util.Arrays;

import org.apache.commons.configuration.Configuration;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

/**
 * <p>
 * The main wizard page of the Advanced Transformation Wizard.
 * </p>
 * 
 */
public class AdvancedTransformationWizardPage extends WizardPage implements ITimeModelTransformationWizardPage
{

    /**
     * Holds each TimeModelType's toString text, in the order of values(); getTimeModelType maps
     * the chosen text back to the enum.
     */
    private Combo combo;
    /**
     * Edits the control-flow time lags; the structure fields below edit time lags and durations
     * for structure nodes, plus the maximum duration for XOR splits.
     */
    private TimeDistanceControl controlMinTimeLag;
    private TimeDistanceControl controlMaxTimeLag;
    private TimeDistanceControl structureMinTimeLag;
    private TimeDistanceControl structureMaxTimeLag;
    private TimeDistanceControl structureMinDuration;
    private TimeDistanceControl structureMaxDuration;
    private TimeDistanceControl structureXORMaxDuration;

    /**
     * Create the wizard page.
     */
    protected AdvancedTransformationWizardPage()
    {
        super("Advanced Transformation");
        setTitle("Time Model");
        setMessage("Select the Time Model");
    }

    /**
     * Create contents of the wizard page.
     * 
     * @param parent
     */
    public void createControl(Composite parent)
    {
        Composite container = new Composite(parent, SWT.NULL);

        setControl(container);
        // Two columns: each row is a label on the left and its control on the right.
        container.setLayout(new GridLayout(2, false));

        Label lblTimeModel = new Label(container, SWT.NONE);
        {
            GridData gd_lblTimeModel = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
            lblTimeModel.setLayoutData(gd_lblTimeModel);
        }
        lblTimeModel.setText("Time Model");

        combo = new Combo(container, SWT.READ_ONLY);
        {
            // The array is sized to values().length and filled in declaration order.
            // getTimeModelType later feeds this text to valueOf, so each toString must equal its
            // constant's name.
            String timeModels[] = new String[TimeModelType.values().length];
            int i = 0;
            for (TimeModelType type : TimeModelType.values())
            {
                timeModels[i++] = type.toString();
            }
            combo.setItems(timeModels);
        }
        combo.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                // Finish is possible only while an entry is selected; index -1 means none.
                setPageComplete(combo.getSelectionIndex() != -1);
            }
        });
        combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        
        // empty cells to fill the grid row
        new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);
        final Button btnUseDefault = new Button(container, SWT.CHECK);
        btnUseDefault.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                setUseDefault(btnUseDefault.getSelection());
            }
        });
        // In SWT, a programmatic setSelection does not fire the listener, so the fields start
        // disabled only through initDefault's setUseDefault(true) call.
        btnUseDefault.setSelection(true);

        // Spans both columns so the checkbox gets a whole row to itself.
        btnUseDefault.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
        btnUseDefault.setText("Use Default");

        {
            Group grpControlFlow = new Group(container, SWT.NONE);
            grpControlFlow.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
            grpControlFlow.setText("Control Flow");
            grpControlFlow.setLayout(new GridLayout(2, false));

            Label lblMinTimeLag = new Label(grpControlFlow, SWT.NONE);
            GridData gd_lblMinTimeLag = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
            // Each group has its own grid, so the fixed 120-pixel width keeps the label columns of
            // both groups aligned.
            gd_lblMinTimeLag.widthHint = 120;
            lblMinTimeLag.setLayoutData(gd_lblMinTimeLag);
            lblMinTimeLag.setText("Min time lag:");

            // The control sets its own GridData, filling and grabbing width, so it takes the
            // second column of this row.
            controlMinTimeLag = new TimeDistanceControl(grpControlFlow, SWT.NONE);
            Label lblMaxTimeLag = new Label(grpControlFlow, SWT.NONE);
            GridData gd_lblMaxTimeLag = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
            gd_lblMaxTimeLag.widthHint = 120;
            lblMaxTimeLag.setLayoutData(gd_lblMaxTimeLag);
            lblMaxTimeLag.setText("Max time Lag");

            controlMaxTimeLag = new TimeDistanceControl(grpControlFlow, SWT.NONE);

        }
        {
            Group grpStructureNodes = new Group(container, SWT.NONE);
            grpStructureNodes.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
            grpStructureNodes.setText("Structure Nodes");
            grpStructureNodes.setLayout(new GridLayout(2, false));

            Label lblMinTimeLag_1 = new Label(grpStructureNodes, SWT.NONE);
            GridData gd_lblMinTimeLag_1 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
            gd_lblMinTimeLag_1.widthHint = 120;
            lblMinTimeLag_1.setLayoutData(gd_lblMinTimeLag_1);
            lblMinTimeLag_1.setText("Min time lag:");

            structureMinTimeLag = new TimeDistanceControl(grpStructureNodes, SWT.NONE);

            Label lblMaxTimeLag_1 = new Label(grpStructureNodes, SWT.NONE);
            GridData gd_lblMaxTimeLag_1 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
            gd_lblMaxTimeLag_1.widthHint = 120;
            lblMaxTimeLag_1.setLayoutData(gd_lblMaxTimeLag_1);
            lblMaxTimeLag_1.setText("Max time lag:");
            structureMaxTimeLag = new TimeDistanceControl(grpStructureNodes, SWT.NONE);

            Label lblMinDuration_1 = new Label(grpStructureNodes, SWT.NONE);
            GridData gd_lblMinDuration = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
            gd_lblMinDuration.widthHint = 120;
            lblMinDuration_1.setLayoutData(gd_lblMinDuration);
            lblMinDuration_1.setText("Min duration:");

            structureMinDuration = new TimeDistanceControl(grpStructureNodes, SWT.NONE);

            Label lblMaxDuration_1 = new Label(grpStructureNodes, SWT.NONE);
            GridData gd_lblMaxDuration = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
            gd_lblMaxDuration.widthHint = 120;
            lblMaxDuration_1.setLayoutData(gd_lblMaxDuration);
            lblMaxDuration_1.setText("Max duration:");

            structureMaxDuration = new TimeDistanceControl(grpStructureNodes, SWT.NONE);

            Label lblXorMaxDuration = new Label(grpStructureNodes, SWT.NONE);
            GridData gd_lblXorMaxDuration = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
            gd_lblXorMaxDuration.widthHint = 120;
            lblXorMaxDuration.setLayoutData(gd_lblXorMaxDuration);
            lblXorMaxDuration.setText("XOR max duration:");

            structureXORMaxDuration = new TimeDistanceControl(grpStructureNodes, SWT.NONE);

        }
        // Must run last, because it writes into the combo and every time field created above.
        initDefault();
    }

    /**
     * Enables the fields when useDefault is false. It does not reload the preference values, so
     * values typed while the box was unchecked stay in place.
     */
    protected void setUseDefault(boolean useDefault)
    {
        controlMinTimeLag.setEnabled(!useDefault);
        controlMaxTimeLag.setEnabled(!useDefault);
        structureMinTimeLag.setEnabled(!useDefault);
        structureMaxTimeLag.setEnabled(!useDefault);
        structureMinDuration.setEnabled(!useDefault);
        structureMaxDuration.setEnabled(!useDefault);
        structureXORMaxDuration.setEnabled(!useDefault);
    }

    private void initDefault()
    {
        TimeModelPreferences preferences = TimeModelPreferences.getInstance();
        TimeModelType timeModelType = preferences.getTimeModelType();
        // The preferred type is located by its text among the combo items. If the text is missing,
        // index is -1 and select leaves the combo with no selection.
        int index = Arrays.asList(combo.getItems()).indexOf(timeModelType.toString());
        combo.select(index);

        // Each field starts from the matching preference value, so with "Use Default" checked the
        // page reports the preference values.
        controlMinTimeLag.setTimeDistance(preferences.getControlFlowMinTimeLag());
        controlMaxTimeLag.setTimeDistance(preferences.getControlFlowMaxTimeLag());

        structureMinTimeLag.setTimeDistance(preferences.getStructureNodeMinTimeLag());
        structureMaxTimeLag.setTimeDistance(preferences.getStructureNodeMaxTimeLag());
        
        structureMinDuration.setTimeDistance(preferences.getStructureNodeMinDuration());
        structureMaxDuration.setTimeDistance(preferences.getStructureNodeMaxDuration());
        structureXORMaxDuration.setTimeDistance(preferences.getXORSplitMaxDuration());
        // Matches the checkbox, which starts checked, by disabling every time field.
        setUseDefault(true);
    }

    public TimeModelType getTimeModelType()
    {
        // Uses the current selection index; initDefault or the user must have selected an entry
        // first.
        return TimeModelType.valueOf(combo.getItem(combo.getSelectionIndex()));
    }

    @Override
    public void getConfiguration(Configuration configuration)
    {
        // setProperty replaces any earlier value for the key. The value is the whole distance in
        // milliseconds, as given by TimeDistance.toMilliseconds; an infinite distance is turned
        // into a number by that method as well.
        configuration.setProperty("TCNTransformation.ControlFlowMinTimeLag", controlMinTimeLag.getTimeDistance().toMilliseconds());
        configuration.setProperty("TCNTransformation.ControlFlowMaxTimeLag", controlMaxTimeLag.getTimeDistance().toMilliseconds());
        configuration.setProperty("TCNTransformation.StructureNodeMinTimeLag", structureMinTimeLag.getTimeDistance().toMilliseconds());
        configuration.setProperty("TCNTransformation.StructureNodeMaxTimeLag", structureMaxTimeLag.getTimeDistance().toMilliseconds());
        configuration.setProperty("TCNTransformation.StructureNodeMinDuration", structureMinDuration.getTimeDistance().toMilliseconds());
        configuration.setProperty("TCNTransformation.StructureNodeMaxDuration", structureMaxDuration.getTimeDistance().toMilliseconds());
        configuration.setProperty("TCNTransformation.XORSplitMaxDuration", structureXORMaxDuration.getTimeDistance().toMilliseconds());

    }
}
