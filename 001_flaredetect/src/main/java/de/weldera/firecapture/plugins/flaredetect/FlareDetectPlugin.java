/*
 * Connects the flux fetcher, the recording state machine and the host's filter callbacks. The
 * constructor loads or defaults the settings, then wires two observers: a fetch notification on
 * the measure store runs the state handler's checkState, and a state change relabels the setup
 * button. activated starts the DataFetch worker, so notifications begin only after that. While
 * recording, capture tracks the highest flux for the log, and the status text aborts a recording
 * whenever no valid data is present.
 */
package de.weldera.firecapture.plugins.flaredetect;

import de.wonderplanets.firecapture.plugin.CamInfo;
import de.wonderplanets.firecapture.plugin.IFilter;
import de.wonderplanets.firecapture.plugin.IFilterListener;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;

import javax.swing.JButton;

public class FlareDetectPlugin extends RecStateFilter implements IFilter
{	
	public final static String FILENAME_SETTINGS ="\\FlareDetectPlugin.ser";
	public final static String PLUGIN_NAMESTR="FlareDetectPlugin";
	
	final static String versionStr="v0.90beta";
	private IFilterListener listener;
	
	private RecSessionSettings settings;
	private MeasureStore currMeasure;
	private DataFetch fetcher;
	private FlareRecStateHandler stateHdlr;
	
	private FluxMeasure highestFlux;
	
	/**
	 * Constructor
	 */
	public FlareDetectPlugin()
	{
		DebugUtils.setPluginName(PLUGIN_NAMESTR);
		DebugUtils.setDebugEnabled(false);
		// readFromFile returns null on any read or deserialization failure, which leads to the
		// default values below.
		settings = RecSessionSettings.readFromFile(getRootDir()+FILENAME_SETTINGS);
		if(settings==null)
		{
			settings = new RecSessionSettings();
			initSettings(settings);
		}
		highestFlux = new FluxMeasure();	
		currMeasure = new MeasureStore();
		// Notifications arrive on the event thread from DataFetch.process after each fetch
		// attempt, so the recording state is re-checked once per poll.
		currMeasure.addObserver(new Observer()
		{
			public void update(Observable obj, Object arg)
			{
				DebugUtils.logStr("**** update measure");
				// stateHdlr is assigned just below; it is set before any notification can come,
				// because the fetcher starts only in activated.
				stateHdlr.checkState();
			}
		});
		stateHdlr = new FlareRecStateHandler(this, settings, currMeasure);
		stateHdlr.addObserver(new Observer()
		{
			public void update(Observable obj, Object arg)
			{
				// setupButton stays null until the host calls getButton, so state changes before
				// then update nothing.
				if(setupButton!=null)
		        {
		        	if(stateHdlr.getState() == RecStateHandler.RecState.STOPPED)
		        	{		        		
		        		setupButton.setText("Setup");
		        	}
		        	else
		        	{
		        		setupButton.setText("Stop");
		        	}
		        }
			}
		});
	}
	
	public String getName()
	{
		return(PLUGIN_NAMESTR);
	}
	
	public String getDescription()
	{
		return(PLUGIN_NAMESTR+" "+versionStr);
	}
	
	public String getMaxValueLabel()
	{
		return("State");
	}

	@Override
	public String getCurrentValueLabel()
	{
		return("X-ray Flux");
	}
	public String getStringUsage(int idx)
	{
		return("Start threshold: "+FluxMeasure.flux2FlareClass(settings.getParStartThreshold()));
	}
	
	/**
	 * statusfeld nutzen
	 */
	public boolean useValueFields()
	{
		return true;
	}
	
	@Override
	public String getMaxValue()
	{
		String dispStr = stateHdlr.getState().toString();
		if(stateHdlr.getState()!=RecStateHandler.RecState.STOPPED)
		{
			// Appends a run counter such as " run 2 of 10", using the handler's run count and the
			// configured maximum.
			dispStr=dispStr+" run "+Integer.toString(stateHdlr.getRunCount())+" of "+Integer.toString(settings.getParMaxRuns());
		}
		return(dispStr);
	}
	
	@Override
	public String getCurrentValue()
	{
		FluxMeasure meas = currMeasure.getLatestMeasure();
		String outVal="";
		if(meas!=null&&meas.isValid())
		{
			// For a flux of 2.3e-5 this gives "M2.30  2.3E-5", followed below by the threshold,
			// e.g. " [M1.00]".
			outVal = FluxMeasure.flux2FlareClass(meas.getValLong())+"  "+Double.toString(meas.getValLong());
			
		}
		else
		{
			// Missing or invalid data ends an active recording; this runs every time the host asks
			// for the displayed value.
			if(stateHdlr.getState()!=RecStateHandler.RecState.STOPPED)
			{
				stateHdlr.abort();
			}			
			outVal = "No data available";
		}
		outVal = outVal+" ["+FluxMeasure.flux2FlareClass(settings.getParStartThreshold())+"]";
		return(outVal);
	}
	
	public void sliderValueChanged(int value)
	{
		DebugUtils.logStr("********************sliderValueChanged");
		// A slider value of 50, the initial one, maps through intToFlux to class C5, i.e. 5e-6.
		settings.setParStartThreshold(FluxMeasure.intToFlux(value));
	}
	
