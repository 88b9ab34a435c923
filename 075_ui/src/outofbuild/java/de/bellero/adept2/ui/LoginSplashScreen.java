package de.bellero.adept2.ui;

import de.bellero.adept2.base.configuration.GlobalProperties;
import de.bellero.adept2.base.security.Authentication;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.security.callbackhandler.NameAppNameHandler;
import de.bellero.adept2.base.security.callbackhandler.NameOrgPosSesIDAppNameHandler;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.ui.login.LoginDialogue;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.StringTools;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.eclipse.core.runtime.Platform;

/** Specialized <code>AbstractConnectSplashScreen</code> to add login capabilities for GUI clients.
 */
public class LoginSplashScreen extends AbstractConnectSplashScreen {

	/** A default logger. */
	protected final Logger logger = LoggerTools.getLogger(this);

	/** The username (if any) passed to the program via command-line arguments or a credentials source. */
	private String username     = null;

	/** The password (if any) passed to the program via command-line arguments or a credentials source. */
	private String password     = null;

	/** The sharedUTF8Key (if any) passed to the program via command-line arguments or a credentials source. */
	private String sharedKey    = null;

	/** Change credentials flag. */
	private Boolean changeCred = null;

	/** Select organizational position flag. */
	private Boolean selectOP   = null;

	/** Select one or multiple organizational positions flag. */
	private Boolean singleOPSelection = false;

	/** The ID of the organizational position the agent is supposed to be authenticated for. */
	private Long selectedSingleOp;

	/** Flag for auto login (all necessary credentials were provided via the command line) */
	private boolean autoLogin = false;


	/** Creates a splash screen for GUI clients.
	 */
	public LoginSplashScreen() {
		// Credentials are gathered at construction, before any login attempt.
		parseParameters();
	}


	/** Performs the login process.
	 * @param authentication The authentication component to use.
	 * @return The client-session factories for the organizational positions of the agent.
	 */
	@Override
	protected ClientSessionFactory[] getClientSessionFactories(Authentication authentication) {
		ClientSessionFactory[] ret = null;

		// Flag entries showing whether the authentication was successful
		boolean authenticated = false;

		// See whether all necessary credentials were passed
		if(autoLogin) {
			// Try to authenticate automatically
			try {
				// Create a callback handler for part one of the authentication
				NameAppNameHandler handler = new NameAppNameHandler(username, internalAppName);
				// Get the authentication string and data
				String authMethod;
				byte[] authData;
				// A shared key takes precedence over a password when both are present.
				if(sharedKey != null) {
					authMethod = "SHARED_UTF-8_KEY";
					authData   = sharedKey.getBytes(GlobalProperties.getUtf8Charset());
				} else {
					authMethod = "UTF-8_PASSWORD";
					authData   = password.getBytes(GlobalProperties.getUtf8Charset());
				}
				// Authenticate for part one and see which organizational positions are available
				List<QualifiedAgent> qas = authentication.authenticate(authMethod, authData, handler);
				// An empty result leaves authenticated false, which leads to the dialogue.
				if(qas.size() > 0) {
					// Create a callback handler for part two of the authentication
					NameOrgPosSesIDAppNameHandler handler1 = new NameOrgPosSesIDAppNameHandler(qas, internalAppName, null);
					// Create an array of session factories
					ret = new ClientSessionFactory[selectedSingleOp != null ? 1 : qas.size()];
					int i = 0;
					// If there is only one organizational position available authenticate for that one
					if(1 == qas.size() || !singleOPSelection || selectedSingleOp != null) {
						if(selectedSingleOp != null) {
							for(QualifiedAgent qa : qas) {
								if(selectedSingleOp == qa.getOrgPositionID()) {
									ret[i++] = authentication.authenticate(qa.getAgentUserName(), qa.getOrgPositionID(), authMethod, authData, handler1);
									authenticated = true;
								}
							}
						} else {
							// Otherwise authenticate for all available organizational positions
							ret = authentication.authenticateCombined(authMethod, authData, handler1);
							authenticated = true;
						}
					}
				}
			} catch(AuthenticationException e) {
				// Ignore this exception
			}
			// Discards a partly filled array, e.g. when the chosen position ID matched none of the
			// returned positions, so the dialogue result replaces it.
			if(!authenticated) {
				ret = null;
			}
		}

		// Login manually if not all necessary credentials were passed or if authentication failed
		if(!authenticated) {
			LoginDialogue dialogue = new LoginDialogue(getSplash(), authentication, productName, internalAppName);
			if(username != null) {
				dialogue.setInitialUserName(username);
			}
			if(password != null) {
				dialogue.setInitialPassword(password);
			}
			if(sharedKey != null) {
				dialogue.setSharedKey(sharedKey);
			}
			if(changeCred != null) {
				// The dialogue's change mode is the inverse of the -CC flag.
				dialogue.setChangeOrgPositionLoginMode(!changeCred);
			}
			if(selectOP != null) {
				dialogue.setOrgPositionSelectionEnabled(selectOP);
			}
			// singleOPSelection starts as false and is never set to null, so this setting is
			// always passed.
			if(singleOPSelection != null) {
				dialogue.setMultipleOrgPositionSelectionEnabled(!singleOPSelection);
			}
			dialogue.open();
			// A cancelled or failed dialogue leaves the result null.
			if (dialogue.wasAuthenticationSuccessful()){
				ret = dialogue.getClientSessionFactories();
			}
		}
		return ret;
	}


