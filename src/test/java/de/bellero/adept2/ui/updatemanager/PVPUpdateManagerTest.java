package de.bellero.adept2.ui.updatemanager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration2.BaseConfiguration;
import org.junit.jupiter.api.Test;

/**
 * The update manager of the process views delivers queued property changes to the listeners of each object in the
 * order of their priorities.
 */
class PVPUpdateManagerTest
{
	@Test
	void aListenerRegisteringAtANewPriorityWhileNotifiedLetsTheQueueBeDelivered()
	{
		PVPUpdateManager manager = new PVPUpdateManager(new BaseConfiguration(), null);
		Object element = new Object();
		List<String> calls = new ArrayList<>();
		manager.addListener(element, e -> {
			calls.add("first " + e.getProperty());
			if (calls.size() == 1)
			{
				manager.addListener(element, e2 -> calls.add("late " + e2.getProperty()), 5);
			}
		}, 1);
		manager.addListener(element, e -> calls.add("second " + e.getProperty()), 2);
		manager.firePropertyChange(element, "name");
		manager.firePropertyChange(element, "state");

		manager.asyncSendPropertyChanges();

		assertEquals(List.of("first name", "second name", "first state", "second state", "late state"), calls);
	}
}
