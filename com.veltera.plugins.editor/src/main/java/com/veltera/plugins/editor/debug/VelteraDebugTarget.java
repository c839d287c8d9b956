/*
 * Connects an Eclipse debug session to a remote debugger through an IDebuggerInvoker. It turns
 * resume, breakpoint and watchpoint requests into text commands, and turns each debugger response
 * into threads, a stack frame, an editor line highlight, variable trees and watchpoint values. The
 * constructor runs start on its own thread, which connects with retries, installs breakpoints and
 * schedules EventDispatchJob. Later commands reach that job through a one-line slot, and
 * breakpoint commands that arrive while the slot is occupied wait in breakpointCommands until the
 * next handled response. A static list of live targets backs getCurrent, and the static
 * addedVarnames holds the watched variables.
 */
package com.veltera.plugins.editor.debug;

import com.veltera.interfaces.compiler.ICompiler;
import com.veltera.interfaces.compiler.IToken;
import com.veltera.interfaces.compiler.ITokenList;
import com.veltera.interfaces.debugger.IDebugCommand;
import com.veltera.interfaces.debugger.IDebugInfo;
import com.veltera.interfaces.debugger.IDebugInfoExtension2;
import com.veltera.interfaces.debugger.IDebugLine;
import com.veltera.interfaces.debugger.IDebugResponse;
import com.veltera.interfaces.debugger.IDebugResponseExtension2;
import com.veltera.interfaces.debugger.IDebugTM;
import com.veltera.interfaces.debugger.IDebugger;
import com.veltera.interfaces.debugger.IDebuggerExtension;
import com.veltera.interfaces.debugger.IDebuggerExtension4;
import com.veltera.interfaces.debugger.IDebuggerExtension5;
import com.veltera.interfaces.debugger.IDebuggerExtension6;
import com.veltera.interfaces.debugger.IDebuggerExtension7;
import com.veltera.interfaces.debugger.IDebuggerInvoker;
import com.veltera.interfaces.debugger.IDebuggerInvokerExtension;
import com.veltera.interfaces.debugger.IDebuggerInvokerExtension2;
import com.veltera.interfaces.debugger.IFileLoader;
import com.veltera.interfaces.debugger.IListing;
import com.veltera.interfaces.debugger.IParagraphObject;
import com.veltera.interfaces.debugger.IParagraphObjectExtension2;
import com.veltera.interfaces.debugger.IThreadObject;
import com.veltera.interfaces.debugger.ITree;
import com.veltera.interfaces.debugger.ITreeNode;
import com.veltera.interfaces.debugger.IVarName;
import com.veltera.interfaces.debugger.IVarValue;
import com.veltera.interfaces.debugger.IWatch;
import com.veltera.plugins.editor.VelteraEditor;
import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.builder.VelteraBuilder;
import com.veltera.plugins.editor.copyexpansion.ExpandedCopyDocument;
import com.veltera.plugins.editor.copyexpansion.VelteraExpandedCopyEditor;
import com.veltera.plugins.editor.debug.instrument.ReloadClassCommand;
import com.veltera.plugins.editor.debug.instrument.ReloadClassResponse;
import com.veltera.plugins.editor.sourceproviders.VariableSourceProvider;
import com.veltera.plugins.editor.util.IsFragment;
import com.veltera.plugins.editor.util.PluginUtilities;
import com.veltera.plugins.editor.util.ProjectFileFinder;
import com.veltera.plugins.editor.util.VarDecl;
import com.veltera.plugins.editor.util.intf.CompilerTokens;
import com.veltera.plugins.editor.util.intf.DebuggerConstants;
import com.veltera.plugins.editor.util.intf.Factory;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.Launch;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugElement;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IDisconnect;
import org.eclipse.debug.core.model.IMemoryBlock;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.core.model.IVariable;
import org.eclipse.debug.ui.AbstractDebugView;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.sourcelookup.ISourceLookupResult;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.console.IOConsole;
import org.eclipse.ui.console.IOConsoleOutputStream;

/**
 * Debug target for one launch. It is also the breakpoint listener: start registers it once the
 * debugger has answered, and terminated unregisters it. disconnect does nothing beyond terminate.
 */
public class VelteraDebugTarget extends VelteraDebugElement  implements IDebugTarget, IDebugElement, IDisconnect {

    /**
     * Default for maxAttempts. The connect loop in start stops once attempt reaches maxAttempts -
     * 1, so the default of 10 allows at most nine connection tries, 500 ms apart.
     */
    private static final int MAX_ATTEMPTS = 10;

	/**
	 * Marker attribute set on a breakpoint just before it is removed because the debugger rejected
	 * its command. breakpointAdded and breakpointRemoved return early when it is true, so the
	 * removal is not sent back to the debugger as a clear or unmonitor command.
	 */
	public static final String ATTR_SKIP_EVENT = "SKIP_EVENT";

    public final static String ISWATCHPOINT_MARKER_TYPE =
        "com.veltera.plugins.editor.VelteraEditor.VelteraWatchpointMarker";
    public final static String ISBREAKPOINT_MARKER_TYPE =
        "com.veltera.plugins.editor.VelteraEditor.VelteraBreakpointMarker";

    /**
     * Watched variables, static and therefore shared by every target. Keys come from
     * getKey(String, String): the lowercase full name, or "module:>name" when a module is given.
     * Insertion order matters because handleResponse rebuilds the module names by walking keySet()
     * in the same order as values().
     */
    private static LinkedHashMap<String, IVarName> addedVarnames =
        new LinkedHashMap<String, IVarName>();

    /**
     * Resolved from the project by Factory in the constructor. The compiler and tokNums are used
     * only to tokenize source lines into variable names and statement words.
     */
    private IDebugger debugger;
    private ICompiler compiler;
    private CompilerTokens tokNums;
    /**
     * Created in start for each target and set to null by removeTargetInstance. EventDispatchJob
     * checks it for null before each command line.
     */
    private IDebuggerInvoker invoker;
    /**
     * Console stream handed to invokeRemote for debugger output. removeTargetInstance closes it.
     */
    private PrintStream debugOutputStream;

    private EventDispatchJob job;

    private final String name;

    private final IProcess process;

    private final IProject project;

    /**
     * Debugger port that start connects to on host.
     */
    private int port;

    private final int maxAttempts;

    private ClassReloaderThread classReloaderThread;

    /**
     * Port of the class reloader inside the debugged program. A value of zero or less means no
     * ClassReloaderThread is opened.
     */
    private final int classReloaderPort;

	private String host;

    /**
     * Thread that the last handled response named as current. suspended and resumed fire their
     * events only on it, and handleResponse compares it before and after a step to choose between
     * a BREAKPOINT and a STEP_END suspend detail.
     */
    private VelteraThread currThread;

    /**
     * Starts true. start clears it only when there is no process (an attach session), and
     * terminated sets it back for such sessions. canDisconnect and hasThreads read it.
     */
    private boolean disconnected = true;

    /**
     * Trimmed text of the last typed command. setTextCommand reuses it when it receives an empty
     * line, so pressing Enter repeats the previous command.
     */
    private String lastCommandStr;
    private IDebugCommand lastCommand;

    /**
     * Token stream built from lastCommandStr. process hands it to invoker.parseCommand after
     * setTextCommand has read the command token from it.
     */
    private IDebugTM tm;

    /**
     * Breakpoint most recently created by a toggle method through setLastBreakpoint. If the
     * debugger rejects the next set breakpoint or set monitor command, handleResponse deletes this
     * breakpoint. It is cleared after every successfully handled response.
     */
    private IBreakpoint lastBreakpoint;

    /**
     * Once true, terminated returns immediately, so the shutdown runs only once. The connect loop
     * in start also polls it to stop retrying.
     */
    private boolean terminated;
    private boolean suspended;

    /**
     * Commands held back because the job was missing or already had a pending line.
     * executeBreakpointCommands drains them in order from handleResponse while the debugger is
     * stopped; its own lock keeps removal atomic with adds from listener threads.
     */
    private List<String> breakpointCommands = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * VelteraThread per IThreadObject id, rebuilt from each execution response by
	 * removeTerminatedThreads, addNewThreads and initThreads.
	 */
	private Map<Integer, VelteraThread> threads = new HashMap<Integer, VelteraThread>();
    /**
     * Index 0 holds the CURRENT_VARIABLES root and index 1 the WATCHED_VARIABLES root, both added
     * in start. handleResponse, addVarName, removeVarName and removeAllVariables reach them by
     * index. terminated empties the list.
     */
    private ArrayList<VelteraVariable> variables = new ArrayList<VelteraVariable>();
    /**
     * Watchpoints keyed by the uppercase getKey form. The watchpoint overload and the IWatch
     * overload build the same key for the same variable, so updateMonitors can match the watches
     * in a response to the watchpoint objects.
     */
    private Map<String, VelteraWatchpoint> monitorTable = new HashMap<String, VelteraWatchpoint>();

    /**
     * Cache of per-program debug information filled lazily by getMyDebugInfo. An entry is added
     * only when the debugger returned info.
     */
    private Map<String, MyDebugInfo> debugInfos = new HashMap<String, MyDebugInfo>();

    private boolean tracingEnabled;

    /**
     * True unless the first response is an IDebugResponseExtension2 whose first block mode is 1.
     * It decides whether start waits for a first stop before installing breakpoints, and how
     * breakpointAdded sends line breakpoint commands. terminated forces it back to true.
     */
    private boolean stopImmediately = true;

    /**
     * Top frame of the last stop, set by handleResponse. getDebugInfo uses its program name when
     * none is given, and getCurrentModuleName derives the module of the current variables from it.
     */
    private VelteraStackFrame currentFrame;

    /**
     * Reader of the console's input stream. terminated closes that stream and drops the reference.
     */
    private IOConsoleReaderThread ioConsoleReaderThread;

	/**
	 * Targets that are alive. start adds the target before connecting, and removeTargetInstance
	 * removes it. getCurrent refuses any target that is not in this list.
	 */
	private static Vector<VelteraDebugTarget> debugTargets = new Vector<VelteraDebugTarget>();

    /**
     * Uses MAX_ATTEMPTS as the limit for connection tries.
     */
    public VelteraDebugTarget(String name, IProject project, IProcess process, String host,
            int port, int classReloaderPort, ILaunch launch) {
        this(name, project, process, host, port, classReloaderPort, MAX_ATTEMPTS, launch);
    }

    /**
     * Takes the debugger, compiler and token numbers from the project and stores the connection
     * settings. It then runs start on a new thread, so the connect retries and the wait for the
     * first stop never block the caller. Every field that start reads is assigned before that
     * thread is started.
     */
    public VelteraDebugTarget(String name, IProject project, IProcess process, String host,
            int port, int classReloaderPort, int maxAttempts, ILaunch launch) {
        super(null, launch);
        this.name = name;
        this.project = project;
        debugger = Factory.getDebugger(project);
        compiler = Factory.getCompiler(project);
        tokNums = Factory.getCompilerTokens(project);
        this.process = process;
        this.launch = launch;
        this.host = host;
        this.port = port;
        this.maxAttempts = maxAttempts;
        this.classReloaderPort = classReloaderPort;
        new Thread(() -> start()).start();
    }

	/**
	 * Shows the class reload failure dialog on the UI thread through syncExec, so the button index
	 * is ready when the method returns. The index is 0 for Continue, 1 for Terminate and 2 for
	 * Restart. ClassReloaderThread.run terminates the session for any index above 0 and also
	 * relaunches it for 2. The one-element array lets the lambda hand the result out.
	 */
	int showReloadClassError(final String className, final String errorMessage) {
		final int[] ret = {0};
        Display.getDefault().syncExec(() -> {
            @SuppressWarnings("resource")
            StringWriter sw = new StringWriter();
            PrintWriter out = new PrintWriter(sw);
            out.println(IsresourceBundle.getString("reloadclass_error_line1_msg"));
            out.println();
            // The "%1" placeholder of the bundle text is replaced with the class that failed to
            // reload. The title is filled the same way.
            out.println(IsresourceBundle.getString("reloadclass_error_line2_msg").replace("%1", className));
            out.println();
            out.println(IsresourceBundle.getString("reloadclass_error_line3_msg"));
            out.println();
            out.println(IsresourceBundle.getString("reloadclass_error_line4_msg"));
            out.println();
            out.println(IsresourceBundle.getString("reloadclass_error_line5_msg"));
            out.println(errorMessage);
            Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
            MessageDialog dlg = new MessageDialog(shell,
            		IsresourceBundle.getString("reloadclass_error_title").replace("%1", className),
            		null,
            		sw.toString(),
            		MessageDialog.QUESTION,
            		new String[]{"Continue", "Terminate", "Restart"}, 0);
			ret[0] = dlg.open();
        });
		return ret[0];
    }

