/*
 * Keeps one shared registry of Swing look-and-feel descriptors, saved as XML in the plugin's state
 * area, and applies the chosen one to UIManager. The first getInstance call runs load, which reads
 * the saved current descriptor and the user-defined descriptors, then adds the installed standard
 * looks; getInstance then switches Swing to the current look if it is not already active.
 * Non-standard looks are loaded through URLClassLoaders kept per library path, and intGetLAF
 * builds them and checks them with testLAF. save writes the current descriptor and then the
 * non-standard descriptors, the same order load reads them back. Listeners hear of a change only
 * when firePropertyChange is called.
 */
package com.veltera.plugins.editor.lafs;

import com.veltera.plugins.editor.VelteraEditorPlugin;
import com.veltera.plugins.editor.util.IsXmlDecoder;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UIManager.LookAndFeelInfo;
import javax.swing.UnsupportedLookAndFeelException;

import org.eclipse.compare.IPropertyChangeNotifier;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

public class LookAndFeelManager implements IPropertyChangeNotifier {
	public static final String CURRENT_LOOK_AND_FEEL_PROPERTY = "CURRENT_LOOK_AND_FEEL";

	/**
	 * Null until the first getInstance call, which creates it and loads it.
	 */
	private static LookAndFeelManager instance;

	/**
	 * All known descriptors, standard and user-defined; a descriptor equal to one already in the
	 * set is not added again.
	 */
	private Set<LookAndFeelDescriptor> lafs = new HashSet<LookAndFeelDescriptor>();
	/**
	 * One loader per library path, so every look taken from the same jar shares a class loader.
	 */
	private Map<String,URLClassLoader> loaderTable = 
			new HashMap<String,URLClassLoader>();
	/**
	 * Stays null when nothing usable was saved and no installed look matches the system
	 * look-and-feel class.
	 */
	private LookAndFeelDescriptor currentLookAndFeel;
	private ArrayList<IPropertyChangeListener> propertyChangeListeners = 
			new ArrayList<IPropertyChangeListener>();
	