	/** Parses the command line for parameters.
	 */
	protected void parseParameters() {
		//try to read credentials from a separate plugin or a credentials file
		Map<Object, Object> props = loadCredentials();
		// Only non-null, valid strings are taken; command-line arguments parsed below override
		// them.
		if(props != null){
			Object value = props.get("UserName");
			if(value != null && value instanceof String && ConfigurationTools.stringValid((String)value)){
				username = (String)value;
			}
			value = props.get("Password");
			if(value != null && value instanceof String && ConfigurationTools.stringValid((String)value)){
				password = (String)value;
			}
			value = props.get("SharedUtf8Key");
			if(value != null && value instanceof String && ConfigurationTools.stringValid((String)value)){
				sharedKey = (String)value;
			}
		}

		boolean uSet = false;
		boolean pSet = false;
		String [] args = Platform.getApplicationArgs();
		for (int i = 0; i < args.length; i++) {
			String arg = args [i];

			//command: read username
			if ("-U".equals(arg) || "--username".equals(arg)) {
				i++;
				username = args[i];
				uSet = true;

			//command: read shared key
			} else if("-SK".equals(arg) || "--sharedkey".equals(arg)){
				// Overwrite existing password
				if(!pSet){
					password = null;
				}
				i++;
				sharedKey = args[i];
				// Replaces the secret in the argument array with asterisks once it has been read.
				args[i] = "*****";
				pSet = true;

			//command: read password
			} else if ("-P".equals(arg) || "--password".equals(arg)) {
				i++;
				password = args[i];
				args[i] = "*****";
				pSet = true;

			//command: change credentials
			}else if ("-CC".equals(arg) || "--changecredentials".equals(arg)) {
				changeCred = Boolean.TRUE;

			//command: select organizational position to authenticate for
			}else if ("-SOS".equals(arg) || "--selectorgpos".equals(arg)) {
				selectOP = Boolean.TRUE;

			//command: select single organizational position to authenticate for
			}else if ("-SSOS".equals(arg) || "--selectsingleorgpos".equals(arg)) {
				selectOP = Boolean.TRUE;
				singleOPSelection = Boolean.TRUE;
				// See whether the ID of the organizational position is provided as an argument
				if(i+1 < args.length){
					try {
						selectedSingleOp = Long.parseLong(args[i+1]);
						i++;
					} catch (NumberFormatException nfe) {}
				}
			}
		}
		// Combine the boolean flags for auto login if credentials were passed via the command line
		autoLogin = (changeCred == null) && (selectOP == null || selectedSingleOp != null) && uSet && pSet;
		// Explicit FALSE values make the dialogue receive definite settings when full credentials
		// were passed.
		if(uSet && pSet){
			if(changeCred == null){
				changeCred = Boolean.FALSE;
			}
			if(selectOP == null){
				selectOP = Boolean.FALSE;
			}
		}
		// Applied after all sources are merged, so values from the provider, the file and the
		// command line are all parsed.
		if(StringTools.hasValue(password)){
			password = ConfigurationTools.parsePasswordTolerant(password);
		}
		if(StringTools.hasValue(sharedKey)){
			sharedKey = ConfigurationTools.parsePasswordTolerant(sharedKey);
		}

	}


