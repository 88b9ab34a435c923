package de.bellero.adept2.extensions.generatedforms2.view;

import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.util.NullArgumentException;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.databinding.observable.IChangeListener;
import org.eclipse.core.databinding.observable.IDisposeListener;
import org.eclipse.core.databinding.observable.IStaleListener;
import org.eclipse.core.databinding.observable.Realm;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.databinding.observable.value.IValueChangeListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.databinding.swt.ISWTObservableValue;
import org.eclipse.jface.databinding.swt.typed.WidgetProperties;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;

/**
 * Abstract class for parameters that are presented in the generated forms.
 * 
 * @param <T>
 *        The type of the initial value.
 */
public abstract class GraphicalParameter<T> implements ConsistencySWTObservable
{

  /**
   * Simple ConsistencyObservable, which shows an error, if the edited value cannot be parsed as specified.
   * 
   * 
   */
  protected static class ToolTipObservable extends ConsistencyControl<String>
  {

    /**
     * Creates a new observable. {@code consistencyControl} must not be {@code null}.
     * 
     * @param consistencyControl
     *        The control, whose consistency shall be observed.
     */
    public ToolTipObservable(final Control consistencyControl)
    {
      super(consistencyControl, String.class);
    }

    @Override
    public String convert(IStatus status)
    {
      return status.getMessage();
    }

    @Override
    public ISWTObservableValue getSWTObservableValue()
    {
      final ISWTObservableValue[] returnValue = new ISWTObservableValue[1];
      // syncExec blocks until the observable has been created on the display thread, so the array
      // result is set when read.
      this.consistencyControl.getDisplay().syncExec(new Runnable() {
        public void run()
        {
          returnValue[0] = WidgetProperties.tooltipText().observe(ToolTipObservable.this.consistencyControl);
        }
      });
      return returnValue[0];
    }

  }

  /**
   * Simple ConsistencyObservable for the background of the data type. The result will be {@link SWT#COLOR_RED} if the validation of the observed widget
   * fails.
   * 
   * 
   */
  protected static class BackgroundObservable extends ConsistencyControl<Color>
  {

    /**
     * Creates a new observable. {@code consistencyControl} must not be {@code null}.
     * 
     * @param consistencyControl
     *        The control, whose consistency shall be observed.
     */
    public BackgroundObservable(final Control consistencyControl)
    {
      super(consistencyControl, Color.class);
    }

    @Override
    public Color convert(final IStatus status)
    {
      final Color[] returnValue = new Color[1];
      this.consistencyControl.getDisplay().syncExec(new Runnable() {
        public void run()
        {
          // Any severity other than OK, including warnings and infos, gives red. OK restores the
          // parent's background, not the control's own earlier colour.
          returnValue[0] = (status.getSeverity() != IStatus.OK)
              ? BackgroundObservable.this.consistencyControl.getDisplay()
                  .getSystemColor(SWT.COLOR_RED)
              : BackgroundObservable.this.consistencyControl.getParent().getBackground();
        }
      });
      return returnValue[0];
    }

    @Override
    public ISWTObservableValue getSWTObservableValue()
    {
      final ISWTObservableValue[] returnValue = new ISWTObservableValue[1];
      this.consistencyControl.getDisplay().syncExec(new Runnable() {
        public void run()
        {
          returnValue[0] = WidgetProperties.background().observe(BackgroundObservable.this.consistencyControl);
        }
      });
      return returnValue[0];
    }

  }

  /**
   * Observable for the combination of multiple controls. A change of one of them triggers the change listeners of the observable.
   * 
   * 
   */
  protected abstract class CompositeObservableValue implements IObservableValue
  {

    /**
     * The observables that are related to this observable.
     */
    protected final ISWTObservableValue[] observableValues;

    /**
     * Creates the combined observable. Throws a {@link NullArgumentException} if { {@code observableValues} == {@code null} || {@code observableValues}.
     * {@code length} == 0}
     * 
     * @param observableValues
     *        The observables that shall be combined.
     */
    protected CompositeObservableValue(ISWTObservableValue... observableValues)
    {
      // At least one observable is required because getRealm and dispose rely on element 0.
      if (observableValues == null)
      {
        throw new NullArgumentException("The parameter 'observableValues' must not be null!");
      }
      if (observableValues.length <= 0)
      {
        throw new NullArgumentException(
            "At least one parameter for 'observableValues' must be provided!");
      }
      this.observableValues = observableValues;
    }

