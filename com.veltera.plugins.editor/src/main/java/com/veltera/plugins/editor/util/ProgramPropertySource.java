/*
 * Exposes a program fragment to the properties view as three read-only entries, each backed by its
 * own nested property source. The constructor scans the program's additional-info fragments for
 * copybook and call lists and takes the repository from the program's fragment tree. Any source it
 * could not build is filled with an empty one, so each of the three ids resolves to a non-null
 * value.
 */
package com.veltera.plugins.editor.util;

import com.veltera.plugins.editor.IsresourceBundle;

import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public class ProgramPropertySource implements IPropertySource {
	
	private static final String COPY_BOOK_LIST = "copy_book_list";
	private static final String CALL_LIST = "call_list";
	private static final String INVOKE_LIST = "invoke_list";
	/**
	 * Shared by every instance; the labels are read from the resource bundle once, when the class
	 * is initialised.
	 */
	private static final IPropertyDescriptor[] pds = new IPropertyDescriptor[] {
		new PropertyDescriptor(COPY_BOOK_LIST, IsresourceBundle.getString("list_of_copy_lbl")),
		new PropertyDescriptor(CALL_LIST, IsresourceBundle.getString("list_of_call_lbl")),
		new PropertyDescriptor(INVOKE_LIST, IsresourceBundle.getString("list_of_invoke_lbl"))
	};
	
	private ProgramFragment program;
	private CallListPropertySource callList;
	private CopyBookListPropertySource copyBookList;
	private RepositoryPropertySource repository;
	
	public ProgramPropertySource(ProgramFragment program) {
		this.program = program;

		if (this.program != null) {
			IsFragment[] additionalInfos = this.program.getAdditionalInfos();
			for (IsFragment fr : additionalInfos) {
				// If several fragments have the same type, the last one wins; fragments of other
				// types are ignored.
				switch (fr.getType()) {
				case IsFragment.COPY_BOOK_LIST:
					copyBookList = new CopyBookListPropertySource(fr);
					break;
				case IsFragment.CALL_LIST:
					callList = new CallListPropertySource(fr);
					break;
				}
			}
			IsFragment repositoryFr = program.getRepositoryFragment();
			if (repositoryFr != null) {
				repository = new RepositoryPropertySource(repositoryFr);
			}
		}
		// These fallbacks also run when program is null, giving three empty sources.
		if (copyBookList == null) {
			copyBookList = new CopyBookListPropertySource();
		}
		if (callList == null) {
			callList = new CallListPropertySource();
		}
		if (repository == null) {
			repository = new RepositoryPropertySource();
		}
	}
	
	public ProgramFragment getProgram() {
		return program;
	}

	public Object getEditableValue() {
		return this;
	}

	public IPropertyDescriptor[] getPropertyDescriptors() {
		return pds;
	}

	public Object getPropertyValue(Object id) {
		if (COPY_BOOK_LIST.equals(id)) {
			return copyBookList;
		} else if (CALL_LIST.equals(id)) {
			return callList;
		} else if (INVOKE_LIST.equals(id)) {
			// The invoke-list id is answered with the repository source.
			return repository;
		} else {
			return null;
		}
	}

	public boolean isPropertySet(Object id) {
		return false;
	}

	public void resetPropertyValue(Object id) {
	}

	public void setPropertyValue(Object id, Object value) {
	}

}
