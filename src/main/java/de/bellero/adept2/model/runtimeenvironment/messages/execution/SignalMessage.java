/*
 * Signal request carrying an integer code next to the usual ID fields; nothing here attaches a
 * meaning to the number, and the Boolean reply reports acceptance.
 */
package de.bellero.adept2.model.runtimeenvironment.messages.execution;

/**
 * Sends a signal to the execution session; the reply tells whether the activity accepted it.
 */
public class SignalMessage extends BooleanReplyMessage
{
	private static final long serialVersionUID = 1L;

	/** The signal. */
	private final int signal;

	public SignalMessage(int signal, long messageID, String sessionID, boolean senderWaits)
	{
		super(messageID, sessionID, senderWaits);
		this.signal = signal;
	}

	public int getSignal()
	{
		return signal;
	}
}
