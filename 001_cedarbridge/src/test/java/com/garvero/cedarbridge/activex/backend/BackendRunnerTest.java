/*
 * Checks the argument list that BackendRunner hands to the back-end executable by putting a shell
 * script in its place that records what it receives. Before each test a fresh install folder is
 * made whose name contains a space, with the script under Bin. Each call is followed by an
 * assertion that reads the record file back. Every run of the script overwrites that file, so each
 * assertion sees only the call just made. A second test checks that a missing install folder
 * yields false.
 */
package com.garvero.cedarbridge.activex.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each script method starts Bin/Brave.exe of the install folder; here that is a shell script that
 * writes the arguments it receives, one a line.
 */
public class BackendRunnerTest {

	/**
	 * TemporaryFolder gives each test its own fresh folder and removes it afterwards, so no
	 * recorded arguments leak between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The install root passed to every runner call; it is set up anew before each test.
	 */
	private String inst;
	/**
	 * The record file the script rewrites on each run; received reads it back.
	 */
	private File args;
	private final BackendRunner runner = new BackendRunner();

	@Before
	public void fakeBrave() throws Exception {
		// The space in the folder name puts a space in every path argument, so the assertions also
		// show that each path arrives as one argument and is not split.
		File dir = tmp.newFolder("RMW install");
		inst = dir.getPath();
		args = new File(dir, "args.txt");
		File brave = new File(dir, "Bin/Brave.exe");
		brave.getParentFile().mkdirs();
		// The script echoes each argument on its own line, and the single ">" redirect makes each
		// run replace the previous record instead of appending to it.
		Files.write(brave.toPath(), ("#!/bin/sh\nfor a in \"$@\"; do echo \"$a\"; done > '" + args + "'\n").getBytes());
		// On a Unix-like system a file without the execute bit cannot be started, so the runner
		// could not run the script without this.
		brave.setExecutable(true);
	}

	/**
	 * One line per argument, in the order the script received them.
	 */
	private List<String> received() throws Exception {
		return Files.readAllLines(args.toPath());
	}

	@Test
	public void eachScriptReceivesItsArguments() throws Exception {
		// The workspace lies under the install folder, so its paths carry the space as well.
		String ws = inst + "/My Workspace", log = ws + "/error.log", list = ws + "/objlist.txt";
		NullProgressMonitor m = new NullProgressMonitor();

		assertTrue(runner.RunCreateNewWorkspaceScript(m, 10, inst, log, ws));
		// Every script call has the same shape: the script name, then the log path, then key=value
		// pairs.
		assertEquals(Arrays.asList("Create.bj", log, "Workspace=" + ws), received());
		runner.RunRegisterScript(m, 10, inst, log, ws, "Demo", "COBOL", ws + "/src");
		assertEquals(Arrays.asList("Add.bj", log, "Workspace=" + ws, "Project=Demo", "Entity=COBOL", "Dir=" + ws + "/src"), received());
		runner.RunInvalidateScript(m, 10, inst, log, ws, "*", list);
		assertEquals(Arrays.asList("Invalidate.bj", log, "Workspace=" + ws, "Entity=*", "ObjList=" + list), received());
		runner.RunUnregisterScript(m, 10, inst, log, ws, "*", list);
		assertEquals(Arrays.asList("Unregister.bj", log, "Workspace=" + ws, "Entity=*", "ObjList=" + list), received());
		runner.RunRIOScript(m, 10, inst, log, ws, list);
		assertEquals(Arrays.asList("RIO.bj", log, "Workspace=" + ws, "Listfile=" + list), received());
		runner.RunRefreshScript(m, 10, inst, log, ws, "COBOL", ws);
		assertEquals(Arrays.asList("RefreshEclipse.bj", log, "Workspace=" + ws, "Entity=COBOL", "Dir=" + ws), received());
		runner.RunVerifyXScript(m, 10, inst, log, ws + "/journal.xml", ws, "*", "!", "");
		// The empty condition is still passed as its own argument, "Cond=", and is not dropped.
		assertEquals(Arrays.asList("VerifyX.bj", log, "Journal=" + ws + "/journal.xml", "Workspace=" + ws, "Entity=*", "Status=!", "Cond="), received());
		// The script name is resolved under the Scripts folder of the install. The last string is
		// split on spaces except inside double quotes, so "Droid \"Add Sample\"" becomes the two
		// arguments Droid and Add Sample, with the quotes removed.
		runner.RunScript(m, 10, inst, "Add.bas", log, "Droid \"Add Sample\"");
		assertEquals(Arrays.asList(inst + File.separator + "Scripts" + File.separator + "Add.bas", log, "Droid", "Add Sample"), received());
	}

	@Test
	public void missingBackEndFails() {
		// There is no executable under this path, and the expected result is false rather than an
		// exception.
		assertEquals(false, runner.RunRIOScript(new NullProgressMonitor(), 10, inst + "/nowhere", "log", "ws", "list"));
	}
}
