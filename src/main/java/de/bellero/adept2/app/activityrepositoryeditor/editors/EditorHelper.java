package de.bellero.adept2.app.activityrepositoryeditor.editors;

import de.bellero.adept2.app.activityrepositoryeditor.Activator;
import de.bellero.adept2.core.activityrepository.ActivityRepository;
import de.bellero.adept2.model.activitymodel.ActivityModelFactory;

import java.util.Map;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;

/**
 * Helper class for all available editors.
 * 
 */
public class EditorHelper {
	/**
	 * Both services are fetched once, when the class is loaded, so the Activator service must be
	 * available before EditorHelper is first used.
	 */
	public static final ActivityRepository activityRepository = Activator.getService().getActivityRepository();
	public static final ActivityModelFactory activityModelFactory =
			Activator.getService().getActivityModelFactory();
	
	/**
	 * The same grey (120, 120, 120) that setFontInherited applies to inherited entries.
	 */
	public static final Color inheritedColor = new Color(null, 120, 120, 120);
	
	private static final String INHERITED_FONT_KEY = "inheritedFont";
	
	private static final DisposeListener INHERITED_FONT_DISPOSER = new DisposeListener() {
		public void widgetDisposed(DisposeEvent e) {
			Font font = (Font) e.widget.getData(INHERITED_FONT_KEY);
			if (font != null) {
				font.dispose();
			}
		}
	};
	
	/**
	 * Pack every column of the specified table.
	 * 
	 * @param table
	 * 			the table to pack its columns
	 */
	public static void packTableColumns(Table table) {
		for (int i = 0; i < table.getColumnCount(); ++i) {
			table.getColumn(i).pack();
		}
	}
		
    /**
     * Opens an edit dialog for the user to create a new user defined
     * Attribute.
     * 
     * @return the new user defined Attribute or null whether the user aborted the operation
     */
    public static ConfigurationPair openAddUserAttribute() {
    	// Starts from an empty name and value, so pressing OK with both fields left empty returns
    	// null.
    	return openEditUserAttribute(new ConfigurationPair());
    }
    
