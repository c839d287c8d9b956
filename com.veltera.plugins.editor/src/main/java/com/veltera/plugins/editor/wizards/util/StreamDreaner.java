package com.veltera.plugins.editor.wizards.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

/**
 * Copies a process stream to a print stream on its own thread and tells a notifier when the
 * stream has been drained. It ships in the exported executable jar with the launcher, so it uses
 * the JDK alone.
 */
public class StreamDreaner extends Thread {

	/**
	 * Called on the draining thread once the end of the stream is reached or reading fails.
	 */
	public interface Notifier {
		void drained();
	}

	private InputStream input;
	private PrintStream output;
	private Notifier notifier;

	public StreamDreaner(InputStream in, PrintStream out) {
		this.input = in;
		this.output = out;
	}

	public void start(Notifier notifier) {
		this.notifier = notifier;
		start();
	}

	public void run() {
		try {
			input.transferTo(output);
		} catch (IOException e) {
			// a broken stream counts as drained
		}
		output.flush();
		notifier.drained();
	}
}
