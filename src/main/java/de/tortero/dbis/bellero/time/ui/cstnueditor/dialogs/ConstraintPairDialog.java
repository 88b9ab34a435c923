/*
 * Modal dialog for building or changing a pair of labeled edges between two time points: a forward
 * edge from the first point to the second and a backward edge in the opposite direction. A caller
 * calls one of the init methods, then create, then open. After open returns, getConstraintPair
 * yields the pair built in okPressed, or null if the user cancelled. The Edit, Set Requirement and
 * Set Contingent buttons open sub-dialogs whose results replace the forward and/or backward edge.
 * After each change, the read-only text fields are refreshed and checkValid runs again, which
 * enables OK only while at least one direction is set.
 */
package de.tortero.dbis.bellero.time.ui.cstnueditor.dialogs;

import de.bellero.adept2.model.timemodel.tcn.LabeledEdge;
import de.bellero.adept2.model.timemodel.tcn.LabeledTimePoint;
import de.bellero.adept2.model.timemodel.tcn.LabeledValueSet;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.AbstractTCN;
import de.tortero.dbis.bellero.time.ui.cstnueditor.editors.SingleArrowCSTNUContentProvider.ConstraintPair;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog to edit two edges in the TCN.
 * 
 * 
 */
public class ConstraintPairDialog extends TitleAreaDialog
{
    /**
     * Serves as both input and output: it holds the pair given to init until create copies it out
     * and clears it, then receives the result in okPressed.
     */
    private ConstraintPair edge;

    /**
     * Only passed on to the sub-dialogs; this dialog does not read it.
     */
    private AbstractTCN<LabeledTimePoint, LabeledValueSet, LabeledEdge> tcn;

    /**
     * Start point of the forward edge and end point of the backward edge.
     */
    private LabeledTimePoint from;

    /**
     * End point of the forward edge and start point of the backward edge.
     */
    private LabeledTimePoint to;

    private Text textForward;

    private Text textBackward;

    /**
     * Current forward edge; null means this direction is not set.
     */
    private LabeledEdge forwardEdge;

    /**
     * Current backward edge; null means this direction is not set.
     */
    private LabeledEdge backwardEdge;

    /**
     * Renders the combined pair shown in edgeText.
     */
    private LabelProvider labelProvider;

    private Text edgeText;


    /**
     * The label provider is kept for rendering the overall constraint; init must still be called
     * before create.
     */
    public ConstraintPairDialog(Shell parentShell, LabelProvider labelProvider)
    {
        super(parentShell);
        this.labelProvider = labelProvider;
    }


    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.dialogs.Dialog#create()
     */
    @Override
    public void create()
    {
        // super.create builds the widgets through createDialogArea, so the text fields exist
        // before updateTextFields runs. The title that follows uses from and to, so init must
        // already have been called, or the title shows null.
        super.create();

        // Set the title
        setTitle("Create a new edge pair from " + this.from + " to " + this.to);

        if (this.edge != null)
        {
            this.forwardEdge = this.edge.getForward();
            this.backwardEdge = this.edge.getBackward();
            updateTextFields();

            // Cleared so that a cancelled dialog leaves getConstraintPair returning null instead
            // of the pair it was given.
            this.edge = null;
        }

        // For a new pair both edges are null, so the dialog opens with an error message and a
        // disabled OK button.
        checkValid();
    }


    /**
     * Updates the text fields.
     */
    private void updateTextFields()
    {
        // A missing edge shows as an empty field instead of the text "null".
        this.textForward.setText(this.forwardEdge != null ? this.forwardEdge.toString() : "");
        this.textBackward.setText(this.backwardEdge != null ? this.backwardEdge.toString() : "");

        // The label provider is only called when at least one edge is set, but the pair it
        // receives may still have one null side.
        if (this.forwardEdge == null && this.backwardEdge == null)
            this.edgeText.setText("");
        else
            this.edgeText.setText(this.labelProvider
                    .getText(new ConstraintPair(this.forwardEdge, this.backwardEdge)));
    }


    /**
     * Used for a new pair; it sets only the endpoints, and both edges start as null.
     */
    public void init(AbstractTCN<LabeledTimePoint, LabeledValueSet, LabeledEdge> tcn, LabeledTimePoint from,
            LabeledTimePoint to)
    {
        this.tcn = tcn;
        this.from = from;
        this.to = to;
    }


    /**
     * Used to edit an existing pair; the endpoints are taken from the pair's source and target
     * nodes.
     */
    public void init(AbstractTCN<LabeledTimePoint, LabeledValueSet, LabeledEdge> tcn,
            ConstraintPair constraintPair)
    {
        this.tcn = tcn;
        this.edge = constraintPair;
        this.from = constraintPair.getSourceNode();
        this.to = constraintPair.getTargetNode();
    }


