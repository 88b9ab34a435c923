package de.bellero.adept2.ui.util.wizard;

import de.bellero.adept2.util.ArgChecks;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * An abstract implementation of the eclipse {@link WizardPage} class with some additional features like descriptions for
 * controls, data auto loading/saving and field messages.
 */
@SuppressWarnings("javadoc")
public abstract class ExtendedWizardPage extends WizardPage
{
	/**
	 * A disabled page is complete unless its messages say otherwise, and it can always flip to an
	 * existing next page.
	 */
	private boolean isEnabled = true;

	private boolean isLoading = false;

	private boolean isSaving = false;

	// by default only messages more severe than errors make the page incomplete
	private int incompleteAbove = IMessageProvider.ERROR;

	/**
	 * Cached result of the severity check, recomputed by updateMessage and
	 * setIncompleteOnMessagesAbove and reset by clearMessages.
	 */
	private boolean incompleteDueToMessages = false;
	
	/**
	 * At most one message per key, since adding again replaces it. Insertion order decides which
	 * message is shown among equally severe ones.
	 */
	private Map<Object, Message> messages = new LinkedHashMap<>();

	/**
	 * Uses the same keys as the messages, so a message for a key shows on that key's decoration.
	 */
	private Map<Object, ControlDecoration> controlDecorations = new HashMap<>();

	private ModifyListener autoCommitModifyListener;

	private SelectionListener autoCommitSelectionListener;

	private ISelectionChangedListener autoCommitSelectionChangedListener;

	private Listener autoCommitListener;

	protected ExtendedWizardPage(String pageName)
	{
		super(pageName);
	}

	protected ExtendedWizardPage(String pageName, String title, ImageDescriptor titleImage)
	{
		super(pageName, title, titleImage);
	}

	/**
	 * Returns whether or not the current page is enabled.
	 */
	public boolean isEnabled()
	{
		return isEnabled;
	}

	/**
	 * Sets the enabled state of this page.
	 * Changing the enabled state of this page can affect whether or not it can be flipped to successive pages.
	 * 
	 * @param isEnabled
	 *        Whether or not the page should be enabled.
	 */
	public void setEnabled(boolean isEnabled)
	{
		this.isEnabled = isEnabled;
		// Buttons are refreshed only once the container shows a page, so setting the state before
		// the dialog opens has no side effect.
		if (getContainer() != null && getContainer().getCurrentPage() != null)
		{
			getContainer().updateButtons();
		}
	}

	/**
	 * Returns whether or not the page is complete. A page is incomplete if its messages are too severe or if it is
	 * enabled and the implementation of the super class considers it incomplete.
	 */
	@Override
	public boolean isPageComplete()
	{
		// Severe messages block completion even when the page is disabled.
		if (incompleteDueToMessages || (isEnabled() && !super.isPageComplete()))
			return false;
		else
			return true;
	}

	/**
	 * Checks whether or not the page can flip to the next page.
	 * Considers the enabled state of this page addition to the implementation of the super class.
	 */
	@Override
	public boolean canFlipToNextPage()
	{
		// A disabled page lets the user step over it whenever a next page exists, regardless of
		// the super class's check.
		if ((!isEnabled() && getNextPage() != null) || super.canFlipToNextPage())
			return true;
		else
			return false;
	}

	/**
	 * <p>
	 * Saves the data of this page by calling {@link #saveData()}. This is synchronized with calls to {@link #refresh()} via
	 * {@link #isLoading} and {@link #isSaving}, so nothing is saved while data is loading.
	 * In the end, the page's {@link #updatePageComplete()} mechanism is called to ensure the current completion status.
	 * </p><p>
	 * This method is called when auto-commit is enabled by {@link #getAutoCommitListener()} and others.
	 * </p>
	 */
	protected void commit()
	{
		// loadData usually sets widget values, and that fires the auto-commit listeners. This
		// guard keeps half-loaded values from being saved back.
		if (!isLoading)
		{
			isSaving = true;
			try
			{
				saveData();
				updatePageComplete();
			} finally
			{
				// Reset in finally so that a failing saveData does not block all later refreshes.
				isSaving = false;
			}
		}
	}

