/*
 * Adds a "..." button beside a table cell's text field; the button opens a modal multiline editor
 * on the cell's value, and that editor can be read-only. The button handler copies the cell text
 * into TextDialogue and, on OK, copies the edited text back and selects it. Two flags, one set by
 * the composite's Activate and Deactivate events and one by the button handler, stop the inherited
 * focus-lost handling while focus is inside the composite or the dialog is open. Opening the
 * dialog therefore does not end the cell edit.
 */
package de.bellero.adept2.ui.i18n;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.FormDialog;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class DialogTextCellEditor extends TextCellEditor
{
	protected final boolean		readOnly;
	private boolean				cellEditorHasFocus;
	/**
	 * True only while the multiline dialog is open; focusLost checks it so focus moving into the
	 * dialog does not end the edit.
	 */
	private volatile boolean	dialogueIsOpen;

	
	public DialogTextCellEditor()
	{
		// The no-argument constructor creates no control; readOnly is final, so every constructor
		// must assign it.
		this.readOnly = false;
		this.dialogueIsOpen = false;
	}
	
	
	public DialogTextCellEditor(Composite parent)
	{
		super(parent);
		
		this.readOnly = false;
		this.dialogueIsOpen = false;
	}

	
	public DialogTextCellEditor(Composite parent, int style) 
	{
		this(parent, style, false);
	}
	
	
	public DialogTextCellEditor(Composite parent, int style, boolean readOnly)
	{
		// The read-only flag goes into the text widget's style as well as into the dialog opened
		// by the button.
		super(parent, style | (readOnly ? SWT.READ_ONLY : 0));
		
		this.readOnly = readOnly;
		this.dialogueIsOpen = false;
	}
	
	
	@Override
	protected Control createControl(final Composite parent)
	{
        Composite composite = new Composite(parent, SWT.NONE);
        // Two columns with zero spacing: the text field fills the first column and the button sits
        // flush against it in the second.
        GridLayoutFactory.fillDefaults().numColumns(2).spacing(0, 0).applyTo(composite);
        composite.setFont(parent.getFont());
        composite.setBackground(parent.getBackground());
        
        
        // The inherited text widget is created inside this composite instead of directly in the
        // cell, so the button can share the cell.
        Control control = super.createControl(composite);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(control);

        
        Button button = new Button(composite, SWT.FLAT);
        // The height hint of 1 keeps the button from making the row taller, while vertical grab
        // stretches it to the text field's height.
        GridDataFactory.fillDefaults().grab(false, true).hint(-1, 1).applyTo(button);
        button.setText("...");
        
        
        button.addSelectionListener(new SelectionAdapter() 
        {
        	@Override
        	public void widgetSelected(SelectionEvent e) 
        	{
        		TextDialogue dialogue = new TextDialogue(parent.getShell(), readOnly);
        		
        		// Here text is the Text widget inherited from TextCellEditor.
        		dialogue.setText(text.getText());
        		
        		//Indicate that the dialogue is open to make sure other listeners don't do anything unless they really want modal behaviour
        		dialogueIsOpen = true;
        		// A JFace Dialog blocks in open() until it closes, so the flag stays set for the
        		// dialog's whole lifetime.
        		if (dialogue.open() == Window.OK)
        		{
    				
    				// On Cancel the cell text is left as it was.
    				text.setText(dialogue.getText());
    				text.selectAll();
        		}
        		
        		dialogueIsOpen = false;
        		
        		// Returns focus to the text field so the cell edit continues after the dialog
        		// closes.
        		text.setFocus();
        	}
		});
        
        
        composite.addListener(SWT.Activate, new Listener()
        {
			@Override
			public void handleEvent(Event event) 
			{
				cellEditorHasFocus = true;
			}
		});
        
        composite.addListener(SWT.Deactivate, new Listener() 
        {
			@Override
			public void handleEvent(Event event) 
			{
				cellEditorHasFocus = false;
				
				// Clears the flag first so the focusLost check passes; leaving the composite then
				// ends the edit even when the text's own focus-out was ignored.
				focusLost();
			}
		});
		
		return composite;
	}
	
	
	@Override
	protected void focusLost() 
	{
		// Applies the inherited focus-lost handling only when focus is outside the composite and
		// no dialog is open.
		if (!cellEditorHasFocus && !dialogueIsOpen)
			super.focusLost();
	}
	
	
	/**
	 * Modal form dialog holding one multiline text box; the text is handed over before open and
	 * read back in okPressed, and a read-only flag adds SWT.READ_ONLY to the box.
	 */
	protected static class TextDialogue extends FormDialog
	{
		protected final boolean	readOnly;
		private String			title;
		private String			text;
		private Text			textBox;

		
		public TextDialogue(Shell parentShell)
		{
			this(parentShell, false);
		}

		
		public TextDialogue(Shell parentShell, boolean readOnly)
		{
			super(parentShell);
			
			this.readOnly = readOnly;
			
			// text is never null: both the constructor and setText turn null into "".
			this.text = "";
		}

		
		@Override
		protected void configureShell(Shell newShell)
		{
			super.configureShell(newShell);
			
			newShell.setText("Multiline Value Editor");
		}

		
		public String getTitle()
		{
			return title;
		}

		
		public void setTitle(String title)
		{
			this.title = title;
		}

		
		public String getText()
		{
			return text;
		}

		
		public void setText(String text)
		{
			this.text = text == null ? "" : text;
		}

		
		@Override
		protected void createFormContent(IManagedForm mform)
		{
			super.createFormContent(mform);
	
			FormToolkit toolkit = mform.getToolkit();
			Composite body = mform.getForm().getBody();
			
	        GridLayoutFactory.fillDefaults().applyTo(body);
	        
	        
	        toolkit.decorateFormHeading(mform.getForm().getForm());
	        
	        mform.getForm().setText(title);

	        int style = SWT.MULTI
					| SWT.BORDER
					| SWT.V_SCROLL
					| SWT.H_SCROLL;
	        
	        
			if (readOnly)
			{
				style |= SWT.READ_ONLY;
			}
	        
			textBox = toolkit.createText(body, "", style);
	        GridDataFactory.fillDefaults().grab(true, true).hint(400, 200).applyTo(textBox);
	        textBox.setText(text);
	        // Selecting everything means typing replaces the whole value at once.
	        textBox.selectAll();
		}

		
		@Override
		protected void okPressed()
		{
			// Captured before super.okPressed closes the dialog and disposes textBox; on Cancel
			// getText returns what was set before open.
			text = textBox.getText();
			
			super.okPressed();
		}
	}
}