    @Override
    protected Control createDialogArea(Composite parent)
    {
        Composite dialogArea = (Composite) super.createDialogArea(parent);

        Composite composite = new Composite(dialogArea, SWT.NONE);
        // Three columns per row: caption, read-only text and button. The separator spans all
        // three.
        composite.setLayout(new GridLayout(3, false));
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

        Label lblForward = new Label(composite, SWT.NONE);
        lblForward.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
        lblForward.setText("Forward:");

        // Multi-line so that an edge's toString can span several lines within the 60-pixel height
        // hint.
        this.textForward = new Text(composite, SWT.BORDER | SWT.READ_ONLY | SWT.MULTI);
        GridData gd_textForward = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
        gd_textForward.heightHint = 60;
        this.textForward.setLayoutData(gd_textForward);

        Button btnEditForward = new Button(composite, SWT.NONE);
        GridData gd_btnEditForward = new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1);
        gd_btnEditForward.widthHint = 60;
        gd_btnEditForward.minimumWidth = 60;
        btnEditForward.setLayoutData(gd_btnEditForward);
        btnEditForward.setText("Edit");

        Label lblBackward = new Label(composite, SWT.NONE);
        lblBackward.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
        lblBackward.setText("Backward:");

        this.textBackward = new Text(composite, SWT.BORDER | SWT.READ_ONLY | SWT.MULTI);
        GridData gd_textBackward = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
        gd_textBackward.heightHint = 60;
        this.textBackward.setLayoutData(gd_textBackward);