    /**
     * Opens an edit dialog for the user to edit a user defined
     * Attribute.
     * 
     * @param attrib
     * 			the user defined attribute to change 
     * @return the changed user defined attribute or null whether the user aborted the operation
     */
    public static ConfigurationPair openEditUserAttribute(ConfigurationPair attrib) {
    	final ConfigurationPair newAttrib = new ConfigurationPair();
        // One-element arrays serve as mutable holders, since the anonymous listeners can only
        // capture final locals.
        final boolean okPressed[] = new boolean[1];

        // A null name marks the dialog as not confirmed. The default constructor would leave it as
        // an empty string.
        newAttrib.setName(null);

        Display display = PlatformUI.getWorkbench().getDisplay();
        final Shell shell = new Shell(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
        		SWT.TITLE
        		| SWT.CLOSE
        		| SWT.APPLICATION_MODAL
        		| SWT.BORDER);
        
        
        shell.setText("User defined Attribute");
        shell.setSize(300, 160);       
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        shell.setLayout(layout);
        
        FormToolkit toolkit = new FormToolkit(display);
        
        ScrolledForm form = toolkit.createScrolledForm(shell);
        Composite parent = form.getBody();
        layout = new GridLayout(3, false);
        layout.marginWidth = 15;
        layout.marginHeight = 15;
        parent.setLayout(layout);
        
        /* Name label + text */
        Label label = toolkit.createLabel(parent, "Name");
        label.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
        final Text txtName = toolkit.createText(parent, attrib.getName(), SWT.SINGLE);
        txtName.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));

        /* Value label + text */
        label = toolkit.createLabel(parent, "Value");
        label.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

        final Text txtValue = toolkit.createText(parent, attrib.getValue(), SWT.V_SCROLL | SWT.MULTI | SWT.WRAP);
    	GridData gd = new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1);
    	gd.heightHint = 50;
        txtValue.setLayoutData(gd);
        
        /* empty label */
        label = toolkit.createLabel(parent, "");
        
        /* OK and Cancel buttons */
        Button btnOK = toolkit.createButton(parent, "&OK", SWT.PUSH);
        gd = new GridData(GridData.END, SWT.BEGINNING, true, false);
        gd.widthHint = 70;
        btnOK.setLayoutData(gd);
        btnOK.addSelectionListener(new SelectionAdapter(){
            @Override
			public void widgetSelected(SelectionEvent e) {
                newAttrib.setName(txtName.getText());
                newAttrib.setValue(txtValue.getText());
                
                // Separates OK from closing the window, which leaves the flag false.
                okPressed[0] = true;

                shell.close();
            }
        });

        Button btnCancel = toolkit.createButton(parent, "&Cancel", SWT.PUSH);
        gd = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
        gd.widthHint = 70;
        btnCancel.setLayoutData(gd);
        btnCancel.addSelectionListener(new SelectionAdapter(){

            @Override
			public void widgetSelected(SelectionEvent e) {
                newAttrib.setName(null);
                shell.close();
            }
        });
        
		toolkit.paintBordersFor(parent);

        shell.setDefaultButton(btnOK);
       	shell.pack();

        shell.open();

        // Nested event loop: this method blocks until the shell is disposed, which happens through
        // close() in either button handler or by closing the window.
        while(!shell.isDisposed()){
            if(!display.readAndDispatch()){
                display.sleep();
            }
        }

		// A result is returned only after OK, and only when the name or value differs from attrib.
		// OK with both unchanged gives null, the same as Cancel or closing the window, so callers
		// cannot tell these cases apart. After OK both fields hold the non-null widget text.
		boolean changed = false;
		
        changed |= (newAttrib.getName() == null) && (attrib.getName() == null);
		changed |= (newAttrib.getName() != null) && (!newAttrib.getName().equals(attrib.getName()));
        changed |= (newAttrib.getValue() == null) && (attrib.getValue() == null);
		changed |= (newAttrib.getValue() != null) && (!newAttrib.getValue().equals(attrib.getValue()));        

		if(changed && okPressed[0]) {
			return newAttrib;
		}

		return null;        
    }
    
    /**
     * Opens an edit dialog for the user to add a new configuration description field.
     * 
     * @return the new configuration description field or null whether the user aborted the operation
     */
    public static ConfigurationDescriptionField openAddConfigurationDescription() {
    	// Pressing OK with an empty name, an empty description and required unchecked returns
    	// null, because nothing differs from this starting value.
    	return openEditConfigurationDescription(new ConfigurationDescriptionField());
    }
    
    /**
     * Opens an edit dialog for the user to edit a provided configuration description field.
     * 
     * @param configurationDescription
     * 			the user defined configuration description field to change 
     * @return the new user defined configuration description field or null whether the user aborted the operation
     */
    public static ConfigurationDescriptionField openEditConfigurationDescription(ConfigurationDescriptionField configurationDescription) {
    	final ConfigurationDescriptionField newDescription = new ConfigurationDescriptionField();
    	
    	
        Display display = PlatformUI.getWorkbench().getDisplay();
        final Shell shell = new Shell(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
        		SWT.TITLE
        		| SWT.CLOSE
        		| SWT.APPLICATION_MODAL
        		| SWT.BORDER
        		| SWT.RESIZE);
                
        shell.setText("Configuration field description");
        shell.setSize(500, 300);       
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        shell.setLayout(layout);
        
        FormToolkit toolkit = new FormToolkit(display);
        
        Form form = toolkit.createForm(shell);
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        form.setLayoutData(gd);
        Composite parent = form.getBody();
        layout = new GridLayout(3, false);
        layout.marginWidth = 15;
        layout.marginHeight = 15;
        parent.setLayout(layout);
        
        /* Field Name label + text */
        Label label = toolkit.createLabel(parent, "Name");
        label.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
        final Text txtName = toolkit.createText(parent, "", SWT.SINGLE);
    	gd = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
    	gd.widthHint = 250;
    	gd.horizontalSpan = 2;
        txtName.setLayoutData(gd);
        
        /* Field Description label + text */
        label = toolkit.createLabel(parent, "Description");
        label.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
        final Text txtDescription = toolkit.createText(parent, "", SWT.V_SCROLL | SWT.MULTI | SWT.WRAP);
    	gd = new GridData(SWT.FILL, SWT.FILL, true, true);
    	gd.heightHint = 200;
    	gd.horizontalSpan = 2;
        txtDescription.setLayoutData(gd);
        
        /* Field is required checkbox */
        label = toolkit.createLabel(parent, "Required");
        label.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
        final Button btnRequired = toolkit.createButton(parent, "", SWT.CHECK);
        btnRequired.setSelection(true);
        gd = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
        gd.horizontalSpan = 2;
        btnRequired.setLayoutData(gd);
                
        /* empty label */
        label = toolkit.createLabel(parent, "");
        
        /* OK and Cancel buttons */
        Button btnOK = toolkit.createButton(parent, "&OK", SWT.PUSH);
        gd = new GridData(SWT.END, SWT.BEGINNING, true, false);
        gd.widthHint = 70;
        btnOK.setLayoutData(gd);
        

        Button btnCancel = toolkit.createButton(parent, "&Cancel", SWT.PUSH);
        gd = new GridData(SWT.END, SWT.BEGINNING, false, false);
        gd.widthHint = 70;
        btnCancel.setLayoutData(gd);
        
		toolkit.paintBordersFor(parent);
		// A null name means the dialog was not confirmed. Only the OK handler replaces it, so
		// Cancel and closing the window both leave it null.
		newDescription.setName(null);
		
        btnOK.addSelectionListener(new SelectionAdapter(){
            @Override
			public void widgetSelected(SelectionEvent e) {
            	newDescription.setName(txtName.getText());
            	newDescription.setDescription(txtDescription.getText());
               	newDescription.setRequired(btnRequired.getSelection());
                shell.close();
            }
        });
        btnCancel.addSelectionListener(new SelectionAdapter(){
            @Override
			public void widgetSelected(SelectionEvent e) {
                shell.close();
            }
        });
        
        // The widgets are filled only after they are built. Text.setText rejects null, so the name
        // and description of configurationDescription must be non-null. The default constructor
        // gives empty strings.
        txtName.setText(configurationDescription.getName());
        txtDescription.setText(configurationDescription.getDescription());
        // This overrides the checked default set when the checkbox was created.
        btnRequired.setSelection(configurationDescription.isRequired());
        
        shell.setDefaultButton(btnOK);
        shell.open();

        while(!shell.isDisposed()){
            if(!display.readAndDispatch()){
                display.sleep();
            }
        }
		
        // A null name means the dialog was closed without OK. OK with name, description and
        // required flag all unchanged also returns null, so only a real edit yields a result.
        if (newDescription.getName() != null) {	
        	if (newDescription.getName().equals(configurationDescription.getName()) &&
        			newDescription.getDescription().equals(configurationDescription.getDescription()) &&
        			newDescription.isRequired() == configurationDescription.isRequired()) {
        		return null;
        	} else {
		        return newDescription;
        	}
		} else {
			return null;
		}
    }

    /**
     * Opens an edit dialog for the user to add a new configuration pair.
     * 
     * @param configurationDescription
     * 			the privided configuration description from which to select name
     * 			of the pair to create. Entries in the list must of type <name, description>
     * @return the new configuration pair or null whether the user aborted the operation
     */
    public static ConfigurationPair openAddConfigurationPair(Map<String, String> configurationDescription) {
    	return openEditConfigurationPair(configurationDescription, new ConfigurationPair(), false);
    }
    
    /**
     * Opens an edit dialog for the user to edit a configuration pair.
     * 
     * @param configurationDescription
     * 			the privided configuration description from which to select name
     * 			of the pair. Entries in the list must of type <name, description>
     * @param pair
     * 			the configuration pair to change 
     * @return the changed configuration pair or null whether the user aborted the operation
     */
    public static ConfigurationPair openEditConfigurationPair(Map<String, String> configurationDescription, ConfigurationPair pair) {
    	// When editing, the field name is fixed and only the value can change. When adding, the
    	// user picks the field.
    	return openEditConfigurationPair(configurationDescription, pair, true);
    }
    
    

    /**
     * Opens an edit dialog for the user to edit a configuration pair.
     * 
     * @param configurationDescription
     * 			the privided configuration description from which to select name
     * 			of the pair. Entries in the list must of type <name, description>
     * @param pair
     * 			the configuration pair to change 
     * @param fieldReadOnly
     * 			whether or not the name field of the pair must be read only
     * @return the changed configuration pair or null whether the user aborted the operation
     */
    protected static ConfigurationPair openEditConfigurationPair(Map<String, String> configurationDescription, ConfigurationPair pair, boolean fieldReadOnly) {
    	final ConfigurationPair newPair = new ConfigurationPair();
        // Set only by OK, so closing the window is treated like Cancel.
        final boolean okPressed[] = new boolean[1];

        Display display = PlatformUI.getWorkbench().getDisplay();
        final Shell shell = new Shell(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
        		SWT.TITLE
        		| SWT.CLOSE
        		| SWT.APPLICATION_MODAL
        		| SWT.BORDER);
        
        
        shell.setText("Configuration Editor");
        shell.setSize(300, 160);       
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        shell.setLayout(layout);
        
        FormToolkit toolkit = new FormToolkit(display);
        
        ScrolledForm form = toolkit.createScrolledForm(shell);
        Composite parent = form.getBody();
        layout = new GridLayout(4, false);
        layout.marginWidth = 15;
        layout.marginHeight = 15;
        parent.setLayout(layout);
        
        /* Field label + table */
        Label label = toolkit.createLabel(parent, "Field");
        label.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
        final Table tblField = toolkit.createTable(parent, SWT.SINGLE | SWT.FULL_SELECTION);
        // Each row shows a field name and carries that field's description under the key
        // "description". pair's name must be non-null, since it is compared with every key.
        for (Map.Entry<String, String> field : configurationDescription.entrySet()) {
        	TableItem item = new TableItem(tblField, SWT.NONE);
        	item.setText(field.getKey());
        	item.setData("description", field.getValue());
        	if (pair.getName().equals(field.getKey())) {
        		tblField.setSelection(tblField.getItemCount() - 1);
        	}
        }
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
        gd.heightHint = 150;
        gd.widthHint = 150;
        tblField.setLayoutData(gd);
        // In read-only mode the table is disabled, so the preselected row decides the name on OK.
        tblField.setEnabled(!fieldReadOnly);
        
        /* description text */
        final Text txtFieldDescription = toolkit.createText(parent, "", SWT.V_SCROLL | SWT.MULTI | SWT.WRAP);
        txtFieldDescription.setEditable(false);
    	gd = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
    	gd.heightHint = 150;
    	gd.widthHint = 150;
        txtFieldDescription.setLayoutData(gd);
        // When no key matches pair's name, the first row is preselected, so OK always has a field.
        // In read-only mode an unknown name therefore becomes the first key.
        // configurationDescription must not be empty, otherwise the selection is empty and
        // indexing [0] throws.
        if (tblField.getSelectionCount() == 0) tblField.setSelection(0);
        txtFieldDescription.setText((String) tblField.getSelection()[0].getData("description"));
        
        /* Value label + text */
        label = toolkit.createLabel(parent, "Value");
        label.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
        final Text txtValue = toolkit.createText(parent, pair.getValue(), SWT.V_SCROLL | SWT.MULTI | SWT.WRAP);
    	gd = new GridData(SWT.FILL, SWT.BEGINNING, true, false, 3, 1);
    	gd.heightHint = 50;
        txtValue.setLayoutData(gd);
        
        /* empty label */
        label = toolkit.createLabel(parent, "");
        label = toolkit.createLabel(parent, "");
        
        /* OK and Cancel buttons */
        final Button btnOK = toolkit.createButton(parent, "&OK", SWT.PUSH);
        gd = new GridData(GridData.END, SWT.BEGINNING, true, false);
        gd.widthHint = 70;
        btnOK.setLayoutData(gd);
        tblField.addSelectionListener(new SelectionAdapter(){
        	@Override
			public void widgetSelected(SelectionEvent e) {
        		// OK is enabled only while a row is selected, because its handler reads the first
        		// selected row.
        		if (tblField.getSelection().length > 0) {
        			btnOK.setEnabled(true);
        			txtFieldDescription.setText((String) tblField.getSelection()[0].getData("description"));
        		} else {
        			btnOK.setEnabled(false);
        		}
        	}
        });
        btnOK.addSelectionListener(new SelectionAdapter(){
            @Override
			public void widgetSelected(SelectionEvent e) {
            	
                newPair.setName(tblField.getSelection()[0].getText());
                newPair.setValue(txtValue.getText());
                
                okPressed[0] = true;

                shell.close();
            }
        });

        Button btnCancel = toolkit.createButton(parent, "&Cancel", SWT.PUSH);
        gd = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
        gd.widthHint = 70;
        btnCancel.setLayoutData(gd);
        btnCancel.addSelectionListener(new SelectionAdapter(){

            @Override
			public void widgetSelected(SelectionEvent e) {
                newPair.setName(null);
                shell.close();
            }
        });
        
		toolkit.paintBordersFor(parent);

        shell.setDefaultButton(btnOK);
       	shell.pack();

        shell.open();
        
        // With the field fixed, focus goes straight to the value, the only input that can be
        // edited.
        if (fieldReadOnly) {
        	txtValue.setFocus();
        }
        
        

        while(!shell.isDisposed()){
            if(!display.readAndDispatch()){
                display.sleep();
            }
        }

		// The rule is the same as for user attributes: only OK with a changed name or value
		// returns the pair.
		boolean changed = false;
		
        changed |= (newPair.getName() == null) && (pair.getName() == null);
		changed |= (newPair.getName() != null) && (!newPair.getName().equals(pair.getName()));
        changed |= (newPair.getValue() == null) && (pair.getValue() == null);
		changed |= (newPair.getValue() != null) && (!newPair.getValue().equals(pair.getValue()));        

		if(changed && okPressed[0]) {
			return newPair;
		}

		return null;        
    }    
    
    /**
     * Opens a list dialog for the user to select an entry.
     * 
     * @param choices
     * 			the choices to select from
     * @param descriptions
     * 			the descriptions of the choices
     * @param dialogText
     * 			the text to set into the frame of the list select dialog
     * @return the selected choice
     */
    public static String openListSelect(Map<String, String> choices,final Map<String, String> descriptions, String dialogText) {
    	// An empty choice map shows a warning and returns null without opening the dialog.
    	if (choices.size() == 0) {
    		MessageDialog.openWarning(null, "No choices", "There are no entries to choose from.");
    		return null;
    	}
    	final boolean[] isClosedByOK = new boolean[1]; 
    	// Holds the key of the selected row. Cancel resets it to null, but closing the window
    	// keeps it, so isClosedByOK decides the result.
    	final String[] returnKey = new String[1];
                    
        Display display = PlatformUI.getWorkbench().getDisplay();
        final Shell shell = new Shell(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
        		SWT.TITLE
        		| SWT.CLOSE
        		| SWT.APPLICATION_MODAL
        		| SWT.MIN
        		| SWT.MAX
        		| SWT.RESIZE);
        
        
        shell.setText(dialogText);
        shell.setSize(400, 160); 
        
        FormToolkit toolkit = new FormToolkit(display);
                
        Composite parent = shell;
        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = 15;
        layout.marginHeight = 15;
        parent.setLayout(layout);
            
        final Table tblItems = toolkit.createTable(parent, SWT.SINGLE | SWT.FULL_SELECTION);

        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
        gd.widthHint = 400;
        gd.heightHint = 150;
        tblItems.setLayoutData(gd);        
        
        // Rows display the map values and carry the keys as data. The key is what gets returned
        // and what indexes descriptions.
        for (Map.Entry<String, String> mapping : choices.entrySet()) {
        	TableItem item = new TableItem(tblItems, SWT.NONE);
        	item.setData(mapping.getKey());
        	item.setText(mapping.getValue());
        }      

        final Text descriptionsText = toolkit.createText(parent, "", SWT.MULTI | SWT.WRAP);
        descriptionsText.setEditable(false);
        descriptionsText.setEnabled(false);
    	gd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
    	gd.widthHint = 400;
    	gd.heightHint = 80;
        descriptionsText.setLayoutData(gd);              
        
  		tblItems.addSelectionListener(new SelectionAdapter(){
  			@Override
			public void widgetSelected(SelectionEvent e) {
  				returnKey[0] = (String) tblItems.getSelection()[0].getData();
				// descriptions needs a non-null entry for every key of choices, since Text.setText
				// rejects null.
				descriptionsText.setText(descriptions.get(returnKey[0]));
  			}
  		});
  		
  		// The first row is preselected so that OK without clicking returns its key. choices is
  		// non-empty here, so row 0 exists.
  		tblItems.setSelection(0);
  		returnKey[0] = (String) tblItems.getSelection()[0].getData();
  		descriptionsText.setText(descriptions.get(returnKey[0]));
  		        
        Button btnOK = toolkit.createButton(parent, "&OK", SWT.PUSH);
        gd = new GridData(SWT.END, SWT.BEGINNING, true, false);
        gd.widthHint = 80;
        btnOK.setLayoutData(gd);
		
        btnOK.addSelectionListener(new SelectionAdapter(){
            @Override
			public void widgetSelected(SelectionEvent e) {
                isClosedByOK[0] = true;
                shell.close();
            }
        });

        Button btnCancel = toolkit.createButton(parent, "&Cancel", SWT.PUSH);
        gd = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
        gd.widthHint = 80;
        btnCancel.setLayoutData(gd);
        btnCancel.addSelectionListener(new SelectionAdapter(){

            @Override
			public void widgetSelected(SelectionEvent e) {
            	returnKey[0] = null;
                shell.close();
            }
        });
        
		toolkit.paintBordersFor(parent);

        shell.setDefaultButton(btnOK);
       	shell.pack();

        shell.open();
        
	    while(!shell.isDisposed()){
	        if(!display.readAndDispatch()){
	            display.sleep();
	        }
	    }

	    // Only OK returns the key. Cancel and closing the window both yield null.
	    if (isClosedByOK[0]) {
	    	return returnKey[0];
	    } else {
	    	return null;
	    }
    	
    }
    
    /**
     * Name/value pair of a configuration entry
     * 
     */
    public static class ConfigurationPair {
    	protected String name;
    	protected String value;
    	
		public ConfigurationPair(String name, String value) {
			this.name = name;
			this.value = value;
		}
		
		/**
		 * Name and value default to empty strings rather than null, because the dialogs pass them
		 * to Text.setText, which rejects null.
		 */
		public ConfigurationPair() {
			name = "";
			value = "";
		}
		
		public String getName() {
			return name;
		}
		
		public void setName(String name) {
			this.name = name;
		}
		
		public String getValue() {
			return value;
		}
		
		public void setValue(String value) {
			this.value = value;
		}
    }
    
    /**
     * Configuration description field; the value of the pair holds the description
     * 
     */
    public static class ConfigurationDescriptionField extends ConfigurationPair {
    	protected boolean required;

		public ConfigurationDescriptionField(String name, String description, boolean required) {
			super(name, description);
			this.required = required;
		}
		
		public ConfigurationDescriptionField() {
			required = false;
		}

		public boolean isRequired() {
			return required;
		}

		public void setRequired(boolean required) {
			this.required = required;
		}
		
		/**
		 * The inherited value field holds the description. getDescription and setDescription are
		 * aliases for it.
		 */
		public String getDescription() {
			return value;
		}
		
		public void setDescription(String description) {
			value = description;
		}	
    }
    
    /**
     * Sets or resets the inherited look (italic font, grey foreground)
     * 
     * @param c
     * 			the control to mark
     * @param inherited
     * 			whether to set inherited or not
     */
    public static void setFontInherited(Control c, boolean inherited) {
    	// getFontData returns copies, so changing their style leaves the current font unchanged
    	// until the new Font is set.
    	FontData[] f = c.getFont().getFontData();
    	for (FontData fd : f)  { 			
			if (inherited) {
				fd.setStyle(fd.getStyle() | SWT.ITALIC);
			} else {
				// Only the italic bit is cleared, so other styles such as bold are kept.
				fd.setStyle(fd.getStyle() & ~SWT.ITALIC);
			}
    	}
    	
    	Device dev = c.getFont().getDevice(); 
    	Font oldFont = (Font) c.getData(INHERITED_FONT_KEY);
    	Font newFont = new Font(dev, f);
    	c.setFont(newFont);
    	c.setData(INHERITED_FONT_KEY, newFont);
    	if (oldFont != null) {
    		oldFont.dispose();
    	} else {
    		c.addDisposeListener(INHERITED_FONT_DISPOSER);
    	}
    	if (inherited) {
    		c.setForeground(inheritedColor); 
    	} else {
    		// Null restores the control's default foreground colour.
    		c.setForeground(null);
    	}
    }
    
    /**
     * Sets or resets the inherited look (italic font, grey foreground)
     * 
     * @param c
     * 			the table item to mark
     * @param inherited
     * 			whether to set inherited or not
     */
    public static void setFontInherited(TableItem c, boolean inherited) {
    	// This works the same as the Control variant, but for a single table row.
    	FontData[] f = c.getFont().getFontData();
    	for (FontData fd : f)  { 			
			if (inherited) {
				fd.setStyle(fd.getStyle() | SWT.ITALIC);
			} else {
				fd.setStyle(fd.getStyle() & ~SWT.ITALIC);
			}
    	}
    	
    	Device dev = c.getFont().getDevice(); 
    	Font oldFont = (Font) c.getData(INHERITED_FONT_KEY);
    	Font newFont = new Font(dev, f);
    	c.setFont(newFont);
    	c.setData(INHERITED_FONT_KEY, newFont);
    	if (oldFont != null) {
    		oldFont.dispose();
    	} else {
    		c.addDisposeListener(INHERITED_FONT_DISPOSER);
    	}
    	if (inherited) {
    		c.setForeground(inheritedColor); 
    	} else {
    		// Null lets the row fall back to the table's foreground colour.
    		c.setForeground(null);
    	}
    }

}
