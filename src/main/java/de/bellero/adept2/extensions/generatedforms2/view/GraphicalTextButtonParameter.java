/*
 * Adds a small "^" button beside the inherited single-line text field and couples both to a button
 * handler that is also a writable value. createValueControl wraps the text field in a margin-free,
 * non-wrapping row composite. createUIElements then adds the button to that composite and calls
 * setButtonInteraction, which registers the handler, enables the controls and binds the text
 * widget to the handler's value. Handlers that also implement a String converter make the text
 * editable and feed typed text into the value; other handlers only have their value shown in the
 * text field. When a handler is present, the observable handed out for the parameter is the
 * handler itself.
 */
package de.bellero.adept2.extensions.generatedforms2.view;

import de.bellero.adept2.model.processmodel.ProcessModelParameter;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.databinding.UpdateValueStrategy;
import org.eclipse.core.databinding.conversion.IConverter;
import org.eclipse.core.databinding.observable.IChangeListener;
import org.eclipse.core.databinding.observable.IDisposeListener;
import org.eclipse.core.databinding.observable.IStaleListener;
import org.eclipse.core.databinding.observable.Realm;
import org.eclipse.core.databinding.observable.value.IValueChangeListener;
import org.eclipse.core.databinding.observable.value.WritableValue;
import org.eclipse.jface.databinding.swt.ISWTObservableValue;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Widget;

/**
 * A "graphical parameter" that allows to enter a value by a text or a button
 */