	/**
	 * Refreshes this page by calling {@link #loadData()}. This is wrapped with {@link #isLoading} and {@link #isSaving}
	 * to ensure no loading is triggered during saving. The {@link #updatePageComplete()} mechanism is called afterwards
	 * to ensure appropriate completion status is shown by enabling dialog buttons.
	 */
	public void refresh()
	{
		// ignore all calls before the control is created
		if (!isControlCreated())
			return;

		// Mirrors the guard in commit, so saving never triggers a reload of the same widgets.
		if (!isSaving)
		{
			isLoading = true;
			try
			{
				loadData();
				updatePageComplete();
			}
			finally
			{
				isLoading = false;
			}
		}
	}

	/**
	 * Sets a value for the page's completeness, ie. whether messages of the given serverity restrict finishing the wizard.
	 * 
	 * @param criticality
	 *        The criticality level. Messages with severity above this level will make the page incomplete.
	 *        Defaults to <tt>ERROR</tt> level.
	 */
	protected void setIncompleteOnMessagesAbove(int criticality)
	{
		incompleteAbove = criticality;
		// The comparison is strict. For example, a threshold of WARNING makes an ERROR message
		// block the page, while a WARNING message does not.
		incompleteDueToMessages = messages.values().stream().anyMatch(m -> incompleteAbove < m.type);
	}

	/**
	 * Updates the completeness state of the page. This is invoked after either {@link #loadData()} or {@link #saveData()} was called.
	 */
	protected void updatePageComplete()
	{
		// intentionally empty
	}
	
	/**
	 * raw method in order to update this page's components with values from some backend. This is not meant to be invoked manually, use {@link #refresh()} instead.
	 */
	protected abstract void loadData();

	/**
	 * raw method in order to commit all component's values to some backend. This is not meant to be invoked manually, use {@link #commit()} instead.
	 */
	protected abstract void saveData();

	/**
	 * Sets the control decoration for a given key. The decoration allows a message to be added to the control as a bubble.
	 * 
	 * @param key
	 *        A non-null key
	 * @param decoration
	 *        The decoration for the the given key or null if no decoration should be shown.
	 */
	protected void setControlDecoration(Object key, ControlDecoration decoration)
	{
		// A null decoration removes the mapping for the key.
		ArgChecks.notNull(key, "key");
		if (decoration == null)
			controlDecorations.remove(key);
		else
			controlDecorations.put(key, decoration);
	}

	/**
	 * @param key
	 *        The key to set the message for. The key should have the type of the field for which the message is
	 *        set.
	 * @param type
	 *        The message type of the message
	 * @param text
	 *        The actual message
	 */
	protected void addMessage(Object key, int type, String text)
	{
		ArgChecks.notNull(key, "key");
		// Replaces any earlier message under the same key.
		messages.put(key, new Message(type, text));

		ControlDecoration decoration = controlDecorations.get(key);
		if (decoration != null)
		{
			Image image;
			switch (type)
			{
			case IMessageProvider.NONE:
				image = ExtendedWizardPage.getInformationDecoration(); // this is intentional
				break;
			case IMessageProvider.INFORMATION:
				image = ExtendedWizardPage.getInformationDecoration();
				break;
			case IMessageProvider.WARNING:
				image = ExtendedWizardPage.getWarningDecoration();
				break;
			case IMessageProvider.ERROR:
				image = ExtendedWizardPage.getErrorDecoration();
				break;
			// Unknown message types get the information icon.
			default:
				image = ExtendedWizardPage.getInformationDecoration();
			}
			decoration.setImage(image);
			decoration.setDescriptionText(text);
			decoration.show();
		}
		// The page header always shows the most severe remaining message.
		updateMessage();
	}

	private static Image getErrorDecoration()
	{
		FieldDecorationRegistry registry = FieldDecorationRegistry.getDefault();
		FieldDecoration decoration = registry.getFieldDecoration(FieldDecorationRegistry.DEC_ERROR);
		return decoration.getImage();
	}

	private static Image getWarningDecoration()
	{
		FieldDecorationRegistry registry = FieldDecorationRegistry.getDefault();
		FieldDecoration decoration = registry.getFieldDecoration(FieldDecorationRegistry.DEC_WARNING);
		return decoration.getImage();
	}

	private static Image getInformationDecoration()
	{
		FieldDecorationRegistry registry = FieldDecorationRegistry.getDefault();
		FieldDecoration decoration = registry.getFieldDecoration(FieldDecorationRegistry.DEC_INFORMATION);
		return decoration.getImage();
	}

