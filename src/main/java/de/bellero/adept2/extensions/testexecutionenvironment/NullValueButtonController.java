package de.bellero.adept2.extensions.testexecutionenvironment;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;

/**
 * Keeps a value input disabled while its null button is selected, and informs the input's
 * listeners of the change.
 */
public class NullValueButtonController implements SelectionListener
{

    /** Reference to the value input */
    protected Button valueInput;
    
    
    /**
     * Construct a NullValueButtonController used to control a button.
     *
     * @param valueInput value input
     */
    protected NullValueButtonController(Button valueInput)
    {
		this.valueInput = valueInput;
    }
    
    @Override
    public void widgetSelected(SelectionEvent e)
    {
	
		// disable/enable value input based on metadata
		Button nullValue = (Button) e.getSource();
		
		// manually fire some event needed by the corresponding value input
		Event nullValueEvent = new Event();
		// The event carries the null button's selection state in data, so the value input's
		// listeners can tell whether it became null.
		nullValueEvent.data = nullValue.getSelection();
		nullValueEvent.detail = 36;
		nullValueEvent.display = valueInput.getDisplay();
		nullValueEvent.type = 13;
		nullValueEvent.widget = valueInput;
	
		// actually enable/disable
		valueInput.setEnabled(!nullValue.getSelection());
		// Listeners are notified after the enabled state changes, so they see the new state.
		valueInput.notifyListeners(13, nullValueEvent);
    }
    

    @Override
    public void widgetDefaultSelected(SelectionEvent e)
    {
    	// A default selection is handled like a normal selection.
    	widgetSelected(e);
    }

}
