/*
 * Lets the logged-in user change their password and read or change their mail address and
 * preferred locale. Every method turns the session token into an adept2 session with the current
 * session factory and calls the wrapped ClientAdministration. Each adept2 exception it catches is
 * passed to the constructor of the ILM exception of the same simple name. Locales cross the
 * interface as language tags.
 */
package de.bellero.ilm.ws.core.orgmodelmanager;

import de.bellero.adept2.core.orgmodelmanager.ClientAdministration;
import de.bellero.ilm.base.security.AuthenticationException;
import de.bellero.ilm.base.security.PasswordPolicyException;
import de.bellero.ilm.base.sessionmanagement.RichAgent;
import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.base.sessionmanagement.Transformation;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;

import java.util.Locale;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

/**
 * Web service facade over a {@link ClientAdministration}: the data of the currently logged in user.
 * The adept2 exceptions are rewrapped into the web-facing exceptions of the same names.
 */
public class ClientAdministrationWebService extends AbstractSubResourceWebService<ClientAdministration> {

	/**
	 * The parent must be the org model manager web service, whose meta data this service shares.
	 */
	public ClientAdministrationWebService(ClientAdministration service, OrgModelManagerWebService parent) {
		super(service, parent);
	}

	/**
	 * The passwords have no constraints, so null or empty values reach the service unchanged.
	 */
	public void changePassword(@NotNull @Valid SessionToken session, String oldPassword, String newPassword)
			throws ParameterException, AuthenticationException, PasswordPolicyException, DataSourceException {
		try {
			// Only the three adept2 exceptions caught below are translated; unchecked exceptions
			// from the service propagate unchanged.
			getService().changePassword(Transformation.fromIlm(getSessionFactory(), session), oldPassword, newPassword);
		} catch (de.bellero.adept2.base.security.AuthenticationException ae) {
			throw new AuthenticationException(ae);
		} catch (de.bellero.adept2.base.security.PasswordPolicyException ppe) {
			throw new PasswordPolicyException(ppe);
		} catch (de.bellero.adept2.util.DataSourceException dse) {
			throw new DataSourceException(dse);
		}
	}

	/**
	 * The address is returned as the service gives it, null included.
	 */
	public String getMailAddress(@NotNull @Valid SessionToken session) throws ParameterException, DataSourceException {
		try {
			return getService().getMailAddress(Transformation.fromIlm(getSessionFactory(), session));
		} catch (de.bellero.adept2.util.DataSourceException dse) {
			throw new DataSourceException(dse);
		}
	}

	/**
	 * @param mailAddress the new mail address, null to delete it
	 * @return the changed agent
	 */
	@NotNull
	@Valid
	public RichAgent changeMailAddress(@NotNull @Valid SessionToken session, String mailAddress)
			throws ParameterException, DataSourceException {
		try {
			// The agent the service returns is converted to the ILM RichAgent. The method is
			// marked @NotNull for return-value validation.
			return Transformation.toIlm(
					getService().changeMailAddress(Transformation.fromIlm(getSessionFactory(), session), mailAddress));
		} catch (de.bellero.adept2.util.DataSourceException dse) {
			throw new DataSourceException(dse);
		}
	}

	/**
	 * @return the language tag of the preferred locale, null if none is set
	 */
	public String getPreferredLocale(@NotNull @Valid SessionToken session) throws ParameterException, DataSourceException {
		try {
			Locale loc = getService().getPreferredLocale(Transformation.fromIlm(getSessionFactory(), session));
			// null stands for no stored preference. Otherwise the locale becomes its tag; for
			// example German/Germany gives "de-DE", and the root locale gives "und".
			return (null == loc) ? null : loc.toLanguageTag();
		} catch (de.bellero.adept2.util.DataSourceException dse) {
			throw new DataSourceException(dse);
		}
	}

	/**
	 * @param langTag the language tag of the new preferred locale, null to delete it
	 * @return the changed agent
	 */
	@NotNull
	@Valid
	public RichAgent changePreferredLocale(@NotNull @Valid SessionToken session, String langTag)
			throws ParameterException, DataSourceException {
		try {
			// Locale.forLanguageTag never returns null. An ill-formed tag is not rejected but cut
			// off at its first bad subtag, and an empty string yields the root locale.
			Locale loc = (null == langTag) ? null : Locale.forLanguageTag(langTag);
			return Transformation.toIlm(
					getService().changePreferredLocale(Transformation.fromIlm(getSessionFactory(), session), loc));
		} catch (de.bellero.adept2.util.DataSourceException dse) {
			throw new DataSourceException(dse);
		}
	}
}
