package de.bellero.adept2.extensions.formdesigner.ui.windows;

import com.vaadin.data.Property;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Field;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.HorizontalSplitPanel;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.Tree;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.VerticalSplitPanel;
import com.vaadin.ui.Window;

import de.bellero.adept2.extensions.formdesigner.application.FormDesignerApplication;
import de.bellero.adept2.extensions.formdesigner.ui.menubar.view.TextEditMode;
import de.bellero.adept2.extensions.formdesigner.widgetset.RichTextEditField;

import java.util.List;

/**
 * 
 * Generic editor window for the form designer. It looks like a text editor with
 * a palette at the right side. The window content is divided via split panels.
 */
public class GenericEditorWindow extends Window {

	public final static String CONFIRMATION_STRING = "OK";
	public final static String CANCEL_STRING = "Cancel";
	public final static String DEFAULT_WIDTH = "800px";
	public final static String DEFAULT_HEIGHT = "600px";
	public final static String DEFAULT_CAPTION = "Text Editor";
	public final static int DEFAULT_TEXT_AREA_ROWS = 10;
	public final static int DEFAULT_TEXT_AREA_COLS = 40;

	private VerticalLayout mainLayout;
	private HorizontalSplitPanel textAreaPaletteSplitPanel;
	private VerticalSplitPanel textAreaConsoleSplitPanel;
	private RichTextEditField textArea;
	private TextArea console;
	private Panel palettePanel;
	private HorizontalLayout controlPanelLayout;
	private Button confirmButton;
	private Button cancelButton;
	private Tree parameterTree;

	protected final TextEditMode textEditMode;
	protected final GenericEditorContextGenerator contextGenerator;
	private List<String> parameterList;
	
	private Field editField;
	
	/**
	 * The edit field must hold a non-null value, because its string form becomes the initial
	 * editor text.
	 */
	public GenericEditorWindow(TextEditMode textEditMode, String caption, Field editField, FormDesignerApplication application) {
		super();
		this.textEditMode = textEditMode;
		this.contextGenerator = new GenericEditorContextGenerator(textEditMode, application);
		this.editField = editField;
		setWidth(DEFAULT_WIDTH);
		setHeight(DEFAULT_HEIGHT);
		setCaption(caption);
		// Must run before the text area's value is set, because the text area is created here.
		createMainLayout();
		
		//The value of the editfield is set in the text area.
		this.textArea.setValue(editField.getValue().toString());
	}

	private void createMainLayout() {

		mainLayout = new VerticalLayout();
		mainLayout.setSizeFull();
		// Binds to Window's setContent for component containers, not to the String-only overload
		// in this class, because VerticalLayout is the more specific match.
		setContent(mainLayout);

		// Set the content of the main layout, i.e. the content of the window.
		// Should be a textarea on the left side and a palette on the right
		createTextAreaPaletteSplitPanel();
		mainLayout.addComponent(textAreaPaletteSplitPanel);

		// Add a panel at the bottom, i.e. a horizontal layout
		createControlPanelLayout();
		mainLayout.addComponent(controlPanelLayout);
		
		// The split panel takes all height left after the fixed 30px control bar.
		mainLayout.setExpandRatio(textAreaPaletteSplitPanel, 1.0f);
	}

	private void createTextAreaPaletteSplitPanel() {
		textAreaPaletteSplitPanel = new HorizontalSplitPanel();
		textAreaPaletteSplitPanel.setSizeFull();

		// Add the textarea to the left position of the split panel which is used for editing
		// text
		createTextAreaConsoleSplitPanel();

		// Add the right component for the parameter palette
		createPalettePanel();

		textAreaPaletteSplitPanel.setFirstComponent(textAreaConsoleSplitPanel);
		textAreaPaletteSplitPanel.setSecondComponent(palettePanel);
		// Text area and console get 70% of the width, the parameter palette the remaining 30%.
		textAreaPaletteSplitPanel.setSplitPosition(70.0f, HorizontalSplitPanel.UNITS_PERCENTAGE);
	}
	
