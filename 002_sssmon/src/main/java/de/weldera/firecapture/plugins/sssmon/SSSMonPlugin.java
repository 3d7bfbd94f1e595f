/*
 * Lets a seeing monitor on a serial port control FireCapture recording. activated() starts a
 * SerialReader worker that fills the shared SSSMonMeasureStore; each store notification makes the
 * SSSMRecStateHandler re-check its state and feeds the chart if it is open. capture() reports
 * whether the handler is RUNNING, and while it is, every frame adds to the best and average seeing
 * and may write a line to a per-recording log. singleRecordingStarted and singleRecordingStopped
 * open and close that per-recording data, which appendToLogfile then writes out. connect,
 * disconnect and isConnected go to the worker, so activated() must have run first.
 */
package de.weldera.firecapture.plugins.sssmon;

import de.wonderplanets.firecapture.plugin.CamInfo;
import de.wonderplanets.firecapture.plugin.IFilter;
import de.wonderplanets.firecapture.plugin.IFilterListener;

import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JOptionPane;

import org.jfree.ui.RefineryUtilities;

/**
 * The filter changes no pixels and only counts frames; recording is switched by the state handler
 * through capture().
 */
public class SSSMonPlugin extends RecStateFilter implements IFilter { 

	// members
	private IFilterListener listener;
	
	/**
	 * Loaded from the settings file in the constructor, or filled with defaults when none can be
	 * read.
	 */
	private SSSMSettings settings;
	private SSSMonMeasureStore currMeasure;
	/**
	 * Created in startFetcher; null until activated() has run.
	 */
	private SerialReader fetcher;
	
	private SSSMRecStateHandler stateHdlr;
	
	// data for logging
	private double bestSeeing;
	/**
	 * Set only in singleRecordingStopped, from the sum and count below.
	 */
	private double averageSeeing;
	private double averageSeeingSum;
	/**
	 * Open only while a recording with frame logging runs; null otherwise.
	 */
	private BufferedWriter logWriter;
	private long frameCounter;

	private SSSMChart seeingChart = null;
	
	private SSSMSetupFrame setupDialog = null;
	
	// constants
	static final String versionStr = "v0.92beta";	
	/**
	 * Appended to getRootDir() with a backslash as the separator.
	 */
	public static final String FILENAME_SETTINGS = "\\SSSMonPlugin.ser";
	public static final String PLUGIN_NAMESTR = "SSSMonPlugin";
	
	/**
	 * Constructor
	 */
	public SSSMonPlugin() {

		DebugUtils.setPluginName(PLUGIN_NAMESTR);
		DebugUtils.setDebugEnabled(false);		
		
		System.out.println("Dir: "+this.getRootDir());
		
		// A null result means no usable file, so the defaults from initSettings apply.
		settings = (SSSMSettings) SSSMSettings.readFromFile(getRootDir()+FILENAME_SETTINGS);
		if (settings == null) {
			settings = new SSSMSettings();
			initSettings(settings);
		}
		
		// The start value is high so that the first counted frame with a lower seeing replaces it.
		bestSeeing = 99;
		
		currMeasure = new SSSMonMeasureStore();
		currMeasure.setUseLongSeeing(settings.useLongSeeing());

		// This observer uses stateHdlr, which is assigned only below. That works because
		// notifications come from the worker, which starts only in activated().
		currMeasure.addObserver(new Observer() {

			@Override
			public void update(Observable o, Object arg) {
				DebugUtils.logStr("**** update measure");
				stateHdlr.checkState();
				if ((seeingChart != null) && seeingChart.isVisible()) {
					seeingChart.addSeeingVal(currMeasure.getUsedSeeingVal());
					seeingChart.addInputVal(currMeasure.getLatestInputVal());
				}
			}
			
		});
		
		stateHdlr = new SSSMRecStateHandler(this, settings, currMeasure);

		// Keeps the button label in step with the state: Setup while STOPPED, Stop in any other
		// state.
		stateHdlr.addObserver(new Observer() {

			@Override
			public void update(Observable o, Object arg) {
				if (setupButton != null) {
					if (stateHdlr.getState() == RecStateHandler.RecState.STOPPED)
						setupButton.setText(Messages.getString("SSSMonPlugin.BTN_SETUP"));
					else
						setupButton.setText(Messages.getString("SSSMonPlugin.BTN_STOP"));
				}
			}
			
		});
		
	}
	
		
	@Override
	public String getName() {
		return PLUGIN_NAMESTR;
	}

