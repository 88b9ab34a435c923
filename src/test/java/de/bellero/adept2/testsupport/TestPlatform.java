/*
 * Starts a complete server platform in a given directory for tests. start copies a shipped
 * properties file into dir/conf, dropping the licence manager's lines and merging in the test's
 * settings, then hands the three directories to the configuration through a property map and
 * bootstraps. During the bootstrap, createBootstrapRegistry puts TestRegistry in place, and its
 * autoStartServices repeats the registries' start sequence without the licence manager. close
 * terminates the platform, so callers use it with try-with-resources.
 */
package de.bellero.adept2.testsupport;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationPropertyProvider;
import de.bellero.adept2.base.configuration.SystemPropertyProvider;
import de.bellero.adept2.base.registry.LocalSecurityManager;
import de.bellero.adept2.base.registry.ServiceInformation;
import de.bellero.adept2.base.registry.UrlConfigurationManager;
import de.bellero.adept2.base.security.GlobalSecurityManager;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.AuthenticatingService;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.registry.BelleRoPlatform;
import de.bellero.adept2.core.registry.BootstrapRegistry;
import de.bellero.adept2.util.types.Pair;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The platform of the server behind the licence check: the shipped <code>conf/ADEPT2.properties</code> less the
 * lines of the licence manager, started by a registry that does what <code>ServiceRegistry</code> and
 * <code>LocalServiceRegistry</code> do in <code>autoStartServices</code>, leaving out only the start of the licence
 * manager. No system property is set: the directories are handed to the configuration by its property provider.
 */
public class TestPlatform extends BelleRoPlatform implements AutoCloseable
{
	private TestPlatform(ConfigurationPropertyProvider provider) throws AbortServiceException
	{
		super(false, null, provider, false);
	}

	/**
	 * @see #start(Path, Map)
	 */
	public static TestPlatform start(Path dir) throws AbortServiceException
	{
		// No settings of its own, so the overloads below still set free ports for the netty and
		// servlet services.
		return start(dir, Collections.emptyMap());
	}

	/**
	 * Writes the shipped configuration less its licence manager lines to <code>dir/conf</code>, the given settings
	 * replacing or adding keys, and boots the platform on it with its logs in <code>dir/logs</code> and its data
	 * (the H2 database) in <code>dir/data</code>.
	 * 
	 * @param dir
	 *            the directory of the configuration, logs and data; a second start on it finds the data again
	 * @param settings
	 *            keys of the root configuration to replace or add
	 * @return the running platform
	 * @throws AbortServiceException
	 *             if a service cannot be started
	 */
	public static TestPlatform start(Path dir, Map<String, String> settings) throws AbortServiceException
	{
		// the netty communication service listens on a free port unless a test names one
		Map<String, String> withPort = new LinkedHashMap<>(settings);
		withPort.putIfAbsent("ConfigurationManager.confVar.NettyPort", "0");
		return start(Paths.get("conf", "ADEPT2.properties"), dir, withPort);
	}