	private void createTextAreaConsoleSplitPanel() {
		textAreaConsoleSplitPanel = new VerticalSplitPanel();
		textAreaConsoleSplitPanel.setSizeFull();

		//Create rich text edit field and add to top of the vertical split panel
		textArea = new RichTextEditField(textAreaConsoleSplitPanel, "", DEFAULT_TEXT_AREA_ROWS, DEFAULT_TEXT_AREA_COLS);
		textArea.addStyleName("richtexteditor");
		
		//Create console and add to bottom of the vertical split panel
		console = new TextArea();
		console.setSizeFull();
		
		//Add both to the split panel
		textAreaConsoleSplitPanel.addComponent(textArea);
		textAreaConsoleSplitPanel.addComponent(console);
		// The text area gets 80% of the height and the console the bottom 20%.
		textAreaConsoleSplitPanel.setSplitPosition(80.0f, HorizontalSplitPanel.UNITS_PERCENTAGE);
		textAreaConsoleSplitPanel.addStyleName("overflowhidden");
	}
	
	/**
	 * Create a simply tree with a header on the right side of the main
	 * horizontal layout. The tree is used to hold the parameter nodes, i.e.
	 * the names of the form's controls.
	 */
	private void createPalettePanel() {
		palettePanel = new Panel();
		palettePanel.setSizeFull();
		
		parameterTree = new Tree("Available Parameter:");
		parameterTree.setSizeFull();
		
		palettePanel.addComponent(parameterTree);
	}
	
	/**
	 * Creates the panel with the control elements at the bottom of the main
	 * text editor window, i.e. the OK and Cancel buttons at the right side.
	 * Their listeners are added later on in {@link #attach()}.
	 */
	private void createControlPanelLayout() {

		//Horizontal layout which represents the control panel
		controlPanelLayout = new HorizontalLayout();
		controlPanelLayout.setWidth("100%");
		controlPanelLayout.setHeight("30px");
		controlPanelLayout.addStyleName("smallmargin"); 
		controlPanelLayout.setSpacing(true);
		// Arguments are top, right, bottom, left: only a right margin is set.
		controlPanelLayout.setMargin(false, true, false, false);
		
		//Default buttons for OK and cancel operation
		confirmButton = new Button(CONFIRMATION_STRING);
		cancelButton = new Button(CANCEL_STRING);

		
		//Add and align buttons to control panel
		controlPanelLayout.addComponent(confirmButton);
		controlPanelLayout.addComponent(cancelButton);
		controlPanelLayout.setComponentAlignment(confirmButton, Alignment.BOTTOM_RIGHT);
		controlPanelLayout.setComponentAlignment(cancelButton, Alignment.BOTTOM_RIGHT);
		// The confirm slot absorbs the free width; with both buttons aligned right, OK sits
		// directly left of Cancel at the right edge.
		controlPanelLayout.setExpandRatio(confirmButton, 1.0f);
	}

	/**
	 * The parameter list is read from the form model when the window is attached, not at
	 * construction, so it reflects the model at display time.
	 */
	@Override
	public void attach() {
		super.attach();

		//Initialize parameter list and set it to the parameter tree
		parameterList = contextGenerator.generateParameterList();
		setParameterList(parameterList);

		//Initialize parameter provider for the text edit field
		RichTextEditField.ParameterProvider parameterProvider = contextGenerator.getParameterProvider(textArea);
		textArea.setParameterProvider(parameterProvider);
		
		//Set focus to the text field
		textArea.focus();
		
		//Set default listeners for control buttons
		confirmButton.addListener(new Button.ClickListener() {
			
			// Writes the edited text back into the field that opened the editor; Cancel closes
			// without writing anything.
			public void buttonClick(Button.ClickEvent event) {
				
				editField.setValue(textArea.getValue());
				
				//Close the parent window
				close();
			}
		});

		cancelButton.addListener(new Button.ClickListener() {
			
			public void buttonClick(Button.ClickEvent event) {
				//Close the parent window
				close();
			}
		});
		
	}
	
	/**
	 * Each name becomes a leaf without an expand handle. A name that is already present is not
	 * added a second time, because the tree uses the name as its item id.
	 */
	private void setParameterList(List<String> parameter)
	{
		
		for(String p : parameter)
		{
			parameterTree.addItem(p);
			parameterTree.setChildrenAllowed(p, false);
		}
		
		parameterTree.addListener(new Property.ValueChangeListener() {

			public void valueChange(Property.ValueChangeEvent event) {
			}
		});
	}
	
	/**
	 * Only String content replaces the editor text; any other type is ignored.
	 */
	public void setContent(Object content) {

		if(content instanceof String)
		{
			textArea.setValue(content);
		}
	}

	/**
	 * @return the textEditMode
	 */
	public TextEditMode getTextEditMode() {
		return textEditMode;
	}
	

}
