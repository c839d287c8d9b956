/*
 * Adapts a compiler IError to the platform's SpellingProblem form, taking the offset and message
 * straight from the error on each call.
 */
package com.veltera.plugins.editor.annotations;

import com.veltera.interfaces.compiler.IError;

import org.eclipse.jface.text.contentassist.ICompletionProposal;

public class SpellingProblem extends org.eclipse.ui.texteditor.spelling.SpellingProblem {

	private IError error;
	private int length;
	
	
	public SpellingProblem(IError error) {
		super();
		this.error = error;
		// The length is the length of the error's other text, or 1 when that text is null, so such
		// an error still marks one character; an empty string gives length 0.
		length = error.getOther() != null ? error.getOther().length() : 1;
	}

	public int getLength() {
		return length;
	}

	public String getMessage() {
		return error.getMessage();
	}

	public int getOffset() {
		return error.getOffset();
	}

	public ICompletionProposal[] getProposals() {
		return null;
	}

}
