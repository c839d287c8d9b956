/*
 * Every public lookup goes through get, which returns the cached FrameworkObjects for a project or
 * builds one. To build one, createClassLoader picks jars from the project's installation, and the
 * FrameworkObjects constructor then creates the compiler, runtime and debugger by reflection and
 * precomputes the unsupported-attribute sets. If building fails, the loader just made is closed
 * and the failure is logged. The shared default from getDefault is then returned without being
 * cached for the project, so the next call tries the project's installation again. The cache lives
 * in static fields, and clear removes entries so that later calls rebuild them.
 */
package com.veltera.plugins.editor.util.intf;

import com.veltera.interfaces.compiler.ICompiler;
import com.veltera.interfaces.compiler.ICompilerExtension;
import com.veltera.interfaces.compiler.IPccExtension2;
import com.veltera.interfaces.compiler.IVariableDeclaration;
import com.veltera.interfaces.debugger.IDebugger;
import com.veltera.interfaces.runtime.IRuntime;
import com.veltera.interfaces.runtime.IRuntimeExtension;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.io.File;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Status;

/**
 * Caches, per project, the compiler, runtime and debugger objects loaded through a class loader
 * built from that project's velteRa installation. If that installation cannot be loaded, a shared
 * default built from the embedded libraries is used instead.
 */
public class Factory {
    /**
     * An entry is added only after its FrameworkObjects was fully constructed, so a project whose
     * build failed has no entry and is retried on each lookup.
     */
    private static final Map<IProject, FrameworkObjects> map = new HashMap<>();
    /**
     * Used only when building for a project fails. Projects set to the embedded installation get
     * their own loader and FrameworkObjects through createClassLoader, not this object.
     */
    private static FrameworkObjects defaultObj;
    
    public static CompilerTokens getCompilerTokens(IProject prj) {
        return get(prj).compilerTokens; 
    }
    
    /**
     * Sets exist only for the type keys filled in the FrameworkObjects constructor. For any other
     * type, such as 50, or when the compiler lacks ICompilerExtension, the map lookup gives null
     * and the immutable empty set is returned.
     */
    @SuppressWarnings("unchecked")
    public static Set<String> getWd2UnsupportedAttributes(IProject prj, int type) {
        Set<String> set = get(prj).wd2UnsupportedAttributes.get(type);
        return set != null ? set : Collections.EMPTY_SET;
    }
    
    public static Set<String> getWd2UnsupportedControls(IProject prj) {
        return get(prj).wd2UnsupportedControls;
    }
    
    public static Set<Integer> getWd2UnsupportedControlsTypes(IProject prj) {
        return get(prj).wd2UnsupportedControlsTypes;
    }
    
    public static IDebugger getDebugger(IProject prj) {
        return get(prj).debugger;
    }
    
    public static ICompiler getCompiler(IProject prj) {
        return get(prj).compiler;
    }
    
    public static boolean isSourceDependenciesSupported(IProject prj) {
        return get(prj).sourceDepedenciesSupported;
    }
    
    /**
     * Needs no project: a declaration that does not implement ThreadLocal counts as not
     * thread-local.
     */
    public static boolean isThreadLocal(IVariableDeclaration dec) {
        return dec instanceof com.veltera.interfaces.compiler.ThreadLocal &&
        	((com.veltera.interfaces.compiler.ThreadLocal)dec).isThreadLocal();
    }
    
    public static IRuntime getRuntime(IProject prj) {
        return get(prj).runtime;
    }
    
    /**
     * Resolves the name through the project's loader, falling back to the default loader when the
     * project's cannot be built. The initialize flag decides whether static initializers run now.
     */
    public static Class loadClass(IProject prj, String className, 
    		boolean initialize) throws Exception {
        return Class.forName(className, initialize, get(prj).cLoader);
    }
    
    /**
     * The runtime extension interface is tried first. Otherwise three static methods of
     * RuntimeProperties are called reflectively. For example, version 5, release 2 and short build
     * 17 give "5.2.17".
     */
    public static String getVelteraBuildNumber(IProject prj) {
        IRuntime runtime = getRuntime(prj);
        if (runtime instanceof IRuntimeExtension) {
            IRuntimeExtension rte = (IRuntimeExtension)runtime;
            StringBuilder sb = new StringBuilder();
            sb.append(rte.getVersionNumber());
            sb.append(".");
            sb.append(rte.getReleaseNumber());
            sb.append(".");
            sb.append(rte.getShortBuildNumber());
            return sb.toString();
        }
        try {
            Class clazz = loadClass(prj, "com.veltera.rts.RuntimeProperties",
                true);
            StringBuilder sb = new StringBuilder();
            // The methods are static, so invoke gets a null receiver. If any of the three calls
            // fails, the partly built string is dropped and the method falls through to "Unknown
            // version".
            try {
                Method method = clazz.getMethod("getVersionNumber");
                sb.append(method.invoke(null));
                sb.append(".");
                method = clazz.getMethod("getReleaseNumber");
                sb.append(method.invoke(null));
                sb.append(".");
                method = clazz.getMethod("getShortBuildNumber");
                sb.append(method.invoke(null));
                return sb.toString();
            } catch (Exception e) {
            }
        } catch (Exception e) {
        }
        return "Unknown version";
    }
    
