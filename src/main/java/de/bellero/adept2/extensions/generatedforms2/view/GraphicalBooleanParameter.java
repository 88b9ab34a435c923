package de.bellero.adept2.extensions.generatedforms2.view;

import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.util.NullArgumentException;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.databinding.observable.Realm;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.jface.databinding.swt.ISWTObservableValue;
import org.eclipse.jface.databinding.swt.typed.WidgetProperties;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;

/**
 * Graphical representation of a {@link ParameterType#BOOLEAN}
 * parameter and its corresponding control elements. We require
 * {@link #valueControl value-control} to be a {@link Group}
 * that consists of two {@link Button radio-buttons}. To
 * achieve this look, pass {@link SWT#RADIO} to the button styles
 * of their {@link Button#Button(Composite, int) constructor},
 * and {@link SWT#SHADOW_NONE} to the {@link Group#Group(Composite, int) group}'s.
 *
 * @invariant The control element is always a RadioButtonGroup.
 *            If the parameter is not editable, then, the two
 *            contained radio buttons are disabled.
 * @invariant The input must be either a not null Boolean value
 *            or any other value representing TRUE as the first
 *            and FALSE as the second radio button.
 */
public class GraphicalBooleanParameter extends GraphicalParameter<Boolean>
{

    // ----------------------------------- INSTANCE MEMBERS -----------------------------------

    /** The true and false radio buttons; not required, but helpful. */
    protected Button trueButton, falseButton;


    /** Index of the stored observable value for the selection of the {@link #trueButton}. */
    private static final int TRUE_BUTTON_OBSERVABLE = 0;

    /** Index of the stored observable value for the selection of the {@link #falseButton}. */
    private static final int FALSE_BUTTON_OBSERVABLE = 1;



    // ----------------------------------- INNER CLASSES -----------------------------------

    /**
     * Observable value combining the selections of the true
     * and the false radio button. Sets the selection of both
     * buttons every time the value is set.
     */
    private class BooleanObservableValue extends CompositeObservableValue
    {

        // ----------------------------------- ABSTRACT OBSERVABLE -----------------------------------

        /**
         * Constructor to create a new BooleanObservableValue.
         *
         * @param trueButtonObservable This radio button is selected
         *            when the parameter value is true.
         * @param falseButtonObservable This radio button is selected
         *            when the parameter value is false.
         */
        protected BooleanObservableValue(ISWTObservableValue trueButtonObservable, ISWTObservableValue falseButtonObservable)
        {
            // Java requires the super call first, so the composite already holds both observables
            // when these null checks run.
            super(trueButtonObservable, falseButtonObservable);

            if (trueButtonObservable == null)
                throw new NullArgumentException("The parameter 'trueButtonObservable' must not be null!");

            if (falseButtonObservable == null)
                throw new NullArgumentException("The parameter 'falseButtonObservable' must not be null!");
        }


        @Override
        public Realm getRealm()
        {
            // Both observables are created in one syncExec on the same display, so the true
            // button's realm stands for both.
            return this.observableValues[TRUE_BUTTON_OBSERVABLE].getRealm();
        }


        @Override
        public Object getValue()
        {
            // The one-element array lets the Runnable pass its result back. syncExec blocks until
            // the Runnable has run on the UI thread, so the array is filled when it is read.
            final Object[] returnValue = new Object[1];

            GraphicalBooleanParameter.this.valueControl.getDisplay().syncExec(new Runnable() {

                @Override
                public void run()
                {
                    // Only the true button is read. Its selection is the parameter value, and a
                    // form with neither button selected reads as false.
                    returnValue[0] = BooleanObservableValue.this.observableValues[TRUE_BUTTON_OBSERVABLE].getValue();
                }
            });

            return returnValue[0];
        }

        @Override
        public Object getValueType()
        {
            return Boolean.class;
        }


