/*
 * Runs against a live TestPlatform in a temporary directory, each test inside try-with-resources
 * so the platform terminates even when an assertion fails. The first test logs in with the service
 * credentials of the generated configuration, walks every Components key and fetches each declared
 * service and every service it requires. It then checks the event types the event manager serves.
 * The second test logs in through TestTemplates and adds and removes an SQL event source on the
 * event manager.
 */
package de.bellero.adept2.testsupport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.eventmanager.EventManager;
import de.bellero.adept2.model.events.MemoryResultSetEvent;
import de.bellero.adept2.model.events.ResultSetEvent;
import de.bellero.adept2.model.events.sources.EventSource;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.ConfigurationTools;

import java.nio.file.Path;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.configuration2.Configuration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Behind the licence check, the service user logs in as the server console does, and every service of the shipped
 * configuration and every service that one requires starts (but the licence manager, which the test platform leaves
 * out).
 */
class TestPlatformTest
{
	@TempDir
	Path tempDir;

	@Test
	void theServiceUserLogsInAndEveryDeclaredAndRequiredServiceStarts() throws Exception
	{
		try (TestPlatform platform = TestPlatform.start(tempDir))
		{
			// One client service object serves as administration, service access and
			// authentication, hence the casts.
			AdministrationService service = (AdministrationService) platform.getClientService();
			Configuration configuration = platform.getRootConfiguration();
			// User name, org position ID and password come from the keys ServiceAuthUserName,
			// ServiceAuthOrgPosID and ServiceAuthPassword of the configuration that start wrote.
			service.setAuthenticatedAgents(service.getAuthentication().authenticate(configuration.getString("ServiceAuthUserName"),
					configuration.getLong("ServiceAuthOrgPosID"), ConfigurationTools.parsePassword(configuration, "ServiceAuthPassword")));
			SessionToken session = service.getSessionToken();
			ServiceAccess access = (ServiceAccess) service;
			// Walks every key with the prefix Components, such as Components.EventManager; the
			// service name is the part after "Components.".
			for (Iterator<String> it = configuration.getKeys("Components"); it.hasNext();)
			{
				String key = it.next();
				// The key's value is a class name, loaded to tell services from plug-in types.
				if (!ADEPT2Service.class.isAssignableFrom(Class.forName(configuration.getString(key))))
				{
					// a plug-in type (the org model manager's initialiser), no service
					continue;
				}
				ADEPT2Service declared = access.getServiceOfType(session, key.substring("Components.".length()), ADEPT2Service.class);
				// Required services are given by type name; LicenceManager is passed over because
				// TestPlatform removes it from the configuration.
				for (String type : ArrayTools.join(declared.getStartupRequiredServices(), declared.getRuntimeRequiredServices()))
				{
					if (!type.equals("LicenceManager"))
					{
						// The type doubles as the assertion message, naming the service that is
						// missing.
						assertNotNull(access.getServiceOfType(session, type, ADEPT2Service.class), type);
					}
				}
			}
			// the event manager serves the event types of its SQL plug-ins
			assertEquals(Map.of("DBResultSetEvent", ResultSetEvent.class, "DBMemoryResultSetEvent", MemoryResultSetEvent.class),
					access.getServiceOfType(session, "EventManager", EventManager.class).getSupportedEventTypes(session));
		}
	}

	@Test
	void anEventSourceWhoseFirstAddFailedIsRemovedByOneRemoveAfterItsAdd() throws Exception
	{
		try (TestPlatform platform = TestPlatform.start(tempDir))
		{
			AdministrationService service = TestTemplates.logIn(platform);
			SessionToken session = service.getSessionToken();
			EventManager events = ((ServiceAccess) service).getServiceOfType(session, "EventManager", EventManager.class);
			// One map configuration is reused, so the second add sees the same three keys plus
			// PollTime.
			Configuration conf = ConfigurationTools.newMapConfiguration(null);
			conf.addProperty("SelectStatement", "SELECT 1");
			conf.addProperty("JDBCDataSource", "DataSource");
			conf.addProperty("NotifyEmptyOnly", false);
			// no poll time
			assertThrows(ConfigurationException.class, () -> events.addEventSource(session, "DBResultSetEvent", "DBEventSource", "s", conf));
			// a poll time of 0 keeps the source unscheduled; no start point
			conf.addProperty("PollTime", 0L);
			// The same type, class and name s as the failed add, so a single removeEventSource
			// must return this source and leave none of that type and class.
			EventSource<?> source = events.addEventSource(session, "DBResultSetEvent", "DBEventSource", "s", conf);
			assertSame(source, events.removeEventSource(session, "DBResultSetEvent", "DBEventSource", "s"));
			assertEquals(0, events.getEventSources(session, "DBResultSetEvent", "DBEventSource").size());
		}
	}
}
