package com.garvero.eclipse.tests;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PopupMenuTest {

	/** The project's context menu in the Project Explorer offers the RMW actions. */
	@Test
	public void projectMenuOffersTheRmwActions() throws Exception {
		assertEquals("[Synchronize..., Verify All, Link..., UnLink]", Ui.rmwMenu(Ui.project("PopupMenuTest"), null).toString());
	}
}
