/*
 * Tests that TimeLagPropertySection.commit writes a time lag that has only its expected value set.
 * The section's private timeLags map is filled by reflection, as if the user had edited it, and
 * then committed into a fresh ConstraintEdgeTemporalInformation.
 */
package de.bellero.adept2.ui.processvisualisation.propertysources.propertysections.sections;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.bellero.adept2.model.common.timedata.TimePoint;
import de.bellero.adept2.model.common.viewer.ModelViewer;
import de.bellero.adept2.model.globals.TimeModelConstants.RelationType;
import de.bellero.adept2.model.processmodel.timemodel.ConstraintEdgeTemporalInformation;
import de.bellero.adept2.model.processmodel.timemodel.TimeLag;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.ui.views.properties.tabbed.AbstractPropertySection;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;
import org.junit.jupiter.api.Test;

/**
 * A time lag for which the user entered only the expected value is written on commit, not dropped as empty.
 */
class TimeLagPropertySectionTest
{
	@Test
	void aLagWithOnlyAnExpectedValueIsCommitted() throws Exception
	{
		// no widgets are needed for commit, so the section gets no widget factory
		TimeLagPropertySection section = new TimeLagPropertySection(new AbstractPropertySection()
		{
			@Override
			public TabbedPropertySheetWidgetFactory getWidgetFactory()
			{
				return null;
			}
		});
		TimePoint tenMinutes = ModelViewer.createNew(TimePoint.class);
		tenMinutes.setMinutes(10);
		TimeLag lag = ModelViewer.createNew(TimeLag.class);
		// The first RelationType constant; the map below is keyed by the lag's own relation type,
		// so any constant would do.
		lag.setRelationType(RelationType.values()[0]);
		lag.setExpectedTimeLag(tenMinutes);
		Map<RelationType, TimeLag> lags = new HashMap<>();
		lags.put(lag.getRelationType(), lag);
		// as the section holds it after the user set the expected value of one relation type
		Field field = TimeLagPropertySection.class.getDeclaredField("timeLags");
		field.setAccessible(true);
		field.set(section, lags);

		ConstraintEdgeTemporalInformation info = ModelViewer.createNew(ConstraintEdgeTemporalInformation.class);
		section.commit(info);

		// Exactly one lag arrives in the target, carrying its ten minutes.
		assertEquals(1, info.getTimeLags().length);
		assertEquals(10, info.getTimeLags()[0].getExpectedTimeLag().getMinutes());
	}
}