    private static FrameworkObjects get(IProject prj) {
        FrameworkObjects fo = map.get(prj);
        if (fo == null) {
            ClassLoader cl = null;
            try {
                cl = createClassLoader(prj);
                fo = new FrameworkObjects(cl);
                map.put(prj, fo);
            } catch (Exception e) {
                // cl is still null when createClassLoader itself threw. Otherwise this is the
                // loader whose objects could not be built, and closing it releases its jar files.
                if (cl instanceof URLClassLoader) {
                    try {
                        ((URLClassLoader)cl).close();
                    } catch (Exception ex) {
                    }
                }
                PluginUtilities.log("Invalid velteRa installation, restored default", e);
                // The project is not put in the map here, so a later call, for example after the
                // installation is repaired, builds again.
                return getDefault();
            }
        }
        return fo;
    }
    
    public static ClassLoader getClassLoader(IProject prj) {
        return get(prj).cLoader;
    }
    
    
    /**
     * If the default objects cannot be built either, defaultObj stays null, null is returned, and
     * the next call tries again.
     */
    private static FrameworkObjects getDefault() {
        if (defaultObj == null) {
            ClassLoader cl = null;
            try {
                cl = getDefaultClassLoader();
                defaultObj = new FrameworkObjects(cl);
            } catch (Exception e) {
                if (cl instanceof URLClassLoader) {
                    try {
                        ((URLClassLoader)cl).close();
                    } catch (Exception ex) {
                    }
                }
                PluginUtilities.log(e);
            }
        }
        return defaultObj;
    }
    
    /**
     * Embedded velteRa jars come before the WD2 jars. The parent is Factory's own loader, and
     * URLClassLoader asks its parent first, so interfaces such as ICompiler resolve to the same
     * Class objects the casts in FrameworkObjects expect.
     */
    private static ClassLoader getDefaultClassLoader() {
        List list = new ArrayList();
        list.addAll(PluginUtilities.getEmbeddedVelteraLibraryURLs());
        list.addAll(PluginUtilities.getEmbeddedWD2LibraryURLs(false));
        return new URLClassLoader((URL[])list.toArray(new URL[list.size()]),
        	Factory.class.getClassLoader());
    }
    
    private static ClassLoader createClassLoader(IProject prj) {
        String iiDir =
            PluginUtilities.getVelteraInstallationDirectory(prj);
        // This marker value selects the embedded libraries instead of a directory on disk.
        if ("Embedded velteRa".equals(iiDir)) {
            return getDefaultClassLoader();
        }
        List list = new ArrayList();
        // The web library directory is searched in this order: eis/wd2/lib, then
        // eis/webdirect/lib, then webdirect/lib. The last one is taken without checking, and a
        // missing directory is handled in the loop below.
        File libDir = new File(iiDir + "/eis/wd2/lib");
        if (!libDir.exists() || !libDir.isDirectory()) {
            libDir = new File(iiDir + "/eis/webdirect/lib");
            if (!libDir.exists() || !libDir.isDirectory()) {
                libDir = new File(iiDir + "/webdirect/lib");
            }
        }
        // lib comes first, so its jars precede the web library jars in the URL list.
        // URLClassLoader searches URLs in order, so for duplicate class names the lib copy wins.
        File[] dirs = new File[] {
            new File(iiDir + "/lib"),
            libDir
        };
        for (int i = 0; i < dirs.length; i++) {
            if (dirs[i].exists() && dirs[i].isDirectory()) {
                // Only direct children whose names end in ".jar" are included, and the check is
                // case-sensitive.
                File[] files =
                    dirs[i].listFiles((dir, name)-> name.endsWith(".jar"));
                for (int k = 0; k < files.length; k++) {
                    try {
                        list.add(files[k].toURI().toURL());
                    } catch (MalformedURLException e) {
                        PluginUtilities.log(new Status(Status.ERROR,
                            "com.veltera.plugins.editor.VelteraEditor", e.getMessage(), e));
                    }
                }
            } else {
                // The directories are told apart by identity. A missing lib falls back to the
                // default loader, while a missing web library only logs a warning and the loop
                // continues.
                if (dirs[i] != libDir) {
                    PluginUtilities.log(new Status(Status.ERROR,
                    	"com.veltera.plugins.editor.VelteraEditor",  "Invalid directory '" +
                       	dirs[i] + "'"));
                    return getDefaultClassLoader();
                } else {
                    PluginUtilities.log(new Status(Status.WARNING,
                    	"com.veltera.plugins.editor.VelteraEditor",
                    	"'" + iiDir + "': EIS product missing"));
                }
            }
        }
        ClassLoader cl = new URLClassLoader((URL[])list.toArray(new URL[list.size()]),
        	Factory.class.getClassLoader());
        try {
            // initialize is false, so this only checks that the compiler class is present, without
            // running its static initializers.
            Class.forName("com.veltera.compiler.CompilerImpl", false, cl);

        } catch (ClassNotFoundException e) {
            return getDefaultClassLoader();
        }
        return cl;
    }
    
