/*
 * Root fragment for a parsed program that also keeps a separate list of extra fragments added by
 * callers, and can walk from itself down to a nested repository fragment.
 */
package com.veltera.plugins.editor.util;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.Position;

public class ProgramFragment extends IsFragment {
	
	private List<IsFragment> additionalInfos = new ArrayList<IsFragment>();

	public ProgramFragment(String name) {
		super(null, PROGRAM, name, new Position(0, 0), 0);
	}
	
	public void addAdditionalInfo(IsFragment fr) {
		additionalInfos.add(fr);
	}
	
	public IsFragment[] getAdditionalInfos() {
		return additionalInfos.toArray(new IsFragment[additionalInfos.size()]);
	}
	
	/**
	 * Returns null as soon as any step of the environment-division, configuration-section,
	 * repository chain is missing.
	 */
	public IsFragment getRepositoryFragment() {
		IsFragment ret = findChild(ENVIRONMENT_DIV);
		if (ret != null) {
			ret = ret.findChild(CONFIGURATION_SECTION);
		}
		if (ret != null) {
			ret = ret.findChild(REPOSITORY);
		}
		return ret;
	}
}