        @Override
        public void setValue(Object value)
        {
            // Null deselects both buttons, so neither choice shows. This matches the constructor
            // rule that null counts as not true.
            if (value == null)
            {
                for (ISWTObservableValue observableValue : this.observableValues)
                {
                    GraphicalBooleanParameter.this.valueControl.getDisplay().syncExec(new Runnable() {

                        @Override
                        public void run()
                        {
                            observableValue.setValue(Boolean.FALSE);
                        }
                    });
                }
            }
            else if (value instanceof Boolean)
            {
                // A value that is neither null nor a Boolean is ignored and leaves the selection
                // unchanged.
                final Boolean booleanValue = (Boolean) value;

                GraphicalBooleanParameter.this.valueControl.getDisplay().syncExec(new Runnable() {

                    @Override
                    public void run()
                    {
                        BooleanObservableValue.this.observableValues[TRUE_BUTTON_OBSERVABLE].setValue(booleanValue);
                        // Both buttons are set explicitly because selecting a radio button in code
                        // does not deselect its sibling.
                        BooleanObservableValue.this.observableValues[FALSE_BUTTON_OBSERVABLE].setValue(!booleanValue.booleanValue());
                    }
                });
            }
        }

    }



    // ----------------------------------- INSTANCE METHODS -----------------------------------

    /**
     * Constructor taking the initial value of the parameter.
     * A Boolean parameter may not be null. Null is, in this
     * context, interpreted, as not being true.
     *
     * @param initialValue The boolean value to represent.
     */
    public GraphicalBooleanParameter(Boolean initialValue)
    {
        super(initialValue);
    }



    @Override
    public void createUIElements(ProcessModelParameter parameter, Boolean initialValue, boolean isNull, boolean editable, Composite parent)
    {
        super.createUIElements(parameter, initialValue, isNull, editable, parent);

        // enable or disable displayed parameter according to whether it is editable
        this.trueButton.setEnabled(editable);
        this.falseButton.setEnabled(editable);

        // A null initial value leaves both buttons unselected.
        if (initialValue != null)
        {
            this.trueButton.setSelection(initialValue);
            this.falseButton.setSelection(!initialValue);
        }
    }


    @Override
    protected Control createValueControl(Composite parent)
    {
        // The group gives both radio buttons the same parent, which SWT uses for radio
        // exclusivity. FillLayout lays them out in a row.
        Group ret = new Group(parent, SWT.SHADOW_NONE);
        ret.setLayout(new FillLayout());

        // Creation order is display order: true first, false second, as the class invariant
        // requires.
        this.trueButton = new Button(ret, SWT.RADIO);
        this.trueButton.setText("True");

        this.falseButton = new Button(ret, SWT.RADIO);
        this.falseButton.setText("False");

        return ret;
    }


    @Override
    protected void enableValueControl(boolean enabled)
    {
        this.trueButton.setEnabled(enabled);
        this.falseButton.setEnabled(enabled);
    }


    @SuppressWarnings("unchecked")
    @Override
    public IObservableValue createValueObservable()
    {
        // Slots 0 and 1 match TRUE_BUTTON_OBSERVABLE and FALSE_BUTTON_OBSERVABLE. The observables
        // are created on the display thread because SWT widgets may only be touched there.
        final ISWTObservableValue[] returnValue = new ISWTObservableValue[2];

        this.valueControl.getDisplay().syncExec(new Runnable() {

            @Override
            public void run()
            {
                returnValue[0] = WidgetProperties.widgetSelection().observe(GraphicalBooleanParameter.this.trueButton);
                returnValue[1] = WidgetProperties.widgetSelection().observe(GraphicalBooleanParameter.this.falseButton);
            }
        });

        return new BooleanObservableValue(returnValue[0], returnValue[1]);
    }


    @Override
    public Collection<ConsistencyControl<?>> getConsistencyObservables()
    {
        // Adds a tool-tip tracker per button to the inherited set. The set drops duplicates, and
        // callers get a read-only view.
        Set<ConsistencyControl<?>> ret = new HashSet<>(super.getConsistencyObservables());
        ret.add(new ToolTipObservable(this.trueButton));
        ret.add(new ToolTipObservable(this.falseButton));
        return Collections.unmodifiableCollection(ret);
    }

}
