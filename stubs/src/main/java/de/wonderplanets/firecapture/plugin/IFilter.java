package de.wonderplanets.firecapture.plugin;

import java.awt.Rectangle;
import java.util.Properties;

import javax.swing.JButton;

/**
 * Stand-in for the capture host's plug-in interface: only the methods the plug-ins implement for
 * the host. The real interface comes with the host program, which is not part of this project.
 */
public interface IFilter {

	String getName();

	String getDescription();

	String getMaxValueLabel();

	String getCurrentValueLabel();

	String getStringUsage(int value);

	boolean useValueFields();

	String getMaxValue();

	String getCurrentValue();

	void sliderValueChanged(int value);

	int getInitialSliderValue();

	void imageSizeChanged();

	void filterChanged(String prevFilter, String filter);

	void release();

	boolean capture();

	void computeMono(byte[] pixel, Rectangle imageSize, CamInfo camInfo);

	void computeColor(int[] rgbPixel, Rectangle imageSize, CamInfo camInfo);

	void captureStoped();

	void captureStarted();

	boolean isNullFilter();

	boolean processEarly();

	boolean supportsColor();

	boolean supportsMono();

	void registerFilterListener(IFilterListener listener);

	JButton getButton();

	String getInterfaceVersion();

	String getFilenameAppendix();

	boolean useSlider();

	void appendToLogfile(Properties props);

	void activated();
}
