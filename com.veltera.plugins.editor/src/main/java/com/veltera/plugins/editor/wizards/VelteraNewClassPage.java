/*
 * Serves as the first page of the new-class wizard: it checks that the target folder lies in a
 * source folder, creates a .cbl file and fills it with COBOL class source built by reflection on
 * the chosen superclass and interfaces. createNewFile takes the name, superclass, interfaces and
 * stub options from the second page and passes them to createNewClassFile. createNewClassFile
 * builds the header, a FACTORY block and an OBJECT block, then writes a REPOSITORY paragraph from
 * the types that getRepositoryKey recorded while those blocks were built. getMethodCode emits each
 * stub, and findAbstractMethods chooses which methods need one.
 */
package com.veltera.plugins.editor.wizards;

import com.veltera.plugins.editor.VelteraEditor;
import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.util.CobolFormatter;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.dialogs.WizardNewFileCreationPage;
import org.eclipse.ui.ide.IDE;

public class VelteraNewClassPage extends WizardNewFileCreationPage {	
	/**
	 * Appended after some formatted lines to leave a blank line between sections.
	 */
	private final String eol = PluginUtilities.getLineDelimiter();

	/**
	 * Orders methods by name, then by parameter count, then by parameter type names pair by pair.
	 * Return type and declaring class are ignored, so equal signatures compare as 0 and a TreeSet
	 * keeps one. For example, foo(int) sorts before foo(java.lang.String) because "int" <
	 * "java.lang.String".
	 */
	private static final Comparator<Method> methodComparator = 
	(Method m1, Method m2) -> {
		int ret = m1.getName().compareTo(m2.getName());
		if (ret == 0) {
			Class<?>[] cls1 = m1.getParameterTypes();
			Class<?>[] cls2 = m2.getParameterTypes();
			ret = cls1.length - cls2.length;
			if (ret == 0) {
				for (int i = 0; i < cls1.length && ret == 0; i++) {
					ret = cls1[i].getName().compareTo(cls2[i].getName());
				}
			}
		}
		return ret;
	};
	
	/**
	 * Recreated for each generated file; Hashtable iteration order is not insertion order, so
	 * REPOSITORY lines come out in no fixed order.
	 */
	private Hashtable repositoryTable; // <CobolName - javaClass.getName>
	/**
	 * The class name in upper case with dots turned into hyphens, e.g. "pkg.MyClass" gives
	 * "PKG-MYCLASS".
	 */
	private String classKey;
	/**
	 * Four-space indent put in front of statements inside MAIN and in front of each REPOSITORY
	 * entry.
	 */
	private static final String FIX = "    ";
	/**
	 * Read once in the constructor and handed to every CobolFormatter this page creates.
	 */
	private int generationMode;

	public VelteraNewClassPage(IStructuredSelection selection) {
		super(IsresourceBundle.getString("new_class_title"), selection);
		generationMode = VelteraEditorPlugin.getIntFromStore("veltera.cobolgen.mode");
		setDescription(IsresourceBundle.getString("new_class_desc"));
	}

	/**
	 * Left empty, like the two overrides below, so the page offers no advanced or linked-resource
	 * controls; validateLinkedResource accepts everything to match.
	 */
	protected void createAdvancedControls(Composite parent) {
		// Nothing
	}

	protected void createLinkTarget() {
		// Nothing
	}

	protected void handleAdvancedButtonSelect() {
		// Nothing
	}
	
	/**
	 * The source-folder check runs only after the base checks pass, so base error messages are not
	 * overwritten; on success the error is cleared.
	 */
	protected boolean validatePage() {
		boolean toRet = super.validatePage();
		if (toRet)
		{
			// The container must be inside a source folder
			IPath p = getContainerFullPath();
			IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
			// findMember gives null when nothing exists at the path, so the instanceof test fails
			// and the error is shown.
			IResource res = root.findMember(p);
			if (!((res instanceof IContainer) && (PluginUtilities.isInSourceFolder((IContainer) res))))
			{
				setErrorMessage(IsresourceBundle
						.getString("file_not_in_src_fld_msg"));
				toRet = false;
			}
			else
			{
				setErrorMessage(null);
			}
		}
		
		return toRet;
	}

	protected IStatus validateLinkedResource() {
		return Status.OK_STATUS;
	}