    public Realm getRealm()
    {
      // The realm of the first observable stands for all combined observables.
      return this.observableValues[0].getRealm();
    }

    public Object getValueType()
    {
      // The value type is the concrete GraphicalParameter subclass, not the type of the edited
      // value.
      return GraphicalParameter.this.getClass();
    }

    public boolean isStale()
    {
      boolean ret = false;
      for (ISWTObservableValue observableValue : this.observableValues)
      {
        // Stale if any part is stale. The || stops calling isStale once one part reports true.
        ret = ret || observableValue.isStale();
      }
      return ret;
    }

    public void dispose()
    {
      for (final ISWTObservableValue observableValue : this.observableValues)
      {
        // Every dispose is run on the display of the first widget. This assumes all combined
        // observables share one display.
        this.observableValues[0].getWidget().getDisplay().syncExec(new Runnable() {
          public void run()
          {
            observableValue.dispose();
          }
        });
      }
    }

    public boolean isDisposed()
    {
      boolean ret = false;
      for (ISWTObservableValue observableValue : this.observableValues)
      {
        ret = ret || observableValue.isDisposed();
      }
      return ret;
    }

    /**
     * The listener is registered on every part. A change of any one part triggers it, and it must
     * be removed through this observable again.
     */
    public void addChangeListener(IChangeListener listener)
    {
      for (ISWTObservableValue observableValue : this.observableValues)
      {
        observableValue.addChangeListener(listener);
      }
    }

    public void removeChangeListener(IChangeListener listener)
    {
      for (ISWTObservableValue observableValue : this.observableValues)
      {
        observableValue.removeChangeListener(listener);
      }
    }

    public void addValueChangeListener(IValueChangeListener listener)
    {
      for (ISWTObservableValue observableValue : this.observableValues)
      {
        observableValue.addValueChangeListener(listener);
      }
    }

    public void removeValueChangeListener(IValueChangeListener listener)
    {
      for (ISWTObservableValue observableValue : this.observableValues)
      {
        observableValue.removeValueChangeListener(listener);
      }
    }

    public void addStaleListener(IStaleListener listener)
    {
      for (ISWTObservableValue observableValue : this.observableValues)
      {
        observableValue.addStaleListener(listener);
      }
    }

    public void removeStaleListener(IStaleListener listener)
    {
      for (ISWTObservableValue observableValue : this.observableValues)
      {
        observableValue.removeStaleListener(listener);
      }
    }

    public void addDisposeListener(IDisposeListener listener)
    {
      for (ISWTObservableValue observableValue : this.observableValues)
      {
        observableValue.addDisposeListener(listener);
      }
    }

    public void removeDisposeListener(IDisposeListener listener)
    {
      for (ISWTObservableValue observableValue : this.observableValues)
      {
        observableValue.removeDisposeListener(listener);
      }
    }

  }

  /**
   * The initial value that was provided for the constructor.
   */
  private final T               initialValue;

  /**
   * The name of the parameter.
   */
  protected Label               name;

  /**
   * The data type of the parameter.
   */
  protected Label               type;

  /**
   * The editor for the value.
   */
  protected Control             valueControl;

  /**
   * A button to set the value to <code>null</code>.
   */
  protected Button              isNull;

  private IObservableValue      valueObservable;

  /**
   * Creates the parameter, which shall be presented in the UI. {@code initialValue} can be changed by the user.
   * 
   * @param initialValue
   *        The initial value of the parameter's editor.
   */
  public GraphicalParameter(final T initialValue)
  {
    this.initialValue = initialValue;
  }

  /**
   * Returns the initial value.
   * 
   * @return The initial value, which was provided for the constructor.
   */
  public final T getInitialValue()
  {
    return this.initialValue;
  }

