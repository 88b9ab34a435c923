package de.bellero.adept2.ui.util.components;

import de.bellero.adept2.Activator;
import de.bellero.adept2.ui.images.Search;
import de.bellero.adept2.ui.util.UIComponent;
import de.bellero.adept2.util.ArgChecks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * A simple search client component.
 *
 */
public class SearchUIComponent extends UIComponent
{

	public static final int DEFAULT_SEARCH_DELAY = 500;

	List<SearchListener> listeners = new ArrayList<>();

	/**
	 * Pending listener notification. Each fireEvent cancels it and schedules a new one, so only
	 * the last change within the delay reaches the listeners.
	 */
	private ScheduledFuture<?> delayedEventDispatch;

	private int searchDelay = DEFAULT_SEARCH_DELAY;

	private ImageDescriptor icon;
	/**
	 * Gets a new value per setIcon call, so each icon set there uses its own image key.
	 */
	private String iconName;

	private String message = "";

	Map<String, SearchKeyDef> searchKeys = new LinkedHashMap<>();

	/**
	 * Null until the first search key is added. It is never reset to null, because keys cannot be
	 * removed.
	 */
	private String activeSearchKey;

	// whether the search string was empty when its emptiness last changed
	private boolean wasEmpty = true;

	Label lbSearchIcon;

	Text txSearchString;

	private ToolBar cancelButtonToolbar;

	/**
	 * Same as {@link #SearchUIComponent(Composite, int)} with a style of {@link SWT#BORDER}.
	 * 
	 * @param parent
	 *            parent container, must not be <code>null</code>
	 */
	public SearchUIComponent(Composite parent)
	{
		this(parent, SWT.BORDER);
	}

	/**
	 * Creates a search component.
	 * <p>
	 * The search component offers a search box with a cancel button.<br>
	 * The cancel button is only displayed if there is a search string in the search box.
	 * <p>
	 * Use {@link #addSearchKey(String, String, ImageDescriptor, String)} to define different kind of searches.<br>
	 * The first search key added will be set as active search. Use {@link #setActiveSearchKey(String)} to set another
	 * search key as active search.
	 * 
	 * @param parent
	 *            parent container, must not be <code>null</code>
	 * @param style
	 *            the style of the search box, only {@link SWT#BORDER} is considered.
	 */
	public SearchUIComponent(Composite parent, int style)
	{

		boolean showBorder = (style & SWT.BORDER) != 0;

		Composite container = new Composite(parent, showBorder ? SWT.BORDER : SWT.NONE);
		container.setLayout(GridLayoutFactory.fillDefaults().spacing(0, 0).numColumns(4).create());
		// Children inherit the container background, which is set to the text field's colour
		// below, so icon, text and cancel button look like one field.
		container.setBackgroundMode(SWT.INHERIT_DEFAULT);

		lbSearchIcon = new Label(container, SWT.NONE);
		lbSearchIcon.setLayoutData(GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).indent(2, 0)
				.create());

		txSearchString = new Text(container, SWT.NONE);

		txSearchString.setLayoutData(GridDataFactory.swtDefaults().indent(4, 0)
				.align(SWT.FILL, SWT.CENTER).grab(true, false).create());

		container.setBackground(txSearchString.getBackground());

		cancelButtonToolbar = new ToolBar(container, SWT.FLAT);
		cancelButtonToolbar.setVisible(false);