    /**
     * Connects, then prepares the session. It registers the target, picks a console, retries the
     * connection, stops on a finished or refused program, opens the class reloader, starts the
     * console reader, creates the two variable roots, opens the editor at the first reported
     * location, and finally either waits for a first stop or lets the program run with line
     * breakpoints installed.
     */
    private void start() {

    	// Registered before connecting, so getCurrent already sees the target while the retries
    	// run.
    	debugTargets.add(this);

        terminated = false;
        IDebugResponse resp = null;

        int attempt = 1;

        invoker = debugger.newDebuggerInvoker();
        IOConsole con = null;
        // Uses the process console when it is an IOConsole and falls back to the plugin's own
        // console otherwise, for example when attaching with no process.
        if (process != null && (DebugUITools.getConsole(process) instanceof IOConsole))
        	con = (IOConsole)DebugUITools.getConsole(process);
        else
        	con = VelteraEditorPlugin.getDefault().getConsole();
        VelteraConsoleLineTracker lt = null;
		if (process instanceof VelteraProcess) {
			lt = ((VelteraProcess)process).getConsoleLineTracker();
		}
        final VelteraConsoleLineTracker flt = lt;
        IOConsoleOutputStream ios = con.newOutputStream();
        ios.setActivateOnWrite(true);
        final String EOL = System.getProperty("line.separator", "\n");
        // Only println(String) is overridden. It goes through the process's line tracker when
        // there is one, so debugger messages are tracked like program output. Any other print
        // method writes straight to the console stream.
        debugOutputStream = new PrintStream(ios) {
        	@Override
        	public void println(String x) {
        		if (flt != null)
        			flt.writeOnOutputStream(x+EOL);
        		else
        			super.println(x);
        	}
        };
        // 106: connection refused, retried until the attempts are exhausted
        do {
            // Each try opens the connection and returns a response. Any return code other than
            // CONNECTION_REFUSED ends the loop at once, whether it means success or a finished
            // program.
            resp = invoker.invokeRemote(host, port, 1, false, debugOutputStream);
            if (resp.getReturnCode() != DebuggerConstants.CONNECTION_REFUSED) {
                break;
            } else if (attempt == maxAttempts - 1) {
                break;
            } else {
                // A terminate request that arrives while the target is still connecting only
                // unregisters the target, because nothing else has been set up yet.
                if (terminated) {
                	// the process was terminated from launcher
                	removeTargetInstance();
                    return;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
                attempt++;
            }
        } while (true);

        // The program finished or raised an exception before the first stop. The message is
        // logged, falling back to "Program Finished" when it is empty, and the session is closed.
        if (resp.getReturnCode() == DebuggerConstants.PROGRAM_FINISHED
        		|| resp.getReturnCode() == DebuggerConstants.JAVA_EXCEPTION_CAUGHT) {
        	String msg = resp.getMessage();
        	if (msg == null || msg.length() == 0)
        		msg = "Program Finished";
            PluginUtilities.logError(msg);
            invoker.exitDebug();
            removeTargetInstance();
            return;
        }

        // Reached only when every try was refused. The logged message ends with the port number.
        if (resp.getReturnCode() == DebuggerConstants.CONNECTION_REFUSED) {
            PluginUtilities.logError(IsresourceBundle.getString("conn_refused_msg") +
                    " " + port);
            invoker.exitDebug();
            removeTargetInstance();
            return;
        }

        // The program is running now, so its class reloader listens. If the reload connection
        // fails, classReloaderThread stays null and reloadClasses does nothing.
        if (classReloaderPort > 0) {
            try {
                classReloaderThread = new ClassReloaderThread(host, classReloaderPort);
                classReloaderThread.start();
            } catch (IOException e) {
            }
        }

        // With no process there is nothing to terminate, so the target counts as connected until
        // disconnect, and the console is brought to front asynchronously.
        if (getProcess() == null) {
            disconnected = false;
            Display.getDefault().asyncExec(() -> { PluginUtilities.showVelteRaConsole(); });
        }

        ioConsoleReaderThread = new IOConsoleReaderThread(con.getInputStream());
        ioConsoleReaderThread.start();

        // Order matters: later code reaches the current variables at index 0 and the watched
        // variables at index 1.
        variables.add(new VelteraVariable(VelteraVariable.SpecialType.CURRENT_VARIABLES,
                this, getLaunch()));
        variables.add(new VelteraVariable(VelteraVariable.SpecialType.WATCHED_VARIABLES,
                this, getLaunch()));

        // The local array shadows the threads field. It is passed to EventDispatchJob as a
        // fallback for responses that carry no threads.
        IThreadObject[] threads = resp.getThreads();
        IThreadObject th = resp.getCurrentThread();
        ISourceLookupResult sourceLookupResult = null;

        // When the first response names a file, a frame is built from the top paragraph, falling
        // back to the response's last program, so source lookup can open the matching editor
        // before the first stop.
        String lastFile = resp.getLastFile();
        if (lastFile != null && lastFile.length() > 0) {
            IParagraphObject par = getParagraph(resp);
            String programName = par != null ? par.getProgName() : resp.getLastProgram();
            String entryPoint = par instanceof IParagraphObjectExtension2
            		? ((IParagraphObjectExtension2)par).getEntryPointName()
            		: null;
            String methodName = par != null ? par.getMethodName() : null;
            VelteraStackFrame frame = new VelteraStackFrame(
        			"",
                    lastFile,
                    resp.getLine(),
                    programName,
                    entryPoint,
                    methodName,
                    null, this, getLaunch());

			sourceLookupResult =
                DebugUITools.lookupSource(frame, getLaunch().getSourceLocator());
        }

        if (sourceLookupResult != null) {
            openEditor(sourceLookupResult.getEditorInput());
        }

        // A missing extension counts as "stop immediately". Only first block mode 1 lets the
        // program run at once.
        stopImmediately = !(resp instanceof IDebugResponseExtension2) || ((IDebugResponseExtension2)resp).getFirstBlockMode() != 1;

        // Blocks until the debugger reports the first stop. That response is handed to a new
        // EventDispatchJob, which handles it first. Both line breakpoints and watchpoints are
        // installed after the job is scheduled, and processCommand's lock keeps those sends apart
        // from the job's.
        if (stopImmediately) {
            resp = invoker.getResponse();

            suspended = true;
            if (resp != null) {
                if (resp.getReturnCode() == DebuggerConstants.CONNECTION_REFUSED
                		|| resp.getReturnCode() == DebuggerConstants.PROGRAM_FINISHED) {
                    removeTargetInstance();
                } else {
                    // The listener is added only after a live first response. Breakpoint edits
                    // made earlier are never sent, and installDeferredBreakpoints reads all
                    // existing breakpoints instead.
                    DebugPlugin.getDefault().getBreakpointManager().addBreakpointListener(this);
                    invoker.setCheckFileOfBreakpoints(false);
                    job = new EventDispatchJob(resp, threads, th);
                    job.schedule();
                    installDeferredBreakpoints(true);
                    if (debugger instanceof IDebuggerExtension5) {
                    	invoker.processCommand(
                    			((IDebuggerExtension5)debugger).newSetRedirectStreamsCommand(true));
                    }
                }
            } else {
                removeTargetInstance();
            }
        } else {
            DebugPlugin.getDefault().getBreakpointManager().addBreakpointListener(this);
            invoker.setCheckFileOfBreakpoints(false);
            installDeferredBreakpoints(false);
            if (debugger instanceof IDebuggerExtension5) {
            	invoker.processCommand(
            			((IDebuggerExtension5)debugger).newSetRedirectStreamsCommand(true));
            }
            // start the event dispatch job which handles the breakpoint changes
            job = new EventDispatchJob();
            job.schedule();

            new Thread(() -> {
                // getResponse(1) is reachable only through IDebuggerInvokerExtension, so this path
                // requires the invoker to implement it.
                IDebugResponse resp2 = ((IDebuggerInvokerExtension)invoker).getResponse(1);
                if (resp2 != null && (resp2.getReturnCode() != DebuggerConstants.CONNECTION_REFUSED
                		&& resp2.getReturnCode() != DebuggerConstants.PROGRAM_FINISHED)) {
                	handleResponse(resp2);
                    installDeferredBreakpoints(true);
                    suspended = true;
                } else {
                    removeTargetInstance();
                }

            }).start();
        }
    }

    /**
     * Opens the input in a VelteraEditor on the UI thread, reusing an editor that matches both the
     * input and the editor id, and clears its debug highlight. Any failure, including an editor of
     * another type, is swallowed, and null is returned.
     */
    public static VelteraEditor openEditor(final IEditorInput input) {
    	final VelteraEditor[] editors = new VelteraEditor[1];
        Display.getDefault().syncExec(() -> {
            try {
                editors[0] = (com.veltera.plugins.editor.VelteraEditor) PlatformUI
                        .getWorkbench().getActiveWorkbenchWindow()
                        .getActivePage().openEditor(input,
                                VelteraEditor.ID, true,
                                IWorkbenchPage.MATCH_INPUT | IWorkbenchPage.MATCH_ID);
                editors[0].setDebugCurrentLine(0, null);
            } catch (Exception e) {
             }
        });
        return editors[0];
    }
    
	/**
	 * The target chosen by VariableSourceProvider, returned only while it is still in
	 * debugTargets. Static helpers such as toggleLineBreakpoints and addVarName act on this
	 * target.
	 */
	public static final VelteraDebugTarget getCurrent() {
		VelteraDebugTarget dt =
				VariableSourceProvider.getCurrentDebugTarget();
		if (dt != null && debugTargets.contains(dt))  {
			return dt;
		}
		return null;
	}
    
    public IDebuggerInvoker getInvoker() {
		return this.invoker;
	}

    public String getName() throws DebugException {
        return name;
    }

    public void setLastBreakpoint(IBreakpoint lastBreakpoint) {
        this.lastBreakpoint = lastBreakpoint;
    }

    public IProcess getProcess() {
        return process;
    }

    public static void refreshVariablesView() {
        refreshDebugView("org.eclipse.debug.ui.VariableView");
    }

    public static void refreshBreakpointView() {
        refreshDebugView("org.eclipse.debug.ui.BreakpointView");
    }

    /**
     * Refreshes a debug view asynchronously on the UI thread. Nothing happens when the view is not
     * open in the active page.
     */
    public static void refreshDebugView(final String viewID) {
        Display.getDefault().asyncExec(() -> {
            AbstractDebugView ww =
                (AbstractDebugView)PlatformUI.getWorkbench().getActiveWorkbenchWindow().
                    getActivePage().findView(viewID);
            if (ww != null) {
                StructuredViewer viewer = (StructuredViewer)ww.getViewer();
                viewer.refresh(true);
            }
        });
    }

    /**
     * Snapshot of the thread map's values in map order.
     */
    public IThread[] getThreads() throws DebugException {
        IThread[] t = new IThread[threads.size()];
        threads.values().toArray(t);
        return t;
    }

    /**
     * Requires a live process, or a live connection when there is no process, and at least one
     * known thread.
     */
    public boolean hasThreads() throws DebugException {
        if(getProcess() != null) {
            return !getProcess().isTerminated() &&
                    (threads.isEmpty() ? false : true);
        }

        return !isDisconnected() &&
                (threads.isEmpty() ? false : true);
    }

    /**
     * Depends only on whether the target is suspended, not on the breakpoint type.
     */
    @SuppressWarnings("rawtypes")
	public boolean supportsBreakpoint(IBreakpoint breakpoint) {
        return isSuspended();
    }

    public IDebugTarget getDebugTarget() {
        return this;
    }
    /**
     * Only a target launched with a process can be terminated. An attach session is ended through
     * disconnect.
     */
    @SuppressWarnings("restriction")
	public boolean canTerminate() {
    	if (getProcess() != null)
    		return getProcess().canTerminate();
        return false;
    }
    
    @SuppressWarnings("restriction")
	public boolean isTerminated() {
    	if (getProcess() != null)
    		return getProcess().isTerminated();
        return false;
    }

    public void terminate() throws DebugException {
        terminated();
    }

	/**
	 * Undoes the registration and drops the invoker and the debug output stream. It does not call
	 * exitDebug, so callers that hold a connection call that first. Every failure path of start
	 * ends here, and so does terminated.
	 */
	private void removeTargetInstance() {
		debugTargets.remove(this);
		invoker = null;
        if (debugOutputStream != null) {
        	debugOutputStream.close();
        	debugOutputStream = null;
        }
	}

	/**
	 * Shuts the session down once. It clears watchpoint values, fires the terminate event, drops
	 * all threads, clears highlights and variables, ends the process or the launch, exits the
	 * debugger, stops the job, removes the listener, closes the reloader and the console input,
	 * and finally may switch perspective.
	 */
	private void terminated() {

        if (terminated)
            return;

        // With stopImmediately true and job later null, any breakpoint event that still arrives is
        // queued instead of sent.
        stopImmediately = true;

        terminated = true;
        tracingEnabled = false;

        for (Iterator<VelteraWatchpoint> it = monitorTable.values().
                iterator(); it.hasNext(); ) {
            // Watchpoint values shown in the breakpoint view are cleared so they no longer display
            // stale values.
            it.next().setValue(null);
        }
        monitorTable.clear();

        fireTerminateEvent();
        try {
            // An empty array matches no thread, so every known thread is removed and gets its own
            // terminate event.
            removeTerminatedThreads(new IThreadObject[] {});
        } catch (Exception e) {
        }

        resetCurrentLine();
        variables.clear();
        try {
        	if (getProcess() != null)
				getProcess().terminate();
			else {
				if (getLaunch() instanceof Launch)
					((Launch)getLaunch()).disconnect();
	            disconnected = true;
			}
        } catch (DebugException e) {
        }
        
        if (invoker != null)
			invoker.exitDebug();
        if (job != null) {
            // Cancelling alone would not wake the job while it waits for a command. Interrupting
            // its thread makes wait() throw, and run returns CANCEL_STATUS.
            job.cancel();
            if (job.getThread() != null)
                job.getThread().interrupt();
            job = null;
        }
        suspended = false;
        DebugPlugin.getDefault().getBreakpointManager().removeBreakpointListener(this);
        removeTargetInstance();

        if (classReloaderThread != null) {
            classReloaderThread.close();
            classReloaderThread = null;
        }

        if (ioConsoleReaderThread != null) {
        	try {
				// Closing the console input lets the reader thread's blocking read end, since that
				// thread has no other stop signal.
				ioConsoleReaderThread.is.close();
			} catch (IOException e) {
			}
        	ioConsoleReaderThread = null;
        }

        // Uses the stored preference when present and the default otherwise. Per the existing
        // legend, 0 switches back, 1 does not and 2 asks.
        final IPreferenceStore prefStore = VelteraEditorPlugin.getDefault().getPreferenceStore();
        int sb = 0;
        if (prefStore.contains("veltera.switchback.ispersp"))
        	sb = prefStore.getInt("veltera.switchback.ispersp");
        else
        	sb = prefStore.getDefaultInt("veltera.switchback.ispersp");

        // 0 = always switch back, 1 = never, 2 = ask the user
        final boolean[] doSwitch = new boolean[] {false};
        if (sb == 2) {
	        Display.getDefault().syncExec(() -> {
	        	MessageDialogWithToggle tg = MessageDialogWithToggle.openYesNoQuestion(
	        			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
	        			"Confirm Switch Perspective",
	        			"Do you want to switch back to the velteRa Perspective?",
	        			"Remember my decision",
	        			false, null, null);
	        	// The dialog's return code 2 is taken as Yes. With the toggle set, the answer is
	        	// stored as 0 or 1, so later sessions stop asking.
	        	doSwitch[0] = (tg.getReturnCode() == 2);
	        	if (tg.getToggleState()) {
	        		prefStore.setValue("veltera.switchback.ispersp", doSwitch[0] ? 0 : 1);
	        	}
	        });
        } else if (sb == 0) {
        	doSwitch[0] = true;
        }
        if (doSwitch[0]) {
	        Display.getDefault().asyncExec(() -> {
	            try {
	                PlatformUI.getWorkbench().showPerspective("VelteraPerspective",
	                        PlatformUI.getWorkbench().getActiveWorkbenchWindow());
	            } catch (WorkbenchException e) {
	                e.printStackTrace();
	            }
	        });
        }
        currThread = null;
    }

    /**
     * Does nothing when no reload connection was opened; the reply arrives asynchronously in
     * ClassReloaderThread.run.
     */
    public void reloadClasses(String[] classNames) {
        if (classReloaderThread == null)
            return;
        classReloaderThread.reloadClasses(classNames);
    }

    public boolean canResume() {
    	if(getProcess() != null) {
    		return !getProcess().isTerminated() && isSuspended();
    	}
        return !isDisconnected() && isSuspended();
    }

    /**
     * Only the suspended flag is checked.
     */
    public boolean canSuspend() {
        return !isSuspended();
    }

    public boolean isSuspended() {
        return suspended;
    }

    /**
     * Goes through the job like a typed command, so "continue" is parsed by setTextCommand and its
     * response handled on the job thread.
     */
    public void resume() throws DebugException {
        putCommand("continue");
    }

    /**
     * Sent directly through the invoker, not through the job, since the job is busy only while the
     * program is stopped.
     */
    public void suspend() throws DebugException {
    	invoker.suspend();
    }

    /**
     * Passes a console line to the program as input.
     */
    public void putInput(String _s) {
		invoker.putInput(_s);
	}

    /**
     * Does nothing when there is no job. A line the job has not yet taken is overwritten, which is
     * why callers check getCommandLine() for null before using this and queue in
     * breakpointCommands otherwise.
     */
    public void putCommand(String s) {
        if (job != null) {
            job.setCommandLine(s);
        }
    }

    /**
     * Called by EventDispatchJob.run before any response is handled, so the creation event
     * precedes the first suspend event.
     */
    private void started() {
        fireCreationEvent();
    }

    /**
     * Line breakpoints are always installed. Watchpoints are installed only when installWatchpoints is
     * true, and enter monitorTable only if the debugger answered 0. updateMonitors sees only the
     * last response.
     */
    private void installDeferredBreakpoints(boolean installWatchpoints) {
        IDebugResponse resp = null;
        // The IDebugHelper adapter supplies line numbers and file names for the break commands.
        IDebugHelper dh = getAdapter(IDebugHelper.class);
		IBreakpoint[] breakpoints =
            DebugPlugin.getDefault().getBreakpointManager().getBreakpoints("VelteraDebugModel");
		int i;
        for (i=0; i < breakpoints.length; i++) {
            if (breakpoints[i] instanceof VelteraBreakpoint) {
                resp = installDeferredBreakpoint(breakpoints[i], dh);
            }
        }
        if (installWatchpoints) {
            for (i=0; i < breakpoints.length; i++) {
                if (breakpoints[i] instanceof VelteraWatchpoint) {
                    resp = installDeferredBreakpoint(breakpoints[i], dh);
                    // A watchpoint enters monitorTable only when its monitor command succeeds. A
                    // failing one has already been deleted by installDeferredBreakpoint.
                    if (resp.getReturnCode() == DebuggerConstants.SUCCESS) {
                    	VelteraWatchpoint iw = (VelteraWatchpoint)breakpoints[i];
                        monitorTable.put(getKey(iw), iw);
                    }
                }
            }
        }
        updateMonitors(resp);
    }

    /**
     * Sends the command synchronously. If the debugger rejects it, the breakpoint is marked with
     * ATTR_SKIP_EVENT and deleted, so breakpointRemoved does not answer with a clear command. It
     * returns the response, or null when no command was built.
     */
    private IDebugResponse installDeferredBreakpoint(
            IBreakpoint breakpoint, IDebugHelper dh) {
        IDebugResponse resp = null;
        try {
			String cmd = makeCommand(breakpoint, dh);
            if (cmd != null) resp = processCommand(cmd);
            if (resp != null && resp.getReturnCode() != DebuggerConstants.SUCCESS) {
                breakpoint.getMarker().setAttribute(ATTR_SKIP_EVENT, true);
                DebugPlugin.getDefault().getBreakpointManager().
                        removeBreakpoint(breakpoint, true);
            }
		} catch (CoreException e) {
		}
        return resp;
    }

    /**
     * Sets the flag even when no current thread exists, but fires the event only on the current
     * thread.
     */
    private void suspended(int reason) {
        suspended = true;
        if (currThread != null)
            currThread.fireSuspendEvent(reason);
    }

    /**
     * Also clears the highlight in every open VelteraEditor, because no line is current while the
     * program runs.
     */
    private void resumed(int detail) {
        suspended = false;
        if (currThread != null)
            currThread.fireResumeEvent(detail);
        resetCurrentLine();
    }

	/**
	 * Sends a new or changed breakpoint to the debugger unless it carries ATTR_SKIP_EVENT. In
	 * stop-first mode a line breakpoint is queued when the job is missing or has a pending line,
	 * and goes through the job otherwise. In run-first mode it is sent directly while the program
	 * runs or the job cannot take it. Watchpoints are always queued or handed to the job, and
	 * enter monitorTable at once.
	 */
	public void breakpointAdded(IBreakpoint breakpoint) {
        try {
        	if (breakpoint.getMarker().getAttribute(VelteraDebugTarget.ATTR_SKIP_EVENT, false))
        		return;
            if (breakpoint instanceof VelteraBreakpoint) {
                IDebugHelper dh = getAdapter(IDebugHelper.class);
                String cmd = makeBreakpointCommand((VelteraBreakpoint)breakpoint, dh);
                // While the job holds a pending line, putCommand would overwrite it, so the
                // command is queued for executeBreakpointCommands instead.
                if (stopImmediately) {
                    if (job == null || job.getCommandLine() != null) {
                        breakpointCommands.add(cmd);
                    } else {
                        putCommand(cmd);
                    }
                } else {
                    if (!suspended || job == null || job.getCommandLine() != null) {
                        processCommand(cmd);
                    } else {
                        putCommand(cmd);
                    }
                }
            } else if (breakpoint instanceof VelteraWatchpoint) {
                VelteraWatchpoint w = (VelteraWatchpoint)breakpoint;
                String cmd = makeWatchpointCommand(w);
                monitorTable.put(getKey(w), w);
                if (job == null || job.getCommandLine() != null) {
                    breakpointCommands.add(cmd);
                } else {
                    putCommand(cmd);
                }
            }
            // Brings the breakpoint view forward after every accepted add or change.
            PluginUtilities.showView("org.eclipse.debug.ui.BreakpointView");
        } catch (CoreException e) {
            PluginUtilities.log(e);
        }
	}

    /**
     * Returns null for breakpoint types other than VelteraBreakpoint and VelteraWatchpoint.
     * installDeferredBreakpoint then sends nothing.
     */
    private static String makeCommand(IBreakpoint breakpoint,
            IDebugHelper dh) throws CoreException {
        if (breakpoint instanceof VelteraBreakpoint) {
            return makeBreakpointCommand((VelteraBreakpoint)breakpoint, dh);
        } else if (breakpoint instanceof VelteraWatchpoint) {
            return makeWatchpointCommand((VelteraWatchpoint)breakpoint);
        }
        return null;
    }

    /**
     * Builds the monitor command. "-e" or "-d" reflects both the watchpoint and the manager-wide
     * enable switch; an environment name replaces the class, hex flag, variable and property.
     * Example: an enabled watchpoint of variable X in class P, without property or condition,
     * gives "monitor -e  -c P X". A condition of type T and value V appends " when T V".
     */
    private static String makeWatchpointCommand(
            VelteraWatchpoint watchpoint) {
        StringBuilder cmd = new StringBuilder();
        cmd.append("monitor");
        boolean enabled = true;
        try {
			enabled = watchpoint.isEnabled();
		} catch (CoreException e) {
		}
        // The non-short-circuit & still gives "-d" when either switch is off. A failing isEnabled
        // leaves the watchpoint counted as enabled.
        if (enabled & DebugPlugin.getDefault().getBreakpointManager().isEnabled()) {
            cmd.append(" -e ");
        } else {
            cmd.append(" -d ");
        }
        String env;
        if ((env = watchpoint.getEnvName()) != null) {
            cmd.append(" -env " + env);
        } else {
            cmd.append(" -c " + watchpoint.getClassName());
            if (watchpoint.isHexadecimal()) {
                cmd.append(" -x ");
            }
            cmd.append(" " + watchpoint.getVariableName(""));
            String prop;
            if ((prop = watchpoint.getPropertyName()) != null) {
                cmd.append(" property " + prop);
            }
        }
        String conditionType;
        if ((conditionType = watchpoint.getConditionType()) != null) {
            cmd.append(" when " + conditionType + " " +
                    watchpoint.getConditionValue(""));
        }
        return cmd.toString();
    }

    private static String makeBreakpointCommand(
            VelteraBreakpoint breakpoint, IDebugHelper dh) throws CoreException {
        int lineNumber;
        StringBuilder cmd = new StringBuilder();
        if (breakpoint.getProgramName() != null) {
            cmd.append("b0");
            if (!breakpoint.isEnabled() ||
                    !DebugPlugin.getDefault().getBreakpointManager().isEnabled()) {
                cmd.append(" -d");
            }
            cmd.append(" ").append(breakpoint.getProgramName());
        } else if (breakpoint.getMethodName() != null) {
            cmd.append("m0");
            if (!breakpoint.isEnabled() ||
                    !DebugPlugin.getDefault().getBreakpointManager().isEnabled()) {
                cmd.append(" -d");
            }
            cmd.append(" ").append(breakpoint.getMethodName());
        } else {
            cmd.append("break");
            if (!breakpoint.isEnabled() ||
                    !DebugPlugin.getDefault().getBreakpointManager().isEnabled()) {
                cmd.append(" -d");
            }
            lineNumber = dh.getLineNumber(breakpoint);
            // A line of zero or less means a paragraph breakpoint, so the paragraph name takes the
            // line's place.
            if (lineNumber > 0) {
                cmd.append(" " + lineNumber);
                String filename;
                filename = dh.getFileName(breakpoint);
                cmd.append(" " + filename);
            } else {
                cmd.append(" " + breakpoint.getParagraphName());
                String filename;
                filename = dh.getFileName(breakpoint);
                cmd.append(" " + filename);
            }
            String varname;
            String env;
            varname = breakpoint.getVariableName();
            env = breakpoint.getEnvName();
            // Only line and paragraph breakpoints can carry a condition, and an environment name
            // takes precedence over a variable name, which may get the "-x" hex flag.
            if (varname != null || env != null) {
                cmd.append(" when");
                if (env != null) {
                    cmd.append(" -env " + env);
                } else {
                    if (breakpoint.isHexadecimal()) {
                        cmd.append(" -x ");
                    }
                    cmd.append(" " + varname);
                }
            }
        }
        return cmd.toString();
    }

	/**
	 * A changed breakpoint is resent in full, which is how enabling and disabling reach the
	 * debugger through the "-d" flag.
	 */
	public void breakpointChanged(IBreakpoint breakpoint, IMarkerDelta delta) {
        breakpointAdded(breakpoint);
    }

	public void breakpointRemoved(IBreakpoint breakpoint, IMarkerDelta delta) {
        if (breakpoint.getMarker().
                getAttribute(VelteraDebugTarget.ATTR_SKIP_EVENT, false)) {
            return;
        }
        if (breakpoint instanceof VelteraBreakpoint) {
            removeBreakpoint((VelteraBreakpoint)breakpoint);
        } else if (breakpoint instanceof VelteraWatchpoint) {
            removeMonitor((VelteraWatchpoint)breakpoint);
        }
    }

    /**
     * Builds "clear LINE FILE" from the breakpoint's own line and file, for example "clear 42 F".
     * It uses the same queue-or-job rule as breakpointAdded.
     */
    private void removeBreakpoint(VelteraBreakpoint breakpoint) {
        String cmd = "clear" + " " + String.valueOf(breakpoint.getLineNumber());
        cmd += " " + breakpoint.getFilename();
        if (job == null || job.getCommandLine() != null) {
            breakpointCommands.add(cmd);
        } else {
            putCommand(cmd);
        }
    }

    /**
     * Mirrors makeWatchpointCommand without the enable, hex and condition parts. The watchpoint
     * leaves monitorTable immediately, even when the command is only queued.
     */
    private void removeMonitor(VelteraWatchpoint watchpoint) {
        StringBuilder cmd = new StringBuilder();
        cmd.append("unmonitor");
        String env;
        if ((env = watchpoint.getEnvName()) != null) {
            cmd.append(" -env " + env);
        } else {
        	cmd.append(" -c " + watchpoint.getClassName());
            cmd.append(" " + watchpoint.getVariableName(""));
            String prop;
            if ((prop = watchpoint.getPropertyName()) != null) {
                cmd.append(" property " + prop);
            }
        }
        String c = cmd.toString();
        if (job == null || job.getCommandLine() != null) {
            breakpointCommands.add(c);
        } else {
            putCommand(c);
        }
        monitorTable.remove(getKey(watchpoint));
    }

    public boolean canDisconnect() {
        return !disconnected;
    }

    public void disconnect() throws DebugException {
        terminate();
    }

    public boolean isDisconnected() {
        return disconnected;
    }

    /**
     * Always throws, matching supportsStorageRetrieval, which reports no storage retrieval.
     */
    @SuppressWarnings({ "static-method", "rawtypes" })
	public IMemoryBlock getMemoryBlock (
            long startAddress, long length) throws DebugException {
        throw new DebugException(new Status(IStatus.ERROR,
                "com.veltera.plugins.editor.VelteraEditor",
                5011,
                IsresourceBundle.getString("op_not_supported_msg"), null));
    }

    public boolean supportsStorageRetrieval() {
        return false;
    }

    /**
     * Runs a typed command while the program is suspended. Null is ignored and an empty line
     * repeats the previous one. The text is tokenized, its command id read from the first token,
     * and then process parses and sends it. A tokenizing error is logged and the command is
     * dropped.
     */
    void setTextCommand(String _cmd) {
        int command = -1;
        if (_cmd != null) {
            if (_cmd.length() == 0 && lastCommandStr != null) {
                _cmd = lastCommandStr;
            }
            if (_cmd.length() > 0) {
                lastCommandStr = _cmd.trim();
                tm = debugger.newDebugTM(lastCommandStr, 1);
                try {
                    command = tm.getCommand(tm.getToken());
                } catch (Exception e) {
                	PluginUtilities.logError(e.getMessage());
                    return;
                }
                process(command);
            }
        }
    }

    /**
     * Collects the variable names of the current statement and, when oldLine is positive, of the
     * previously executed one. Keys are lowercase names, so a name used in both keeps its first
     * position. The result is empty when no listing is available for the program.
     */
    private Collection<IVarName> getCurrentVarnames(int format, String programName,
                                        int line, int fileIndex, int oldLine, int oldFileIndex) {
        MyDebugInfo mdi = null;
        Map<String, IVarName> varnames = new LinkedHashMap<String, IVarName>();
        mdi = getMyDebugInfo(programName);
        if (mdi != null && mdi.listing != null) {
        	varnames.putAll(getStatementVarNames(line, fileIndex, mdi, format));
            if (oldLine > 0) {
            	varnames.putAll(getStatementVarNames(oldLine, oldFileIndex, mdi, format));
            }
            return varnames.values();
        } else {
            return varnames.values();
        }
    }

	/**
	 * An empty or null program name falls back to the current frame's program. It returns null
	 * when the debugger has no info for it.
	 */
	public IDebugInfo getDebugInfo(String programName) {
		if ((programName == null || programName.length() == 0) && currentFrame != null) {
			programName = currentFrame.getProgramName();
		}
		MyDebugInfo mdi = getMyDebugInfo(programName);
        return mdi != null ? mdi.info : null;
	}

	/**
	 * Returns the cached info, or asks the debugger for it, caches it and builds a listing from
	 * the compiler options. The entry is cached before the listing is built, so a failure while
	 * building leaves an entry whose listing is null; getCurrentVarnames then returns no names for
	 * that program.
	 */
	private MyDebugInfo getMyDebugInfo(String programName) {
        MyDebugInfo mdi = debugInfos.get(programName);
        if (mdi == null) {
            IDebugResponse resp = processCommand(debugger.newGetInfoCommand(671, programName));
            if (resp != null && resp.getInfo() != null) {
                mdi = new MyDebugInfo();
                debugInfos.put(programName, mdi);
                mdi.info = resp.getInfo();
                IFileLoader projectFileLoader;
                // Copy files are resolved inside the project, or by a workspace-wide search by
                // base name when there is no project.
                if (project != null) {
                    projectFileLoader = new ProjectFileLoader(project);
                } else {
                    projectFileLoader = new WorkspaceFileLoader();
                }
                try {
                	String[] val = resp.getInfo().getCompilerOptions();
                	if (debugger instanceof IDebuggerExtension) {
                		Set<String> s = new HashSet<String>();
                		for (int i=0; i < val.length; i++) {
                			String rt = val[i].toLowerCase();
                			// Only these listing options, compared case-insensitively, plus any
                			// "-ce=" option are passed on, in their original spelling.
                			if (rt.equals("-st")
                				|| rt.equals("-sa")
                				|| rt.equals("-sf")
                				|| rt.equals("-sv")
                				|| rt.equals("-sl")
                				|| rt.equals("-smat")
                				|| rt.equals("-xoldsmat")
                				|| rt.startsWith("-ce="))
                				s.add(val[i]);
                		}
                		byte[] ii;
                		// Prefers listing data sent by the debugger itself. Otherwise the listing
                		// is rebuilt from the source and copy files, with the remote encoding when
                		// the invoker can report it.
                		if (debugger instanceof IDebuggerExtension6 && resp.getInfo() instanceof IDebugInfoExtension2
                				&& (ii = ((IDebugInfoExtension2)resp.getInfo()).getListingInfos()) != null) {
							IDebugInfoExtension2 did = (IDebugInfoExtension2)resp.getInfo();
							mdi.listing = ((IDebuggerExtension6)debugger).newListing(ii, did.getInfoFormat(), did.getCopyfiles(),
									debugger.newFilename(did.getSourcefile()), ((IDebuggerInvokerExtension2)invoker).getRemoteEncoding(),
									s);
                		} else if (debugger instanceof IDebuggerExtension4 && invoker instanceof IDebuggerInvokerExtension2) {
                			mdi.listing = ((IDebuggerExtension4)debugger).newListing(
                					projectFileLoader,
                					resp.getInfo().getCopyfiles(),
                					debugger.newFilename(resp.getInfo().getSourcefile()),
                					((IDebuggerInvokerExtension2)invoker).getRemoteEncoding(),
                					s, false);
                		} else {
                			mdi.listing = ((IDebuggerExtension)debugger).newListing(
                					projectFileLoader,
                					resp.getInfo().getCopyfiles(),
                					debugger.newFilename(resp.getInfo().getSourcefile()),
                					s, false);
                		}
                	} else {
                		// Without IDebuggerExtension only one listing mode is passed, and the last
                		// matching option wins. Example: options "-SA" then "-sl" give 5.
                		int od = 0;
                		for (int i=0; i < val.length; i++) {
                			if (val[i].equalsIgnoreCase("-st")) {
                				od = 2;
                			} else if (val[i].equalsIgnoreCase("-sa")) {
                				od = 1;
                			} else if (val[i].equalsIgnoreCase("-sf")) {
                				od = 3;
                			} else if (val[i].equalsIgnoreCase("-sv")) {
                				od = 4;
                			} else if (val[i].equalsIgnoreCase("-sl")) {
                				od = 5;
                			}
                		}
                		mdi.listing = debugger.newListing(
                				projectFileLoader,
                				resp.getInfo().getCopyfiles(),
                				debugger.newFilename(resp.getInfo().getSourcefile()),
                				od, null, false);
                	}
                    // lines is indexed by listing line, which getStatementVarNames relies on.
                    mdi.lines = mdi.listing.getLines();
                } catch (Exception e) {
                }
            }
        }
        return mdi;
    }

    Map<String, IVarName> getStatementVarNames(int line, int fileIndex, MyDebugInfo mdi, int format) {
        int firstListingLine = -1;
        IListing listing = mdi.listing;
        IDebugLine[] infoLines = mdi.info.getLines();
        int lastListingLine = listing.getLength();
        for (int i = 0; i < infoLines.length; i++) {
            if (infoLines[i].getLineNumber() == line
            		&& infoLines[i].getFileIndex() == fileIndex) {
                firstListingLine = listing.toListingLine(infoLines[i].getLineNumber(), fileIndex);
                if (i < infoLines.length - 1) {
                    lastListingLine = listing.toListingLine(
                            infoLines[i + 1].getLineNumber(), infoLines[i + 1].getFileIndex()) - 1;
                }
                break;
            }
        }
        Map<String, IVarName> ret = new LinkedHashMap<String, IVarName>();
        // No debug line matched, so the statement has no variables to show.
        if (firstListingLine < 0) {
            return ret;
        }
        for (int i = firstListingLine; i <= lastListingLine
        && listing.toCobolLine(i) != null; i++) {
            for (Iterator<String> it = getVarnames(mdi.lines[i], format,
                                        Collections.EMPTY_SET, new Hashtable()).iterator(); it.hasNext(); ) {
                String varname = it.next();
                try {
                    IVarName vn = createVarName(debugger, varname);
                    ret.put(varname.toLowerCase(), vn);
                } catch (Exception e) {
                }
            }
        }
        return ret;
    }

    /**
     * Tokenizes one line and returns the variable references found in it. The first pass records
     * cobol-word tokens in the keywords table. The second pass joins each identifier with any
     * OF/IN qualifiers and up to two balanced parenthesized groups into one name, with the words
     * separated by single spaces.
     */
    private List<String> getVarnames(String text, int format, Set<String> additionalExcludedWords, Hashtable keywords) {
        List<String> ret = new ArrayList<String>();
        ITokenList tokens = compiler.newTokenList();
        compiler.tokenizer(tokens, new StringBuffer(text),
                0, "", false, '.', null, false, true, format, false);

        // 10000: cobol word, 10009: identifier, 40/41: parentheses
        for (IToken t = tokens.getFirst(); t != null; t = tokens.getNext()) {
            if (t.getToknum() == 10000) {
                t.putKeyword(keywords);
            }
        }

        IToken t;
        tokenLoop:
        for (t = tokens.getFirst(); t != null; t = tokens.getNext()) {
            if (t.getToknum() == 10009) {
                int curr = tokens.getCurrentIndex();
                StringBuffer varname = new StringBuffer();
                varname.append(t.getOriginalWord()).append(" ");
                IToken t2 = tokens.getNext();

                while (t2 != null &&
                        (t2.getToknum() == tokNums.OF ||
                        t2.getToknum() == tokNums.IN)) {

                    varname.append(t2.getOriginalWord()).append(" ");
                    t2 = tokens.getNext();
                    // A qualifier keyword not followed by an identifier cancels the whole name.
                    // getAt(curr) moves back to the identifier, so the outer loop resumes with the
                    // token after it.
                    if (t2 == null || t2.getToknum() != 10009) {
                        t = tokens.getAt(curr);
                        continue tokenLoop;
                    }
                    varname.append(t2.getOriginalWord()).append(" ");
                    t2 = tokens.getNext();
                }

                // The first group, such as a subscript, is copied while the nesting level is
                // tracked. An unbalanced group cancels the name the same way.
                if (t2 != null && t2.getToknum() == 40) {
                    int level = 1;
                    varname.append(t2.getOriginalWord()).append(" ");
                    t2 = tokens.getNext();
                    while (t2 != null) {
                        varname.append(t2.getOriginalWord()).append(" ");
                        if (t2.getToknum() == 40) {
                            level++;
                        }
                        if (t2.getToknum() == 41) {
                            level--;
                            if (level <= 0) {
                                break;
                            }
                        }
                        t2 = tokens.getNext();
                    }
                    if (level != 0) {
                        t = tokens.getAt(curr);
                        continue;
                    }
                    t2 = tokens.getNext();
                    // A second group directly after the first is copied as well, for example a
                    // range after a subscript.
                    if (t2 != null && t2.getToknum() == 40) {
                        level = 1;
                        varname.append(t2.getOriginalWord()).append(" ");
                        t2 = tokens.getNext();
                        while (t2 != null) {
                            varname.append(t2.getOriginalWord()).append(" ");
                            if (t2.getToknum() == 40) {
                                level++;
                            }
                            if (t2.getToknum() == 41) {
                                level--;
                                if (level <= 0) {
                                    break;
                                }
                            }
                            t2 = tokens.getNext();
                        }
                        if (level != 0) {
                            t = tokens.getAt(curr);
                            continue;
                        }
                    }
                }

                String s = varname.toString().trim();
                String us = s.toUpperCase();
                // The name is kept when the table from the first pass contains it, or when it is
                // not a statement word, a reserved keyword or an excluded word. Scanning then
                // resumes right after the starting identifier, so a qualifier such as B in A OF B
                // is examined as a name of its own.
                if (keywords.contains(us) ||
                        (!tokNums.statements.contains(us) &&
                        !tokNums.keywords.contains(us) &&
                        !additionalExcludedWords.contains(us))) {
                    ret.add(s);
                }
                t = tokens.getAt(curr);
            }
        }
        return ret;
    }

    /**
     * Parses the typed command with the invoker. Execution commands are mapped to the Eclipse
     * resume detail they cause, while any other command keeps -1, so no resume event is fired and
     * the highlight stays. A parse error is logged and nothing is sent.
     */
    private void process(int command) {
        try {
			lastCommand = invoker.parseCommand(command, tm);
		} catch (Exception e) {
			PluginUtilities.logError(e.getMessage());
			return;
		}
		int detail = -1;

		switch (lastCommand.getId()) {
        case DebuggerConstants.CONTINUE_COMMAND:
        case DebuggerConstants.STEP_TO_COMMAND:
        case DebuggerConstants.THREAD_COMMAND:
            detail = DebugEvent.CLIENT_REQUEST;
            break;
        case DebuggerConstants.STEP_INTO_COMMAND:
            detail = DebugEvent.STEP_INTO;
            break;
        case DebuggerConstants.STEP_OVER_COMMAND:
            detail = DebugEvent.STEP_OVER;
            break;
        case DebuggerConstants.STEP_OUT_PARAGRAPH_COMMAND:
        case DebuggerConstants.STEP_OUT_PROGRAM_COMMAND:
            detail = DebugEvent.STEP_RETURN;
            break;
        }

        genericCommand(detail);
    }

    /**
     * The resume event and the highlight reset happen before the blocking send, so the UI shows
     * the program running while the debugger executes.
     */
    private void genericCommand(int resumeDetail) {
        if (resumeDetail >= 0)
            resumed(resumeDetail);
        IDebugResponse response = processCommand(lastCommand);
        handleResponse(response);
    }

    boolean isCurrentThread(VelteraThread thread) {
        return currThread == thread;
    }

    public VelteraThread getCurrentThread() {
        return currThread;
    }

    /**
     * The current paragraph is the last entry of the current thread's paragraph stack. It is null
     * without a thread or with an empty stack.
     */
    private static IParagraphObject getParagraph(IDebugResponse resp) {
		IParagraphObject par = null;
		IThreadObject th = resp.getCurrentThread();
		if (th != null) {
			IParagraphObject[] ret = th.getParStack();
			if (ret != null && ret.length > 0) {
				par = ret[ret.length - 1];
			}
		}
		return par;
	}

    private void handleResponse(IDebugResponse resp) {
        handleResponse(resp, resp.getLastCmd(), resp.getThreads(), resp.getCurrentThread());
    }

    /**
     * Applies one debugger response. Codes for a finished program, a caught exception or a closed
     * connection end the session. Other failure codes are logged, and they delete a breakpoint
     * that was just rejected. A successful response sends the queued breakpoint commands, updates
     * threads, frame, editor and variables for execution commands, shows results for display, let
     * and env commands, updates watchpoints and fires a suspend event.
     */
    private void handleResponse(IDebugResponse resp, int lastCmd, IThreadObject[] threads, IThreadObject currTh) {

        VelteraStackFrame stackFrame = null;
        boolean error = false;
        VelteraEditor isEditor = null;

        int rc = resp.getReturnCode();
        error = (rc == DebuggerConstants.PROGRAM_FINISHED || rc == DebuggerConstants.JAVA_EXCEPTION_CAUGHT || rc == DebuggerConstants.CONNECTION_CLOSED);

        if (error) {

            terminated();

            String programName;
            int line;
            String filename;
            // After a caught exception the editor is still opened and highlighted at the line
            // where the program stopped, although the session is already terminated.
            if (rc == DebuggerConstants.JAVA_EXCEPTION_CAUGHT) {
            	IParagraphObject par = getParagraph(resp);
	            programName = par != null ? par.getProgName() : resp.getLastProgram();
	            line = resp.getLine();
	            filename = resp.getLastFile();
	            String entryPoint = par instanceof IParagraphObjectExtension2
	            		? ((IParagraphObjectExtension2)par).getEntryPointName()
	            		: null;
	            String methodName = par != null ? par.getMethodName() : null;
	            isEditor = getEditor(
	            		new VelteraStackFrame("", filename, line, programName,
	            				entryPoint, methodName, currThread, this, getLaunch()));
                setDebugCurrentLine(isEditor, resp);
	        }
        } else {
            switch (rc) {
            case DebuggerConstants.MONITOR_CHANGE:
                PluginUtilities.logMessage(IsresourceBundle.getString("change_var_msg")
                        + " " + resp.getVarName(), IStatus.WARNING);
                break;
            case DebuggerConstants.SUCCESS:
            case 20:
            case DebuggerConstants.BREAKPOINT_HIT:
                break;
            default:
                // Only after a set breakpoint or set monitor command is lastBreakpoint deleted
                // silently with ATTR_SKIP_EVENT and removed from monitorTable.
                switch (lastCmd) {
                case DebuggerConstants.SET_BREAKPOINT_COMMAND:
                case DebuggerConstants.SET_MONITOR_COMMAND:
                    if (lastBreakpoint != null) {
                        try {
                        	lastBreakpoint.getMarker().setAttribute(ATTR_SKIP_EVENT, true);
                            DebugPlugin.getDefault().getBreakpointManager().
                                    removeBreakpoint(lastBreakpoint, true);
                        } catch (CoreException e) {
                        }
                        if (lastBreakpoint instanceof VelteraWatchpoint) {
                            monitorTable.remove(
                                    getKey((VelteraWatchpoint)lastBreakpoint));
                        }
                    }
                    break;
                }
                // The first two characters of the message are dropped, as in the LET case and
                // handleDisplayEnvCommand. The method returns without a suspend event.
                PluginUtilities.logError(resp.getMessage().substring(2));
                return;
            }

            VelteraThread prevCurrThread = currThread;

            // The debugger is stopped and the job thread is inside this call, so queued breakpoint
            // commands can be sent now without colliding with a pending line.
            executeBreakpointCommands();

            switch (lastCmd) {
            case DebuggerConstants.CONTINUE_COMMAND:
            case DebuggerConstants.STEP_INTO_COMMAND:
            case DebuggerConstants.STEP_OVER_COMMAND:
            case DebuggerConstants.STEP_OUT_PARAGRAPH_COMMAND:
            case DebuggerConstants.STEP_OUT_PROGRAM_COMMAND:
            case DebuggerConstants.STEP_TO_COMMAND:
            case DebuggerConstants.THREAD_COMMAND:
            case DebuggerConstants.JUMP_COMMAND:
                String fn = resp.getLastFile();
                if (project != null && fn != null) {
                    fn = PluginUtilities.makeRelative(fn, project);
                }
                // Threads are synchronized in a fixed order: ids the response no longer lists are
                // removed, new ids are added, and all are then initialized, which needs every id
                // to be present in the map.
                if (threads != null) {
                    try {
                        removeTerminatedThreads(threads);
                        addNewThreads(threads);
                        initThreads(threads);
                        currThread = this.threads.get(currTh.getId());
                        if (currThread != null) {
                            if (currThread.frames != null
                                    && currThread.frames.length > 0) {
                                // The first frame of the current thread is its top. Without
                                // frames, a frame is built from the response's top paragraph
                                // instead.
                                stackFrame = currThread.frames[0];
                            } else {
                                IParagraphObject par = getParagraph(resp);
                                String programName = par != null
                                        ? par.getProgName() : resp.getLastProgram();
                                String entryPoint = par instanceof IParagraphObjectExtension2
                                		? ((IParagraphObjectExtension2)par).getEntryPointName()
                                		: null;
                                String methodName = par != null ? par.getMethodName() : null;
                                stackFrame = new VelteraStackFrame(
                                		"",
                                        resp.getLastFile(),
                                        resp.getLine(),
                                        programName,
                                        entryPoint,
                                        methodName,
                                        currThread, this, getLaunch());
                            }
                        }
                    } catch (DebugException e) {
                    }
                }
                if (stackFrame != null) {
                    isEditor = getEditor(stackFrame);
                    VelteraDebugTarget.this.setCurrentFrame(stackFrame);
                }
                if (isEditor != null) {

                    // The highlight is set directly only for a thread without frames; otherwise
                    // this method sets none.
                    if (currThread != null
                            &&  (currThread.frames == null || currThread.frames.length == 0)) {
                        setDebugCurrentLine(isEditor, resp);
                    }

                    int oldLine;
                    int oldFileIndex;
                    // The previous statement is included only when the last stop was in the same
                    // program. Otherwise -1 makes getCurrentVarnames ignore it.
                    if (resp.getLastProgram().equals(resp.getOldProgram())) {
                    	oldLine = resp.getOldLine();
                    	oldFileIndex = resp.getOldFileIndex(); 
                    } else {
                    	oldLine = -1;
                    	oldFileIndex = -1; 
                    }
                    Collection<IVarName> varnames = getCurrentVarnames(
                    		isEditor.getFormat(),
                            resp.getLastClass(),
                            resp.getLine(),
                    		resp.getLastFileIndex(),
                    		oldLine, oldFileIndex);
                    // Every current variable is tagged with the current module, such as
                    // "PROG:>run" for method run of program PROG.
                    if (variables.size() > 0) {
                    	String s = getCurrentModuleName();
						String[] cuMName = new String[varnames.size()];
						for (int i=0; i < cuMName.length; i++)
							cuMName[i] = s;
                        getVariables(varnames, cuMName,
                                variables.get(0).getVariables());
                    }
                }
                // Watched variables are refreshed after every execution stop. Each key's module is
                // the text before its last ":>". Example: "prog:>m:>x" gives "prog:>m", while a
                // key without a module leaves null.
                if (variables.size() > 1) {
                	List<VelteraVariable> vrs = variables.get(1).getVariables();
                	String[] mnames = new String[addedVarnames.size()];
                	Iterator<String> it = addedVarnames.keySet().iterator();
                	for (int i=0; i < mnames.length; i++) {
                		String key = it.next();
                		int p = key.lastIndexOf(":>");
                		if (p >= 0)
                			mnames[i] = key.substring(0, p);
                	}
                    getVariables(addedVarnames.values(), mnames, vrs);
                }
                break;
            case DebuggerConstants.DISPLAY_COMMAND:
                // A variable result is shown as "name = value" in a message box. Without a
                // variable or a tree, the message is treated like an env result.
                if (resp.getVarName() != null ||
                        resp.getTree() != null) {
                    String varname = resp.getVarName();
                    String varvalue = resp.getVarValue();
                    displayMessage(varname + " = " + varvalue);
                } else {
                    handleDisplayEnvCommand(resp);
                }
                break;
            case DebuggerConstants.LET_COMMAND:
                if (resp.getVarName() == null) {
                    displayMessage(resp.getMessage().substring(2));
                    break;
                }
                break;
            case DebuggerConstants.ENV_COMMAND:
                handleDisplayEnvCommand(resp);
                break;
            }
            updateMonitors(resp);

            lastBreakpoint = null;

            // Breakpoint hits and watch changes report BREAKPOINT. Any other stop reports
            // STEP_END, unless the current thread changed, in which case it reports BREAKPOINT.
            switch (rc) {
            case DebuggerConstants.BREAKPOINT_HIT:
            case DebuggerConstants.MONITOR_CHANGE:
                suspended(DebugEvent.BREAKPOINT);
                break;
            default:
                if (prevCurrThread != currThread) {
                    suspended(DebugEvent.BREAKPOINT);
                } else {
                    suspended(DebugEvent.STEP_END);
                }
            }
        }
    }

	/**
	 * The debugger's line is one-based and the editor's is zero-based, hence the minus one.
	 * syncExec waits until the highlight is set.
	 */
	private void setDebugCurrentLine(final VelteraEditor isEditor, final IDebugResponse resp)
			{
        Display.getDefault().syncExec(() -> {
            isEditor.setDebugCurrentLine(resp.getLine() - 1, resp.getLastFile());
        });
	}

	/**
	 * Looks up the frame's source and prefers the builder's editor for an "isp" file, then an
	 * editor already open for the input, and opens one only as a last resort. It returns null only
	 * for a null frame.
	 */
	private VelteraEditor getEditor(VelteraStackFrame st) {
		VelteraEditor isEditor = null;
        if (st != null) {
            ISourceLookupResult sourceLookupResult =
                DebugUITools.lookupSource(st, getLaunch().getSourceLocator());
            Object source = sourceLookupResult.getSourceElement();
            IFile ifile;
            if (source instanceof IFile &&
			    "isp".equals((ifile = (IFile)source).getFileExtension())) {
				isEditor = VelteraBuilder.getVelteraProjectBuilder().getVelteraEditor(ifile);
			}
			if (isEditor == null)
				isEditor = PluginUtilities.findVelteraEditorForInput(
			            sourceLookupResult.getEditorInput());
			if (isEditor == null) {
				isEditor = openEditor(sourceLookupResult.getEditorInput());
			}
        }
		return isEditor;
	}

	/**
	 * Requests the given names and merges the returned tree into curr. Existing variables that are
	 * equal to a new one keep their objects and get the new node, variables no longer returned are
	 * removed, and new ones are appended. Module names are assigned by position. An empty name
	 * list clears curr, and a response without children leaves it unchanged.
	 */
	private void getVariables(Collection<IVarName> varnames, String[] cuMnames, List<VelteraVariable> curr) {
		if (varnames.isEmpty()) {
			curr.clear();
			return;
		}

		// The display limits are read from the preference store on every request, so changes apply
		// at the next stop.
		int maxHexDumpLength = VelteraEditorPlugin.
			getIntFromStore("veltera.debug.maxhexdumplength");
        int hexDumpStartOffset = VelteraEditorPlugin.
			getIntFromStore("veltera.debug.hexdumpstartoffset");
        int maxArrayLength = VelteraEditorPlugin.
			getIntFromStore("veltera.debug.maxarraylength");
        int startArrayIndex = VelteraEditorPlugin.
			getIntFromStore("veltera.debug.startarrayindex");
        int maxTextLength = VelteraEditorPlugin.
			getIntFromStore("veltera.debug.maxtextlength");

		IDebuggerExtension7 db7 = null;
		if (debugger instanceof IDebuggerExtension7)
			db7 = (IDebuggerExtension7)debugger;
		IDebugCommand cmd;
        if (db7 != null) {
        	cmd = db7.newGetVariablesCommand(varnames.toArray(new IVarName[varnames.size()]), cuMnames,
                        maxHexDumpLength, hexDumpStartOffset,
                        maxArrayLength, startArrayIndex,
                        maxTextLength);
        } else {
            cmd = debugger.newGetVariablesCommand(varnames.toArray(new IVarName[varnames.size()]),
                        maxHexDumpLength, hexDumpStartOffset,
                        maxArrayLength, startArrayIndex,
                        maxTextLength);
        }

        IDebugResponse resp = processCommand(cmd);
        ITree tree = resp.getTree();
        ITreeNode[] nodes;
        if (tree != null && (nodes =
            tree.getRoot().getChildren()).length > 0) {
            List<VelteraVariable> newVars = new ArrayList<VelteraVariable>();
            List<ITreeNode> newNodes = new ArrayList<ITreeNode>();
            for (int i = 0; i < nodes.length; i++) {
                VelteraVariable newVar = new VelteraVariable(
                        nodes[i], null, this, getLaunch());
                if (i < cuMnames.length) {
                	newVar.setClassName(cuMnames[i]);
                }
                newVars.add(newVar);
                newNodes.add(nodes[i]);
            }
            int i = 0;
            // Reusing the existing objects rather than replacing the list keeps their identity
            // between stops.
            while (i < curr.size()) {
                VelteraVariable isVar = curr.get(i);
                int index = newVars.indexOf(isVar);
                if (index >= 0) {
                	isVar.setValue(newNodes.get(index), true);
                    newVars.remove(index);
                    newNodes.remove(index);
                    i++;
                } else {
                	curr.remove(i);
                }
            }
            curr.addAll(newVars);
        }
    }

    /**
     * Turns a variable name into the debugger's IVarName by tokenizing it. It throws when the text
     * cannot be parsed.
     */
    public static IVarName createVarName(
            IDebugger debugger, String varname) throws Exception {
        return (IVarName)debugger.newVarName(
                debugger.newDebugTM(
                varname, 0));
    }

    /**
     * Re-requests the children of both roots by their current names and class names without
     * stepping, for example after a display setting has changed.
     */
    public void refreshVariables() {
        if (variables.isEmpty()) {
            return;
        }
		for (Iterator<VelteraVariable> it = variables.iterator(); it.hasNext(); ) {
			VelteraVariable iv = it.next();
			List<VelteraVariable> children = iv.getVariables();
			String[] cuMNames = new String[children.size()];
			for (int i=0; i < cuMNames.length; i++)
				cuMNames[i] = children.get(i).getClassName();
			refreshVariables(getVarnames(children), cuMNames, children);
		}
    }

    /**
     * Names that cannot be parsed are left out of the result.
     */
    private List<IVarName> getVarnames(List<VelteraVariable> curr) {
        List<IVarName> ret = new ArrayList<IVarName>();
        for (Iterator<VelteraVariable> it = curr.iterator(); it.hasNext(); ) {
            String varname = (it.next()).getName();
            try {
                IVarName vn = createVarName(debugger, varname);
                ret.add(vn);
            } catch (Exception e) {
            }
        }
        return ret;
    }

    /**
     * Marks every value as needing a refresh, requests all names, and matches each returned node
     * to a variable with the same exact name. The class name must match as well when one is given
     * at that position; otherwise only a variable without a class name matches. Unmatched nodes
     * become new variables at the front of the list. Nothing is removed.
     */
    private void refreshVariables(Collection<IVarName> varnames, String[] cuMNames, List<VelteraVariable> curr) {

        if (varnames.isEmpty())
            return;

        int maxHexDumpLength = VelteraEditorPlugin.
			getIntFromStore("veltera.debug.maxhexdumplength");
        int hexDumpStartOffset = VelteraEditorPlugin.
			getIntFromStore("veltera.debug.hexdumpstartoffset");
        int maxArrayLength = VelteraEditorPlugin.
			getIntFromStore("veltera.debug.maxarraylength");
        int startArrayIndex = VelteraEditorPlugin.
			getIntFromStore("veltera.debug.startarrayindex");
        int maxTextLength = VelteraEditorPlugin.
			getIntFromStore("veltera.debug.maxtextlength");

		for (Iterator<VelteraVariable> it =
				 curr.iterator(); it.hasNext(); ) {
			VelteraVariable var = it.next();
			try {
				((VelteraValue)var.getValue()).setNeedRefresh(true);
			} catch (DebugException e) {
			}
		}

		IDebuggerExtension7 db7 = null;
		if (debugger instanceof IDebuggerExtension7)
			db7 = (IDebuggerExtension7)debugger;
		IDebugCommand cmd;
        if (db7 != null) {
        	cmd = db7.newGetVariablesCommand(varnames.toArray(new IVarName[varnames.size()]), cuMNames,
                        maxHexDumpLength, hexDumpStartOffset,
                        maxArrayLength, startArrayIndex,
                        maxTextLength);
        } else {
            cmd = debugger.newGetVariablesCommand(varnames.toArray(new IVarName[varnames.size()]),
                        maxHexDumpLength, hexDumpStartOffset,
                        maxArrayLength, startArrayIndex,
                        maxTextLength);
        }

        IDebugResponse resp = processCommand(cmd);
        ITree tree = resp.getTree();
        if (tree != null) {
            ITreeNode[] nodes = tree.getRoot().getChildren();
            for (int i = 0; i < nodes.length; i++) {
                VelteraVariable isVar = null;
                for (Iterator<VelteraVariable> it =
                        curr.iterator(); it.hasNext(); ) {
                    VelteraVariable var = it.next();
                    if (!var.getName().equals(nodes[i].getVarName())) {
                    	continue;
                    }
                    if (i < cuMNames.length && cuMNames[i] != null) {
                    	if (cuMNames[i].equals(var.getClassName())) {
                    		isVar = var;
                    		break;
                    	} else {
                    		continue;
                    	}
                    } else if (var.getClassName() == null) {
                   		isVar = var;
                   		break;
                    }
               }
                if (isVar == null) {
                    isVar = new VelteraVariable(
                    		nodes[i], null, this, getLaunch());
                    if (i < cuMNames.length) {
                    	isVar.setClassName(cuMNames[i]);
                    }
                    curr.add(0, isVar);
                }
                IVarValue value = debugger.parseVarValue(nodes[i].getVarValue());
                isVar.setHexDump(value.getHexDump());
                String val;
                // The preference switches the shown value between the hex digits of the dump and
                // the text with control characters blanked.
                if (VelteraEditorPlugin.getBooleanFromStore("veltera.variableview.showhex")) {
                	val = getValueString(value.getHexDump());
                } else {
					val = replaceUnprintableCharacters(value.getTextValue());
                }
                try {
                    ((VelteraValue)isVar.getValue()).setValueString(val);
                } catch (DebugException e) {
                }
            }
        }
    }
    
	/**
	 * Concatenates the hex digits of every dump line, that is the non-blank characters from the
	 * second position after the first ':' up to the first '-' or '[', whichever comes first.
	 * Example: for "0000: 41 42 43 [ABC]" the ':' sits at index 4, scanning starts at index 6 and
	 * stops at '[', giving "414243".
	 */
	public static String getValueString(String hexDumpString) {
		String ret = "";
        try {
			BufferedReader reader = new BufferedReader(new StringReader(hexDumpString));
			StringBuilder hdrs = new StringBuilder();
            String line = reader.readLine();
			while (line != null) {
				int p1 = line.indexOf(':')+1;
				int p2 = line.indexOf('-');
				p2 = p2 >= 0 ? Math.min(line.indexOf('['), p2) : line.indexOf('[');
				char[] cs = line.toCharArray();
				for (int i=p1+1; i < p2; i++)
					if (cs[i] != ' ') hdrs.append(cs[i]);
                line = reader.readLine();
            }
            ret = hdrs.toString();
		} catch (IOException e) { }
        return ret;
	}

    /**
     * Each character below a space, tabs and line breaks included, becomes a space, so the length
     * stays the same. Example: "A\tB" gives "A B".
     */
    public static String replaceUnprintableCharacters(String s) {
        StringBuilder buff = new StringBuilder();
        char[] cars = s.toCharArray();
        for (int i = 0; i < cars.length; i++) {
            if (cars[i] < ' ') {
                buff.append(' ');
            } else {
                buff.append(cars[i]);
            }
        }
        return buff.toString();
    }

    /**
     * Drops the message's first two characters and splits the rest at its first '='. Example:
     * "NAME= val " is shown as "NAME = val". Without '=' the whole text is the name and the value
     * is empty, and a trailing '=' also gives an empty value.
     */
    void handleDisplayEnvCommand(IDebugResponse resp) {
        String varname = resp.getMessage().substring(2);
        String varvalue = "";
        int p;
        if ((p = varname.indexOf('=')) >= 0) {
            if (p < varname.length() - 1) {
                varvalue = varname.substring(p + 1).trim();
            } else {
                varvalue = "";
            }
            varname = varname.substring(0, p).trim();
        }
        displayMessage(varname + " = " + varvalue);
    }

	/**
	 * Synchronized on the target, so the job, the start threads and UI callers never send two
	 * commands to the debugger at the same time.
	 */
	public synchronized IDebugResponse processCommand(String command) {
		return invoker.processCommand(command);
	}

	public synchronized IDebugResponse processCommand(IDebugCommand _cmd) {
		return invoker.processCommand(_cmd);
	}

	/**
	 * Copies each reported watch value to the watchpoint with the same key. Watches without a
	 * matching watchpoint are ignored, and the breakpoint view is refreshed whenever the response
	 * listed monitors.
	 */
	private void updateMonitors(IDebugResponse resp) {
		if (resp == null) return;
        VelteraWatchpoint isw;
        IWatch[] watchers = resp.getMonitors();
        if (watchers != null) {
            for (int i = 0; i < watchers.length; i++) {
                isw = monitorTable.get(
                        getKey(watchers[i]));
                if (isw != null) {
                    isw.setValue(watchers[i].getValue());
                }
            }
            refreshBreakpointView();
        }
    }

    private void displayMessage(String msg) {
        Display.getDefault().asyncExec(() -> {
            Shell shell = PlatformUI.getWorkbench().
                    getActiveWorkbenchWindow().getShell();
            MessageBox mb = new MessageBox(shell, SWT.OK);
            mb.setMessage(msg);
            mb.open();
        });
    }

    /**
     * An environment watch is keyed by its name alone; otherwise the key is class, variable and
     * optional property joined by dots. Example: class Prog and variable x give "PROG.X".
     * Uppercasing makes the match with the IWatch form case-insensitive.
     */
    private String getKey(VelteraWatchpoint watchpoint) {
        String key = null;
        String env;
        if ((env = watchpoint.getEnvName()) != null) {
            key = env;
        } else {
            key = watchpoint.getClassName() + "." +
                    watchpoint.getVariableName("");
            String prop;
            if ((prop = watchpoint.getPropertyName()) != null) {
                key += "." + prop;
            }
        }
        return key.toUpperCase();
    }

    /**
     * Must build exactly the same form as the watchpoint overload, here from the class, full name
     * and property reported by the debugger.
     */
    private String getKey(IWatch watch) {
        String key;
        String env;
        if ((env = watch.getEnvProperty()) != null) {
            key = env;
        } else {
            key = watch.getClassname() + "." + watch.getFullName();
            String prop;
            if ((prop = watch.getPropName()) != null) {
                key += "." + prop;
            }
        }
        return key.toUpperCase();
    }

    /**
     * The responses are ignored. Each command is taken off the queue as it is sent.
     */
    private void executeBreakpointCommands() {
        while (true) {
            String cmd;
            // The lock is held only while taking a command off the queue, so listener threads can
            // keep adding commands while one is being sent.
            synchronized (breakpointCommands) {
                if (breakpointCommands.isEmpty())
                    break;
                cmd = breakpointCommands.remove(0);
            }
            processCommand(cmd);
        }
    }

    public IProject getProject() {
        return project;
    }

    /**
     * Removes every known thread whose id is not in the array and fires its terminate event. The
     * map is changed only after the scan, which runs over a copy of its values.
     */
    private void removeTerminatedThreads(IThreadObject[] _th) throws DebugException {
    	Vector<VelteraThread> v = new Vector<VelteraThread>();
        for (VelteraThread t : threads.values().toArray(new VelteraThread[threads.size()])) {
            boolean found = false;
            for (int i = 0; i < _th.length; i++) {
                if (t.getId() == _th[i].getId()) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                v.addElement(t);
            }
        }
    	for (VelteraThread t : v) {
            threads.remove(Integer.valueOf(t.getId()));
            t.fireTerminateEvent();
        }
    }

    /**
     * Creates a VelteraThread for every unknown id. Creation events fire only after all of them
     * are in the map.
     */
    void addNewThreads(IThreadObject[] _th) throws DebugException {
        Vector<VelteraThread> newThreads = new Vector<VelteraThread>();

        for (int i = 0; i < _th.length; i++) {
            Integer k = Integer.valueOf(_th[i].getId());
            VelteraThread t = threads.get(k);
            if (t == null) {
                t = new VelteraThread(this, getLaunch());
                newThreads.addElement(t);
                threads.put(k, t);
            }
        }
        int size = newThreads.size();
        for (int i = 0; i < size; i++) {
            VelteraThread th = newThreads.elementAt(i);
            th.fireCreationEvent();
        }
    }
	
	/**
	 * Must follow addNewThreads with the same array, since each id is looked up without a null
	 * check.
	 */
	void initThreads(IThreadObject[] _th) throws DebugException {
		for (int i = 0; i < _th.length; i++) {
			VelteraThread t = threads.get(Integer.valueOf(_th[i].getId()));
			t.init(_th[i]);
		}
	}

    /**
     * Asynchronously clears the highlight in every VelteraEditor of the active page.
     * getEditor(false) skips editors that have not been restored yet.
     */
    private void resetCurrentLine() {
        Display.getDefault().asyncExec(() -> {
            IWorkbenchWindow wb = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
            if (wb != null) {
                IWorkbenchPage page = wb.getActivePage();
                if (page != null) {
                    IEditorReference[] edrs = page.getEditorReferences();
                    for (int i=0; i < edrs.length; i++) {
                    	IEditorPart ed = edrs[i].getEditor(false);
                        if (ed instanceof VelteraEditor) {
                            ((VelteraEditor)ed).resetDebugCurrentLine();
                        }
                    }
                }
            }
        });
    }

    public boolean hasVariables() {
        return variables.size() > 0;
    }

    public IVariable[] getVariables() {
        return variables.toArray(new IVariable[variables.size()]);
    }

	/**
	 * The selection's start line is zero-based. The breakpoint is stored one line higher.
	 */
	public static void toggleLineBreakpoints(IEditorPart targetEditor, TextSelection sel)
		throws CoreException {
        toggleLineBreakpoints(targetEditor, sel.getStartLine());
	}

	public static VelteraBreakpoint toggleLineBreakpoints(IEditorPart targetEditor, int lineNumber)
            throws CoreException {

        if (targetEditor == null)
            return null;

        // The resource adapter is preferred, and plain storage is used for inputs outside the
        // workspace.
        IStorage f = (IStorage) targetEditor.getEditorInput().getAdapter(IResource.class);
        if (f == null) {
            f = targetEditor.getEditorInput().getAdapter(IStorage.class);
        }
        
        int line = lineNumber;

        if (targetEditor instanceof VelteraExpandedCopyEditor) {
            ExpandedCopyDocument ecdoc = (ExpandedCopyDocument)
            		((VelteraExpandedCopyEditor)targetEditor).getViewer().getDocument();
            IFile ecfile;
            if ((ecfile = ecdoc.getCopyFile(line)) != null)
            	f = ecfile;
            line = ecdoc.getFileRelativeLine(line - 1);
        }
        IBreakpoint[] breakpoints = DebugPlugin.getDefault().
                getBreakpointManager().getBreakpoints("VelteraDebugModel");
        for (int i = 0; i < breakpoints.length; i++) {
            if (breakpoints[i] instanceof VelteraBreakpoint) {
                VelteraBreakpoint ib = (VelteraBreakpoint)breakpoints[i];
                if (ib.equals(f, (line + 1))) {
                    breakpoints[i].delete();
                    return null;
                }
            }
        }
        VelteraBreakpoint lb =
            new VelteraBreakpoint(f, (line + 1), null, null, null, null, targetEditor);
        VelteraDebugTarget current = getCurrent();
        if(current != null) {
        	current.setLastBreakpoint(lb);
        }
        DebugPlugin.getDefault().getBreakpointManager().addBreakpoint(lb);
        return lb;
    }

	/**
	 * Reads the text of the selection's start line from the editor document. A line outside the
	 * document gives false.
	 */
	public static boolean canToggleLineBreakpoints(ICompiler compiler,
			CompilerTokens tokenNums, VelteraEditor targetEditor,
			TextSelection sel) {
		if (targetEditor != null) {
			int startLineNumber = sel.getStartLine();
			IDocument doc = targetEditor.getViewer().getDocument();
			String line = null;
			try {
				line = doc.get(doc.getLineOffset(startLineNumber),
						doc.getLineLength(startLineNumber));
			} catch (BadLocationException e) {
				return false;
			}
			return canToggleLineBreakpoints(compiler, tokenNums, line);
		}
		return false;
	}

	/**
	 * LineNumberReader reports 1 after the first line is read, so lineNumber is one-based here.
	 * Reading errors or a line past the end give false.
	 */
	public static boolean canToggleLineBreakpoints(ICompiler compiler,
			CompilerTokens tokenNums, IFile file, int lineNumber) {
		LineNumberReader reader = null;
		try {
			boolean b = false;
			InputStream is = file.getContents();
			reader = new LineNumberReader(new InputStreamReader(is));
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				if (reader.getLineNumber() == lineNumber) {
					b = canToggleLineBreakpoints(compiler, tokenNums, line);
					break;
				}
			}
			return b;
		} catch (Exception e) {
			return false;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * A line accepts a breakpoint only when at least one of its words is a statement word. The
	 * scan stops at the first one.
	 */
	public static boolean canToggleLineBreakpoints(ICompiler compiler,
			CompilerTokens tokenNums, String line) {
        if (line == null || line.length() == 0)
            return false;

        ITokenList tokens = compiler.tokenizer(
                    new StringBuffer(line), '.', true);
        IToken t;
        boolean can = false;
        for (t = tokens.getFirst(); t != null && !can; t = tokens.getNext()) {
            if (tokenNums.isStatement(t.getWord()))
                can = true;
        }
        return can;
	}

	/**
	 * Returns the existing watchpoint for the variable in the editor's file, or null.
	 */
	public static VelteraWatchpoint findWatchpoint(VelteraEditor targetEditor,
			String varName) throws CoreException {

		if (targetEditor == null)
            return null;

        IStorage f = (IStorage) targetEditor.getEditorInput().getAdapter(IResource.class);
        if (f == null) {
            f = targetEditor.getEditorInput().getAdapter(IStorage.class);
        }
        
		IBreakpoint[] breakpoints = DebugPlugin.getDefault().
		                getBreakpointManager().getBreakpoints("VelteraDebugModel");
		for (int i = 0; i < breakpoints.length; i++) {
			if (breakpoints[i] instanceof VelteraWatchpoint) {
				VelteraWatchpoint iw = (VelteraWatchpoint)breakpoints[i];
				if (iw.equals(f, varName, "", "")) {
					return iw;
				}
			}
		}
		return null;
	}

	/**
	 * Deletes the watchpoint for varName in the editor's file if there is one, and creates one
	 * otherwise. It acts only when the name resolves to a variable fragment, whose zero-based
	 * start line is stored one-based. The new watchpoint becomes the current target's last
	 * breakpoint before it is added.
	 */
	public static void toggleWatchpoints(VelteraEditor targetEditor,
			String varName) throws CoreException {
		if (targetEditor == null)
            return;

        IStorage f = (IStorage) targetEditor.getEditorInput().getAdapter(IResource.class);
        if (f == null) {
            f = targetEditor.getEditorInput().getAdapter(IStorage.class);
        }
        IsFragment frag = targetEditor.findSelectedFragment(varName, -1);
        // 13: variable fragment
		if (frag == null || frag.getType() != IsFragment.VARIABLE) return;
		int line = frag.getStartLine();
        IBreakpoint[] breakpoints = DebugPlugin.getDefault().
                getBreakpointManager().getBreakpoints("VelteraDebugModel");
        for (int i = 0; i < breakpoints.length; i++) {
			if (breakpoints[i] instanceof VelteraWatchpoint) {
				VelteraWatchpoint iw = (VelteraWatchpoint)breakpoints[i];
	            if (iw.equals(f, varName, "", "")) {
				    breakpoints[i].delete();
		            return;
	            }
			}
        }
		VelteraWatchpoint iw =
            new VelteraWatchpoint(varName, f, (line + 1), targetEditor);
        VelteraDebugTarget current = getCurrent();
        if(current != null) {
        	current.setLastBreakpoint(iw);
        }
        DebugPlugin.getDefault().getBreakpointManager().addBreakpoint(iw);
	}

	public static boolean canToggleWatchpoints(TextSelection sel) {
		String s = sel.getText();
		return canToggleWatchpoints(s);
	}

	/**
	 * Allowed only while the current target is suspended and the name is not empty. The debugger
	 * is then asked to display the name, and success means it knows the variable. The response is
	 * not passed to handleResponse.
	 */
	public static boolean canToggleWatchpoints(String varname) {
		VelteraDebugTarget dt = getCurrent();
		boolean ok = dt != null
			&& dt.isSuspended() && varname.length() > 0;
		if (!ok)
			return false;
		IDebugResponse resp = dt.processCommand("display " + varname);
		return resp != null && (resp.getReturnCode() == DebuggerConstants.SUCCESS);
	}

	/**
	 * Returns a short description of a variable declaration followed by its value.
	 */
	public static String getDescription(VarDecl vd, String value) {
        StringBuilder text = new StringBuilder();
        text.append(vd.getName());
        // A group item shows "group-item", an object reference shows its type, and an elementary
        // item shows its picture and usage when present. Example: name A with picture X(5) and no
        // usage gives "A pic X(5) = v".
        if (vd.hasChildren()) {
            text.append(" group-item");
        } else if (vd.isObjectReference()) {
            text.append(" object reference " + vd.getTypename());
        } else {
            if (vd.getPicture() != null) {
                text.append(" pic " + vd.getPicture());
            }
            if (vd.getUsage() != null) {
                text.append(" " + vd.getUsage());
            }
        }
        text.append(" = " + value);
        return text.toString();
	}

	public boolean isTracingEnabled() {
		return tracingEnabled;
	}

	public void setTracingEnabled(boolean tracingEnabled) {
		this.tracingEnabled = tracingEnabled;
	}

	/**
	 * Example: module "prog:>m" and name "x" give "prog:>m:>x", and a null module gives just "x".
	 */
	private static String getKey(String varname, String module) {
		return module == null ? varname : module + ":>" + varname;
	}

	/**
	 * Adds a watched variable for the current target. A duplicate key is only logged. The whole
	 * watched list is refreshed with the new class name in last position. If no child carries the
	 * name afterwards, the debugger did not resolve it, and the key is removed again.
	 */
	public static void addVarName(IVarName vn, String classname) {
		String key = getKey(vn.getFullName().toLowerCase(), classname);
		if (addedVarnames.containsKey(key)) {
			PluginUtilities.logMessage(
					"Variable '" + vn.getFullName() + "' has been already added",
                    IStatus.INFO);
			return;
		}
		addedVarnames.put(key, vn);
		VelteraDebugTarget target = getCurrent();
		List<VelteraVariable> children =
            target.variables.get(1).getVariables();
		// Class names are taken from the existing children in order, followed by the new
		// variable's class name.
		String[] classes = new String[children.size()+1];
		int i=0;
		for (; i < classes.length-1; i++)
			classes[i] = children.get(i).getClassName();
		classes[i++] = classname; 
		target.refreshVariables(addedVarnames.values(), classes, children);
		refreshVariablesView();
		boolean found = false;
		for (Iterator<VelteraVariable> it =
				children.iterator(); it.hasNext(); ) {
			if (it.next().getName().equalsIgnoreCase(vn.getFullName())) {
				found = true;
				break;
			}
		}
		if (!found) {
			PluginUtilities.logMessage(
					"Variable '" + vn.getFullName() + "' cannot be added",
                    IStatus.INFO);
			addedVarnames.remove(key);
		}
	}

	/**
	 * Removes the key, then the first watched child with the same name regardless of case or
	 * class, and refreshes the rest with the remaining children's class names. An unknown key is
	 * only logged.
	 */
	public static void removeVarName(IVarName vn, String classname) {
		String key = getKey(vn.getFullName().toLowerCase(), classname);
		if (addedVarnames.containsKey(key)) {
			addedVarnames.remove(key);
		} else {
			PluginUtilities.logMessage(
					"Variable '" + vn.getFullName() + "' cannot be removed",
                    IStatus.INFO);
			return;
		}
		VelteraDebugTarget target = getCurrent();
		List<VelteraVariable> children =
            target.variables.get(1).getVariables();
		for (Iterator<VelteraVariable> it =
				children.iterator(); it.hasNext(); ) {
			VelteraVariable child = it.next();
			if (child.getName().equalsIgnoreCase(vn.getFullName())) {
				children.remove(child);
				break;
			}
		}
		String[] classes = new String[children.size()];
		for (int i=0; i < classes.length; i++)
			classes[i] = children.get(i).getClassName();
		target.refreshVariables(addedVarnames.values(), classes, children);
		refreshVariablesView();
	}

	/**
	 * Stops watching a variable of this target's Watched Variables. removeVarName takes the key
	 * that createVarName builds from the debugger and the name; any failure is only printed.
	 */
	public void removeVariable(VelteraVariable var) {
		try {
			removeVarName(createVarName(debugger, var.getName()), var.getClassName());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops watching every variable of this target's Watched Variables.
	 */
	public void removeAllVariables() {
		// Iterates over a copy, because each removal changes the children list.
		for (VelteraVariable var : new ArrayList<VelteraVariable>(variables.get(1).getVariables())) {
			removeVariable(var);
		}
	}

	public VelteraStackFrame getCurrentFrame() {
		return currentFrame;
	}
	
	/**
	 * Program name of the current frame, followed by ":>" and the method name when there is one.
	 * Example: PROG and run give "PROG:>run". It returns null without a frame.
	 */
	public String getCurrentModuleName() {
		String name = null;
		if (currentFrame != null) {
			name = currentFrame.getProgramName();
			if (currentFrame.getMethodName() != null) {
				name += ":>"+currentFrame.getMethodName();
			}
		}
		return name;
	}

	public void setCurrentFrame(VelteraStackFrame currentFrame) {
		this.currentFrame = currentFrame;
	}
	
	public IDebugger getDebugger() {
		return debugger;
	}

    /**
     * Connection to the reloader inside the debugged program. The constructor opens the socket, so
     * a failure reaches start as an IOException. reloadClasses writes requests, and run reads the
     * replies on this thread.
     */
    private class ClassReloaderThread extends Thread {

        Socket socket;
        DataInputStream dis;
        DataOutputStream dos;

        ClassReloaderThread(String host, int port) throws IOException {
            socket = new Socket(host, port);
            dis = new DataInputStream(socket.getInputStream());
            dos = new DataOutputStream(socket.getOutputStream());
        }

        void reloadClasses(String[] clasnames) {
            ReloadClassCommand cmd = new ReloadClassCommand(clasnames);
            try {
                cmd.writeData(dos);
            } catch (IOException e) {
            	e.printStackTrace();
            }
        }

        /**
         * Reads reload replies until the stream fails. A non-empty result for a class is an error
         * and opens the dialog. Continue keeps reading. Terminate or Restart ends the session and
         * this thread, and Restart also relaunches the same configuration in debug mode after half
         * a second.
         */
        public void run() {
            while (true) {
                ReloadClassResponse resp = new ReloadClassResponse();
                try {
                    resp.readData(dis);
                    String[] clasnames = resp.getClassNames();
                    String[] results = resp.getReloadingResults();
                    for (int i = 0; i < results.length; i++) {
                        if (results[i] != null && results[i].length() > 0) {
                        	int ret = showReloadClassError(
                        			clasnames[i],
                        			results[i]);
                        	if (ret > 0) {
                        		terminated();
        						if (ret == 2) { // restart
    								try {
    									Thread.sleep(500);
    								} catch (InterruptedException e1) {
    								}
    								try {
    								    getLaunch().getLaunchConfiguration().launch("debug", null, false);
    								} catch (CoreException e) {
    									e.printStackTrace();
    								}
    							}
	    						return;
                        	}
                        }
                    }
                } catch (IOException e) {
                	break;
                }
            }
        }

        /**
         * Closing the socket makes a pending readData fail, which ends run.
         */
        void close() {
        	try {
				socket.close();
	            dis.close();
	            dos.close();
			} catch (IOException e) {
			}
        }
    }

    /**
     * Daemon thread, so it never keeps the workbench alive. Each console line goes to whichever
     * target getCurrent returns, as a debugger command while it is suspended and as program input
     * otherwise.
     */
    private static class IOConsoleReaderThread extends Thread {
    	final InputStream is;
    	
	    IOConsoleReaderThread(InputStream _is) {
	      super(IOConsoleReaderThread.class.getName());
	      setDaemon(true);
	      is = _is;
	    }
	    
	    @Override
		public void run() {
	      String line;
	      BufferedReader br = new BufferedReader(new InputStreamReader(is));
	      try {
	          line = br.readLine();
	    	  while (line != null) {
	    		  VelteraDebugTarget isdt = VelteraDebugTarget.getCurrent();
	    		  if (isdt != null) {
		    	      if (isdt.isSuspended())
		    	    	  isdt.putCommand(line);
		    	      else
		    	    	  isdt.putInput(line);
	    		  }
	              line = br.readLine();
	      	  }
	      } catch (IOException e) {
	      }
	    }
    }

	/**
	 * Single consumer of command lines, running as a system job so it stays out of the progress
	 * views. commandLine is a one-slot mailbox guarded by the job's monitor, and setCommandLine
	 * wakes the waiting run loop.
	 */
	class EventDispatchJob extends Job {

        private String commandLine = null;
		private IDebugResponse resp;
		private IThreadObject[] thObjs;
		private IThreadObject currTh;

        public EventDispatchJob() {
            this(null, null, null);
        }

        public EventDispatchJob(IDebugResponse resp, IThreadObject[] threads, IThreadObject currTh) {
            super("PDA Event Dispatch");
            setSystem(true);
            this.resp = resp;
            this.thObjs = threads;
            this.currTh = currTh;
        }

        synchronized String getCommandLine() {
            return commandLine;
        }

        synchronized void setCommandLine(String commandLine) {
            this.commandLine = commandLine;
            notify();
        }

        /**
         * Fires the target's creation event, then handles the first stop when one was passed in,
         * using the constructor's threads when the response has none. A negative last command is
         * replaced with 1. The loop then takes one line at a time.
         */
        protected IStatus run(IProgressMonitor monitor) {
        	VelteraDebugTarget.this.started();
        	if (resp != null) {
                int lastCmd = resp.getLastCmd();
                if (lastCmd < 0)
                    lastCmd = 1;
            	IThreadObject[] threads = resp.getThreads();
            	IThreadObject currThr = resp.getCurrentThread();
            	if (threads == null || threads.length == 0) {
            		threads = thObjs;
            		currThr = currTh;
            	}
				VelteraDebugTarget.this.handleResponse(resp, lastCmd, threads, currThr);
        	}
            while (true) {
                String cmdLine = null;
                synchronized (this) {
                    // An interrupt from terminated ends the wait and the job.
                    while ((cmdLine = commandLine) == null) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            return Status.CANCEL_STATUS;
                        }
                    }
                    // The slot is emptied before the line runs, so while it is being processed
                    // other callers see the slot free and can put the next line.
                    commandLine = null;
                }
                // "quit" ends the session. Any other line ends the job once the invoker is gone or
                // no longer running.
                if (cmdLine.equals("quit")) {
                    VelteraDebugTarget.this.terminated();
                    return Status.CANCEL_STATUS;
                } else {
                    if (VelteraDebugTarget.this.invoker == null ||
                            !VelteraDebugTarget.this.invoker.isRunning()) {
                        return Status.CANCEL_STATUS;
                    }
                    if (VelteraDebugTarget.this.suspended) {
                        VelteraDebugTarget.this.setTextCommand(cmdLine);
                    } else {
                        VelteraDebugTarget.this.invoker.putInput(cmdLine);
                    }
                }
            }
        }
	}

	/**
	 * Debug info response for one program, its listing, and the listing's text lines indexed by
	 * listing line.
	 */
	private static class MyDebugInfo {
		IDebugInfo info;
		IListing listing;
		String[] lines;
	}

	private static class ProjectFileLoader extends ProjectFileFinder implements IFileLoader {
		ProjectFileLoader(IProject project) {
			super(project);
		}

		/**
		 * Absolute path of a file found in the project, or null.
		 */
		public String getAbsolutePath(String filename) {
			File f = super.findFile(filename);
			return (f != null) ? f.getAbsolutePath() : null;
		}
	}

	/**
	 * Resolves file names by searching the whole workspace for the base name, case-insensitively
	 * on Windows. Results are cached per requested name, but a miss is stored as null, which get
	 * cannot tell apart from an absent key, so a missing file is searched again on each request.
	 */
	private static class WorkspaceFileLoader implements IFileLoader {
		private IWorkspaceRoot workspace;
		private boolean isWin;
		private Map<String, String> filenameMap;

        WorkspaceFileLoader() {
            this.workspace = ResourcesPlugin.getWorkspace().getRoot();
			this.isWin = Platform.getOS().equals(Platform.OS_WIN32);
			filenameMap = new HashMap<String, String>();
        }

        public String getAbsolutePath(String filename) {
        	String ret = filenameMap.get(filename);
        	if (ret == null) {
                try {
        			ret = findFile(workspace, new File(filename).getName());
                	filenameMap.put(filename, ret);
                } catch (CoreException e) {
                }
        	}
            return ret;
        }

		/**
		 * Depth-first over the container's members in their order. The first matching file wins,
		 * including one inside an earlier subfolder.
		 */
		private String findFile(IContainer dir, String name) throws CoreException {
			IResource[] res = dir.members();
			for (int i=0; i < res.length; i++) {
				if (res[i] instanceof IContainer) {
					String s = findFile((IContainer)res[i], name);
					if (s != null)
						return s;
				} else if (res[i] instanceof IFile) {
					IFile file = (IFile)res[i];
					if ((isWin && file.getName().equalsIgnoreCase(name))
                || (!isWin &&  file.getName().equals(name)))
					return file.getLocation().toFile().getAbsolutePath();
				}
			}
			return null;
		}
	}
}