        Button btnEditBackward = new Button(composite, SWT.NONE);
        GridData gd_btnEditBackward = new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1);
        gd_btnEditBackward.minimumWidth = 60;
        gd_btnEditBackward.widthHint = 60;
        btnEditBackward.setLayoutData(gd_btnEditBackward);
        btnEditBackward.setText("Edit");

        Label label = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
        label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 3, 1));

        Label lblOverallConstaint = new Label(composite, SWT.WRAP);
        GridData gd_lblOverallConstaint = new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1);
        gd_lblOverallConstaint.widthHint = 60;
        lblOverallConstaint.setLayoutData(gd_lblOverallConstaint);
        lblOverallConstaint.setText("Overall Constaint:");

        this.edgeText = new Text(composite, SWT.V_SCROLL | SWT.MULTI | SWT.READ_ONLY | SWT.WRAP);
        GridData gd_text = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
        gd_text.heightHint = 40;
        gd_text.minimumHeight = 40;
        this.edgeText.setLayoutData(gd_text);

        // Third-column holder stacking the Set Requirement and Set Contingent buttons; zero
        // margins keep it aligned with the Edit buttons above.
        Composite composite_1 = new Composite(composite, SWT.NONE);
        composite_1.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
        GridLayout gl_composite_1 = new GridLayout(1, false);
        gl_composite_1.marginWidth = 0;
        gl_composite_1.marginHeight = 0;
        composite_1.setLayout(gl_composite_1);

        Button btnSetRequirement = new Button(composite_1, SWT.NONE);
        btnSetRequirement.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                RequirementConstraintDialog dialog =
                        new RequirementConstraintDialog(ConstraintPairDialog.this.getShell());

                // If a forward edge exists, the sub-dialog starts from both current edges, and the
                // backward edge may still be null. Otherwise it receives only the endpoints.
                if (ConstraintPairDialog.this.forwardEdge != null)
                    dialog.init(ConstraintPairDialog.this.tcn, ConstraintPairDialog.this.forwardEdge,
                            ConstraintPairDialog.this.backwardEdge);
                else
                    dialog.init(ConstraintPairDialog.this.tcn, ConstraintPairDialog.this.from, ConstraintPairDialog.this.to);
                dialog.create();

                if (dialog.open() == Dialog.OK)
                {
                    // Index 1 becomes the forward edge and index 0 the backward edge. The
                    // contingent handler below uses the same order, and both overwrite both edges.
                    LabeledEdge[] newEdge = dialog.getLabeledEdges();

                    // set the new edges and update the text fields
                    ConstraintPairDialog.this.forwardEdge = newEdge[1];
                    ConstraintPairDialog.this.backwardEdge = newEdge[0];
                    updateTextFields();
                    checkValid();
                    // Moves focus to the backward Edit button after the pair has been replaced.
                    btnEditBackward.setFocus();
                }
            }
        });

        btnSetRequirement.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));
        btnSetRequirement.setText("Set Requirement");

        Button btnSetContingent = new Button(composite_1, SWT.NONE);
        btnSetContingent.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                // Same flow as Set Requirement, but it opens the contingent constraint sub-dialog.
                ContingentConstraintDialog dialog =
                        new ContingentConstraintDialog(ConstraintPairDialog.this.getShell());

                if (ConstraintPairDialog.this.forwardEdge != null)
                    dialog.init(ConstraintPairDialog.this.tcn, ConstraintPairDialog.this.forwardEdge,
                            ConstraintPairDialog.this.backwardEdge);
                else
                    dialog.init(ConstraintPairDialog.this.tcn, ConstraintPairDialog.this.from, ConstraintPairDialog.this.to);
                dialog.create();

                if (dialog.open() == Dialog.OK)
                {
                    LabeledEdge[] newEdge = dialog.getLabeledEdges();

                    // set the new edges and update the text fields
                    ConstraintPairDialog.this.forwardEdge = newEdge[1];
                    ConstraintPairDialog.this.backwardEdge = newEdge[0];
                    updateTextFields();
                    checkValid();
                    btnEditBackward.setFocus();
                }
            }
        });
        btnSetContingent.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        btnSetContingent.setText("Set Contingent");

        btnEditForward.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                LabeledEdgeDialog dialog = new LabeledEdgeDialog(ConstraintPairDialog.this.getShell());

                // Edits the existing forward edge, or starts a new edge from the from point to the
                // to point.
                if (ConstraintPairDialog.this.forwardEdge != null)
                    dialog.init(ConstraintPairDialog.this.tcn, ConstraintPairDialog.this.forwardEdge);
                else
                    dialog.init(ConstraintPairDialog.this.tcn, ConstraintPairDialog.this.from, ConstraintPairDialog.this.to);
                dialog.create();

                if (dialog.open() == Dialog.OK)
                {
                    LabeledEdge newEdge = dialog.getLabeledEdge();

                    // set the new edge and update the text fields
                    ConstraintPairDialog.this.forwardEdge = newEdge;
                    updateTextFields();
                    checkValid();
                    btnEditBackward.setFocus();
                }
            }
        });

        btnEditBackward.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                LabeledEdgeDialog dialog = new LabeledEdgeDialog(ConstraintPairDialog.this.getShell());

                // The endpoints are passed in reverse order, so a newly created backward edge runs
                // from the to point back to the from point.
                if (ConstraintPairDialog.this.backwardEdge != null)
                    dialog.init(ConstraintPairDialog.this.tcn, ConstraintPairDialog.this.backwardEdge);
                else
                    dialog.init(ConstraintPairDialog.this.tcn, ConstraintPairDialog.this.to, ConstraintPairDialog.this.from);
                dialog.create();

                if (dialog.open() == Dialog.OK)
                {
                    LabeledEdge newEdge = dialog.getLabeledEdge();

                    // set the new edge and update the text fields
                    ConstraintPairDialog.this.backwardEdge = newEdge;
                    updateTextFields();
                    checkValid();
                    // After the backward edge, which is the last field, focus moves to OK.
                    getButton(OK).setFocus();
                }
            }
        });

        // Initial focus goes to the forward Edit button, the first step of the usual flow.
        btnEditForward.setFocus();

        return dialogArea;
    }


    /**
     * Checks that at least one edge is not empty.
     */
    protected void checkValid()
    {
        // Re-run after every edge change; setErrorMessage also sets the enabled state of OK.
        if (this.forwardEdge == null && this.backwardEdge == null)
            setErrorMessage("At least one direction must be set!");
        else
            setErrorMessage(null);
    }


    @Override
    public void setErrorMessage(String errorMessage)
    {
        // getButton returns null before the button bar exists, for example when create calls
        // checkValid before the buttons are built, so the enabled state is only set once OK is
        // present.
        Button button = getButton(IDialogConstants.OK_ID);
        if (button != null)
            button.setEnabled(errorMessage == null);

        super.setErrorMessage(errorMessage);
    }


    @Override
    protected void okPressed()
    {
        // The result is stored before super.okPressed closes the dialog, so it can be read after
        // open returns OK.
        this.edge = createConstraintPair();
        super.okPressed();
    }


    /**
     * @return A new constraint pair of the current forward and backward edge.
     */
    public ConstraintPair createConstraintPair()
    {
        // One side may be null; while OK is enabled, checkValid keeps at least one side non-null.
        ConstraintPair pair = new ConstraintPair(this.forwardEdge, this.backwardEdge);

        return pair;
    }


    /**
     * @return The edge pair. <code>null</code>, if the user has not created one.
     */
    public ConstraintPair getConstraintPair()
    {
        // Also null after create if the user cancelled, because create clears the input pair.
        return this.edge;
    }

}
