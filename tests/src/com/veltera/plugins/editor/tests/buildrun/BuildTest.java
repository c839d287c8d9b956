/*
 * Exercises the builder on a fresh wizard project in each test: a local full build, a build
 * through the remote compiler with its markers and console output, the compile command run from an
 * open editor, and a clean. tearDown closes the editors without saving, stops the remote compiler
 * and deletes the project, so no server or files carry into the next test.
 */
package com.veltera.plugins.editor.tests.buildrun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.veltera.interfaces.compiler.ICompiler;
import com.veltera.interfaces.compiler.IErrors;
import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.builder.VelteraBuilder;
import com.veltera.plugins.editor.launch.externaltools.ExternalToolManager;
import com.veltera.plugins.editor.launch.externaltools.RemoteCompilerManager;
import com.veltera.plugins.editor.tests.TestProjects;
import com.veltera.plugins.editor.util.PluginUtilities;
import com.veltera.plugins.editor.util.ProjectFileFinder;
import com.veltera.plugins.editor.util.intf.Factory;

/** Build, remote compile, the compile command, clean, the velteRa console. */
public class BuildTest {
	private IProject project;

	@Before
	public void setUp() throws Exception {
		project = Build.newProject();
	}

	@After
	public void tearDown() throws Exception {
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
		ExternalToolManager.getInstance(RemoteCompilerManager.class).stop(false);
		project.delete(true, true, null);
	}

	@Test
	public void localBuildEndsAtTheRuntimeLicenceAndTheCompilerBehindItWritesTheProgram() throws Exception {
		// A local build writes no class and sets no classFile property on the source.
		project.build(IncrementalProjectBuilder.FULL_BUILD, null);
		assertFalse(Build.output(project, "HELLO.class").exists());
		assertNull(PluginUtilities.getResourcePersistentProperty(Build.source(project, "hello.cbl"), "classFile"));

		// behind the check: the compiler run the builder makes, with the builder's options
		ICompiler compiler = Factory.getCompiler(project);
		// Calls the compiler directly with the option list the builder computes for the Debug
		// mode, reaching the compile that the local build itself never gets to.
		List<String> options = VelteraBuilder.getOptions(project, null, project, "Debug", compiler);
		IErrors errors = compiler.newErrorsForCodeAnalyzer(true);
		// The path of the output folder with a separator appended; HELLO.java is expected directly
		// in it.
		String out = Build.output(project, "").getLocation().toOSString() + File.separator;
		compiler.run(Build.source(project, "hello.cbl").getLocation().toOSString(), out,
				compiler.newOptionListForCodeAnalyzer(options.toArray(new String[0])), null, errors, null, true, new ProjectFileFinder(project));
		assertEquals(0, errors.getAllMessages().size());
		assertTrue(new File(out, "HELLO.java").exists());
		errors = compiler.newErrorsForCodeAnalyzer(true);
		// The failing compile may either return or throw. When it throws, the exception's errors
		// must be the very object passed in, so the count below reads this compile's errors either
		// way.
		try {
			compiler.run(Build.source(project, "bad.cbl").getLocation().toOSString(), out,
					compiler.newOptionListForCodeAnalyzer(options.toArray(new String[0])), null, errors, null, true, new ProjectFileFinder(project));
		} catch (RuntimeException ex) {
			assertEquals(errors, compiler.getPcc(ex).getErrors());
		}
		// The count for 4 must be exactly one, for the single WS-MISSING use, and no Java source
		// is written for BAD.
		assertEquals(1, errors.getErrorCount(4));
		assertFalse(new File(out, "BAD.java").exists());
	}

	@Test
	public void remoteCompileBuildsTheClassesMarksTheErrorsAndFollowsTheCopybooks() throws Exception {
		Build.remoteCompiler(project);
		project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
		IFile hello = Build.source(project, "hello.cbl");
		IFile classFile = Build.output(project, "HELLO.class");
		// Unlike the local build, the remote build writes HELLO.class and records that name in the
		// source's classFile property.
		assertTrue(classFile.exists());
		assertEquals("HELLO.class", PluginUtilities.getResourcePersistentProperty(hello, "classFile"));
		assertEquals(0, hello.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_ZERO).length);
		// the markers are on the source the remote compiler saw, the translated copy
		IMarker[] markers = project.getFolder("translated").getFile("bad.cbl").findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_ZERO);
		assertEquals(1, markers.length);
		assertEquals(4, markers[0].getAttribute(IMarker.LINE_NUMBER, 0));
		assertEquals(IMarker.SEVERITY_ERROR, markers[0].getAttribute(IMarker.SEVERITY, 0));
		assertTrue(markers[0].getAttribute(IMarker.MESSAGE, "").contains("Undefined data item WS-MISSING"));
		// the compiler's output is shown in the velteRa console
		TestProjects.waitFor(60, () -> VelteraEditorPlugin.getDefault().getConsole().getDocument().get().contains("Undefined data item WS-MISSING"));

		// a newer copybook makes the program that copies it out of date
		assertFalse(VelteraBuilder.needsToBeCompiled(project, hello, "Debug", "output", false));
		// The pause gives the rewritten copybook a newer modification time. Its contents are
		// unchanged, so the time alone has to mark hello.cbl out of date.
		Thread.sleep(50);
		TestProjects.file(PluginUtilities.getCopyFolders(project, "Debug")[0], "greet.cpy", Build.GREET);
		assertTrue(VelteraBuilder.needsToBeCompiled(project, hello, "Debug", "output", false));
		// Rebuilding brings hello.cbl up to date again.
		project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
		assertFalse(VelteraBuilder.needsToBeCompiled(project, hello, "Debug", "output", false));
	}

	@Test
	public void compileCommandCompilesTheProgramOfTheEditorOnlyBehindTheLicenceOrRemotely() throws Exception {
		IFile hello = Build.source(project, "hello.cbl");
		IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), hello, "com.veltera.plugins.editor.VelteraEditor");
		Build.execute("com.veltera.plugins.editor.commands.compile");
		// The command compiles in a job, so the check waits until no job named "Compile programs"
		// is left.
		TestProjects.waitFor(60, () -> Arrays.stream(Job.getJobManager().find(null)).noneMatch(j -> j.getName().equals("Compile programs")));
		// Checked on disk through java.io.File, so no workspace refresh is needed; the local
		// compile writes nothing.
		assertFalse(Build.output(project, "HELLO.class").getLocation().toFile().exists());

		Build.remoteCompiler(project);
		Build.execute("com.veltera.plugins.editor.commands.compile");
		// With the Debug mode now using the remote compiler, the same command writes the class.
		TestProjects.waitFor(60, () -> Build.output(project, "HELLO.class").getLocation().toFile().exists());
	}

	@Test
	public void cleanRemovesTheClassesAndTheMarkers() throws Exception {
		Build.remoteCompiler(project);
		project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
		assertTrue(Build.output(project, "HELLO.class").exists());
		// Clean must remove the class, the translated folder made by the remote build, and every
		// problem marker in the project.
		project.build(IncrementalProjectBuilder.CLEAN_BUILD, null);
		assertFalse(Build.output(project, "HELLO.class").exists());
		assertFalse(project.getFolder("translated").exists());
		assertEquals(0, project.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE).length);
	}
}