	/** Tries to retrieve a map with user name/password (keys "UserName"/"Password") from an external plugin or file.
	 * @return The map with the entries of the file or null.
	 */
	private Map<Object, Object> loadCredentials(){
		String clsName = "de.bellero.adept2.credentials.CredentialsProvider";
		String methodName = "getCredentials";

		Map<Object, Object> ret = null;
		try {
			Class<?> providerClass = getClass().getClassLoader().loadClass(clsName);
			Method meth = providerClass.getMethod(methodName);
			ret = (Map<Object, Object>) meth.invoke(null);
		} catch (ClassNotFoundException cnfe) {
			if(logger.isLoggable(Level.FINE)){
				String msg = "The class ('%1$s') providing credentials cannot be found in a separate plugin. Trying to retrieve the credentials from another location.";
				msg = String.format(msg, clsName);
				logger.log(Level.FINE, msg, cnfe);
			}
		} catch (LinkageError le) {
			if(logger.isLoggable(Level.FINE)){
				String msg = "The class ('%1$s') providing credentials cannot be loaded from a separate plugin. Trying to retrieve the credentials from another location.";
				msg = String.format(msg, clsName);
				logger.log(Level.FINE, msg, le);
			}
		} catch (NoSuchMethodException nsme) {
			if(logger.isLoggable(Level.FINE)){
				String msg = "The method '%1$s' does not exist in class '%2$s'. Trying to retrieve the credentials from another location.";
				msg = String.format(msg, methodName, clsName);
				logger.log(Level.FINE, msg, nsme);
			}
		} catch (SecurityException se) {
			if(logger.isLoggable(Level.FINE)){
				String msg = "The method '%1$s' cannot be accessed in class '%2$s'. Trying to retrieve the credentials from another location.";
				msg = String.format(msg, methodName, clsName);
				logger.log(Level.FINE, msg, se);
			}
		} catch (IllegalAccessException iae) {
			if(logger.isLoggable(Level.FINE)){
				String msg = "The method '%1$s' cannot be accessed in class '%2$s'. Trying to retrieve the credentials from another location.";
				msg = String.format(msg, methodName, clsName);
				logger.log(Level.FINE, msg, iae);
			}
		} catch (IllegalArgumentException iae) {
			if(logger.isLoggable(Level.FINE)){
				String msg = "The method '%1$s' does not exist without parameters in class '%2$s'. Trying to retrieve the credentials from another location.";
				msg = String.format(msg, methodName, clsName);
				logger.log(Level.FINE, msg, iae);
			}
		} catch (InvocationTargetException ite) {
			if(logger.isLoggable(Level.FINE)){
				String msg = "The method '%1$s' failed to be called in the class '%2$s'. Trying to retrieve the credentials from another location.";
				msg = String.format(msg, methodName, clsName);
				logger.log(Level.FINE, msg, ite);
			}
		}

		// The file is only consulted when the provider yielded nothing; an empty map from the
		// provider still prevents this fallback.
		if(ret == null){
			//try to read credentials from a properties file on the class path
			String fileName = "/credentials.properties";
			String oldFileName = "demoCredentials.properties";

			InputStream credentialsInput = null;
			try {
				// The leading slash resolves against the class path root, while the old name
				// without a slash resolves relative to this class's package.
				credentialsInput = getClass().getResourceAsStream(fileName);
				if(credentialsInput == null){
					// Try the old name for the credentials file.
					 credentialsInput = getClass().getResourceAsStream(oldFileName);
				}
				if(credentialsInput != null){
					try {
						Configuration demoCredentials = ConfigurationTools.newPropertiesConfiguration(credentialsInput);
						ret = new HashMap<Object, Object>();
						for(Iterator<String> it = demoCredentials.getKeys(); it.hasNext();){
							String key = it.next();
							Object value = demoCredentials.getProperty(key);
							// Maps the file's key names to the keys read in parseParameters; all
							// other keys, such as SharedUtf8Key, are copied unchanged.
							if("userName".equals(key)){
								key = "UserName";
							} else if("password".equals(key)){
								key = "Password";
							}
							ret.put(key, value);
						}
					} catch (ConfigurationException ce) {
						if(logger.isLoggable(Level.FINE)){
							String msg = "File '%1$s' cannot be loaded. Ignoring external user credentials.";
							msg = String.format(msg, fileName);
							logger.log(Level.FINE, msg, ce);
						}
					}
				}
			} finally {
				// Closed in all cases, including when the configuration cannot be parsed.
				if(credentialsInput != null){
					try{
						credentialsInput.close();
					} catch(IOException ignored){}
				}
			}
		}

		return ret;
	}

}