public abstract class GraphicalTextButtonParameter<T> extends
		GraphicalTextParameter {
	/**
	 * Base for button handlers: it holds the picked value as a WritableValue of the given type and
	 * receives the button's selection events, and subclasses supply widgetSelected.
	 */
	public static abstract class ButtonObservable<T> extends
			WritableValue implements SelectionListener {
		protected final Class<T> type;

		protected ButtonObservable(Class<T> type, T initialValue) {
			super(initialValue, type);
			this.type = type;
		}

		@Override
		public void widgetDefaultSelected(SelectionEvent se) {
			// not used
		}

		@Override
		public Class<T> getValueType() {
			return type;
		}
	}

	/**
	 * Handler whose value may also be typed: used as the converter in setButtonInteraction, it
	 * turns the text field's String into T, and its presence keeps the text field enabled.
	 */
	public static abstract class TextEnabledButtonObservable<T> extends
			ButtonObservable<T> implements IConverter {
		protected TextEnabledButtonObservable(Class<T> type, T initialValue) {
			super(type, initialValue);
		}

		@Override
		public abstract T convert(Object fromObject);

		@Override
		public Class<String> getFromType() {
			return String.class;
		}

		@Override
		public Class<T> getToType() {
			return getValueType();
		}
	}

	protected Button button;

	protected final static int buttonWidth = 20;

	/**
	 * Null means no button interaction: the button stays disabled, any call to enableValueControl
	 * disables the text field too, and createValueObservable falls back to the text observable.
	 */
	public final ButtonObservable<T> buttonInteractionValue;

	/**
	 * True only when the handler is a TextEnabledButtonObservable; setButtonInteraction sets it
	 * and enableValueControl reads it to decide whether the text field may be enabled.
	 */
	protected boolean textEnabledButtonValue;

	public GraphicalTextButtonParameter(String initialStringValue,
			ButtonObservable<T> interactionHandler) {
		super(initialStringValue);
		buttonInteractionValue = interactionHandler;
	}

	@Override
	public void createUIElements(ProcessModelParameter parameter,
			String initialValue, boolean isNull, boolean editable,
			Composite parent) {
		super.createUIElements(parameter, initialValue, isNull, editable,
				parent);

		// valueControl is expected to be the row composite built by createValueControl, so the
		// button sits to the right of the text field in the same row.
		button = new Button((Composite) valueControl, SWT.NONE);
		// Width hint of buttonWidth (20) together with the text field's current height, so the
		// button lines up with the field in the row.
		button.setLayoutData(new RowData(button.computeSize(buttonWidth,
				textValue.getSize().y)));
		button.setText("^");
		// The button stays disabled until setButtonInteraction finds a handler; it must exist
		// before that call because enableValueControl touches it.
		button.setEnabled(false);

		setButtonInteraction();
	}

	protected void setButtonInteraction() {
		if (buttonInteractionValue != null) {
			textEnabledButtonValue = buttonInteractionValue instanceof TextEnabledButtonObservable;

			button.addSelectionListener(buttonInteractionValue);

			enableValueControl(true);

			DataBindingContext context = new DataBindingContext();

			UpdateValueStrategy fromText;

			if (textEnabledButtonValue) {
				fromText = new UpdateValueStrategy();
				fromText.setConverter((TextEnabledButtonObservable<?>) buttonInteractionValue);

			} else {
				fromText = new UpdateValueStrategy(UpdateValueStrategy.POLICY_NEVER);
			}

			// super.createValueObservable is needed here because this class's override would
			// return the handler wrapper and bind the handler to itself. The text widget is the
			// target and the handler the model. Text edits reach the handler only through the
			// converter of a text-enabled handler; otherwise POLICY_NEVER blocks that direction.
			// The null model-to-target strategy means the default one, so values the button sets
			// are written into the text field.
			context.bindValue(super.createValueObservable(),
					buttonInteractionValue, fromText, null);
		} else {
			textEnabledButtonValue = false;
		}
	}

	@Override
	protected Composite createValueControl(Composite parent) {
		Composite ret = new Composite(parent, SWT.NONE);
		RowLayout row = new RowLayout();
		row.marginBottom = 0;
		row.marginLeft = 0;
		row.marginTop = 0;
		row.marginRight = 0;
		row.wrap = false;
		row.fill = true;

		ret.setLayout(row);

		super.createValueControl(ret);

		return ret;
	}

	@Override
	protected void enableValueControl(boolean enabled) {
		// The button needs a handler, and the text field needs a text-enabled handler; e.g. a
		// handler without a converter gives an enabled button and a disabled text field.
		button.setEnabled(buttonInteractionValue != null && enabled);
		super.enableValueControl(textEnabledButtonValue && enabled);
	}

	@Override
	public ISWTObservableValue createValueObservable() {
		ISWTObservableValue ret;
		
		if (buttonInteractionValue != null) {
			// Adapter presenting the handler as an SWT observable of the button: every call is
			// forwarded to buttonInteractionValue, and only getWidget answers with the button.
			ret = new ISWTObservableValue() {

				@Override
				public Widget getWidget() {
					return GraphicalTextButtonParameter.this.button;
				}

				@Override
				public void addChangeListener(IChangeListener listener) {
					buttonInteractionValue.addChangeListener(listener);
				}

				@Override
				public void addStaleListener(IStaleListener listener) {
					buttonInteractionValue.addStaleListener(listener);
				}

				@Override
				public Realm getRealm() {
					return buttonInteractionValue.getRealm();
				}

				@Override
				public boolean isStale() {
					return buttonInteractionValue.isStale();
				}

				@Override
				public void removeChangeListener(IChangeListener listener) {
					buttonInteractionValue.removeChangeListener(listener);
				}

				@Override
				public void removeStaleListener(IStaleListener listener) {
					buttonInteractionValue.removeStaleListener(listener);
				}

				@Override
				public void addDisposeListener(IDisposeListener listener) {
					buttonInteractionValue.addDisposeListener(listener);
				}

				@Override
				public void dispose() {
					buttonInteractionValue.dispose();
				}

				@Override
				public boolean isDisposed() {
					return buttonInteractionValue.isDisposed();
				}

				@Override
				public void removeDisposeListener(IDisposeListener listener) {
					buttonInteractionValue.removeDisposeListener(listener);
				}

				@Override
				public void addValueChangeListener(IValueChangeListener listener) {
					buttonInteractionValue.addValueChangeListener(listener);
				}

				@Override
				public Object getValue() {
					return buttonInteractionValue.getValue();
				}

				public Object getValueType() {
					return buttonInteractionValue.getValueType();
				}

				@Override
				public void removeValueChangeListener(IValueChangeListener listener) {
					buttonInteractionValue.removeValueChangeListener(listener);
				}

				@Override
				public void setValue(Object value) {
					buttonInteractionValue.setValue(value);
				}
	
			};
		} else {
			// Without a handler, the text field's own observable is used.
			ret = super.createValueObservable();
		}
		
		return ret;
	}
	
	@Override
	public Collection<ConsistencyControl<?>> getConsistencyObservables() {
		// Copies the inherited consistency controls into a HashSet and adds tooltip observables
		// for both the text field and the button; the result is read-only.
		Set<ConsistencyControl<?>> ret = new HashSet<ConsistencyControl<?>>(
				super.getConsistencyObservables());
		ret.add(new ToolTipObservable(textValue));
		ret.add(new ToolTipObservable(button));
		return Collections.unmodifiableCollection(ret);
	}
}
