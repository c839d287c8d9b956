/*
 * Supplies a JDT classpath container for a project. The last segment of the container path is a
 * number that picks an entry from the ';'-separated 'veltera.installediscobol' preference. That
 * entry's label and optional location decide which library files are listed. Each returned file
 * becomes a library entry with no source attachment, and the container is registered for the
 * single project passed in.
 */
package com.veltera.plugins.editor.wizards;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.io.File;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.ClasspathContainerInitializer;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

public class VelteraLibraryInitializer extends ClasspathContainerInitializer {

    public static final String ID = "com.veltera.velteraLibrary"; //$NON-NLS-1$

    public void initialize(IPath containerPath, IJavaProject project)
            throws CoreException {
    	String value = VelteraEditorPlugin.getStringFromStore("veltera.installediscobol");
		String[] iscos = value.split("\\;");
		// A non-numeric last segment makes parseInt throw NumberFormatException. Entries start at
		// part 1: for 'x;L1,loc;L2' the split gives 3 parts, so only idx 0 and idx 1 pass, mapping
		// to 'L1,loc' and 'L2'. Any other idx returns without setting a container.
		int idx = Integer.parseInt(containerPath.lastSegment());
		if (idx < 0 || idx > iscos.length - 2) {
			return;
		}
		// Each entry is "label[,location]"; without a location, "Embedded velteRa" is passed on in
		// its place.
		String[] iscoInpF = iscos[idx + 1].split("\\,");
		String velteraLabel = iscoInpF[0];
		String relocatedIsco = iscoInpF.length > 1 ? iscoInpF[1] : "Embedded velteRa";
		// The raw List is read element by element below, and each element is cast to File.
		final List jars = PluginUtilities.getVelteraLibraryFiles(relocatedIsco, null, false);
		final IClasspathEntry[] cpEntries = new IClasspathEntry[jars.size()];
		for (int i = 0; i < cpEntries.length; i++) {
		    cpEntries[i] = JavaCore.newLibraryEntry(new Path(((File)jars.get(i)).getAbsolutePath()), null, null);
		}
		// The container captures the path, label and entries; K_APPLICATION marks it as an
		// application library container.
		IClasspathContainer[] containers = new IClasspathContainer[] { new IClasspathContainer() {
            public IPath getPath() {
		        return containerPath;
		    }
            
            public int getKind() {
		        return IClasspathContainer.K_APPLICATION;
		    }
            
            public String getDescription() {
		        return velteraLabel;
		    }
            
            public IClasspathEntry[] getClasspathEntries() {
		        return cpEntries;
		    }
        }
        };
		JavaCore.setClasspathContainer(containerPath,
		        new IJavaProject[] { project },
		        containers,
		        null);
		
	}
	
	public String getDescription(IPath containerPath, IJavaProject project) {
		return "Jopaz Library (trunk)";
	}

}
