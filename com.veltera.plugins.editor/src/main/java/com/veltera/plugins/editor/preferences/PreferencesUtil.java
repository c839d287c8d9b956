/*
 * Holds one shared set of six folder values and notifies registered listeners when they change.
 * Each setter compares the new value with the current one through PluginUtilities.equals and does
 * nothing when they are equal; otherwise it stores the value and, when fire is true, records a
 * PropertyChangeEvent under the matching new-project preference key and hands it to every
 * listener. reset clears all six values without firing and empties the recorded events.
 */
package com.veltera.plugins.editor.preferences;

import com.veltera.plugins.editor.util.PluginUtilities;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.compare.IPropertyChangeNotifier;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

public class PreferencesUtil implements IPropertyChangeNotifier {
    /**
     * Created eagerly when the class loads and returned by getInstance.
     */
    private static final PreferencesUtil instance=new PreferencesUtil();


	private String screenProgramCopyFolder;
	private String fdslCopyFolder;
	private String copyFolder;
	private String errorFolder;
	private String listFolder;
	private String outputFolder;
	
  /**
   * Grows with every fired event until reset clears it; getEventList returns this same list, so
   * callers see later additions and can clear it themselves.
   */
  private List<PropertyChangeEvent> eventList=new ArrayList<PropertyChangeEvent>();
  /**
   * A listener added twice is called twice per event, and one remove call drops only one
   * occurrence.
   */
  private List<IPropertyChangeListener> propertyChangeListeners=new ArrayList<IPropertyChangeListener>();

    /**
     * Recupera l'istanza di PreferenceUtil.
     */
    public static PreferencesUtil getInstance() {
        return(instance);
    }

	public List<PropertyChangeEvent> getEventList() {
		return eventList;
	}

	/**
	 * @return the screenProgramCopyFolder
	 */
	public String getScreenProgramCopyFolder() {
		return screenProgramCopyFolder;
	}

	/**
	 * @param screenProgramCopyFolder the screenProgramCopyFolder to set
	 */
	public void setScreenProgramCopyFolder(String screenProgramCopyFolder, boolean fire) {
        // The previous value is captured before assignment so the event carries both; for example
        // changing "copy" to "cpy" with fire true records an event with key
        // "veltera.newproject.copydir", old "copy" and new "cpy", while setting "copy" again
        // changes nothing and fires nothing.
        if(!PluginUtilities.equals(this.screenProgramCopyFolder, screenProgramCopyFolder)) {
		String old=this.screenProgramCopyFolder;
		this.screenProgramCopyFolder = screenProgramCopyFolder;
		if(fire)
        firePropertyChangeEvent(new PropertyChangeEvent(this, "veltera.newproject.copydir", old, this.screenProgramCopyFolder));
        }
	}

	/**
	 * @return the fdslCopyFolder
	 */
	public String getFdslCopyFolder() {
		return fdslCopyFolder;
	}

	/**
	 * @param fdslCopyFolder the fdslCopyFolder to set
	 */
	public void setFdslCopyFolder(String fdslCopyFolder, boolean fire) {
        if(!PluginUtilities.equals(this.fdslCopyFolder, fdslCopyFolder)) {
		String old=this.fdslCopyFolder;
		this.fdslCopyFolder = fdslCopyFolder;
		if(fire)
	        firePropertyChangeEvent(new PropertyChangeEvent(this, "veltera.newproject.fdsldir", old, this.fdslCopyFolder));
        }
	}

	/**
	 * @return the copyFolder
	 */
	public String getCopyFolder() {
		return copyFolder;
	}

	/**
	 * @return the errorFolder
	 */
	public String getErrorFolder() {
		return errorFolder;
	}

	/**
	 * @return the listFolder
	 */
	public String getListFolder() {
		return listFolder;
	}

	/**
	 * @return the outputFolder
	 */
	public String getOutputFolder() {
		return outputFolder;
	}

	/**
	 * @param copyFolder the copyFolder to set
	 */
	public void setCopyFolder(String copyFolder, boolean fire) {
        if(!PluginUtilities.equals(this.copyFolder, copyFolder)) {
		String old = this.copyFolder;
		this.copyFolder = copyFolder;
		if(fire)
        firePropertyChangeEvent(new PropertyChangeEvent(this, "veltera.newproject._copydir", old, this.copyFolder));
        }
	}

	/**
	 * Each setter is called with fire false, so clearing values records no events; the list is
	 * emptied afterwards so it also drops events fired before the reset.
	 */
	public void reset() {
		setFdslCopyFolder(null, false);
		setCopyFolder(null, false);
		setScreenProgramCopyFolder(null, false);
		setListFolder(null, false);
		setOutputFolder(null, false);
		setErrorFolder(null, false);
		getEventList().clear();
	}

	/**
	 * @param errorFolder the errorFolder to set
	 */
	public void setErrorFolder(String errorFolder, boolean fire) {
        if(!PluginUtilities.equals(this.errorFolder, errorFolder)) {
		String old=this.errorFolder;
		this.errorFolder = errorFolder;
		if(fire)
			firePropertyChangeEvent(new PropertyChangeEvent(this, "veltera.newproject.errsdir", old, this.errorFolder));
        }
	}

	/**
	 * @param listFolder the listFolder to set
	 */
	public void setListFolder(String listFolder, boolean fire) {
        if(!PluginUtilities.equals(this.listFolder, listFolder)) {
		String old=this.listFolder;
		this.listFolder = listFolder;
		if(fire)
			firePropertyChangeEvent(new PropertyChangeEvent(this, "veltera.newproject.listdir", old, this.listFolder));
        }
	}

	/**
	 * @param outputFolder the outputFolder to set
	 */
	public void setOutputFolder(String outputFolder, boolean fire) {
        if(!PluginUtilities.equals(this.outputFolder, outputFolder)) {
		String old=this.outputFolder;
		this.outputFolder = outputFolder;
		if(fire)
			firePropertyChangeEvent(new PropertyChangeEvent(this, "veltera.newproject.outdir", old, this.outputFolder));
        }
	}


    /**
     * The event is recorded before listeners are called, so a listener that reads the event list
     * already finds the current event in it.
     */
    private void firePropertyChangeEvent(PropertyChangeEvent evt) {
        eventList.add(evt);
        for (IPropertyChangeListener listener : propertyChangeListeners) {
		    listener.propertyChange(evt);
		}
    }

     /* (non-Javadoc)
     * @see org.eclipse.compare.IPropertyChangeNotifier#addPropertyChangeListener(org.eclipse.jface.util.IPropertyChangeListener)
     */
    public void addPropertyChangeListener(IPropertyChangeListener listener) {
        this.propertyChangeListeners.add(listener);

    }
    /* (non-Javadoc)
     * @see org.eclipse.compare.IPropertyChangeNotifier#removePropertyChangeListener(org.eclipse.jface.util.IPropertyChangeListener)
     */
    public void removePropertyChangeListener(IPropertyChangeListener listener) {
        this.propertyChangeListeners.remove(listener);
    }

}
