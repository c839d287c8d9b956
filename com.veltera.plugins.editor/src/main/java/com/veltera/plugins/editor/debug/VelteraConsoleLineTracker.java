/*
 * Sends lines typed into a Veltera launch console to the debug target, as a debugger command while
 * the target is suspended and as program input otherwise. init registers the tracker on the
 * process and adds one listener to both the output and error streams. Each line the process
 * writes, or that writeOnOutputStream writes, adds to noCmdLines. lineAppended uses up one count
 * per console line, so only lines beyond that count are treated as typed input. dispose clears the
 * tracker from the process.
 */
package com.veltera.plugins.editor.debug;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import org.eclipse.debug.core.IStreamListener;
import org.eclipse.debug.ui.console.IConsole;
import org.eclipse.debug.ui.console.IConsoleLineTracker;
import org.eclipse.jface.text.IRegion;

public class VelteraConsoleLineTracker implements IConsoleLineTracker {
	
	private IConsole console;
	/**
	 * Number of upcoming console lines known to be output rather than user input.
	 */
	private int noCmdLines;

	public void dispose() {
		((VelteraProcess)console.getProcess()).setConsoleLineTracker(null);
	}

	/**
	 * Counts the number of lines in the given text.
	 */
	private int getLineCount(String text) {
		BufferedReader reader = null;
		try {
			 reader = new BufferedReader(new StringReader(text));
			 int count = 0;
			 String line = reader.readLine();
			 while (line != null) {
				 line = reader.readLine();
				 // One count per line read, so "a\nb" and "a\nb\n" both give 2 and an empty string
				 // gives 0.
				 count++;
			 }
			 return count;
		} catch (IOException e) {
			return 0;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
	}
		
	public void init(IConsole console) {
		this.console = console;
		
		final IStreamListener listener = (text, monitor) -> noCmdLines += getLineCount(text);
			
		VelteraProcess process = (VelteraProcess) this.console.getProcess();
		process.setConsoleLineTracker(this);
		process.getStreamsProxy().getOutputStreamMonitor().addListener(listener);
		process.getStreamsProxy().getErrorStreamMonitor().addListener(listener);
	}

	public void writeOnOutputStream(String line) {
		noCmdLines += getLineCount(line);
				try {
					console.getStream("org.eclipse.debug.ui.ID_STANDARD_OUTPUT_STREAM").write(line);
				} catch (IOException e) {
					/* ignore */
				}
	}

	public void lineAppended(IRegion line) {
		if (noCmdLines > 0) {
			noCmdLines--;
		} else {
			try {
				String text = console.getDocument().get(line.getOffset(), line.getLength());
				VelteraDebugTarget debugTarget = (VelteraDebugTarget)console.getProcess().getLaunch().getDebugTarget();
				if (debugTarget != null) {
					if (debugTarget.isSuspended()) {
						debugTarget.putCommand(text);
					} else {
						debugTarget.putInput(text);
					}
				}
			} catch (Exception e) {
				/* ignore */
			}
		}
	}
	
	public IConsole getConsole() {
		return console;
	}
	

}
