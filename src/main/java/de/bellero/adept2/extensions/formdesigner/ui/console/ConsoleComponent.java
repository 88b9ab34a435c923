package de.bellero.adept2.extensions.formdesigner.ui.console;

import com.vaadin.ui.Button;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;

import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;

/**
 * The console.
 */
public class ConsoleComponent extends CustomComponent {

	/**
	 * Types of messages the editor can display.
	 */
	public enum MessageType {
		/**
		 * The title is what the Type column shows.
		 */
		ANNOTATION("Annotation"), WARNING("Warning"), ERROR("Error");

		private String title;

		private MessageType(String title) {
			this.title = title;
		}

		@Override
		public String toString() {
			return title;
		}
	};

	/** The current number of messages. */
	private int messageCount = 0;

	/** The layout containing the displayed elements. */
	private VerticalLayout mainLayout;

	/** The table elements are displayed in. */
	private Table tb_console;

	/**
	 * Message text and type to use together when reporting an invalid value.
	 */
	public static final String INVALID_VALUE = "Invalid value found!";
	public static final MessageType INVALID_VALUE_TYPE = MessageType.WARNING;

	/**
	 * The console ConsoleComponent.
	 */
	public ConsoleComponent() {
		buildMainLayout();
		setCompositionRoot(mainLayout);
		
		tb_console.setSelectable(true);
		tb_console.setColumnCollapsingAllowed(true);
		tb_console.addStyleName("components-inside");
		// The column order must match the order of the cell array built in addMessage.
		tb_console.addContainerProperty("#", String.class, null);
		tb_console.addContainerProperty("Type", String.class, null);
		tb_console.addContainerProperty("Description", String.class, null);
		tb_console.addContainerProperty("Details", Button.class, null);
		tb_console.addContainerProperty("Action", Button.class, null);
	}

	/**
	 * Adds a new message to the console.
	 * 
	 * @param type Type of the message.
	 * @param reason The node which caused the message.
	 * @param description The description.
	 * @param details Details about the message.
	 */
	public void addMessage(final MessageType type, final AbstractWorksheetNode reason, final String description,
			final String details) {
		// Without details the Details cell stays empty and no button is created.
		Button detailButton = null;
		if (details != null) {
			detailButton = new Button("Show details...");
			detailButton.addListener(new Button.ClickListener() {

				@Override
				public void buttonClick(Button.ClickEvent event) {
					// The notification text uses HTML line breaks to separate type, description
					// and details.
					String message = type.toString();
					if (reason != null) {
						message += (" for " + reason.toString() + ":");
					}
					message += ("<br><br>Description:<br>" + description);
					message += ("<br><br>Details:<br>" + details);
					getApplication().getMainWindow().showNotification(message);
				}
			});
		}

		Button remove = new Button("Remove");

		// The item id is the zero-based count, while the "#" column shows it plus one. For
		// example, the third message gets id 2 and shows 3. Ids are not reused while the count
		// only grows.
		final Object itemId = tb_console.addItem(new Object[] { messageCount + 1, type.toString(), description,
				detailButton, remove }, messageCount);
		// The Remove button captures this row's id, so it deletes exactly this row. messageCount
		// is not lowered, so later ids stay unique.
		remove.addListener(new Button.ClickListener() {

			@Override
			public void buttonClick(Button.ClickEvent event) {
				tb_console.removeItem(itemId);
			}
		});
		messageCount++;
	}

	/**
	 * Resets this console.
	 * 
	 * @return True if the table was cleared, false otherwise.
	 */
	public boolean resetConsole() {
		// Numbering restarts at 1. Reusing ids from 0 cannot clash because all items are removed
		// here.
		messageCount = 0;
		return tb_console.removeAllItems();
	}

	/**
	 * Builds the main layout and components.
	 * 
	 * @return The build layout.
	 */
	private VerticalLayout buildMainLayout() {
		// common part: create layout
		mainLayout = new VerticalLayout();
		mainLayout.setImmediate(false);
		mainLayout.setWidth("100%");
		mainLayout.setHeight("100%");
		mainLayout.setMargin(false);

		// top-level component properties
		setWidth("100.0%");
		setHeight("100.0%");

		// tb_console
		tb_console = new Table();
		tb_console.setImmediate(false);
		tb_console.setWidth("100.0%");
		tb_console.setHeight("100.0%");
		mainLayout.addComponent(tb_console);
		// The table takes all height the layout has.
		mainLayout.setExpandRatio(tb_console, 1.0f);

		return mainLayout;
	}
}