  /**
   * Creates the UI elements to edit this parameter.
   * 
   * @param parameter
   *        The parameter to present.
   * @param initialValue
   *        The initial value.
   * @param isNull
   *        <code>true</code> if the current value should be presented as {@code null}.
   * @param editable
   *        Indicates if the parameter is editable or not.
   * @param parent
   *        The parent composite, which will be used as the shell of the editor.
   */
  public void createUIElements(ProcessModelParameter parameter, T initialValue, boolean isNull,
      boolean editable, Composite parent)
  {
    if (parameter == null)
    {
      throw new NullArgumentException("The parameter 'parameter' must not be null!");
    }
    // Mandatory parameters get a trailing '*', e.g. "amount" becomes "amount*".
    StringBuilder label = new StringBuilder(parameter.getName());
    if (!parameter.isOptional())
    {
      label.append('*');
    }
    this.name = new Label(parent, SWT.NONE);
    this.name.setText(label.toString());
    this.type = new Label(parent, SWT.NONE);
    this.type.setText(parameter.getDataType().toString());
    this.isNull = new Button(parent, SWT.CHECK);
    this.isNull.setSelection(isNull);
    this.isNull.setEnabled(editable);
    Layout parentLayout = parent.getLayout();
    // GridData is set only under a GridLayout, since other layouts expect their own layout data
    // type.
    if (parentLayout instanceof GridLayout)
    {
      this.isNull.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
    }
    // Created last, so the value control follows name, type and null check box among the parent's
    // children.
    this.valueControl = createValueControl(parent);
  }

  /**
   * Disposes underlying observables. Default implementation does nothing.
   */
  public void dispose()
  {
    // Do nothing by default
  }

  /**
   * Creates the editor for the value within the parent {@code parent}.
   * 
   * @param parent
   *        The parent for the new control.
   * @return The control that can be used to edit the value.
   */
  protected abstract Control createValueControl(Composite parent);

  /**
   * Returns the value control of the graphical parameter.
   * 
   * @return The control, which is used to modify the value of the graphical parameter.
   */
  public final Control getValueControl()
  {
    return this.valueControl;
  }

  /**
   * Changes the availability of the editable parts of this parameter (except the null-button).
   * 
   * @param enabled
   *        If the editable parts shall be enabled.
   */
  protected abstract void enableValueControl(boolean enabled);

  /**
   * Sets the availability of all UI elements used by this parameter. A disabled parameter is not editable, but it is supposed to be still visible.
   * 
   * @param enabled
   *        <code>true</code> iff this parameter shall be enabled, i.e. editable
   */
  public final void setEnabled(boolean enabled)
  {
    // This resets the null check box even if it was created non-editable.
    this.name.setEnabled(enabled);
    this.type.setEnabled(enabled);
    this.isNull.setEnabled(enabled);
    this.valueControl.setEnabled(enabled);
    // Called last so subclasses can further restrict the state set above.
    enableValueControl(enabled);
  }

  /**
   * Creates the observable, which belongs to the value control.
   * 
   * @return An observable for the value control.
   */
  protected abstract IObservableValue createValueObservable();

  public final IObservableValue getValueObservable()
  {
    // Created once on first access and cached. Later calls return the same instance without
    // synchronisation.
    if (this.valueObservable == null)
    {
      this.valueObservable = createValueObservable();
    }
    return this.valueObservable;
  }

  @Override
  public Collection<ConsistencyControl<?>> getConsistencyObservables()
  {
    // New observables are built on every call. type and valueControl must already exist, so this
    // is only valid after createUIElements.
    Set<ConsistencyControl<?>> ret = new HashSet<>(2);
    // Data type background (consistency)
    ret.add(new BackgroundObservable(this.type));
    // Value control tooltip (consistency)
    ret.add(new ToolTipObservable(this.getValueControl()));
    return Collections.unmodifiableCollection(ret);
  }

  public ISWTObservableValue getNullObservable()
  {
    // Null button "selection" (isNull)
    final ISWTObservableValue[] returnValue = new ISWTObservableValue[1];
    // The selection observable is created on the display thread; syncExec waits for it.
    this.isNull.getDisplay().syncExec(new Runnable() {
      public void run()
      {
        returnValue[0] = WidgetProperties.widgetSelection().observe(GraphicalParameter.this.isNull);
      }
    });
    return returnValue[0];
  }
}
