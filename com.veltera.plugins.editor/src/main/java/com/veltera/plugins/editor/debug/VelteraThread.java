/*
 * Wraps one thread of the Veltera debug target for the Eclipse debug UI and turns the paragraph
 * stack from an IThreadObject into VelteraStackFrame objects. init must run first. It copies the
 * name and id and builds the frames once, in reverse order, labelling each paragraph with its
 * enclosing section. That section is found by binary search in the program's debug info.
 * Suspension, stepping, termination and disconnection are not tracked here: each call reads from
 * or forwards to the owning debug target.
 */
package com.veltera.plugins.editor.debug;

import com.veltera.interfaces.debugger.IDebugInfo;
import com.veltera.interfaces.debugger.IDebugParagraph;
import com.veltera.interfaces.debugger.IDebugParagraphExtension;
import com.veltera.interfaces.debugger.IParagraphObject;
import com.veltera.interfaces.debugger.IParagraphObjectExtension;
import com.veltera.interfaces.debugger.IParagraphObjectExtension2;
import com.veltera.interfaces.debugger.IThreadObject;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugElement;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IDisconnect;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;

public class VelteraThread extends VelteraDebugElement implements IDebugElement, IThread, IDisconnect {
	/**
	 * Filled by init with the top frame first; null until init has run.
	 */
	VelteraStackFrame[] frames;
	private String name;
	private int id;
	private static final IBreakpoint[] emptyBpArray = new IBreakpoint[0];

    public VelteraThread(IDebugTarget target, ILaunch launch) {
        super(target, launch);
    }

    /**
     * Building the frames reads the target's project and debug info, so the target should hold
     * them before this call if relative paths and section names are wanted.
     */
    public void init(IThreadObject thread) {
        name = thread.getName();
        id = thread.getId();
        frames = buildStackFrame(thread.getParStack(), getDebugTarget(), getLaunch());
    }

    public int getId() {
		return this.id;
	}

	public IBreakpoint[] getBreakpoints() {
        return emptyBpArray;
    }

