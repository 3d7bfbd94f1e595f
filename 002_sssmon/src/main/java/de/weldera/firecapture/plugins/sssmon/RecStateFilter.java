package de.weldera.firecapture.plugins.sssmon;

import de.wonderplanets.firecapture.plugin.AbstractPlugin;
import de.wonderplanets.firecapture.plugin.IFilterListener;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JButton;
import javax.swing.JSlider;

/**
 * interface for state handling in derived classes
 *
 */
public abstract class RecStateFilter extends AbstractPlugin {

	/**
	 * setup button to determine the gui components related to the return object
	 */
    protected JButton setupButton = null;

    /**
     * inform object about end of recording session
     */
	public abstract void recSessionStopped();

	/**
	 * inform object about start of recording session
	 */
	public abstract void recSessionStarted();
	
	/**
	 * inform object about end of a single recording
	 */
	public abstract void singleRecordingStopped();

	/**
	 * inform object about start of a single recording
	 */
	public abstract void singleRecordingStarted();
	
	/**
	 * initialize settings object with default values
	 * 
	 * @param recSettings	the settings object to be initialized
	 */
	protected abstract void initSettings(final RecSessionSettings recSettings);
	
	/**
	 * @return	listener to control recording
	 */
	public abstract IFilterListener getListener();

	/**
	 * helper function to retrieve slider component related to the plugin from the main FC window
	 * 
	 * @return	the slider associated with the filter
	 */
	public JSlider getSlider() {
		JSlider retComp = null;
		// setupButton must be set and already added to a container before this is called.
		Container parent = setupButton.getParent();
    	for (int i = 0; i < parent.getComponentCount(); i++) {
    		Component comp = parent.getComponent(i);
    		// Components are matched by a class name containing "Slider". With several matches the
    		// last one wins, and with none the result is null.
    		if (comp.getClass().getName().contains("Slider")) {
    			retComp = (JSlider) comp;
    		}
    	}
    	return retComp;
	}
}