	/**
	 * As {@link #start(Path, Map)}, from the given shipped configuration (e.g. the client's
	 * <code>conf/client/ADEPT2.properties</code>).
	 */
	public static TestPlatform start(Path conf, Path dir, Map<String, String> settings) throws AbortServiceException
	{
		// A copy, because matched keys are removed from it as they are written into the file.
		Map<String, String> rest = new LinkedHashMap<>(settings);
		// a free port unless the test names one: tests start platforms one after another
		rest.putIfAbsent("ServletService.Port", "0");
		List<String> lines = new ArrayList<>();
		try
		{
			// Read and written as ISO-8859-1, the encoding java.util.Properties uses for files, so
			// every byte decodes to a character.
			for (String line : Files.readAllLines(conf, StandardCharsets.ISO_8859_1))
			{
				// Comment lines and lines without = get the empty key, match no setting and are
				// kept as they are; for example, "ServletService.Port = 8080" gets the key
				// ServletService.Port.
				String key = line.contains("=") && !line.startsWith("#") ? line.substring(0, line.indexOf('=')).trim() : "";
				// Drops Components.LicenceManager and every LicenceManager.* line, so the licence
				// manager is neither declared nor configured.
				if (key.equals("Components.LicenceManager") || key.startsWith("LicenceManager."))
				{
					continue;
				}
				// A key the test sets replaces its line in place and is then removed from rest, so
				// if the file holds that key twice, the second line is kept unchanged.
				lines.add(rest.containsKey(key) ? key + " = " + rest.remove(key) : line);
			}
			// Keys the file lacks are appended at its end.
			rest.forEach((k, v) -> lines.add(k + " = " + v));
			Files.createDirectories(dir.resolve("conf"));
			Files.write(dir.resolve("conf").resolve("ADEPT2.properties"), lines, StandardCharsets.ISO_8859_1);
		}
		catch (IOException ioe)
		{
			// Wrapped because start declares only AbortServiceException.
			throw new UncheckedIOException(ioe);
		}
		Map<String, String> properties = new HashMap<>();
		properties.put("arflow.confdir", dir.resolve("conf").toAbsolutePath().toString());
		properties.put("arflow.logdir", dir.resolve("logs").toAbsolutePath().toString());
		properties.put("arflow.datadir", dir.resolve("data").toAbsolutePath().toString());
		// The provider gives these three keys in place of system properties, so no global state is
		// set and platforms can start one after another.
		TestPlatform platform = new TestPlatform(new SystemPropertyProvider(properties));
		try
		{
			// On failure the configuration manager is terminated before the exception goes on,
			// since no platform reaches the caller to close.
			platform.bootstrap();
		}
		catch (AbortServiceException | RuntimeException e)
		{
			platform.confMgr.terminate();
			throw e;
		}
		return platform;
	}

	@Override
	protected BootstrapRegistry createBootstrapRegistry(UrlConfigurationManager configurationManager) throws AbortServiceException
	{
		// Called during the bootstrap, so every start goes through TestRegistry.autoStartServices.
		return new TestRegistry(configurationManager);
	}

	/**
	 * Terminates the platform.
	 */
	@Override
	public void close()
	{
		terminate();
	}

	/**
	 * The registry behind the licence check.
	 */
	private static class TestRegistry extends BootstrapRegistry
	{
		TestRegistry(UrlConfigurationManager confMgr) throws AbortServiceException
		{
			super(confMgr, BootstrapRegistry.class);
		}

		/**
		 * <code>ServiceRegistry.autoStartServices</code> without <code>initLicenceManager</code>, then
		 * <code>LocalServiceRegistry.autoStartServices</code>.
		 */
		@Override
		protected void autoStartServices() throws AbortServiceException
		{
			SessionToken session = createSession();
			getGlobalRegistry(session);
			// notifyDataSourceToConfMgr is called with false here, before the global security
			// manager is set, and with true once it is.
			notifyDataSourceToConfMgr(false);

			// LocalServiceRegistry.autoStartServices
			LocalSecurityManager securityManager = (LocalSecurityManager) getSecurityManager();
			GlobalSecurityManager gsm = prepareGlobalSecurityManager();
			securityManager.setGlobalSecurityManager(createSession(), gsm);
			startedServices.push(new Pair<String, ADEPT2Service>("", securityManager));
			gsmAvailable = true;
			for (Pair<String, ADEPT2Service> next : startedServices)
			{
				if (next.getSecond() instanceof AuthenticatingService)
				{
					((AuthenticatingService) next.getSecond()).globalSecurityManagerAvailable();
				}
			}
			globalSecurityManagerAvailable();
			notifyDataSourceToConfMgr(true);
			session = createSession();
			// Each configured auto-start service is requested in its own child session of one
			// fresh session.
			for (String service : autoStartServices)
			{
				getService(createChildSession(session), service, ADEPT2Service.class);
			}

			// back in ServiceRegistry.autoStartServices
			session = createSession();
			// Declared services that are remote and not public get their URI checked, and export
			// services are set up last.
			for (String serviceName : declaredInstances.keySet())
			{
				ServiceInformation info = getServiceInformation(serviceName);
				if ((info != null) && info.isRemote() && !info.isPublic())
				{
					checkServiceURI(session, info.getServiceURI());
				}
			}
			initExportServices(session);
		}
	}
}
