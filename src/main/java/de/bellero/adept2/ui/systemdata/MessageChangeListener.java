package de.bellero.adept2.ui.systemdata;

/**
 * Listens for changes of the message of a message provider, e.g. of a
 * {@link ParameterBindingsUIComponent}.
 */
public interface MessageChangeListener
{
	/**
	 * @param messageType
	 *        the new message type, one of the IMessageProvider constants
	 * @param message
	 *        the new message, may be null
	 */
	void messageChanged(int messageType, String message);
}