    /**
     * Always drops the given project. With null it also drops every non-null project whose
     * persistent property veltera.prjinstallediscobol is unset. Those projects are collected first
     * and then removed, so the key set is not changed while it is being iterated.
     */
    public static void clear(IProject prj) {
        map.remove(prj);
        List list = new ArrayList();
        if (prj == null) {
            for (IProject p : map.keySet()) {
                if (p != null && PluginUtilities.getPersistentProperty(p,
                    "Default", "veltera.prjinstallediscobol") == null) {
                    list.add(p);
                }
            }
            for (IProject p : (List<IProject>)list) {
                map.remove(p);
            }
        }
    }
    
    /**
     * Holds the objects built from one loader. The constructor throws on any reflective failure,
     * so a partly built instance never reaches the map or defaultObj.
     */
    private static class FrameworkObjects {
        CompilerTokens compilerTokens;
        ICompiler compiler;
        IRuntime runtime;
        IDebugger debugger;
        ClassLoader cLoader;
        Map<Integer, Set<String>> wd2UnsupportedAttributes;
        Set<String> wd2UnsupportedControls;
        Set<Integer> wd2UnsupportedControlsTypes;
        boolean sourceDepedenciesSupported;
        
        FrameworkObjects(ClassLoader cLoader) throws Exception {
            this.cLoader = cLoader;
            // newInstance needs an accessible no-argument constructor. A class that does not
            // implement the interface causes a ClassCastException. Any exception propagates to get
            // or getDefault.
            compiler = (ICompiler)Class.forName(
            	"com.veltera.compiler.CompilerImpl", true, cLoader).newInstance();
            runtime = (IRuntime)Class.forName(
            	"com.veltera.rts.RuntimeImpl", true, cLoader).newInstance();
            debugger = (IDebugger)Class.forName(
            	"com.veltera.debugger.DebuggerImpl", true, cLoader).newInstance();
            compilerTokens = CompilerTokens.getInstance(cLoader);
            if (compiler instanceof ICompilerExtension) {
                ICompilerExtension ce = (ICompilerExtension)compiler;
                // Words and events for type 0, with both values of the second flag, form a base
                // that is merged into every per-type set. A word reported for type 0 therefore
                // also appears in the set for type 5.
                Set<String> base = new HashSet<>();
                base.addAll(ce.getAttributesWords(0, true, true));
                base.addAll(ce.getAttributesWords(0, false, true));
                base.addAll(ce.getWd2UnsupportedEvents(0));
                wd2UnsupportedAttributes = new HashMap<>();
                // control types whose unsupported attributes and events are collected
                for (int type: new int[] {
                    1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11,
                    12, 13, 14, 15, 16, 17, 18, 19, 20, 21,
                    100
                }) {
                    Set<String> s = new HashSet<>();
                    s.addAll(base);
                    s.addAll(ce.getAttributesWords(type, true, true));
                    s.addAll(ce.getAttributesWords(type, false, true));
                    s.addAll(ce.getWd2UnsupportedEvents(type));
                    wd2UnsupportedAttributes.put(type, s);
                }
                wd2UnsupportedControls = ce.getWd2UnsupportedControls();
                wd2UnsupportedControlsTypes = ce.getWd2UnsupportedControlsTypes();
            } else {
                // These are the immutable raw empty collections, so callers must not add to what
                // the getters return.
                wd2UnsupportedAttributes = Collections.EMPTY_MAP;
                wd2UnsupportedControls = Collections.EMPTY_SET;
                wd2UnsupportedControlsTypes = Collections.EMPTY_SET;
            }
            // Pcc is loaded without initialization only to test its type. If it is missing, the
            // ClassNotFoundException fails the whole construction.
            Class pccClass = Class.forName(
            	"com.veltera.compiler.Pcc", false, cLoader);
            sourceDepedenciesSupported =
            	IPccExtension2.class.isAssignableFrom(pccClass);
        }
    }
}
