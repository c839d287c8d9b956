package com.veltera.plugins.editor.copyexpansion;

import com.veltera.plugins.editor.VelteraReconcilingStrategy;
import com.veltera.plugins.editor.VelteraSourceViewerConfiguration;

/**
 * Viewer configuration that differs only in supplying the expanded-copy reconciling strategy.
 */
public class ExpandedCopyConfiguration extends VelteraSourceViewerConfiguration {

	ExpandedCopyConfiguration(VelteraExpandedCopyEditor editor) {
		super(editor);
	}
	
	@Override
	protected VelteraReconcilingStrategy getVelteraStrategy() {
		return new ExpandedCopyReconcilingStrategy();
	}
}