	/**
	 * Builds one method stub. Its id is "IS-" plus the upper-cased Java name, and arguments become
	 * ARG1..ARGn in LINKAGE. A non-null return type adds RETURN-FIELD, and exceptions go to
	 * RAISING. For example, "run" with two arguments and an Object return gives "METHOD-ID. IS-RUN
	 * AS \"run\"." and "PROCEDURE DIVISION USING ARG1 ARG2 RETURNING RETURN-FIELD.". Every type it
	 * names is registered through getRepositoryKey, so repositoryTable must exist first.
	 */
	private String getMethodCode(CobolFormatter formatter, String javaName,
			Class[] args, Class ret, Class[] exc, boolean overrides, boolean super_)
	{
		StringBuilder code = new StringBuilder();
		String mid = "IS-" + javaName.toUpperCase();
		
		code.append(formatter.formatLine("IDENTIFICATION DIVISION.")); //$NON-NLS-1$
		StringBuilder s = new StringBuilder();
		s.append("METHOD-ID. ").append(mid).append(" AS \"").append(javaName).append("\"");
		if (overrides) {
			s.append(" OVERRIDE");
		}
		s.append(".");
		code.append(formatter.formatLine(s.toString())); //$NON-NLS-1$
		
		code.append(formatter.formatLine("WORKING-STORAGE SECTION.")); //$NON-NLS-1$
		if (ret != null) {
			code.append(formatter.formatLine("77 RETURN-FIELD OBJECT REFERENCE " + getRepositoryKey(ret) + "."));
		}
		if (args != null && args.length > 0) {
			code.append(formatter.formatLine("LINKAGE SECTION.")); //$NON-NLS-1$
			for (int i = 0; i < args.length; i++) {
				code.append(formatter.formatLine("77 ARG" + (i+1) + " OBJECT REFERENCE " 
								+ getRepositoryKey(args[i]) + "."));
			}
		}
		
		s = new StringBuilder();
		s.append("PROCEDURE DIVISION"); //$NON-NLS-1$
		if (args != null && args.length > 0) {
			// Numbering starts at 1 to match the ARGi items declared in LINKAGE above.
			s.append(" USING ARG1");
			for (int i = 2; i <= args.length; i++) {
				s.append(" ").append("ARG").append(i);
			}
		}
		if (ret != null) {
			s.append(" RETURNING RETURN-FIELD");
		}
		if (exc != null && exc.length > 0) {
			s.append(" RAISING ").append(getRepositoryKey(exc[0]));
			for (int i = 1; i < exc.length; i++) {
				s.append(" ").append(getRepositoryKey(exc[i]));
			}
		}
		s.append(".");
		code.append(formatter.formatLine(s.toString())).append(eol); //$NON-NLS-1$
		// Main
		code.append(formatter.formatLine("MAIN.")).append(eol); //$NON-NLS-1$
		// Set only for constructor stubs, whose body forwards the same arguments to the superclass
		// "new".
		if (super_) {
			s = new StringBuilder(FIX);
			s.append("INVOKE SUPER \"new\"");
			if (args != null && args.length > 0) {
				s.append(" USING ARG1");
				for (int i = 2; i <= args.length; i++) {
					s.append(" ").append("ARG").append(i);
				}
			}
			s.append(".");
			code.append(formatter.formatLine(s.toString()));
		}
		code.append(formatter.formatLine("END METHOD.")).append(eol); //$NON-NLS-1$
		
		return code.toString();
	}

	
	/**
	 * PluginUtilities.toString returns the Java name and writes the COBOL-side name into out. The
	 * upper-cased out is the key, and only its first mapping is kept. "void" is never stored, but
	 * its key is still returned.
	 */
	private String getRepositoryKey(Class cl) {
		StringBuilder out = new StringBuilder();
		String clName = PluginUtilities.toString(cl, out);
		String strToSearch = out.toString().toUpperCase();
		if (!clName.equals("void") && !repositoryTable.containsKey(strToSearch)) {
			repositoryTable.put(strToSearch, clName);
		}
		
		return strToSearch;
	}
	
	/**
	 * Works only inside VelteraNewClassWizard, because of the cast; all generation inputs come
	 * from the second page.
	 */
	public IFile createNewFile() {
		VelteraNewClassPage2 page = ((VelteraNewClassWizard) getWizard())
				.getClassPage2();
		return createNewClassFile(page.getClassName(), page.getSuperClass(),
				page.getInterfaces(), page.getCreateMain(), 
				page.getCreateSuperConstructors(), page.getCreateAbstractMethods());
	}