	public int getInitialSliderValue()
	{
		DebugUtils.logStr("********************getInitialSliderValue");
		return(50);
	}
	
	//Filter methods=====================================================	
	public void imageSizeChanged()
	{								
	
	}
						
	public void filterChanged( String prevFilter, String filter )
	{					
							
	}
	
	public void release()
	{
		DebugUtils.logStr("********************release!");
		// cancel(false) does not interrupt the worker; its loop ends at the next isCancelled check
		// after the current sleep.
		fetcher.cancel(false);
	}
	

	public boolean supportsMono() 
	{		
		return(true);
	}
	public boolean supportsColor() 
	{		
		return(true);
	}
	public boolean capture()
	{
		// The peak is only updated while recording and from valid data; recStarted resets it at
		// the start of each recording.
		if(stateHdlr.getState() == RecStateHandler.RecState.RUNNING)
		{			
			if(currMeasure.getLatestMeasure().isValid())
			{
				if(highestFlux.getValLong()<currMeasure.getLatestMeasure().getValLong())
				{
					highestFlux.setValLong(currMeasure.getLatestMeasure().getValLong());
				}
			}
		}
		if(stateHdlr.getState() == RecStateHandler.RecState.RUNNING)
		{
			return true;
		}
		return false;
	}
		
	//Image processing methods============================================	
	public void computeMono( byte[] pixel, Rectangle imageSize, CamInfo camInfo)
	{												
		// No pixel processing happens; the frame is handed back to the host at once.
		listener.filterDone( this );							
	}
	public void computeColor( int[] rgb_pixel, Rectangle imageSize, CamInfo camInfo)
	{
		listener.filterDone( this );								
	}
	@Override
	public void captureStoped()
	{
		stateHdlr.stopEvent();
	}
	@Override
	public void captureStarted()
	{
		stateHdlr.startEvent();
	}
	
	@Override
	public boolean isNullFilter()
	{
		return false;
	}
	@Override
	public boolean processEarly()
	{
		return false;
	}
	 
	public void registerFilterListener( IFilterListener listener )
	{
		this.listener = listener;
	}
	
	public JButton getButton()
	{
		//Button erzeugen
		setupButton = new JButton("Setup");
		setupButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent evt)
			{			
				// The same button opens the settings dialog while stopped and aborts the recording
				// otherwise, matching the label set by the state observer.
				if(stateHdlr.getState() == RecStateHandler.RecState.STOPPED)
				{
					SettingsDialog dlg = new SettingsDialog( settings, FlareDetectPlugin.this );
					dlg.setVisible(true);
				}
				else
				{
					stateHdlr.abort();
				}
			}
		});
		return(setupButton);
	}
	public boolean useSlider()
	{
		return(false);
	}
	
	public String getInterfaceVersion() 
	{		
		return("1.1");
	}
	
	public String getFilenameAppendix()
	{
		// With the default threshold the appendix is "_FD_M1.00".
		return("_FD_"+FluxMeasure.flux2FlareClass(settings.getParStartThreshold()));
	}
	
	public void appendToLogfile(Properties props)
	{
		DebugUtils.logStr("********************appendToLogfile!");
		// The peak is written as a flare class string, e.g. "X1.20", not as the raw flux.
		props.setProperty("FlareDetect max flux", FluxMeasure.flux2FlareClass(highestFlux.getValLong()));
		props.setProperty("FlareDetect threshold", FluxMeasure.flux2FlareClass(settings.getParStartThreshold()));
		
	}
	
	//Plugin lifecycle-------------------------------------------------------------------------------------------------
	@Override
	public void activated()
	{
		DebugUtils.logStr("********************activated!");
		RecSessionSettings initsettings = RecSessionSettings.readFromFile(getRootDir()+FILENAME_SETTINGS);
		if(initsettings!=null)
		{
			// Only the start threshold is taken from the file; all other settings in memory stay
			// unchanged.
			settings.setParStartThreshold(initsettings.getParStartThreshold());
		}
		// Calling activated again does not start a second worker while the first is still running.
		startFetcher();
	}
	
	@Override
	protected void initSettings(RecSessionSettings settings)
	{
        // Defaults: 10 runs, record limit 45000, post-run time 180000, no pause threshold, and a
        // start threshold of class M1.0, which is 1e-5.
        settings.setParMaxRuns(10);
        settings.setParMaxTimeRec(45*1000);
        settings.setParMinTimeStartThreshold(0);
        settings.setParPauseThreshold(0.0);
        settings.setParStartThreshold(FluxMeasure.flareClass2Flux('M', 1.0));
        settings.setParTimePostRun(3*60*1000);
	}

	@Override
	public IFilterListener getListener()
	{
		return listener;
	}

	@Override
	public void recStopped()
	{
		
	}

	@Override
	public void recStarted()
	{
		// 1e-8 is the lowest value of the A scale, so the first valid reading above it becomes the
		// new peak.
		highestFlux.setValLong(0.00000001);
		
	}
	
	private void startFetcher()
	{
		// A SwingWorker can execute only once, so a finished worker is replaced by a new one
		// instead of being restarted.
		if(fetcher==null||fetcher.isDone())
		{
			fetcher = new DataFetch(currMeasure);
			fetcher.execute();		
		}	
	}
		
}