	@Override
	public String getDescription() {
		return "SSSMonPlugin "+versionStr;
	}

	@Override
	public String getMaxValueLabel() {
		return Messages.getString("SSSMonPlugin.LBL_STATE");
	}

	@Override
	public String getCurrentValueLabel() {
		return Messages.getString("SSSMonPlugin.LBL_CURR_VALUE");
	}
	
	@Override
	public String getStringUsage(int value) {
		return "";
	}

	@Override
	public boolean useValueFields() {
		return true;
	}

	@Override
	public String getMaxValue() {
		// Outside STOPPED the run count is added, e.g. with run 2 and max runs 3 the text ends in
		// run 2 of 3.
		String dispStr = stateHdlr.getState().toString();
		if (stateHdlr.getState() != RecStateHandler.RecState.STOPPED)
			dispStr += Messages.getString("SSSMonPlugin.LBL_RUN") +
					Integer.toString(stateHdlr.getRunCount()) + Messages.getString("SSSMonPlugin.LBL_OF") +
					Integer.toString(settings.getParMaxRuns());
		
		return dispStr;
	}
	
	@Override
	public String getCurrentValue() {
		
		// Losing the link or having no valid value yet stops a running session at once, so
		// recording never goes on without seeing data.
		if (!isConnected() || (currMeasure == null) || !currMeasure.isValid()) {

			if (stateHdlr.getState() != RecStateHandler.RecState.STOPPED)
				stateHdlr.abort();
			
			return Messages.getString("SSSMonPlugin.STATE_NOT_CONNECTED");
		}
		
		return String.format(Messages.getString("SSSMonPlugin.OUT_F_VALUES"), currMeasure.getUsedSeeingVal(), currMeasure.getLatestInputVal());
	}
	

	@Override
	public void sliderValueChanged(int i) {
		DebugUtils.logStr("********************sliderValueChanged");
	}
	
	@Override
	public int getInitialSliderValue() {
		DebugUtils.logStr("********************getInitialSliderValue");
		// Not shown to the user, because useSlider() returns false.
		return 50;
	}
		
	@Override
	public void imageSizeChanged() {
	}
		
	@Override
	public void filterChanged(String oldID, String newID) {
	}

	@Override
	public void release() {
		DebugUtils.logStr("********************release!");
		
		// stop serial reading
		if (fetcher != null) {
			if (fetcher.isConnected())
				fetcher.disconnect();
			// cancel(false) does not interrupt the worker; its loop ends the next time it checks
			// isCancelled().
			fetcher.cancel(false);
		}
	}
	
	@Override
	public boolean capture() {
		DebugUtils.logStr("Capture");
		// The host records only while this returns true, that is, only in RUNNING.
		if (stateHdlr.getState() == RecStateHandler.RecState.RUNNING) {
			return true;
		}
		return false;
	}

	@Override
	public void computeMono(byte[] src, Rectangle rect, CamInfo camInfo) {
		// Frames are reported done unchanged; statistics count them only while RUNNING.
		processFrameCount();
		listener.filterDone(this);
	}

	
	@Override
	public void computeColor(int[] src, Rectangle rect, CamInfo camInfo) {
		processFrameCount();
		listener.filterDone(this);
	}

	@Override
	public void captureStoped() {
		stateHdlr.stopEvent();
	}

