package stubs;

import de.wonderplanets.firecapture.plugin.CamInfo;
import de.wonderplanets.firecapture.plugin.IFilter;
import de.wonderplanets.firecapture.plugin.IFilterListener;

import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.TreeSet;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Stand-in for the capture host program, which is not part of this project: a short example of
 * the host's part. It loads the plug-in named on the command line, shows its button beside a
 * slider and its two value fields, hands it a blank frame on a steady tick, records while told to
 * and writes a capture log file when a recording stops.
 */
public class PluginHost implements IFilterListener {

	private final IFilter plugin;
	private final byte[] frame = new byte[320 * 240];
	private final Rectangle frameSize = new Rectangle(320, 240);
	private final CamInfo camInfo = new CamInfo();
	private boolean recording;
	private long framesWritten;

	public PluginHost(IFilter plugin) {
		this.plugin = plugin;
		plugin.registerFilterListener(this);
		plugin.activated();
	}

	public boolean isRecording() {
		return recording;
	}

	public long getFramesWritten() {
		return framesWritten;
	}

	@Override
	public void filterDone(IFilter filter) {
	}

	@Override
	public void startCapture() {
		System.out.println("startCapture");
		recording = true;
		framesWritten = 0;
		plugin.captureStarted();
	}

	@Override
	public void stopCapture() {
		System.out.println("stopCapture");
		if (recording) {
			recording = false;
			// the log is written once the plug-in has finished with the stop it caused
			long frames = framesWritten;
			SwingUtilities.invokeLater(() -> writeLog(frames));
		}
		plugin.captureStoped();
	}

	/**
	 * One frame of the camera: the plug-in processes it, and while recording it is written when
	 * the plug-in says so.
	 */
	public void frame() {
		plugin.computeMono(frame, frameSize, camInfo);
		if (recording && plugin.capture()) {
			framesWritten++;
		}
	}

	private void writeLog(long frames) {
		Properties props = new Properties();
		plugin.appendToLogfile(props);
		File log = new File(new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date()) + plugin.getFilenameAppendix() + ".txt");
		try (PrintWriter out = new PrintWriter(log)) {
			for (String name : new TreeSet<>(props.stringPropertyNames())) {
				out.println(name + "=" + props.getProperty(name));
			}
		} catch (IOException exc) {
			System.out.println("log file not written: " + exc);
			return;
		}
		System.out.println("log file written: " + log + " (" + frames + " frames)");
	}

	public void show() {
		JFrame window = new JFrame(plugin.getDescription());
		JPanel pluginPanel = new JPanel();
		pluginPanel.add(plugin.getButton());
		pluginPanel.add(new JSlider());
		JLabel maxValue = new JLabel();
		JLabel currentValue = new JLabel();
		JButton captureButton = new JButton("Start capture");
		captureButton.addActionListener(event -> {
			if (recording) {
				stopCapture();
			} else {
				startCapture();
			}
		});
		new Timer(1000, event -> {
			maxValue.setText(plugin.getMaxValueLabel() + ": " + plugin.getMaxValue());
			currentValue.setText(plugin.getCurrentValueLabel() + ": " + plugin.getCurrentValue());
			captureButton.setText(recording ? "Stop capture" : "Start capture");
		}).start();
		new Timer(100, event -> frame()).start();

		window.setLayout(new GridLayout(0, 1));
		window.add(pluginPanel);
		window.add(maxValue);
		window.add(currentValue);
		window.add(captureButton);
		window.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent event) {
				plugin.release();
			}
		});
		window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		window.setSize(520, 220);
		window.setVisible(true);
	}

	public static void main(String[] args) throws Exception {
		IFilter plugin = (IFilter) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		SwingUtilities.invokeAndWait(() -> new PluginHost(plugin).show());
	}
}
