/*
 * Checks that a form renumbers the tab property of its remaining layouts when one of them is
 * removed.
 */
package de.bellero.adept2.extensions.formdesigner.model.formmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The layouts (tabs) of a form in the form designer.
 */
class WsFormTest
{
	@Test
	void removingALayoutClosesTheGapInTheTabNumbers()
	{
		WsForm form = new WsForm(null, null, null, null);
		new WsLayout(form);
		WsLayout second = new WsLayout(form);
		WsLayout third = new WsLayout(form);

		// The tabs run 0, 1, 2 in creation order; with the second layout gone, the third moves
		// from 2 to 1.
		form.removeChildNode(second);

		assertEquals(1, third.getProperty("tab").getIntValue());
	}
}
