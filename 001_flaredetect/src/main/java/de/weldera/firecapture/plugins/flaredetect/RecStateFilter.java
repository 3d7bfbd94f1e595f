/*
 * Abstract plugin base that adds the recording-state callbacks, settings initialisation and
 * listener access that subclasses provide, and locates the host's slider.
 */
package de.weldera.firecapture.plugins.flaredetect;

import de.wonderplanets.firecapture.plugin.AbstractPlugin;
import de.wonderplanets.firecapture.plugin.IFilterListener;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JButton;
import javax.swing.JSlider;

public abstract class RecStateFilter extends AbstractPlugin
{
	protected JButton setupButton=null;
	public abstract void recStopped();
	public abstract void recStarted();
	protected abstract void initSettings(RecSessionSettings recSettings);
	public abstract IFilterListener getListener();
	
	public JSlider getSlider()
	{
		JSlider retComp=null;
		// The search starts from the setup button's parent, so getButton must have run and the
		// button must already be placed in a container.
		Container parent = setupButton.getParent();
		for (int i = 0; i < parent.getComponentCount(); i++)
		{
			Component comp = parent.getComponent(i);
			// Classes are matched by name containing "Slider"; if several match, the last one in
			// the container is returned.
			if(comp.getClass().getName().contains("Slider"))
			{
					retComp = (JSlider) comp;
			}
		}
		return retComp;
	}
}
