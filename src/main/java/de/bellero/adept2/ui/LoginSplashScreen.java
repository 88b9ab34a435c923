/*
 * Collects login settings for the splash screen and hands them to a LoginDialogue, which produces
 * the client session factories. The constructor fills all fields through parseParameters. That
 * method first reads credentials from a reflectively loaded provider or a classpath properties
 * file, then lets the application arguments override them. Organisational position choices from
 * both sources are merged through a numeric rank, so a stronger choice such as "all" is never
 * replaced by a weaker one. getClientSessionFactories copies the settings into the dialogue, tries
 * a login without UI before opening it, and returns null unless authentication succeeded.
 */
package de.bellero.adept2.ui;

import de.bellero.adept2.base.security.Authentication;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.ui.login.LoginDialogue;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.StringTools;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.eclipse.core.runtime.Platform;

/**
 * SplashScreen for Login into an ADEPT application.
 */
public class LoginSplashScreen
	extends AbstractConnectSplashScreen {

	private String username;

	private String password;

	private String sharedKey;

	private boolean isCsf;

	private Collection<Long> orgPos;

	/**
	 * Rank of the value now held in orgPos, where -1 means unset. The ranks are 2 for a -SSOS
	 * number, 5 for first, 10 for numeric lists, 15 for sole, 20 for none and 25 for all. A new
	 * value replaces orgPos only when its rank is higher.
	 */
	private byte orgPosChangedPrio;

	private boolean selectOP;

	private boolean singleOPSelection;

	private boolean printAuthenticated;

	private Boolean autoLogon;

	public LoginSplashScreen() {
		this.username = null;
		this.password = null;
		this.sharedKey = null;
		this.isCsf = false;
		this.orgPos = null;
		this.orgPosChangedPrio = -1;
		this.selectOP = false;
		this.singleOPSelection = false;
		this.printAuthenticated = false;
		this.autoLogon = null;
		parseParameters();
	}

	@Override
	protected ClientSessionFactory[] getClientSessionFactories(Authentication authentication) {
		ClientSessionFactory[] ret = null;
		LoginDialogue dialogue = new LoginDialogue(getSplash(), authentication, productName, internalAppName);
		if (StringTools.hasValue(this.username))
			dialogue.setInitialUserName(this.username, autoLogon == null ? true : autoLogon);
		if (StringTools.hasValue(this.password))
			dialogue.setInitialPassword(this.password);
		if (StringTools.hasValue(this.sharedKey)) {
			if (this.isCsf)
				dialogue.setCsf(this.sharedKey);
			else
				dialogue.setSharedKey(this.sharedKey);
		}
		dialogue.setInitialOrgPositions(this.orgPos);
		dialogue.setOrgPositionSelectionEnabled(this.selectOP);
		dialogue.setMultipleOrgPositionSelectionEnabled(!this.singleOPSelection);
		dialogue.setPrintAuthenticated(this.printAuthenticated);
		// The dialogue opens only when the UI-less attempt reports failure; success is checked
		// afterwards in both cases, so a failed or cancelled login returns null.
		if (!dialogue.tryUiLessAuthentication())
			dialogue.open();
		if (dialogue.wasAuthenticationSuccessful())
			ret = dialogue.getClientSessionFactories();
		return ret;
	}

	/**
	 * Parse parameters given to the program.
	 */
	protected void parseParameters() {
		// Stored credentials are read first so that every matching command-line option below
		// overrides them; a stored value is taken only if it is a String accepted by stringValid.
		Map<Object, Object> props = loadCredentials();
		if (props != null) {
			Object value = props.get("UserName");
			if (value != null && value instanceof String && ConfigurationTools.stringValid((String) value)) {
				this.username = (String) value;
			}
			value = props.get("Password");
			if (value != null && value instanceof String && ConfigurationTools.stringValid((String) value)) {
				this.password = (String) value;
			}
			value = props.get("SharedUtf8Key");
			if (value != null && value instanceof String && ConfigurationTools.stringValid((String) value)) {
				this.sharedKey = (String) value;
			}
			value = props.get("OrgPositions");
			if (value != null && value instanceof String && ConfigurationTools.stringValid((String) value)) {
				parseOrgPosConfValue((String) value);
			}
		}
		String[] args = Platform.getApplicationArgs();
		boolean uSet = false;
		boolean pSet = false;
		boolean sSet = false;
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			if ("-U".equals(arg) || "--username".equals(arg)) {
				this.username = args[++i];
				uSet = true;
			} else if ("-SK".equals(arg) || "--sharedkey".equals(arg) || "-CSF".equals(arg)) {
				// A password that came only from stored credentials is dropped when a shared key
				// or CSF is given, so the key is used instead; a -P given earlier on the command
				// line is kept.
				if (this.password != null && !pSet)
					this.password = null;
				this.sharedKey = args[++i];
				this.isCsf = "-CSF".equals(arg);
				sSet = true;
				args[i] = "*****";
			} else if ("-P".equals(arg) || "--password".equals(arg)) {
				this.password = args[++i];
				pSet = true;
				args[i] = "*****";
			} else if ("-OP".equals(arg) || "--orgpos".equals(arg) || "--orgposition".equals(arg)) {
				if (i + 1 < args.length) {
					String nextArg = args[i + 1];
					// The following argument is consumed only if it is a recognised position
					// value. Otherwise -OP alone means first and the next argument is handled as
					// an option, e.g. "-OP -U bob" sets first and still reads the user name.
					if (parseAndSetOrgPos(nextArg, true))
						i++;
				} else if (5 > this.orgPosChangedPrio) {
					this.orgPosChangedPrio = 5;
					this.orgPos = LoginDialogue.FIRST_ORG_POSITION;
				}
			} else if ("-CC".equals(arg) || "--changecredentials".equals(arg)) {
				this.autoLogon = false;
			} else if ("-AL".equals(arg) || "--autologon".equals(arg) || "--autologin".equals(arg)) {
				this.autoLogon = true;
			} else if ("-SOS".equals(arg) || "--selectorgpos".equals(arg)) {
				this.selectOP = true;
			} else if ("-SSOS".equals(arg) || "--selectsingleorgpos".equals(arg)) {
				this.selectOP = true;
				this.singleOPSelection = true;
				if (i + 1 < args.length) {
					try {
						long selectOp = Long.parseLong(args[i + 1]);
						i++;
						// The number after -SSOS is consumed even when it is ignored. It
						// preselects that single position and turns selection off only if no
						// position choice was made yet, since 2 is the lowest rank.
						if (2 > this.orgPosChangedPrio) {
							this.orgPosChangedPrio = 2;
							this.orgPos = Collections.singleton(selectOp);
							this.selectOP = false;
						}
					} catch (NumberFormatException e) {
					}
				}
			} else if ("--printauthenticated".equals(arg))
				this.printAuthenticated = true;
		}
		boolean uValue = StringTools.hasValue(this.username);
		boolean pValue = StringTools.hasValue(this.password);
		boolean sValue = StringTools.hasValue(this.sharedKey);
		// Only the password and a non-CSF shared key pass through parsePasswordTolerant; a CSF
		// value is kept as given.
		if (pValue)
			this.password = ConfigurationTools.parsePasswordTolerant(this.password);
		if (sValue && !this.isCsf)
			this.sharedKey = ConfigurationTools.parsePasswordTolerant(this.sharedKey);
		// Without -AL or -CC, auto logon is on only if the user name and a password or key were
		// all given on the command line. If the last of the two options was -AL, it needs those
		// values from any source, and -CC turns it off. E.g. a stored UserName and Password give
		// true with "-AL" but false without it.
		this.autoLogon = this.autoLogon == null && uSet && (pSet || sSet) || this.autoLogon != null && this.autoLogon && uValue
				&& (pValue || sValue);
	}

	/**
	 * Each comma-separated config entry goes through parseAndSetOrgPos without the empty-as-first
	 * fallback, so unknown entries are skipped.
	 */
	private void parseOrgPosConfValue(String orgPosConfValue) {
		String[] values = ConfigurationTools.parseCSVString(orgPosConfValue, ",");
		for (String value : values)
			parseAndSetOrgPos(value, false);
	}

	/**
	 * A long is appended to the numeric list, and the trimmed, case-insensitive words all, none,
	 * sole and first select fixed sets. Anything else is rejected unless emptyAsFirst treats it as
	 * first. The result says whether the value was recognised, even when a higher rank kept it
	 * from taking effect.
	 */
	private boolean parseAndSetOrgPos(String orgPosValue, boolean emptyAsFirst) {
		if (orgPosValue == null)
			orgPosValue = "";
		boolean parsed = false;
		try {
			Long preSelectedOp = Long.parseLong(orgPosValue);
			parsed = true;
			if (10 > this.orgPosChangedPrio) {
				this.orgPosChangedPrio = 10;
				this.orgPos = new ArrayList<Long>();
			}
			// Numbers accumulate across config and command line: stored "3,7" plus "-OP 9" yields
			// [3, 7, 9], whereas after "all" (rank 25) numbers are ignored.
			if (10 >= this.orgPosChangedPrio)
				this.orgPos.add(preSelectedOp);
		} catch (NumberFormatException e) {
			if ("all".equals(orgPosValue.trim().toLowerCase(Locale.ENGLISH))) {
				parsed = true;
				if (25 > this.orgPosChangedPrio) {
					this.orgPosChangedPrio = 25;
					this.orgPos = LoginDialogue.ALL_ORG_POSITIONS;
				}
			} else if ("none".equals(orgPosValue.trim().toLowerCase(Locale.ENGLISH))) {
				parsed = true;
				if (20 > this.orgPosChangedPrio) {
					this.orgPosChangedPrio = 20;
					this.orgPos = Collections.emptySet();
				}
			} else if ("sole".equals(orgPosValue.trim().toLowerCase(Locale.ENGLISH))) {
				parsed = true;
				if (15 > this.orgPosChangedPrio) {
					this.orgPosChangedPrio = 15;
					this.orgPos = LoginDialogue.SOLE_ORG_POSITION;
				}
			} else {
				parsed = "first".equals(orgPosValue.trim().toLowerCase(Locale.ENGLISH));
				if (parsed || emptyAsFirst) {
					if (5 > this.orgPosChangedPrio) {
						this.orgPosChangedPrio = 5;
						this.orgPos = LoginDialogue.FIRST_ORG_POSITION;
					}
				}
			}
		}
		return parsed;
	}

	/**
	 * Load credentials, if any are given by an external plugin or a credentials properties file.
	 *
	 * @return The credentials as key-value pairs, if the credentials could be parsed at all. Otherwise <code>null</code>.
	 */
	private Map<Object, Object> loadCredentials() {
		String clsName = "de.bellero.adept2.credentials.CredentialsProvider";
		String methodName = "getCredentials";
		Map<Object, Object> ret = null;
		try {
			// The provider class is looked up through this class's loader and its public
			// no-argument getCredentials is invoked statically; each failure caught below is only
			// logged at FINE and leads to the file fallback.
			Class<?> providerClass = getClass().getClassLoader().loadClass(clsName);
			Method method = providerClass.getMethod(methodName);
			@SuppressWarnings("unchecked")
			Map<Object, Object> invoked = (Map<Object, Object>) method.invoke(null);
			ret = invoked;
		} catch (ClassNotFoundException | LinkageError e) {
			if (logger.isLoggable(Level.FINE)) {
				String msg = "The class ('%1$s') providing credentials cannot be found in a separate plugin. Trying to retrieve the credentials from another location.";
				msg = String.format(msg, clsName);
				logger.log(Level.FINE, msg, e);
			}
		} catch (NoSuchMethodException nsme) {
			if (logger.isLoggable(Level.FINE)) {
				String msg = "The method '%1$s' does not exist in class '%2$s'. Trying to retrieve the credentials from another location.";
				msg = String.format(msg, methodName, clsName);
				logger.log(Level.FINE, msg, nsme);
			}
		} catch (SecurityException | IllegalAccessException | InvocationTargetException e) {
			if (logger.isLoggable(Level.FINE)) {
				String msg = "The method '%1$s' cannot be accessed in class '%2$s'. Trying to retrieve the credentials from another location.";
				msg = String.format(msg, methodName, clsName);
				logger.log(Level.FINE, msg, e);
			}
		} catch (IllegalArgumentException iae) {
			if (logger.isLoggable(Level.FINE)) {
				String msg = "The method '%1$s' does not exist without parameters in class '%2$s'. Trying to retrieve the credentials from another location.";
				msg = String.format(msg, methodName, clsName);
				logger.log(Level.FINE, msg, iae);
			}
		}
		// The file fallback also runs when the provider returned null.
		if (ret == null) {
			String fileName = "/credentials.properties";
			InputStream credentialsInput = null;
			try {
				credentialsInput = this.getClass().getResourceAsStream(fileName);
				if (credentialsInput != null) {
					try {
						Configuration credentials = ConfigurationTools.newPropertiesConfiguration(credentialsInput);
						ret = new HashMap<Object, Object>();
						Iterator<String> it = credentials.getKeys();
						while (it.hasNext()) {
							String key = it.next();
							Object value = credentials.get(Object.class, key, null);
							// Only userName and password are renamed to the keys parseParameters
							// reads; other keys such as SharedUtf8Key or OrgPositions must already
							// be spelled exactly that way.
							if ("userName".equals(key)) {
								key = "UserName";
							} else if ("password".equals(key)) {
								key = "Password";
							}
							ret.put(key, value);
						}
					} catch (ConfigurationException ce) {
						if (logger.isLoggable(Level.FINE)) {
							String msg = "File '%1$s' cannot be loaded. Ignoring external user credentials.";
							msg = String.format(msg, fileName);
							logger.log(Level.FINE, msg, ce);
						}
					}
				}
			} finally {
				if (credentialsInput != null) {
					try {
						credentialsInput.close();
					} catch (IOException ioe) {
						// Ignore
					}
				}
			}
		}
		return ret;
	}

}
