package de.bellero.adept2.ui.util;

import de.bellero.adept2.util.ArgChecks;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public abstract class UIComponent {

	Control control;

	protected UIComponent() {
		// controls must be initialized by using method initControl(..)
	}
	
	/**
	 * May be called only once; a second call throws IllegalStateException.
	 */
	protected final void initControl(Control control) {
		ArgChecks.notNull(control, "control");
		if (this.control != null)
			throw new IllegalStateException("UI component was already initialised!");
		
		this.control = control;
		this.control.addDisposeListener(new DisposeListener() {
			
			@Override public void widgetDisposed(DisposeEvent e) {
				// dispose() is deferred to a later display cycle, after the widget's own disposal
				// has finished. By then the control is already disposed.
				UIComponent.this.control.getDisplay().asyncExec(new Runnable() {
					@Override public void run() {
						dispose();
					}
				});
			}
		});
	}
	
	public final Control getControl() {
		if (this.control == null)
			throw new IllegalStateException("initControl(..) was not called!");
		
		return this.control;
	}

	public boolean setFocus() {
		return this.getControl().setFocus();
	}
	
	/**
	 * Checks whether the control has focus or not.<br>
	 * <i>Note: if called for a Composite, returns true if any child has focus.</i>
	 * @return  <code>true</code> if this control, respective this composite contains any control that has focus, <code>false</code> otherwise
	 */
	public boolean hasFocus() {
		// Searches the control and then all descendant composites with an explicit stack, stopping
		// at the first control that holds focus.
		if(getControl().isFocusControl() == true){
			return true;
		}
		if(getControl() instanceof Composite){
			List<Composite> composites = new ArrayList<>();
			composites.add((Composite)getControl());
			while(!composites.isEmpty()){
				Composite composite = composites.remove(composites.size()-1);
				for(Control child: composite.getChildren()){
					if(child.isFocusControl()){
						return true;
					}
					if(child instanceof Composite){
						composites.add((Composite)child);
					}
				}
			}
			return false;
		}
		return false;
	}

	public boolean getVisible() {
		return this.control.getVisible();
	}
	
	public void setVisible(boolean visible) {
		this.control.setVisible(visible);
	}

	/**
	 * Also reached from the dispose listener, after SWT has disposed the control; disposing an
	 * already disposed widget does nothing.
	 */
	public void dispose() {
		if (this.control != null)
			this.control.dispose();
	}
}
