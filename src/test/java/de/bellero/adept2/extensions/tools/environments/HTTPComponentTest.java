package de.bellero.adept2.extensions.tools.environments;

import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.conf;
import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.param;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import de.bellero.adept2.extensions.xpathsupport.environments.GenericXPathExecutionEnvironmentTest;
import de.bellero.adept2.model.common.ChangeableActivityConfiguration;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * A server that takes the request but never answers: the activity, which has a responseCode output parameter, fails
 * once its configured read timeout of one second has passed.
 */
class HTTPComponentTest
{
	@ParameterizedTest
	@ValueSource(strings = { HTTPComponent.OP_GET, HTTPComponent.OP_POST })
	void aServerThatNeverAnswersFailsTheActivityAfterTheReadTimeout(String operation) throws Exception
	{
		// The connection waits in the server's backlog; nothing ever reads or answers it.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			ChangeableActivityConfiguration conf = conf(HTTPComponent.CONF_URL, "http://127.0.0.1:" + server.getLocalPort() + "/");
			conf.setInteger(HTTPComponent.CONF_READ_TIMEOUT, 1);
			// the generous limit only ends a run that would wait for ever
			assertTimeoutPreemptively(Duration.ofSeconds(60), () -> assertThrows(ApplicationFailedException.class,
					() -> GenericXPathExecutionEnvironmentTest.run(HTTPComponent::new, HTTPComponent.EC_NAME, operation, conf, Map.of(),
							List.of(param(HTTPComponent.PARAM_OUT_RESPONSE_CODE, AdeptDataType.INTEGER, null),
									param(HTTPComponent.PARAM_OUT_RESPONSE, AdeptDataType.STRING, null)),
							new AtomicBoolean())));
		}
	}
}