    public String getName() throws DebugException {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPriority() throws DebugException {
        return 0;
    }

    public IStackFrame[] getStackFrames() throws DebugException {
        // frames are only exposed while this thread is suspended
        if (isSuspended()) {
            return frames;
        }
        else {
            return new IStackFrame[0];
        }
    }

    public IStackFrame getTopStackFrame() throws DebugException {
        IStackFrame[] frames = getStackFrames();
        return frames.length > 0 ? frames[0] : null;
    }

    public boolean hasStackFrames() throws DebugException {
        return !isTerminated() && isSuspended();
    }

    public boolean canResume() {
        return isSuspended();
    }

    public boolean canSuspend() {
        // Suspend is forwarded to the whole target, so it is offered only for the target's current
        // thread while it runs.
        return !isSuspended() && isCurrentThread();
    }

    /**
     * Returns whether the debug target considers this thread the current one.
     */
    public boolean isCurrentThread() {
        return ((VelteraDebugTarget) getDebugTarget()).isCurrentThread(this);
    }

    public boolean isSuspended() {
        // Both conditions are needed. If the target is suspended but another thread is current,
        // this thread reports itself as running and its frames stay hidden.
        return getDebugTarget().isSuspended() && isCurrentThread();
    }

    public void resume() throws DebugException {
        getDebugTarget().resume();
    }

    public void suspend() throws DebugException {
        getDebugTarget().suspend();
    }

    public boolean canStepInto() {
        return isSuspended();
    }

    public boolean canStepOver() {
        return isSuspended();
    }

    public boolean canStepReturn() {
        return isSuspended();
    }

    public boolean isStepping() {
        return false;
    }
    
    public void setStepping(boolean step) {
    }

    /**
     * Each step method only queues a command string through putCommand and returns; isStepping
     * stays false.
     */
    public void stepInto() throws DebugException {
        ((VelteraDebugTarget) getDebugTarget()).putCommand("step");
    }

    public void stepOver() throws DebugException {
        ((VelteraDebugTarget) getDebugTarget()).putCommand("next");
    }

    public void stepReturn() throws DebugException {
        ((VelteraDebugTarget) getDebugTarget()).putCommand("outpar");
    }

    public boolean canTerminate() {
        return getDebugTarget().canTerminate();
    }

    public boolean isTerminated() {
        return getDebugTarget().isTerminated(); 
    }

    public void terminate() throws DebugException {
        getDebugTarget().terminate();
    }

    public void stepOutProgram() {
	    ((VelteraDebugTarget) getDebugTarget()).putCommand("outprog");
    }
    
    public boolean canStepOutProgram(){
        return isSuspended();
    }

	public boolean canDisconnect() {
		return getDebugTarget().canDisconnect();
	}

	public boolean isDisconnected() {
		return getDebugTarget().isDisconnected();
	}

	public void disconnect() throws DebugException {
        getDebugTarget().disconnect();
	}

	private VelteraStackFrame[] buildStackFrame(IParagraphObject[] parStack, IDebugTarget target, ILaunch launch) {
	    if(parStack != null) {
	        // Frames are stored in reverse order. With three entries, entry 0 lands at index 2 and
	        // entry 2 at index 0, so the last entry reported becomes the frame that
	        // getTopStackFrame returns.
	        VelteraStackFrame[] destFrames = new VelteraStackFrame[parStack.length];
	        VelteraDebugTarget dt = (VelteraDebugTarget) getDebugTarget();
	        IProject proj = dt.getProject();
	        int index = 1;
	        for (IParagraphObject obj : parStack) {
                String file = obj.getFile();
                File f = new File(file);
                // Only absolute paths are made project-relative, and only when the target has a
                // project; anything else keeps the path as given.
                if (proj != null && f.isAbsolute())
                    file = PluginUtilities.makeRelative(f, proj);
	            String name = obj.getName();
	            String entryPoint = null;
	            if (obj instanceof IParagraphObjectExtension2)
	                entryPoint = ((IParagraphObjectExtension2)obj).getEntryPointName();
                String section = getSection(obj, dt);
	            // A paragraph inside a section is shown as, for example, "P1 of S1"; one with no
	            // section keeps its bare name.
	            if (section != null)
	                name += " of " + section;
	            
	            destFrames[parStack.length - index] = new VelteraStackFrame(
	                    name, file,
	                    obj.getLine(), obj.getProgName(), 
	                    entryPoint, obj.getMethodName(), 
	                    this, target, launch);
	            index++;
            }
	        return destFrames;
	    }
	    return new VelteraStackFrame[0];
    }
    
    private String getSection(IParagraphObject obj, VelteraDebugTarget dt) {
        if (!(obj instanceof IParagraphObjectExtension))
            return null;
        // Without extension data, or without debug info for the frame's program, the paragraph
        // cannot be located, so no section is shown.
        IDebugInfo dbgInfo = dt.getDebugInfo(obj.getProgName());
        if (dbgInfo == null)
            return null;
        IParagraphObjectExtension ext = (IParagraphObjectExtension) obj;
        IDebugParagraph[] pars = dbgInfo.getParagraphs();
        int parIdx = indexOfParagraph(ext.getParagraphNumber(), obj.isDeclaratives(), pars);
        // Walks back from the paragraph to the nearest earlier section header and stops on
        // crossing between declaratives and non-declaratives paragraphs. If the paragraph was not
        // found, parIdx is -1 and the loop does not run.
        for (int i = parIdx - 1; i >= 0; i--) {
            if (obj.isDeclaratives() != pars[i].isInDeclaratives())
                break;
            IDebugParagraphExtension t = (IDebugParagraphExtension)pars[i];
            if (t.isSection())
                return pars[i].getParagraphName();
        }
        return null;
    }
  
    // -----------------------------------
    // Binary search of a paragraph by number and declaratives flag
    //-----------------------------------
    
    private static int indexOfParagraph(int ln, boolean isDec, IDebugParagraph[] paragraphs) {
        // Needs paragraphs ordered with declaratives first, then by ascending number within each
        // part. Returns the matching index, or -1 if there is none, including for an empty array.
        int  low = 0;
        int  high = paragraphs.length - 1;
        int  mid;
        int  c;

        mid = low + ((high - low) / 2);
        while (low <= high) {
            c = compare(ln, isDec, paragraphs[mid]);
            if (c == 0)
                return mid;
            else if (c < 0)
                high = mid - 1;
            else
                low = mid + 1;
            mid = low + ((high - low) / 2);
        }
        return -1;
    }

    private static int compare(int ln, boolean isDec, IDebugParagraph par) {
        // Ordering is by part first, so a declaratives paragraph sorts before any other paragraph.
        // For example, seeking number 5 outside declaratives against paragraph 3 outside
        // declaratives gives 2, and the search moves right. Seeking a declaratives paragraph
        // against a non-declaratives one gives -1, and the search moves left.
        return isDec == par.isInDeclaratives() ? ln - par.getParagraphNumber() : isDec ? -1 : 1;
    }

}
