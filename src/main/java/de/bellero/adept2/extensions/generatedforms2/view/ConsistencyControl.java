package de.bellero.adept2.extensions.generatedforms2.view;

import org.eclipse.core.databinding.conversion.IConverter;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.databinding.swt.ISWTObservableValue;
import org.eclipse.swt.widgets.Control;

/**
 * Generic approach to track the state of a form by converting
 * an {@link IStatus} to a property of a control.
 *
 * @param <T> The type of the property to track.
 */
public abstract class ConsistencyControl<T> implements IConverter
{

    // ----------------------------------- INSTANCE MEMBERS -----------------------------------

    /** The control that is observed. */
    protected final Control consistencyControl;

    /** The type of the property to track. */
    protected final Class<T> propertyType;



    // ----------------------------------- INSTANCE METHODS -----------------------------------

    /**
     * Field constructor setting the observed control and property type.
     *
     * @param consistencyControl The control to observe.
     * @param propertyType The property type to track.
     */
    protected ConsistencyControl(Control consistencyControl, Class<T> propertyType)
    {
        this.consistencyControl = consistencyControl;
        this.propertyType = propertyType;
    }


    /**
     * Anything that is not an IStatus, null included, converts to null rather than failing a cast.
     * The method is final, so subclasses only implement the IStatus overload.
     */
    @Override
    public final T convert(Object fromObject)
    {
        T ret = null;
        if (fromObject instanceof IStatus)
            ret = convert((IStatus) fromObject);
        return ret;
    }

    @Override
    public final Class<IStatus> getFromType()
    {
        // Fixed to IStatus, so this converter only accepts validation status values and never the
        // tracked property type.
        return IStatus.class;
    }

    @Override
    public final Class<T> getToType()
    {
        return this.propertyType;
    }

    /**
     * Must correctly handle instances of {@link IStatus}.
     */
    public abstract T convert(IStatus fromObject);

    /**
     * Used to observe changes of the validation state.
     *
     * @return An SWT Observable.
     */
    public abstract ISWTObservableValue getSWTObservableValue();

}