	/**
	 * Removes the message for the given key
	 * 
	 * @param key
	 *        The key to remove the message for
	 */
	protected void removeMessage(Object key)
	{
		messages.remove(key);
		ControlDecoration decoration = controlDecorations.get(key);
		if (decoration != null)
		{
			decoration.hide();
		}
		updateMessage();
	}

	/**
	 * Removes all messages
	 */
	protected void clearMessages()
	{
		messages.clear();
		for (ControlDecoration decoration : controlDecorations.values())
		{
			decoration.hide();
		}
		setMessage(null);
		incompleteDueToMessages = false;
	}

	private void updateMessage()
	{
		Message mostSevereMsg = null;
		for (Message msg : messages.values())
		{
			// The comparison is strict, so the first-inserted message wins among messages of equal
			// severity.
			if ((mostSevereMsg == null) || (msg.type > mostSevereMsg.type))
			{
				mostSevereMsg = msg;
			}
		}
		if (mostSevereMsg == null)
		{
			setMessage(null);
		}
		else
		{
			setMessage(mostSevereMsg.text, mostSevereMsg.type);
		}
		// Same strict rule as setIncompleteOnMessagesAbove, so a message exactly at the threshold
		// does not block.
		incompleteDueToMessages = mostSevereMsg != null && mostSevereMsg.type > incompleteAbove;
		// Requires the page to be added to a wizard with a container before messages are added or
		// removed.
		if (getWizard().getContainer().getCurrentPage() != null)
		{
			getWizard().getContainer().updateButtons();
		}
	}
	
	/**
	 * Called before this page becomes shown.
	 * 
	 * @param movingForward <code>true</code> if a the user has entered the page by moving forward, <code>false</code> if the user has entered the page by moving backward
	 */
	protected void pageEnter(boolean movingForward)
	{
		// intentionally empty
	}

	/**
	 * Called before this page becomes invisible.
	 * 
	 * @param movingForward <code>true</code> if a the user is about to leave the page by moving forward, <code>false</code> if the user is about to leave the page by moving backward
	 */
	protected void pageLeave(boolean movingForward)
	{
		// intentionally empty
	}
	
	/**
	 * Returns a modify listener that invokes {@link #commit()}.
	 */
	protected ModifyListener getAutoCommitModifyListener()
	{
		// Created once and then reused, so the same instance can later be removed from the widgets
		// it was added to.
		if (autoCommitModifyListener == null)
		{
			autoCommitModifyListener = new ModifyListener()
			{
				@Override
				public void modifyText(ModifyEvent e)
				{
					commit();
				}
			};
		}
		return autoCommitModifyListener;
	}

	/**
	 * Returns a selection listener that invokes {@link #commit()}.
	 */
	protected SelectionListener getAutoCommitSelectionListener()
	{
		if (autoCommitSelectionListener == null)
		{
			autoCommitSelectionListener = new SelectionListener()
			{
				@Override
				public void widgetDefaultSelected(SelectionEvent e)
				{
					commit();
				}

				@Override
				public void widgetSelected(SelectionEvent e)
				{
					commit();
				}
			};
		}
		return autoCommitSelectionListener;
	}

	/**
	 * Returns a selection changed listener that invokes {@link #commit()}.
	 */
	protected ISelectionChangedListener getAutoCommitSelectionChangedListener()
	{
		if (autoCommitSelectionChangedListener == null)
		{
			autoCommitSelectionChangedListener = new ISelectionChangedListener()
			{
				@Override
				public void selectionChanged(SelectionChangedEvent event)
				{
					commit();
				}
			};
		}
		return autoCommitSelectionChangedListener;
	}

	/**
	 * Returns a listener that invokes {@link #commit()}.
	 */
	protected Listener getAutoCommitListener()
	{
		if (autoCommitListener == null)
		{
			autoCommitListener = new Listener()
			{
				@Override
				public void handleEvent(Event event)
				{
					commit();
				}
			};
		}
		return autoCommitListener;
	}

	/**
	 * Message data class
	 */
	private static class Message
	{
		/**
		 * An IMessageProvider constant, where a higher value means more severe.
		 */
		final int type;

		final String text;

		Message(int type, String text)
		{
			this.type = type;
			this.text = text;
		}
	}
}
