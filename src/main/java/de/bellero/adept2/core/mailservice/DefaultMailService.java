/*
 * Turns the base class's single sendMail call, which returns one EmailResult, into the per-address
 * error map of MailService.
 */
package de.bellero.adept2.core.mailservice;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.mailservice.simplemailservice.BaseMailService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.mail.EmailResult;
import de.bellero.adept2.model.mail.SerialisableAttachment;
import de.bellero.adept2.util.types.Pair;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration2.Configuration;

/**
 * The mail service of the server: the {@link BaseMailService}, which also reports the errors of
 * a sending per mail address.
 */
public class DefaultMailService extends BaseMailService implements MailService {

	public DefaultMailService(Configuration config, Registry registry) throws ConfigurationException {
		super(config, registry);
	}

	@Override
	public Map<String, Pair<Throwable, Boolean>> sendMail(SessionToken session, String from, List<String> to, String subject, String body) {
		// Sends without attachments by passing null for them to the overload below.
		return sendMail(session, from, to, subject, body, null);
	}

	@Override
	public Map<String, Pair<Throwable, Boolean>> sendMail(SessionToken session, String from, List<String> to, String subject, String body,
			List<SerialisableAttachment> attachments) {
		// The base call gets this interface's arguments plus fixed nulls and false for its other
		// parameters. Its single EmailResult reports on the whole sending.
		EmailResult result = sendMail(session, from, to, null, null, subject, body, attachments, null, false);
		if (result.successful()) {
			return Collections.emptyMap();
		}
		// The sending failed as a whole, so every address gets its error.
		Map<String, Pair<Throwable, Boolean>> ret = new HashMap<>();
		// Each address in to gets the same throwable and retry flag, so for to = [a, b] a failure
		// gives {a=(t, r), b=(t, r)}. Duplicate addresses share one key, and an empty to yields an
		// empty map even on failure.
		for (String address : to) {
			ret.put(address, new Pair<>(result.getThrowable(), result.isRetryPossible()));
		}
		return ret;
	}
}