	public IFile createNewClassFile(String className, Class superClass,
			Class[] interfaces, boolean createMain, boolean createSup,
			boolean createStubs)
	{
		{
			// Makes sure the file has an extension: "Foo" becomes "Foo.cbl" and "Foo." becomes
			// "Foo.cbl", while "Foo.txt" stays as it is.
			String extCbl = null;
			String fileName = getFileName();
			int dotI;
			// A dot in the last position does not count as an extension, so only "cbl" is
			// appended.
			if ((dotI = fileName.lastIndexOf('.')) >= 0 && dotI < fileName.length() - 1) {
				extCbl = fileName.substring(dotI + 1);
			}
			if (extCbl == null) {
				if (dotI >= 0) {
					setFileName(fileName + "cbl");
				} else {
					setFileName(fileName + ".cbl");					
				}
			}
		}
		
		// A null file means the base page made no file, so nothing is generated.
		IFile file = super.createNewFile();
		if (file == null) {
			return file;
		}
		
		// Fresh table so entries from an earlier generated file do not leak into this one.
		repositoryTable = new Hashtable();
		
		boolean format = VelteraEditorPlugin
		.getIntFromStore("veltera.cobolgen.format") == 1;
		CobolFormatter formatter = new CobolFormatter(format, generationMode, eol);

		//--- Prepare text before generation ---
		StringBuilder code = new StringBuilder();
		code.append(formatter.formatLine("IDENTIFICATION DIVISION.")).append(eol); //$NON-NLS-1$
		//CLASS-ID. cn AS "cn" INHERITS super IMPLEMENTS i1 i2.
		classKey = className.toUpperCase().replace('.', '-');
		StringBuilder s = new StringBuilder();
		s.append("CLASS-ID. ").append(classKey);
		s.append(" AS ").append("\"").append(className).append("\"");		
		if (superClass != null) {
			s.append(" INHERITS ").append(getRepositoryKey(superClass));
		}
		if (interfaces != null && interfaces.length > 0) {
			s.append(" IMPLEMENTS ");
			s.append(getRepositoryKey(interfaces[0]));
			for (int i = 1; i < interfaces.length; i++) {
				s.append(" ").append(getRepositoryKey(interfaces[i]));
			}
		}
		s.append(".");
		code.append(formatter.formatLine(s.toString())); //$NON-NLS-1$
			
		// Falls back to an empty author when the JVM has no user.name.
		String authorName = System.getProperty("user.name", ""); //$NON-NLS-1$ //$NON-NLS-2$
		code.append(formatter.formatLine("AUTHOR. " + authorName + ".")).append(eol);  //$NON-NLS-1$ //$NON-NLS-2$
		code.append(formatter.formatLine("ENVIRONMENT DIVISION.")).append(eol);  //$NON-NLS-1$
		code.append(formatter.formatLine("CONFIGURATION SECTION.")).append(eol); //$NON-NLS-1$
		// FACTORY and OBJECT are built in separate buffers, so the types they register are in
		// repositoryTable before the REPOSITORY paragraph, which comes first in the file, is
		// written.
		StringBuilder factoryCode = new StringBuilder();
		factoryCode.append(formatter.formatLine("IDENTIFICATION DIVISION.")); //$NON-NLS-1$
		factoryCode.append(formatter.formatLine("FACTORY.")); //$NON-NLS-1$
		factoryCode.append(formatter.formatLine("WORKING-STORAGE SECTION.")); //$NON-NLS-1$
		factoryCode.append(formatter.formatLine("PROCEDURE DIVISION.")).append(eol); //$NON-NLS-1$
		
		// The main stub goes in FACTORY; it takes String[] and returns nothing.
		if (createMain) {
			factoryCode.append(getMethodCode(formatter, "main", 
					new Class[] {String[].class}, null, null, false, false));
		}
		factoryCode.append(formatter.formatLine("END FACTORY.")); //$NON-NLS-1$
		
		StringBuilder objectCode = new StringBuilder();
		objectCode.append(formatter.formatLine("IDENTIFICATION DIVISION.")); //$NON-NLS-1$
		objectCode.append(formatter.formatLine("OBJECT.")); //$NON-NLS-1$
		objectCode.append(formatter.formatLine("WORKING-STORAGE SECTION.")); //$NON-NLS-1$
		objectCode.append(formatter.formatLine("PROCEDURE DIVISION.")).append(eol); //$NON-NLS-1$
		
		// Only public and protected constructors get stubs; private and package-private ones are
		// skipped.
		if (createSup && superClass != null) {
			Constructor[] constrs = superClass.getDeclaredConstructors();
			for (int i = 0; i < constrs.length; i++) {
				int modif = constrs[i].getModifiers();
				if (Modifier.isPublic(modif) || Modifier.isProtected(modif)) {					
					objectCode.append(getMethodCode(formatter, "new",
							constrs[i].getParameterTypes(), null, constrs[i]
									.getExceptionTypes(), false, true));
					
				}
			}	
		}
		if (createStubs && (superClass != null 
				|| (interfaces != null && interfaces.length > 0)))
		{
			// One shared set, so a signature found in both the superclass and an interface yields
			// a single stub.
			TreeSet methods = new TreeSet(methodComparator);
			
			try
			{
				if (superClass != null) {
					methods.addAll(findAbstractMethods(superClass));
				}				
				if (interfaces != null && interfaces.length > 0) {
					for (int i = 0; i < interfaces.length; i++) {
						methods.addAll(findAbstractMethods(interfaces[i]));
					}
				}
				for (Iterator it = methods.iterator(); it.hasNext();) {
					Method m = (Method) it.next();
					Class[] args = m.getParameterTypes();
					Class[] exc = m.getExceptionTypes();
					Class ret = m.getReturnType();
					// Void becomes null so getMethodCode leaves out RETURN-FIELD and RETURNING.
					if (ret == Void.TYPE) {
						ret = null;
					}
					// OVERRIDE is added only for methods declared in a class, that is, abstract
					// class methods, not interface methods.
					objectCode.append(getMethodCode(formatter, m.getName(), 
							args, ret, exc, !m.getDeclaringClass().isInterface(), false));
				}				
			} catch(Exception e) {
				// After a failure, only the stubs appended so far stay in the output, and
				// generation goes on with END OBJECT.
				e.printStackTrace();
			}
		}
		
		objectCode.append(formatter.formatLine("END OBJECT.")); //$NON-NLS-1$
		
		// Written only now, after both blocks have registered every type they use.
		code.append(formatter.formatLine("REPOSITORY.")); //$NON-NLS-1$
		for (Iterator it = repositoryTable.keySet().iterator(); it.hasNext();)
		{
			String key = it.next().toString();
			code.append(formatter.formatLine(FIX + "CLASS " 
					+ key + " AS \"" + repositoryTable.get(key) + "\""));
		}
		// A lone period closes the REPOSITORY paragraph.
		code.append(formatter.formatLine(".")).append(eol); //$NON-NLS-1$
		
		code.append(factoryCode).append(eol);
		code.append(objectCode);
		
		PluginUtilities.modifyFile(file, code.toString(), true);

		IEditorDescriptor desc = IDE.getDefaultEditor(file);

		// Makes this plugin's editor the file's default when another editor, or none, is set.
		if (desc == null || !desc.getId().equals(VelteraEditor.ID)) {
			IDE.setDefaultEditor(file, VelteraEditor.ID);
		}
		return file;
	}

