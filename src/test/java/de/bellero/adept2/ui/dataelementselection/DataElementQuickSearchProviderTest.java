package de.bellero.adept2.ui.dataelementselection;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.model.monitor.TemplTreeDataElement;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.eclipse.jface.viewers.ViewerFilter;
import org.junit.jupiter.api.Test;

/**
 * The quick search of the data element selection: the text is looked for anywhere in the element's name, in any
 * case, whatever the default locale.
 */
class DataElementQuickSearchProviderTest
{
	/**
	 * Only the name varies; every other constructor value is the same for each element.
	 */
	static TemplTreeDataElement element(String name)
	{
		return new TemplTreeDataElement(3, name, List.of(2), Collections.emptyMap(), null, null, false);
	}

	@Test
	void matchesPartOfTheNameInAnyCase()
	{
		TemplTreeDataElement invoice = element("CustomerInvoice");
		// "INVO" lies inside "CustomerInvoice" only when case is ignored.
		ViewerFilter f = new DataElementsListUIComponent.DataElementQuickSearchProvider().getFilter("INVO", "ignored");
		assertTrue(f.select(null, null, invoice));
		assertFalse(f.select(null, null, element("Order")));

		Locale before = Locale.getDefault();
		try
		{
			// a Turkish default locale must not turn the I of the search text into a dotless i
			Locale.setDefault(new Locale("tr", "TR"));
			// The second argument is null here, where the first filter got a text, and the filter
			// still selects.
			ViewerFilter tr = new DataElementsListUIComponent.DataElementQuickSearchProvider().getFilter("ID", null);
			assertTrue(tr.select(null, null, element("customerId")));
		}
		finally
		{
			// Restores the default locale even when an assertion fails, so later tests keep their
			// usual locale.
			Locale.setDefault(before);
		}
	}
}
