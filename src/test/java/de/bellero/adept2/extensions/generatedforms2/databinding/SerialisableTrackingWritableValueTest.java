/*
 * Checks that a date ADEPTValue created with an initial millisecond value can be taken out of a
 * plain list again. List.remove(Object) finds elements through equals, so the value has to be
 * equal to itself for remove to return true.
 */
package de.bellero.adept2.extensions.generatedforms2.databinding;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.extensions.generatedforms2.model.ADEPTValue;
import de.bellero.adept2.extensions.generatedforms2.model.DefaultParameterFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.eclipse.core.databinding.observable.Realm;
import org.junit.jupiter.api.Test;

/**
 * A parameter value is found again in a list by equality, as with any other element.
 */
class SerialisableTrackingWritableValueTest {

	private static final class ThreadRealm extends Realm {
		@Override
		public boolean isCurrent() {
			return true;
		}
	}

	@Test
	void valueIsRemovedFromAListByEquality() {
		// The realm is current on every thread and becomes the default inside the lambda, so the
		// factory and its values are used on the test thread.
		Realm realm = new ThreadRealm();
		Realm.runWithDefault(realm, () -> {
			DefaultParameterFactory factory = new DefaultParameterFactory(realm, Logger.getLogger("test"));
			ADEPTValue<? extends Serializable> due = factory.createDateValue(1700000000000L, false, true);
			List<Object> values = new ArrayList<>();
			values.add(due);
			assertTrue(values.remove(due));
		});
	}
}
