/*
 * Binds a WritableValue typed Date, as a date picker would hold it, to a date ADEPTValue from
 * DefaultParameterFactory, using ADEPTValueUpdateStrategy from picker to parameter and the default
 * strategy back. All of it runs inside Realm.runWithDefault with a realm that is always current,
 * so the binding updates happen at once on the test thread.
 */
package de.bellero.adept2.extensions.generatedforms2.databinding;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.bellero.adept2.extensions.generatedforms2.model.ADEPTValue;
import de.bellero.adept2.extensions.generatedforms2.model.DefaultParameterFactory;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.logging.Logger;

import org.eclipse.core.databinding.Binding;
import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.databinding.observable.Realm;
import org.eclipse.core.databinding.observable.value.WritableValue;
import org.eclipse.core.runtime.IStatus;
import org.junit.jupiter.api.Test;

/**
 * A generated form's date field bound to its parameter as the writable parameter controller binds
 * it: the picked date reaches the parameter as milliseconds, and clearing a mandatory parameter is
 * reported as inconsistent.
 */
class ADEPTValueUpdateStrategyTest {

	/** The realm the form's values live in; here the test thread instead of a display. */
	private static final class ThreadRealm extends Realm {
		@Override
		public boolean isCurrent() {
			return true;
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Test
	void pickedDateReachesTheParameterAsMillis() {
		Realm realm = new ThreadRealm();
		Realm.runWithDefault(realm, () -> {
			DefaultParameterFactory factory = new DefaultParameterFactory(realm, Logger.getLogger("test"));
			// A date value with no initial value; by the comment further down, it is mandatory.
			ADEPTValue<? extends Serializable> due = factory.createDateValue(null, true, false);
			WritableValue picker = new WritableValue(null, Date.class);
			DataBindingContext context = new DataBindingContext();
			// The picker is the target and the parameter the model; null leaves the
			// model-to-target direction to the default strategy.
			Binding binding = context.bindValue(picker, due, new ADEPTValueUpdateStrategy(due), null);

			// GregorianCalendar uses the default time zone, but the check compares getTime, so it
			// passes in any zone.
			Date date = new GregorianCalendar(2025, Calendar.MARCH, 14, 9, 30).getTime();
			picker.setValue(date);
			// The parameter holds the date as its millisecond count, not as a Date object.
			assertEquals(date.getTime(), due.getValue());
			// The null observable follows the value and is false once a date is set.
			assertEquals(Boolean.FALSE, due.getNullObservable().getValue());
			assertEquals(IStatus.OK, binding.getValidationStatus().getValue().getSeverity());
			for (Binding b : due.getNullConsistencyStatus())
				assertEquals(IStatus.OK, b.getValidationStatus().getValue().getSeverity());

			// Clearing the mandatory date leaves the parameter inconsistent.
			due.setValue(null);
			// Severities grow with badness (OK is 0, ERROR is 4), so Math.max over all null
			// consistency bindings gives the worst: one ERROR among OKs yields 4.
			int worst = IStatus.OK;
			for (Binding b : due.getNullConsistencyStatus())
				worst = Math.max(worst, b.getValidationStatus().getValue().getSeverity());
			assertEquals(IStatus.ERROR, worst);
		});
	}
}