	@Override
	public void captureStarted() {
		// Without a serial link a capture start is not passed on, so the handler stays as it is.
		if (isConnected())
			stateHdlr.startEvent();
	}

	@Override
	public boolean isNullFilter() {
		return false;
	}

	@Override
	public boolean processEarly() {
		return false;
	}

	@Override
	public boolean supportsColor() {
		return true;
	}

	@Override
	public boolean supportsMono() {
		return true;
	}
		
	@Override
	public void registerFilterListener(final IFilterListener listener) {
		this.listener = listener;
	}

		
	@Override
	public JButton getButton() {
		setupButton = new JButton(Messages.getString("SSSMonPlugin.BTN_SETUP"));

		setupButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent evt) {

				if (stateHdlr.getState() == RecStateHandler.RecState.STOPPED) {
					// The same button opens setup while STOPPED and aborts a session in any other
					// state.
					setupDialog = new SSSMSetupFrame(settings, SSSMonPlugin.this, setupButton.getParent().getBackground());
					setupDialog.setVisible(true);				
				} else {
					stateHdlr.abort();
				}
			}
		});
		
		return setupButton;
	}

	@Override
	public String getInterfaceVersion() {
		return "1.1";
	}

	
	@Override
	public String getFilenameAppendix() {
		// For example a start threshold of 2.2 gives "__SSSM_2.2" in the file name.
		return "__SSSM_" + Double.toString(settings.getParStartThreshold());		
	}

	@Override
	public IFilterListener getListener() {
		return listener;
	}
	
	@Override
	public void recSessionStopped() {
		// empty - we implement more specific methods
	}
	
	@Override
	public void recSessionStarted() {
		// empty - we implement more specific methods
	}
	
	
	// starts the fetcher thread (in background), unless one is still running
	private void startFetcher() {
		
		// A SwingWorker can run only once, so a new one is made when none exists or the last one
		// has finished.
		if (fetcher == null || fetcher.isDone()) {
			fetcher = new SerialReader(currMeasure);
			fetcher.execute();
		}
	}

	@Override
	protected void initSettings(RecSessionSettings recSettings) {
		recSettings.setParMaxRuns(3);
    	// Times are in milliseconds: 45 000 is 45 s, and 3 * 60 * 1000 is 3 minutes after a run.
    	recSettings.setParMaxTimeRec(45 * 1000);
    	recSettings.setParMinTimeStartThreshold(10 * 1000);
    	recSettings.setParPauseThreshold(3.0);
    	recSettings.setParStartThreshold(2.2);
    	recSettings.setParTimePostRun(3 * 60 * 1000);	
    	((SSSMSettings)recSettings).setParComPort("");
    	((SSSMSettings)recSettings).setParAudioSignal(false);
    	((SSSMSettings)recSettings).setParFrameLog(false);
	}

	@Override
	public boolean useSlider() {
		return false;
	}
	
	@Override
	public void appendToLogfile(Properties props) {
		DebugUtils.logStr("********************appendToLogfile!");
		// Values from the recording that singleRecordingStopped last closed, with two decimals.
		props.setProperty(Messages.getString("SSSMonPlugin.LOG_AVG_SEEING"), String.format("%.2f", averageSeeing));
		props.setProperty(Messages.getString("SSSMonPlugin.LOG_BEST_SEEING"), String.format("%.2f", bestSeeing));
		props.setProperty(Messages.getString("SSSMonPlugin.LOG_SEEING_THRESHOLD"), String.format("%.2f", settings.getParStartThreshold()));
	}
	
	@Override
	public void activated() {
		DebugUtils.logStr("********************activated!");		
		startFetcher();
	}

	public boolean connect(String portName) {
		return fetcher.connect(portName);
	}
	
	public void disconnect() {
		fetcher.disconnect();
	}
	
	public boolean isConnected() {
		return fetcher.isConnected();
	}
	
	private void processFrameCount() {
		if (stateHdlr.getState() == RecStateHandler.RecState.RUNNING) {
			// The smaller value counts as better seeing, so the best value is the minimum.
			if (bestSeeing > currMeasure.getUsedSeeingVal())
				bestSeeing = currMeasure.getUsedSeeingVal();
			averageSeeingSum += currMeasure.getUsedSeeingVal();
			frameCounter++;
			// the log file may have failed to open
			if (settings.getParFrameLog() && logWriter != null) {
				try {
					DebugUtils.logStr("Write");
					// For frame 12 with seeing 1.8 and input 0.5 the line is "12;1.80;0.50" with
					// CRLF. The decimal mark follows the default locale.
					logWriter.write(Long.toString(frameCounter) + ';' + String.format("%.2f;%.2f\r\n", currMeasure.getUsedSeeingVal(), currMeasure.getLatestInputVal()));
				} catch (IOException e) {
					JOptionPane.showMessageDialog(null, Messages.getString("SSSMonPlugin.ERRMSG_WRITING_LOG"), Messages.getString("SSSMonPlugin.DLGTITLE_ERROR"), JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}
	
	@Override
	public void singleRecordingStopped() {
		if (logWriter != null) {
			try {
				// Set to null after closing, so processFrameCount stops writing until the next
				// recording opens a new file.
				logWriter.close();
				logWriter = null;
			} catch (IOException e) {
				JOptionPane.showMessageDialog(null, Messages.getString("SSSMonPlugin.ERRMSG_WRITING_LOG"), Messages.getString("SSSMonPlugin.DLGTITLE_ERROR"), JOptionPane.ERROR_MESSAGE);
			}
		}
		// Mean over the frames counted while RUNNING, e.g. a sum of 9.0 over 4 frames gives 2.25.
		// Without a counted frame it takes the start value 99 that bestSeeing still holds.
		averageSeeing = (frameCounter > 0) ? averageSeeingSum / frameCounter : bestSeeing;
	}
	
	@Override
	public void singleRecordingStarted() {
		// Statistics restart for each recording, so best and average cover one recording only.
		bestSeeing = 99;
		frameCounter = 0;
		averageSeeingSum = 0;
		if (settings.getParFrameLog()) {
			// The second-precision time stamp gives each recording its own log file.
			String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
			String fName = this.getRootDir() + "\\SSSMonLog_" + timeStamp + ".log";
			File logFile = new File(fName);
			
			DebugUtils.logStr(fName);

			try {
				logWriter = new BufferedWriter(new FileWriter(logFile));
				// The header matches the three fields written per frame.
				logWriter.write("Frame;Seeing;Input\r\n");
			} catch (IOException e) {
				JOptionPane.showMessageDialog(null, Messages.getString("SSSMonPlugin.ERR_OPEN_LOG") + fName, Messages.getString("SSSMonPlugin.ERR_LOGERR"), JOptionPane.ERROR_MESSAGE);
			}
		}
		if (settings.getParAudioSignal()) {
			Toolkit.getDefaultToolkit().beep();
		}
	}
	
	public void openChart() {
		// The chart is built once and then shown again when asked for; closing it keeps the
		// object, and the store observer feeds it only while it is visible.
		if (seeingChart == null) {
			seeingChart = new SSSMChart(Messages.getString("SSSMonPlugin.DLG_TITLE_CHART"));
			seeingChart.setStartThreshold(settings.getParStartThreshold());
			seeingChart.setPauseThreshold(settings.getParPauseThreshold());
			seeingChart.pack();
			RefineryUtilities.centerFrameOnScreen(seeingChart);			
		}
		seeingChart.setVisible(true);
	}
	
	public void settingsChanged() {
		// Brings the store's choice between long and normal seeing and the chart's threshold lines
		// up to date after the settings change.
		currMeasure.setUseLongSeeing(settings.useLongSeeing());
		if (seeingChart != null) {
			seeingChart.setStartThreshold(settings.getParStartThreshold());
			seeingChart.setPauseThreshold(settings.getParPauseThreshold());
		}
	}
}