		ToolItem cancelButton = new ToolItem(cancelButtonToolbar, SWT.FLAT);
		cancelButton.setImage(Activator.getDefault().getImage(Search.class, "/images/search/cancelSearch.png"));
		cancelButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent event)
			{
				// setText fires Modify synchronously, which schedules a delayed dispatch. The
				// immediate fireEvent then replaces it, so listeners hear searchCancelled at once.
				setSearchString("");
				fireEvent(0L);
			}
		});

		// no traversal on return, nor on escape while there is a search string
		txSearchString.addListener(SWT.Traverse, new Listener() {

			@Override
			public void handleEvent(Event event)
			{

				// Return never traverses. Escape traverses only on an empty box, so it can still
				// reach the shell, for example to close a dialog.
				if (event.character == SWT.CR || (!isEmpty() && event.keyCode == SWT.ESC))
					event.doit = false;
			}
		});

		txSearchString.addListener(SWT.DefaultSelection, new Listener() {

			@Override
			public void handleEvent(Event event)
			{
				fireEvent(0);
			}
		});

		txSearchString.addListener(SWT.KeyDown, new Listener() {

			@Override
			public void handleEvent(Event event)
			{
				if (event.keyCode == SWT.ESC)
				{
					txSearchString.setText("");
					// Dispatches at once. On an already empty box this still sends
					// searchCancelled.
					fireEvent(0);
				}
			}
		});

		txSearchString.addListener(SWT.Modify, new Listener() {

			@Override
			public void handleEvent(Event event)
			{
				searchStringUpdated();
			}
		});

		updateCancelButton();
		updateIcon();

		initControl(container);
	}

	/**
	 * Adds a {@link SearchListener} to this component.
	 * 
	 * @param listener
	 *            search listener, must not be <code>null</code>
	 */
	public void addSearchListener(SearchListener listener)
	{

		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	/**
	 * Removes a {@link SearchListener} from this component.
	 * 
	 * @param listener
	 *            search listener, must not be <code>null</code>
	 */
	public void removeSearchListener(SearchListener listener)
	{
		listeners.remove(listener);
	}

	/**
	 * Notifies the listeners of this component, i.e., calls one of the methods specified in {@link SearchListener}.
	 * 
	 * @param delay
	 *            the delay in milliseconds before the listeners are notified
	 */
	protected void fireEvent(final long delay)
	{
		// Marks the text as pending until the dispatch below runs and resets the colour.
		txSearchString.setForeground(txSearchString.getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION));
		final Display display = txSearchString.getDisplay();

		Runnable command = new Runnable() {

			@Override
			public void run()
			{
				// The executor runs the task off the UI thread. Widget access and listener calls
				// must happen on the display thread.
				if (display.isDisposed())
					return;
				display.asyncExec(new Runnable() {

					@Override
					public void run()
					{
						if (txSearchString.isDisposed())
							return;
						txSearchString.setForeground(null);

						// Emptiness and text are read at dispatch time, so the event reflects the
						// text when it is delivered, not when it was scheduled.
						if (isEmpty())
						{
							for (SearchListener listener : listeners)
							{
								listener.searchCancelled();
							}
						}
						else
						{
							SearchEvent event = new SearchEvent(SearchUIComponent.this, getSearchString(), getActiveSearchKey());
							for (SearchListener listener : listeners)
							{
								listener.searchTriggered(event);
							}
						}
					}
				});
			}
		};

		// cancel(false) does not interrupt a task that has already started; that task may still
		// post its notification.
		if (delayedEventDispatch != null)
			delayedEventDispatch.cancel(false);

		delayedEventDispatch = Activator.getDefault().getExecutionClientService().getScheduledExecutorService()
				.schedule(command, delay, TimeUnit.MILLISECONDS, true, false);
	}

	@Override
	public boolean setFocus()
	{
		return txSearchString.setFocus();
	}

	@Override
	public boolean hasFocus()
	{
		return txSearchString.isFocusControl();
	}

	/**
	 * Sets the specified icon as regular icon.<br>
	 * 
	 * @param icon
	 *            the icon to be displayed at the beginning of the search component
	 */
	public void setIcon(ImageDescriptor icon)
	{

		this.icon = icon;
		this.iconName = String.format("SearchUIComponent_%d", System.nanoTime());
		updateIcon();
	}

	/**
	 * Returns the message to display if the search field is empty.
	 */
	public String getMessage()
	{
		return message;
	}

	/**
	 * Sets the message to display when the search field is empty.
	 * 
	 * @param message
	 *            a String message, must not be <code>null</code>
	 */
	public void setMessage(String message)
	{
		ArgChecks.notNull(message, "message");

		this.message = message;
		updateMessage();
	}

	/**
	 * Returns the text currently contained in the search field or an empty string if the search field is empty.
	 * 
	 * @return the current search string, not null, possibly empty
	 */
	public String getSearchString()
	{
		return txSearchString.getText();
	}

	/**
	 * Sets the search string to the text, overwriting the current content.<br>
	 * If the search field is not focused, the cursor is placed at the end of the search field.
	 * 
	 * @param searchString
	 *            the search string, or an empty string to indicate that the search field should be blank
	 */
	public void setSearchString(String searchString)
	{
		ArgChecks.notNull(searchString, "searchString");

		// setText fires Modify, so this also schedules a delayed notification of the listeners.
		txSearchString.setText(searchString);
		// place the cursor at the end unless the search text box is focused
        if (!txSearchString.isFocusControl())
        	txSearchString.setSelection(txSearchString.getText().length());
	}

	boolean isEmpty()
	{
		if (getSearchString().length() == 0)
			return true;

		return false;
	}

	void searchStringUpdated()
	{
		// The cancel button is updated only when emptiness changes. A change from non-empty to
		// empty schedules a dispatch that yields searchCancelled. Any non-empty text restarts the
		// delay. A change from empty to empty schedules nothing.
		boolean isEmpty = isEmpty();
		if (isEmpty != wasEmpty)
		{
			updateCancelButton();

			if (!wasEmpty && isEmpty)
				// fire empty event even if waiting on a delayed search
				fireEvent(searchDelay);

			wasEmpty = isEmpty;
		}
		if (!isEmpty)
			fireEvent(searchDelay);
	}

	private void updateMessage()
	{
		String msg = null;
		// A non-null active key always has an entry, since setActiveSearchKey checks it.
		if (activeSearchKey != null)
			msg = searchKeys.get(activeSearchKey).message;

		// Falls back to the component's message when the key defines none.
		if (msg == null)
			msg = message;

		txSearchString.setMessage(msg);
	}

	private void updateCancelButton()
	{
		if (isEmpty())
		{
			cancelButtonToolbar.setVisible(false);
			// Hiding alone would still reserve the toolbar's width. A zero width hint collapses
			// the column so the text grabs the space. layout() applies the change.
			cancelButtonToolbar.setLayoutData(GridDataFactory.swtDefaults().hint(0, -1).create());
			cancelButtonToolbar.getParent().layout();
		}
		else
		{
			cancelButtonToolbar.setVisible(true);
			cancelButtonToolbar.setLayoutData(null);
			cancelButtonToolbar.getParent().layout();
		}
	}

	private void initSearchKeyMenu()
	{
		MenuManager menuMan = new MenuManager();
		// The menu is rebuilt on every show, so new keys appear and the check mark follows the
		// active key.
		menuMan.setRemoveAllWhenShown(true);
		menuMan.addMenuListener(new IMenuListener() {

			@Override
			public void menuAboutToShow(IMenuManager manager)
			{
				for (SearchKeyDef key : searchKeys.values())
				{
					manager.add(new ActivateSearchKeyAction(key));
				}
			}
		});

		Menu menu = menuMan.createContextMenu(lbSearchIcon);
		lbSearchIcon.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseDown(MouseEvent event)
			{
				// Opens the menu below the component's bottom-left corner, converted to display
				// coordinates.
				Point location = getControl().getParent().toDisplay(getControl().getLocation());
				Point size = getControl().getSize();
				int x = location.x;
				int y = location.y + size.y;
				menu.setLocation(x, y);
				menu.setVisible(true);
			}
		});

	}

	private void updateIcon()
	{
		Activator activator = Activator.getDefault();

		final String normKey = (icon != null ? iconName : "/images/search/searchIcon.png");
		final Supplier<ImageDescriptor> normDesc = () -> (icon != null ? icon : Search
				.getDescriptor("/images/search/searchIcon.png"));

		String imgKey;
		Supplier<ImageDescriptor> imgDesc;

		// Without search keys there is no menu, so the plain icon is used. With keys, an overlay
		// marks the icon as a menu.
		if (searchKeys.isEmpty())
		{
			imgKey = normKey;
			imgDesc = normDesc;
		}
		else
		{
			final String baseKey;
			final Supplier<ImageDescriptor> baseDesc;

			if (getActiveSearchKey() != null)
			{
				final SearchKeyDef searchKey = searchKeys.get(getActiveSearchKey());
				if (searchKey.icon != null)
				{
					baseKey = searchKey.key;
					baseDesc = (() -> searchKey.icon);
				}
				else
				{
					baseKey = normKey;
					baseDesc = normDesc;
				}
			}
			else
			{
				baseKey = normKey;
				baseDesc = normDesc;
			}

			// A separate cache key for the overlaid image, for example
			// "/images/search/searchIcon.png_ov".
			imgKey = String.format("%s_ov", baseKey);
			imgDesc = () -> {
				Image base = activator.getImageOrFromDesc(baseKey, baseDesc);
				ImageDescriptor overlay = Search.getDescriptor("/images/search/ovr_iconmenu.png");
				return new DecorationOverlayIcon(base, overlay, IDecoration.BOTTOM_RIGHT);
			};
		}

		lbSearchIcon.setImage(activator.getImageOrFromDesc(imgKey, imgDesc));
		// Relayouts only the label, since its image size may have changed.
		lbSearchIcon.getParent().layout(new Control[] { lbSearchIcon });
	}

	/**
	 * Defines a specific search by adding a custom search key.<br>
	 * 
	 * @param key
	 *            the search key that can be used as filter, must not be <code>null</code>
	 * 
	 * @param name
	 *            the name of the search definition, which will be displayed in the search key menu of the search icon
	 * 
	 * @param icon
	 *            optional icon
	 * @param message
	 *            the help message displayed if the search field is empty and the specified search key is active
	 *            (optional, pass <code>null</code> for no message)
	 * 
	 * @throws {@link IllegalArgumentException} if the given key already exists
	 */
	public void addSearchKey(String key, String name, ImageDescriptor icon, String message)
	{
		ArgChecks.notNull(key, "key");
		ArgChecks.notNull(name, "name");

		if (searchKeys.containsKey(key))
		{
			String msg = "the search key '%s' already exists";
			msg = String.format(msg, key);
			throw new IllegalArgumentException(msg);
		}
		searchKeys.put(key, new SearchKeyDef(key, name, icon, message));

		// Only the first key creates the menu and becomes active. Later keys leave the active key
		// unchanged.
		if (searchKeys.size() == 1)
		{
			initSearchKeyMenu();
			setActiveSearchKey(key);
		}
	}

	/**
	 * Returns the current search key or <code>null</code> if no search key is active.
	 */
	public String getActiveSearchKey()
	{
		return activeSearchKey;
	}

	/**
	 * Sets the given search key to the active search key, which is used when the user triggers a new search.<br>
	 * A search key has to be added by {@link #addSearchKey(String, String, ImageDescriptor, String)}.
	 * 
	 * @param key
	 *            search key, must not be <code>null</code>
	 * 
	 * @throws {@link IllegalArgumentException} if the given search key does not exist
	 */
	public void setActiveSearchKey(String key)
	{

		ArgChecks.notNull(key, "key");

		if (!searchKeys.containsKey(key))
		{
			String msg = "the search key '%s' does not exist";
			msg = String.format(msg, key);
			throw new IllegalArgumentException(msg);
		}

		// Set before updating, because updateMessage and updateIcon both read activeSearchKey.
		activeSearchKey = key;
		updateMessage();
		updateIcon();
	}

	/**
	 * Returns the delay in milliseconds before a search is triggered.<br>
	 * The default delay value is 500 milliseconds.
	 * 
	 * @return delay in milliseconds
	 */
	public int getSearchDelay()
	{
		return searchDelay;
	}

	/**
	 * Sets the delay before a search begins.<br>
	 * The delay value is specified in milliseconds after a change of the search string is detected. Every change of the
	 * search string which occurs during the delay will reset the delay before a search is initiated.<br>
	 * The default delay value is 500 milliseconds.
	 * 
	 * @param searchDelay
	 *            the amount of time in milliseconds to wait after a change of the search string to begin search
	 */
	public void setSearchDelay(int searchDelay)
	{
		// Zero is allowed and dispatches without waiting.
		ArgChecks.notNegative(searchDelay, "searchDelay");

		this.searchDelay = searchDelay;
	}

	private static class SearchKeyDef
	{
		final String key;
		final String name;
		final ImageDescriptor icon;
		final String message;

		public SearchKeyDef(String key, String name, ImageDescriptor icon, String message)
		{
			this.key = key;
			this.name = name;
			this.icon = icon;
			this.message = message;
		}

	}

	private class ActivateSearchKeyAction extends Action
	{

		private String searchKey;

		ActivateSearchKeyAction(SearchKeyDef searchKey)
		{
			super(searchKey.name, IAction.AS_CHECK_BOX);
			this.searchKey = searchKey.key;

			setImageDescriptor(searchKey.icon);
			// Evaluated when the action is created, which happens on each menu show.
			setChecked(searchKey.key.equals(getActiveSearchKey()));
		}

		@Override
		public void run()
		{
			// Updates message and icon only. No search is dispatched.
			setActiveSearchKey(searchKey);
		}
	}
}