	private LookAndFeelManager() {
	}
	public static final LookAndFeelManager getInstance() {
		if(instance==null) {
			instance=new LookAndFeelManager();
			instance.load();
			if(instance.currentLookAndFeel != null) {
				LookAndFeel laf = UIManager.getLookAndFeel();
				LookAndFeelDescriptor lafDescr = instance.currentLookAndFeel;
				// Compares by class name, so no switch happens when Swing already uses the current
				// look.
				if(laf == null || 
				   !laf.getClass().getName().equals(lafDescr.getClassName())) {
					// Standard looks load through the default class loader; others load through
					// the loader for their library path.
					if(lafDescr.isStandardLookAndFeel()) {
						LookAndFeelManager.changeLookAndFeel(null,
								lafDescr.getClassName());
					} else {
						LookAndFeelManager.changeLookAndFeel(
								instance.getLoader(lafDescr.getLibraryName()),
								lafDescr.getClassName());
					}
				}
			}
		}
		return instance;
	}
	/**
	 * On Windows the change runs on the event thread and this call waits for it, returning whether
	 * setLookAndFeel succeeded (false after an interrupt). On other systems the change is only
	 * queued and true is returned before its outcome is known.
	 */
	public static boolean changeLookAndFeel(final URLClassLoader loader, 
			final String lafClassName) {
		final boolean[] c = new boolean[1];
		
		Runnable r = new Runnable() {
			public void run() {
				LookAndFeel oldlaf=UIManager.getLookAndFeel();
				// The context class loader is switched to the library loader, so UIManager can
				// find the look's class, and is put back in the finally block.
				ClassLoader clThread = Thread.currentThread().getContextClassLoader();
				try {
					if (loader != null) {
						Thread.currentThread().setContextClassLoader(loader);
					}
					UIManager.setLookAndFeel(lafClassName);
					c[0] = true;
				} catch (Exception e) {
					try {
						// After a failed switch the previous look is reinstated; any error from
						// that is ignored.
						UIManager.setLookAndFeel(oldlaf);
					} catch (Exception ex) {
					}
					c[0] = false;
					return;
				} finally {
					Thread.currentThread().setContextClassLoader(clThread);
				}
			}
		};
		if(Platform.getOS().equals(Platform.OS_WIN32)) {
			try {
				SwingUtilities.invokeAndWait(r);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
			return c[0];
		}
		SwingUtilities.invokeLater(r);
		return true;
	}
	public void addLookAndFeel(LookAndFeelDescriptor lafDescriptor) {
		lafs.add(lafDescriptor);
	}
	public void removeLookAndFeel(LookAndFeelDescriptor lafDescriptor) {
		lafs.remove(lafDescriptor);
	}
	public boolean exists(LookAndFeelDescriptor lafDescriptor) {
		return lafs.contains(lafDescriptor);
	}
	/**
	 * Rejects unsupported and native looks at once. Otherwise it installs the look, builds a
	 * JFrame, and accepts only when nothing reached System.err meanwhile. The previous look and
	 * error stream are restored in every case.
	 */
	public static boolean testLAF(final LookAndFeel lafToTest) {
		if(!lafToTest.isSupportedLookAndFeel()) {
			return false;
		}
		if(lafToTest.isNativeLookAndFeel()) {
			return false;
		}
		final LookAndFeel oldlaf = UIManager.getLookAndFeel();
		final PrintStream oldErr = System.err;
		// any output on stderr while creating a frame means the look and feel is not usable
		final StringWriter buffer = new StringWriter();
		// Each byte written to the error stream is appended to buffer as one character, so any
		// output makes its length nonzero.
		System.setErr(new PrintStream(new OutputStream() {
			public void write(int b) throws IOException {
				buffer.write(b);
			}
		}));
		try {
			if(setLookAndFeel(lafToTest)) {
		      JFrame frame = new JFrame();
		      if(buffer.toString().length() == 0) {
					return true;
		      }
			}
		} catch (Throwable e) {
		} finally {
			setLookAndFeel(oldlaf);
			System.setErr(oldErr);
		}
		return false;
	}
	/**
	 * Uses the same thread rule as changeLookAndFeel. On Windows it returns false when the look is
	 * unsupported or the wait fails; elsewhere it returns true at once.
	 */
	private static boolean setLookAndFeel(final LookAndFeel lafToTest) {
		final boolean[] c = new boolean[1];
		Runnable r = new Runnable() {
			public void run() {
				try {
					UIManager.setLookAndFeel(lafToTest);
					c[0] = true;
				} catch (UnsupportedLookAndFeelException e) {
				}
			}
		};
		if(Platform.getOS().equals(Platform.OS_WIN32)) {
			try {
				SwingUtilities.invokeAndWait(r);
				return c[0];
			} catch (InterruptedException e) {
				return false;
			} catch (InvocationTargetException e) {
				return false;
			}
		}
		SwingUtilities.invokeLater(r);
		return true;
	}
	/**
	 * Any failure while reading the file is ignored, leaving whatever was read so far. A saved
	 * current look is kept only if it is standard or its class loads and passes testLAF.
	 */
	public void load() {
		File f = getLafFile();
		if(f != null && f.exists()) {
			IsXmlDecoder decoder=null;
			try {
				decoder = new IsXmlDecoder(
						new FileInputStream(f));
				// The read order (current descriptor, then the array) must match the write order
				// in save.
				LookAndFeelDescriptor currentLAF = (LookAndFeelDescriptor) decoder.readObject();
				if(currentLAF != null) {
					if(currentLAF.isStandardLookAndFeel() || intGetLAF(currentLAF) != null)
						currentLookAndFeel = currentLAF;
				}
				LookAndFeelDescriptor[] lafsDescriptors=(LookAndFeelDescriptor[])decoder.readObject();
				if(lafsDescriptors!=null) {
					for(LookAndFeelDescriptor descr : lafsDescriptors) {
						lafs.add(descr);
					}
				}
			} catch (Exception e) {
			} finally {
				if(decoder!=null)
					decoder.close();
			}
		}
		// Installed standard looks are added on every load, because save never stores them.
		LookAndFeelInfo[] stdLAFS = UIManager.getInstalledLookAndFeels();
		String defaultLAFClassName = UIManager.getSystemLookAndFeelClassName();
		for(LookAndFeelInfo stdLaf : stdLAFS) {
			LookAndFeelDescriptor lafDescr = 
					new LookAndFeelDescriptor(stdLaf.getName(),
							stdLaf.getClassName(),null);
			if(!lafs.contains(lafDescr)) {
				// With no usable saved current, the installed look whose class equals the system
				// class becomes current.
				if(currentLookAndFeel == null && 
						stdLaf.getClassName().equals(defaultLAFClassName)) {
					currentLookAndFeel = lafDescr;
				}
				// the restored current one stays the instance in the set, as the page compares instances
				lafs.add(lafDescr.equals(currentLookAndFeel) ? currentLookAndFeel : lafDescr);
			}
		}
	}
	public LookAndFeelDescriptor[] getLookAndFeels() {
		return lafs.toArray(new LookAndFeelDescriptor[lafs.size()]);
	}
	/**
	 * The current descriptor is written even when null. Any exception is ignored, which can leave
	 * the file partly written.
	 */
	public void save() {
		XMLEncoder encoder=null;
		try {
			encoder = new XMLEncoder(new FileOutputStream(getLafFile()));
			encoder.writeObject(currentLookAndFeel);
			ArrayList<LookAndFeelDescriptor> userDefLookAndFeels = 
					new ArrayList<LookAndFeelDescriptor>();
			for(LookAndFeelDescriptor descr : lafs) {
				// Standard looks are left out because load rebuilds them from UIManager.
				if(!descr.isStandardLookAndFeel()) {
					userDefLookAndFeels.add(descr);
				}
			}
			encoder.writeObject(userDefLookAndFeels.toArray(new LookAndFeelDescriptor[userDefLookAndFeels.size()]));
			encoder.close();
		} catch (Exception e) {
		} finally {
			if(encoder!=null)
				encoder.close();
		}
	}
	/**
	 * Returns null when the library file is missing, the class cannot be loaded or instantiated,
	 * or testLAF rejects the instance.
	 */
	private LookAndFeel intGetLAF(LookAndFeelDescriptor lafDescriptor) {
		URLClassLoader loader = getLoader(lafDescriptor.getLibraryName());
		LookAndFeel laf = null;
		if(loader != null) {
		    try {
				Class desiredClass=Class.forName(lafDescriptor.getClassName(), 
						true, loader);
		        laf = (LookAndFeel)desiredClass.newInstance();
		        if(!testLAF(laf)) {
		        	laf = null;
		        }
		    } catch (Exception ce) {
		    }				
		}
		return laf;
	}
    /**
     * If "a.jar" exists, its loader is created once and reused. If it does not exist, null is
     * stored; that lookup again yields null, so the file is checked again on the next call.
     */
    public URLClassLoader getLoader(String lib) {
        URLClassLoader loader = loaderTable.get(lib);
        if (loader == null) {
	        try {
		        File file = new File(lib);
		        if (file.exists()) {
		            loader = new URLClassLoader(
		                    new URL[] { file.toURI().toURL() });
		        }
		        loaderTable.put(lib, loader);
	        } catch (Exception e) {
			}
        }
        return loader;
    }
	public LookAndFeelDescriptor getCurrentLookAndFeel() {
		return currentLookAndFeel;
	}
	public void setCurrentLookAndFeel(LookAndFeelDescriptor laf) {
		currentLookAndFeel = laf;
	}
	private File getStateLocation() {
		IPath path = VelteraEditorPlugin.getDefault().getStateLocation();
		if(path != null)
			return path.toFile();
		return null;
	}
	/**
	 * Uses "lafs" under the state location and creates it if missing. Only on that creation does
	 * it return the screen painter plugin's "lafs" directory, if it is installed and has one.
	 * Later calls find the created directory and return it.
	 */
	private File getLafDirectory() {
		File stateLocation=getStateLocation();
		if(stateLocation!=null) {
			File lafDirectory=new File(stateLocation.getAbsolutePath()+
					File.separator+"lafs");
			if(!lafDirectory.exists()) {
				lafDirectory.mkdir();
				// on first creation, prefer the lafs directory shipped with the screen painter plugin
				try {
					String isedLoc = PluginUtilities.getPluginInstallLocation(
							"com.veltera.plugins.screenpainter.VelteraScreenPainter");
					if(isedLoc != null) {
				    	File f = new File(isedLoc+File.separator+"lafs");
				    	if(!f.exists()) {
				    		return lafDirectory;
				    	} else {
				    		return f;
				    	}
					} else {
						return lafDirectory;
					}
				} catch (Exception IOE) {
					return lafDirectory;
				}
			} else {
				return lafDirectory;
			}
		} else
			return null;
	}
	/**
	 * The registry file is "installed_lafs" in that directory; null when there is no state
	 * location.
	 */
	private File getLafFile() {
		File lafDirectory=getLafDirectory();
		if(lafDirectory!=null)
			return new File(lafDirectory.getAbsolutePath()+File.separator+
					"installed_lafs");
		else
			return null;
	}
	/**
	 * A listener already registered is not added a second time.
	 */
	public void addPropertyChangeListener(IPropertyChangeListener listener) {
		if (!propertyChangeListeners.contains(listener))
			propertyChangeListeners.add(listener);
	}
	public void removePropertyChangeListener(IPropertyChangeListener listener) {
		propertyChangeListeners.remove(listener);
	}
	/**
	 * Every registered listener is called in registration order with the old and new descriptors.
	 */
	public void firePropertyChange(LookAndFeelDescriptor lafDescriptorFrom, 
			LookAndFeelDescriptor lafDescriptorTo) {
		PropertyChangeEvent pce = new PropertyChangeEvent(this, 
				CURRENT_LOOK_AND_FEEL_PROPERTY, lafDescriptorFrom, 
				lafDescriptorTo);
		
		for(IPropertyChangeListener listener : propertyChangeListeners) {
			listener.propertyChange(pce);
		}
	}
}
