package com.veltera.plugins.editor.util;
import com.veltera.plugins.editor.VelteraEditor;
import com.veltera.plugins.editor.views.IVelteraNavigator;
import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.StringTokenizer;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.osgi.service.datalocation.Location;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.AbstractTextEditor;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

public class PluginUtilities {

    /**
     * Walks path one segment at a time from container. Intermediate segments must be containers;
     * the last may be a file or a folder. An empty path, a missing segment or a CoreException
     * gives null.
     */
    public static IResource findMember(IContainer container, IPath path,
            boolean ignoreCase) {
        try {
            String[] s = path.segments();
            for(int i = 0; i < s.length; i++) {
                IResource[] members = container.members();

                boolean found = false;
                for(int j = 0; j < members.length && !found; j++) {
                    String fileName = s[i];
                    if(ignoreCase) {
                        fileName = fileName.toLowerCase();
                    }

                    String memberName = members[j].getName();
                    if(ignoreCase) {
                        memberName = memberName.toLowerCase();
                    }
                    IPath location;
                    // A member with no local location still matches, but one whose local file is
                    // gone from disk is skipped. With ignoreCase, the first member in members()
                    // order whose name matches wins.
                    if(fileName.equals(memberName)
                            && ((location = members[j].getLocation()) == null || location
                            .toFile().exists())) {
                        if(i == s.length - 1) {
                            return members[j];
                        }
                        if(members[j] instanceof IContainer) {
                            found = true;
                            container = (IContainer) members[j];
                        }
                    }
                }
                if(!found) {
                    return null;
                }
            }
        } catch(CoreException ce) {
            return null;
        }
        return null;
    }

