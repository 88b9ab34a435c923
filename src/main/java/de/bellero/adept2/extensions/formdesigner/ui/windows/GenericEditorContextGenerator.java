package de.bellero.adept2.extensions.formdesigner.ui.windows;

import com.vaadin.ui.Button;

import de.bellero.adept2.extensions.formdesigner.application.FormDesignerApplication;
import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;
import de.bellero.adept2.extensions.formdesigner.model.formmodel.WsControl;
import de.bellero.adept2.extensions.formdesigner.model.formmodel.WsLayout;
import de.bellero.adept2.extensions.formdesigner.ui.menubar.view.TextEditMode;
import de.bellero.adept2.extensions.formdesigner.widgetset.RichTextEditField;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Provides the editing context for editor windows in the form designer. It
 * holds the text edit mode and supplies the parameter names of the form's
 * controls, a parameter provider for the text field and general listeners
 * for cancel and confirmation.
 *
 */
public class GenericEditorContextGenerator {
	
	/**
	 * Mode passed in at construction; setTextEditMode replaces it for later callers of
	 * getTextEditMode.
	 */
	protected TextEditMode textEditMode;
	private FormDesignerApplication application;
	public GenericEditorContextGenerator(TextEditMode textEditMode, FormDesignerApplication application)
	{
		this.textEditMode = textEditMode;
		this.application = application;
	}
	
	public TextEditMode getTextEditMode() {
		return textEditMode;
	}

	public void setTextEditMode(TextEditMode textEditMode) {
		this.textEditMode = textEditMode;
	}
	
	/**
	 * Collects the "name" property of every WsControl found at any depth below the form's WsLayout
	 * child, in traversal order. A form without controls yields an empty list.
	 */
	public List<String> generateParameterList()
	{
		ArrayList<String> parameterNames = new ArrayList<String>();
		
		AbstractWorksheetNode formModel = application.getLayoutComposite().getEditorView().getFormModel();
		
		AbstractWorksheetNode layoutModel = formModel.getChildOfClass(WsLayout.class);
		
		List<AbstractWorksheetNode> childsOfClassRecursivly = layoutModel.getChildsOfClassRecursivly(WsControl.class);
		
		for(AbstractWorksheetNode node : childsOfClassRecursivly)
		{
			// Names are not de-duplicated here, so two controls with the same name give two
			// entries.
			parameterNames.add(node.getProperty("name").getStringValue());
		}
		
		return parameterNames;
	}

	/**
	 * The returned provider ignores the source field and the current text: it offers every control
	 * name, wherever the cursor is.
	 */
	public RichTextEditField.ParameterProvider getParameterProvider(RichTextEditField textField)
	{
		RichTextEditField.ParameterProvider provider = new RichTextEditField.ParameterProvider() {

			public List<RichTextEditField.Parameter> getParameter(RichTextEditField source,
					String text, int cursorPosition) {

				ArrayList<RichTextEditField.Parameter> params = new ArrayList<RichTextEditField.Parameter>();

				// Read again on every request, so controls added to the form after the editor
				// opened are offered too.
				List<String> parameterNames = generateParameterList();

				for(String name :parameterNames)
				{
					StringBuilder insertionBuilder = new StringBuilder();
					insertionBuilder.append("%");
					insertionBuilder.append(name);
					insertionBuilder.append("%");

					// A control named "amount" is inserted as "%amount%".
					String insertionValue = insertionBuilder.toString();

					// Start and end are equal, so the value is inserted at the cursor and no
					// existing text is replaced.
					int startPosition = cursorPosition;
					int endPosition = cursorPosition;

					params.add(textField.new Parameter(name, insertionValue, startPosition, endPosition));
				}

				return params;
			}
		};

		return provider;

	}
	
	/**
	 * Gets a listener for confirmation actions.
	 * Might be overwritten by subclasses.
	 * @return the confirmation listener
	 */
	public Button.ClickListener getConfirmActionListener()
	{
		// Removes the window that holds the clicked button; the button must sit inside a window.
		Button.ClickListener listener = new Button.ClickListener() {
			public void buttonClick(Button.ClickEvent event) {
				
				//Close the parent window
				event.getButton().getWindow().getParent().removeWindow(event.getButton().getWindow());
			}
		};
		
		return listener;
	}
	
	/**
	 * Gets a listener for canceling actions.
	 * Might be overwritten by subclasses.
	 * @return the cancel listener
	 */
	public Button.ClickListener getCancelActionListener()
	{
		// Same as the confirm listener: closes the window and applies nothing.
		Button.ClickListener listener = new Button.ClickListener() {
			public void buttonClick(Button.ClickEvent event) {
				//Close the parent window
				event.getButton().getWindow().getParent().removeWindow(event.getButton().getWindow());
			}
		};
		
		return listener;
	}
}