	//If the specified class is an interface only its methods are returned
	static TreeSet<Method> findAbstractMethods(Class cl) {
		// Uses methodComparator, so the same signature from several types is kept once.
		TreeSet<Method> methods = new TreeSet<>(methodComparator);
		findAbstractMethods(cl, methods);
		return methods;
	}
	
	// Collects the abstract methods of the class hierarchy and the methods of
	// its interfaces, leaving out the methods implemented by the hierarchy.
	static void findAbstractMethods(Class cl, TreeSet<Method> set) {
		// getMethods returns all public methods of the interface, including those inherited from
		// superinterfaces.
		if (cl.isInterface()) {
			Method[] m = cl.getMethods();
			for (int i = 0; i < m.length; i++) {
				set.add(m[i]);
			}
			return ;
		}
		
		Class currClass = cl;
		
		//The super-classes
		while (currClass != null) {
			// getDeclaredMethods covers each visibility, but only abstract ones are kept in this
			// pass.
			Method[] m = currClass.getDeclaredMethods();
			for (int i = 0; i < m.length; i++) {
				if (Modifier.isAbstract(m[i].getModifiers())) {
					set.add(m[i]);	
				}
			}
			
			currClass = currClass.getSuperclass();
		}

		// Only the interfaces declared directly on cl are read here, not those declared on its
		// superclasses.
		Class[] interfaces = cl.getInterfaces();
		
		//The interfaces methods
		for (int i = 0; i < interfaces.length; i++)
		{
			Method[] m = interfaces[i].getMethods();
			for (int j = 0; j < m.length; j++) {
				set.add(m[j]);
			}
			
		}

		//A second pass: remove from the set the concrete class methods
		currClass = cl;
		// The comparator ignores the declaring class, so a concrete method with the same name and
		// parameters anywhere in the chain removes the matching abstract or interface method.
		while (currClass != null) {
			Method[] m = currClass.getDeclaredMethods();
			for (int i = 0; i < m.length; i++) {
				if (!Modifier.isAbstract(m[i].getModifiers())) {
					set.remove(m[i]);	
				}
			}
			
			currClass = currClass.getSuperclass();
		}

	}
}