    /**
     * Returns the data name around offset, including OF/IN qualifiers and up to two parenthesized
     * groups, or null when offset is outside text. For "MOVE ABC TO X" at offset 7, the part
     * before offset yields "AB" and the part from offset yields "C ", giving "ABC".
     */
    public static String findVariableName(String text, int offset,
            boolean findPrecedent) {
        // An offset equal to text.length() also returns null, so a position just past the last
        // character finds nothing.
        if(offset < 0 || offset >= text.length()) {
            return null;
        }
        String precedent = "";
        String name = "";
        String delimiters = " =():\".,";
        char[] chars = delimiters.toCharArray();
        StringTokenizer st =
                new StringTokenizer(text.substring(offset), delimiters, true);
        if(st.hasMoreTokens()) {
            String token = st.nextToken();
            boolean notFound = true;
            for(int i = 0; i < chars.length && notFound; i++) {
                notFound = chars[i] != token.charAt(0);
            }
            if(notFound) {
                name = token;
            }
            while(st.hasMoreTokens()) {
                token = st.nextToken();
                if(token.equals(" ")) {
                    name += token;
                }
                else {
                    break;
                }
            }
            // For "A OF B" this builds "A OF " and then appends the recursive result "B".
            if(token.equalsIgnoreCase("of") || token.equalsIgnoreCase("in")) {
                name += token;
                while(st.hasMoreTokens()) {
                    token = st.nextToken();
                    if(token.equals(" ")) {
                        name += token;
                    }
                    else {
                        break;
                    }
                }
                // The word after OF/IN was read by the tokenizer but not added to name, so the
                // scan restarts from the text at offset + name.length(). This stays correct only
                // while name holds exactly the characters consumed so far.
                String nextName =
                        findVariableName(text, offset + name.length(), false);
                if(nextName != null) {
                    name += nextName;
                }
            }
            else if(token.equals("(")) {
                // Nested parentheses are counted so that "A(B(1))" ends only at the outer ')'. If
                // the text ends before the match, everything up to the end is kept.
                int braceCounter = 1;
                name += token;
                while(st.hasMoreTokens()) {
                    token = st.nextToken();
                    name += token;
                    if(token.equals("(")) {
                        braceCounter++;
                    }
                    else if(token.equals(")")) {
                        if(braceCounter > 1) {
                            braceCounter--;
                        }
                        else {
                            break;
                        }
                    }
                }
                // At most one more parenthesized group directly after the first is taken. For
                // "X(1)(2:3)" the name becomes "X(1)(2:3)", but a third group is not read.
                if(st.hasMoreTokens()) {
                    token = st.nextToken();
                    if(token.equals("(")) {
                        braceCounter = 1;
                        name += token;
                        while(st.hasMoreTokens()) {
                            token = st.nextToken();
                            name += token;
                            if(token.equals("(")) {
                                braceCounter++;
                            }
                            else if(token.equals(")")) {
                                if(braceCounter > 1) {
                                    braceCounter--;
                                }
                                else {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Only the last token before offset is prepended, and only when it is not one of the
        // delimiters. ')' and '.' are missing from delimiters2, so they can become part of that
        // token.
        if(findPrecedent) {
            String delimiters2 = " =(:\",";
            chars = delimiters2.toCharArray();
            st =
                    new StringTokenizer(text.substring(0, offset), delimiters2,
                            true);
            int size = st.countTokens();
            if(size > 0) {
                for(int i = 0; i < size - 1; i++) {
                    st.nextToken();
                }
                String token = st.nextToken();
                boolean notFound = true;
                for(int i = 0; i < chars.length && notFound; i++) {
                    notFound = chars[i] != token.charAt(0);
                }
                if(notFound) {
                    precedent = token;
                }
            }
        }
        return (precedent + name).trim();
    }

    public static String getSuggestedFileName(IContainer container, String name,
            String extension) {
        if(container == null) {
            return name + "1" + extension;
        }

        int i = 1;

        // Counts up from 1 until no such file exists: "prog" + ".cbl" gives prog1.cbl, then
        // prog2.cbl. A null container returns the "1" name without checking.
        while(true) {
            String fileName = name + Integer.toString(i) + extension;

            if(!container.getFile(new Path(fileName)).exists()) {

                return fileName;
            }

            i++;
        }
    }

    public static String getSuggestedProjectName() {
        IProject[] projs =
                ResourcesPlugin.getWorkspace().getRoot().getProjects();

        int i = 1;

        while(true) {
            String name = "project" + i;

            boolean found = false;

            // Compared ignoring case, so a project named "Project1" also blocks "project1". The
            // project list is read once before the loop.
            for(IProject prj : projs) {
                if(prj.getName().equalsIgnoreCase(name)) {
                    found = true;
                    break;
                }
            }

            if(!found) {
                return name;
            }

            i++;
        }
    }

    public static String getStringValue(String name, String qualifier,
            IPreferenceStore store) {
        // The key is "veltera.newproject." + qualifier + "." + name; qualifier "q" and name "n"
        // give "veltera.newproject.q.n".
        return getStringValue("veltera.newproject." + qualifier + "." + name,
                store);
    }

    public static boolean containsKey(String name, String qualifier,
            IPreferenceStore store) {
        return store.contains("veltera.newproject." + qualifier + "." + name);
    }

    public static String getDefaultString(String name, String qualifier,
            IPreferenceStore store) {
        return store.getDefaultString("veltera.newproject." + qualifier + "."
                + name);
    }

    public static boolean getDefaultBoolean(String name, String qualifier,
            IPreferenceStore store) {
        return store.getDefaultBoolean("veltera.newproject." + qualifier + "."
                + name);
    }

    public static String getStringValue(String name, IPreferenceStore store) {
        // The stored value is read only when the store knows the key; otherwise the store's
        // default is returned.
        if(store.contains(name)) {
            return store.getString(name);
        }
        return store.getDefaultString(name);
    }

    public static boolean getBooleanValue(String name, String qualifier,
            IPreferenceStore store) {
        return getBooleanValue("veltera.newproject." + qualifier + "." + name,
                store);
    }

    public static boolean getBooleanValue(String name, IPreferenceStore store) {
        if(store.contains(name)) {
            return store.getBoolean(name);
        }
        return store.getDefaultBoolean(name);
    }
    public static int getIntValue(String name, IPreferenceStore store) {
        if(store.contains(name)) {
            return store.getInt(name);
        }
        return store.getDefaultInt(name);
    }

    public static void setStringValue(String name, String qualifier,
            String value, IPreferenceStore store) {
        store.setValue("veltera.newproject." + qualifier + "." + name, value);
    }

    @SuppressWarnings("unchecked")
    public static <T> T castOrAdapt(Object o, Class<T> cls)
            throws ClassCastException {
        // Null in gives null out. An adaptable object whose getAdapter returns null also gives
        // null rather than throwing.
        if(o == null) {
            return null;
        }
        else if(cls.isInstance(o)) {
            return cls.cast(o);
        }
        else if(o instanceof IAdaptable) {
            return (T) ((IAdaptable) o).getAdapter(cls);
        }
        // Reached only for a non-null object that is neither an instance of cls nor IAdaptable.
        throw new ClassCastException(o.getClass().getName());
    }

    public static IFile findCopyFile(String fileName, String filePaths,
            IProject project) {
        String projectPathList =
                PluginUtilities.getPersistentProperty(project,
                        filePaths, "-sp=", true);
        IFile file = null;
        if(projectPathList != null) {
            // Directories are searched in list order, and the first file found wins. A missing
            // property gives null.
            for(String dirName : PluginUtilities
                    .getPathIterable(projectPathList)) {
                IContainer dir =
                        PluginUtilities.getWorkspaceFolder(project, dirName);
                if(dir != null) {
                    file = findRecur(dir, new Path(fileName));
                    if(file != null) {
                        break;
                    }
                }
            }
        }
        return file;
    }

    public static IEditorPart findEditor(IWorkbenchPage page, IEditorInput input,
            String editorId) throws PartInitException {
        // The loop keeps only references whose input equals the given one, so the returned editor
        // matches on input as well as on whatever the flag matched.
        IEditorReference[] ref = page.findEditors(input, editorId, 2);
        IEditorReference refi;
        IEditorInput refInput;
        for(int i = 0; i < ref.length; i++) {
            refi = ref[i];
            if((refInput = refi.getEditorInput()) != null && refInput.equals(input)) {
                return refi.getEditor(true);
            }
        }
        return null;
    }

    /**
     * Tries the file directly in dir, then searches subfolders depth-first in members() order. A
     * CoreException abandons that subtree.
     */
    private static IFile findRecur(IContainer dir, Path fileName) {
        IResource res = findMember(dir, fileName);
        if(res instanceof IFile) {
            return (IFile) res;
        }
        try {
            IResource[] members = dir.members();
            for(int i = 0; i < members.length; i++) {
                if(members[i] instanceof IFolder) {
                    IFolder folder = (IFolder) members[i];
                    IFile file = findRecur(folder, fileName);
                    if(file != null) {
                        return file;
                    }
                }
            }
            return null;
        } catch(CoreException ce) {
            return null;
        }
    }

    public static boolean validatePortNumber(String portNumber) {
        boolean ret = false;
        if (portNumber != null) {
            try {
                int n = Integer.parseInt(portNumber);
                // Accepts 1 through 65535. Zero, out-of-range, non-numeric and int-overflowing
                // text all give false.
                ret = (n >= 1) && (n <= 65535);
            } catch (NumberFormatException e) {
                // Nothing to do
            }
        }
        return ret;
    }

    public static boolean validateHostName(String hostName) {
        // The 63-character limit is checked on the whole string, not per label.
        if (hostName == null || hostName.length() > 63) {
            return false;
        }
        
        return hostName.matches(
                 "(((\\p{Alnum})([-]|(\\p{Alnum}))*(\\p{Alnum}))"
                 + "|(\\p{Alnum}))((\\.)(((\\p{Alnum})([-]|(\\p{Alnum}))*"
                 + "(\\p{Alnum}))|(\\p{Alnum})))*") 
               && hostName.matches(
                  "(.)*((\\p{Alpha})|[-])(.)*") 
                || validateIPAddress(hostName);
    } 
    
    public static boolean validateIPAddress(String hostName) {
        StringTokenizer st = new StringTokenizer(hostName, ".");
        // Requires exactly four parts, each an integer from 0 to 255. A part such as "x" or "-1"
        // rejects the whole string.
        if (st.countTokens() != 4) {
            return false;
        }
        while(st.hasMoreTokens()) {
            try {
                int n = Integer.parseInt(st.nextToken());
                if (n < 0 || n > 255) {
                    return false;
                }
            } catch (NumberFormatException nfe) {
                return false;
            }
        }
        return true;
    }
    
    public static VelteraEditor findVelteraEditorForInput(IFile file) {
        if(file == null) {
            return null;
        }
        return findVelteraEditorForInput(new FileEditorInput(file));
    }

    public static VelteraEditor findVelteraEditorForInput(
            final IEditorInput input) {
        if(input == null) {
            return null;
        }
        final VelteraEditor[] editor = new VelteraEditor[1];
        // Workbench calls must run on the UI thread. The one-element array carries the result out
        // of the lambda, and any exception, such as no active window, leaves it null.
        Display.getDefault().syncExec(() -> {
            try {
                IEditorPart part = PlatformUI.getWorkbench()
                        .getActiveWorkbenchWindow().getActivePage()
                        .findEditor(input);
                if(part instanceof VelteraEditor) {
                    editor[0] = (VelteraEditor) part;
                }
            }
            catch(Exception e) {}
        });
        return editor[0];
    }
    
    public static AbstractTextEditor findDirtyTextEditorForInput(IFile file) {
        if(file == null) {
            return null;
        }
        return findDirtyTextEditorForInput(new FileEditorInput(file));
    }
    
    public static AbstractTextEditor findDirtyTextEditorForInput(
            final IEditorInput input) {
        if(input == null) {
            return null;
        }
        final AbstractTextEditor[] editor = new AbstractTextEditor[1];
        // Only an editor that is both an AbstractTextEditor and dirty is returned; otherwise the
        // result is null.
        Display.getDefault().syncExec(() -> {
            try {
                IEditorPart part = PlatformUI.getWorkbench()
                        .getActiveWorkbenchWindow().getActivePage()
                        .findEditor(input);
                if(part instanceof AbstractTextEditor && part.isDirty()) {
                    editor[0] = (AbstractTextEditor) part;
                }
            }
            catch(Exception e) {}
        });
        return editor[0];
    }
    
    public static VelteraEditor[] findVelteraEditorsForInput(IFile file) {
        if(file == null) {
            return null;
        }
        // A null file gives null, but no match gives an empty array.
        final ArrayList<VelteraEditor> list = new ArrayList<VelteraEditor>();
        Display.getDefault().syncExec(() -> {
            try {
                IWorkbenchPage p[] = PlatformUI.getWorkbench()
                        .getActiveWorkbenchWindow().getPages();
                for(int i = 0; i < p.length; i++) {
                    IEditorReference ref[] = p[i].findEditors(
                            new FileEditorInput(file),
                            VelteraEditor.ID,
                            IWorkbenchPage.MATCH_INPUT|IWorkbenchPage.MATCH_ID);
                    for(int j = 0; j < ref.length; j++) {
                        // getEditor(false) does not restore a lazily opened editor, so an entry
                        // can be null.
                        list.add((VelteraEditor) ref[j].getEditor(false));
                    }
                }
            }
            catch(Exception e) {}
        });
        return list.toArray(new VelteraEditor[list.size()]);
    }
    
    public static String getScreenPainterLibraryPath() { 
        try {
            StringBuilder sb = new StringBuilder();
            Location loc = Platform.getInstallLocation();
            if (loc != null && loc.getURL() != null) {
                File f = new File(loc.getURL().getPath());
                f = new File(f.getAbsolutePath() + File.separator + "plugins");
                if (f.exists()) {
                    File[] jars = f.listFiles((File d, String name) -> name.startsWith("org.eclipse.swt") && name.endsWith(".jar"));
                    for (int i = 0; i < jars.length; i++) {
                        // Each jar is preceded by the path separator, so a non-empty result starts
                        // with one and can be appended directly to an existing class path. Nothing
                        // found, or an error, gives "".
                        sb.append(File.pathSeparator).append(jars[i].getAbsolutePath());
                    }
                }
            }
            return sb.toString();
        } catch (Exception ex) {
            log(ex);
        }
        return "";
    }
    
    public static String getVelteraRelease() {
        Version v = getVelteraVersion();
        // Null when the libraries bundle is not installed; otherwise "velteRa" + major + "R" +
        // minor.
        return v != null ? "velteRa"+v.getMajor()+"R"+v.getMinor() : null;
    }

    public static Version getPluginVersion(String pluginName) {
        Bundle id = Platform.getBundle(pluginName);
        return id == null ? null : id.getVersion();
    }

    public static Version getVelteraVersion() {
        return getPluginVersion("com.veltera.plugins.libraries");
    }

    public static Version getEclipseVersion() {
        return getPluginVersion("org.eclipse.platform");
    }

    private static boolean isThisEclipseVersionOrGreater(int major, int minor) {
        Version v = getEclipseVersion();
        // A larger major version wins outright: 4.3 passes a check for (3, 7), while 3.6 fails it.
        // An unknown platform version gives false.
        return v != null && (v.getMajor() > major
                || (v.getMajor() == major && v.getMinor() >= minor));
    }

    public static boolean isEclipse3_2OrGreater() {
        return isThisEclipseVersionOrGreater(3, 2);
    }

    public static boolean isEclipse3_3OrGreater() {
        return isThisEclipseVersionOrGreater(3, 3);
    }

    public static boolean isEclipse3_4OrGreater() {
        return isThisEclipseVersionOrGreater(3, 4);
    }

    public static boolean isEclipse3_5OrGreater() {
        return isThisEclipseVersionOrGreater(3, 5);
    }

    public static boolean isEclipse3_6OrGreater() {
        return isThisEclipseVersionOrGreater(3, 6);
    }

    public static boolean isEclipse3_7OrGreater() {
        return isThisEclipseVersionOrGreater(3, 7);
    }

    public static boolean isEclipse4_2OrGreater() {
        return isThisEclipseVersionOrGreater(4, 2);
    }

    public static boolean isEclipse4_3OrGreater() {
        return isThisEclipseVersionOrGreater(4, 3);
    }

    public static boolean isEclipse4_4OrGreater() {
        return isThisEclipseVersionOrGreater(4, 4);
    }
    
    /**
     * Returns <code>true</code> if obj1 equals obj2.
     *
     * @param obj1 first object
     * @param obj2 second object
     * @return true if obj1 is equal obj2, false otherwise
     */
    public static boolean equals(Object obj1, Object obj2) {
        if (obj1 != null) {
            if (obj2 != null) {
                return obj1.equals(obj2);
            } else {
                return false;
            }
        } else if (obj2 != null) {
            return false;
        }
        // Two nulls count as equal.
        return true;
    }
    
    /**
     * Validates that the given type name exists in the specified class loader.
     * 
     * @param name the name of the type
     * @param classloader the classloader to use for class resolution
     * @throws ClassNotFoundException if the given class name is invalid
     */
    public static void checkClassName(String name, ClassLoader classloader) 
                throws ClassNotFoundException {
        classForName(name, classloader);
    }
    
    /**
     * Returns the <code>Class</code> for the given name.
     * If Class.forName(...) fails, the last . is converted to a $ and the lookup is tried again;
     * the first failure is thrown when no . is left.
     */
    public static Class classForName(String className, ClassLoader classLoader) throws ClassNotFoundException {
       ClassNotFoundException firstException = null;
       if (classLoader == null) {
         classLoader = Thread.currentThread().getContextClassLoader();
       }
       // The last '.' is replaced by '$' on each retry. "a.b.C.D" tries a.b.C.D, then a.b.C$D,
       // then a.b$C$D, then a$b$C$D. Passing false means static initializers are not run.
       while (true) {
         try {
           return Class.forName(className, /*initializeClass*/false, classLoader);
         }
         catch (ClassNotFoundException e) {
           if (firstException == null) {
             firstException = e;
           }
           int l = className.lastIndexOf('.');
           if (l >= 0) {
             className = className.substring(0, l) + '$' + className.substring(l + 1);
           }
           else {
             throw firstException;
           }
         }
       }
   }


    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static void mergeSort(Object data[], Comparator comparator, boolean reverse) {
       if (comparator == null) {
         throw new IllegalArgumentException("Comparator is null");
       }
       // An empty array leaves rightBound at -1, so nothing is sorted. The temp buffer is
       // allocated once and shared by every merge.
       mergeSort(data, new Object[data.length], 0, data.length - 1, comparator, reverse);
   }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private static void mergeSort(Object[] data, Object[] temp, int leftBound, int rightBound, Comparator comparator, boolean reverse) {
       if (leftBound < rightBound) {
         int center = (leftBound + rightBound) / 2;
         mergeSort(data, temp, leftBound, center, comparator, reverse);
         mergeSort(data, temp, center + 1, rightBound, comparator, reverse);
         merge(data, temp, leftBound, center + 1, rightBound, comparator, reverse);
       }
       
   }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private static void merge(Object[] data, Object[] temp, int leftBound, int center, int rightBound, Comparator comparator, boolean reverse) {
       int leftEnd = center - 1;
       int tempIndex = leftBound;
       int numberElements = rightBound - leftBound + 1;
       while (leftBound <= leftEnd && center <= rightBound)
         if (reverse) {
           // The operands are swapped for a descending order, but a tie (<= 0) still takes the
           // left element first. Equal elements therefore keep their input order in both
           // directions, which makes the sort stable.
           if (comparator.compare(data[center], data[leftBound]) <= 0) 
             temp[tempIndex++] = data[leftBound++];
           else 
             temp[tempIndex++] = data[center++];
         }
         else {
           // On a tie the left element goes first, so equal elements keep their input order.
           if (comparator.compare(data[leftBound], data[center]) <= 0) 
             temp[tempIndex++] = data[leftBound++];
           else 
             temp[tempIndex++] = data[center++];
         }
       while (leftBound <= leftEnd) 
         temp[tempIndex++] = data[leftBound++];
       while (center <= rightBound) 
         temp[tempIndex++] = data[center++];
       // The merge advanced leftBound and center, so rightBound is the only bound still intact.
       // Walking it downward numberElements times copies back exactly the merged run; for bounds
       // 4..7 it writes data[7], data[6], data[5], data[4].
       for (int i = 0; i < numberElements; i++, rightBound--) 
         data[rightBound] = temp[rightBound];
   }
    
    
    public static boolean isValidPathName(String copyPath) {
    	// Rejects any path containing ';', ',', '(' or ')'. A null path throws
    	// NullPointerException.
    	return !copyPath.matches(".*[;,\\(\\)].*");    	
    }

    public static boolean isValidIdentifier(String str) {
        if(str == null || str.length() == 0) {
            return false;
        }
        char[] chars = str.toCharArray();
        // Letters and digits may appear anywhere, while '-' and '_' may appear only between the
        // first and last characters. "A-B" passes, but "-A" and "A_" fail.
        for(int i = 0; i < chars.length; i++) {
            if(!Character.isLetterOrDigit(chars[i])) {
                if(i == 0
                        || i == chars.length - 1
                        || (chars[i] != '-' && chars[i] != '_')) {
                    return false;
                }
            }
        }
        return true;
    }

    public static String getProjectRootDir(IProject project)
            throws CoreException {
        return project.getLocation().toString();
    }

    /**
     * "/" maps to the project itself. When checkIfExit is set, a folder that does not exist gives
     * null instead of a handle.
     */
    private static IContainer getFolder(
            IProject project,
            String path,
            boolean checkIfExit) {
    	if (path.equals("/")) {
    		return project;
    	}

    	// on Windows, match the folder name ignoring case
    	if (checkIfExit && Platform.getOS(). equals(Platform.OS_WIN32)) {
    		// Only top-level members of the project are compared, by name ignoring case, and none
    		// matching gives null.
    		try {
	    		IResource[] members = project.members();
	    		for (IResource res : members) {
	    			if (res instanceof IContainer && res.getName(). equalsIgnoreCase(path)) {
	    				return (IContainer) res;
	    			}
	    		}
	    	} catch (CoreException e) {
	    	}
			return null;    	
    	}
    	IFolder f = project.getFolder(path);
        return checkIfExit && !f.exists() ? null : f;
    }

    public static String getWorkspaceFolderPath(IProject project, String originalPath) {
        if(originalPath == null || originalPath.length() == 0 || originalPath.equals("/")) {
            return project.getLocation().toString();
        }
        if(new File(originalPath).isAbsolute()) {
            return originalPath;
        }
        int end;
        // "${P}/dir" resolves dir inside project P and "${P}" gives P's location. When P is
        // missing or closed, the original text is returned unchanged.
        if(originalPath.startsWith("${") && (end = originalPath.indexOf('}')) >= 0) {
            String name = originalPath.substring(2, end);
            IWorkspaceRoot ws = ResourcesPlugin.getWorkspace().getRoot();
            IProject proj = ws.getProject(name);
            if(proj == null || !proj.exists() || !proj.isOpen()) {
                return originalPath;
            }
            if(end < originalPath.length() - 1) {
                String path = originalPath.substring(end + 1);
                IPath loc = getFolder(proj, path, false).getLocation();
                // A folder without a local location falls back to the part after '}', not to the
                // whole original text.
                if(loc == null) {
                    return path;
                }
                return loc.toString();
            }
            else {
                return proj.getLocation().toString();
            }
        }
        IPath loc = getFolder(project, originalPath, false).getLocation();
        if(loc == null) {
            return originalPath;
        }
        return loc.toString();
    }

    public static IContainer getWorkspaceFolder(
            IProject project,
            String originalPath) {
        if(originalPath == null
                || originalPath.length() == 0
                || originalPath.equals("/")) {
            return project;
        }
        if(new File(originalPath).isAbsolute()) {
            return getContainerForLocation(originalPath);
        }
        int end;
        // Same "${P}" form as getWorkspaceFolderPath, but this returns containers and gives null
        // when the project or folder does not exist.
        if(originalPath.startsWith("${") && (end = originalPath.indexOf('}')) >= 0) {
            String name = originalPath.substring(2, end);
            IWorkspaceRoot ws = ResourcesPlugin.getWorkspace().getRoot();
            IProject proj = ws.getProject(name);
            if(proj == null || !proj.exists() || !proj.isOpen()) {
                return null;
            }
            if(end < originalPath.length() - 1) {
                return getFolder(proj, originalPath.substring(end + 1), true);
            }
            else {
                return proj;
            }
        }
        return getFolder(project, originalPath, true);
    }

    public static boolean isAnsiFixedFormat(int format) {
        return format == 1 || format == 4;
    }
    
    public static boolean isTerminalFormat(int format) {
        return format == 2;
    }

    public static boolean isFreeFormat(int format) {
        return format == 3;
    }
    
    public static boolean isVariableFormat(int format) {
        return format == 5;
    }
    
    public static boolean isLongLineFormat(int format) {
        return format == 6;
    }
    
    public static IVelteraNavigator findStructuralNavigator() {
    	final ArrayList<IVelteraNavigator> al = new ArrayList<IVelteraNavigator>();
    	Display.getDefault().syncExec(() -> {
            IWorkbenchPage activePage = PlatformUI.getWorkbench().
                                                   getActiveWorkbenchWindow().
                                                   getActivePage();
            // The screen painter's structural view is preferred, and the editor navigator is used
            // only when the first view is not open.
            IVelteraNavigator velteraNavigator = 
            (IVelteraNavigator)activePage.findView("com.veltera.plugins.screenpainter.views.VelteraStructuralView");
            if (velteraNavigator != null) {
                al.add(velteraNavigator);
            } else {
                velteraNavigator = (IVelteraNavigator)activePage.findView("com.veltera.plugins.editor.views.VelteraNavigator");
                if (velteraNavigator != null) {
                    al.add(velteraNavigator);
                }
            }
    	});
    	if (al.size() > 0) {
    		return al.get(0);
    	} else {
        	return null;
    	}
    }

}
