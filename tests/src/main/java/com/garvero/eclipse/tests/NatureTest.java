/*
 * Checks that the nature com.garvero.eclipse.RMWNature brings exactly one builder,
 * com.garvero.eclipse.RMWBuilder, into a project's build spec. After the project's nature ids are
 * cleared, the spec holds no builders.
 */
package com.garvero.eclipse.tests;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.junit.Test;

public class NatureTest {

	private static String[] builders(IProject p) throws Exception {
		// Builder names, in build-spec order.
		return Arrays.stream(p.getDescription().getBuildSpec()).map(ICommand::getBuilderName).toArray(String[]::new);
	}

	@Test
	public void natureAttachesAndDetachesTheBuilder() throws Exception {
		IProject p = Ui.project("NatureTest", "com.garvero.eclipse.RMWNature");
		assertEquals("[com.garvero.eclipse.RMWBuilder]", Arrays.toString(builders(p)));
		IProjectDescription d = p.getDescription();
		d.setNatureIds(new String[0]);
		p.setDescription(d, null);
		assertEquals(0, builders(p).length);
	}
}
