/*
 * Tests SSSMonPlugin against a serial device on COM3: a shell script or socat pipeline runs as a
 * child process, creates COM3 in the working directory and writes seeing lines in a loop. Each
 * test may save settings, starts the device and the plug-in in a PluginHost, and then checks value
 * text, session states and logs, or drives the setup dialog and chart window. Settings, frame
 * logs, host logs and JPEGs are deleted before each test; afterwards the plug-in is released and
 * the device processes ended, waiting for COM3 to disappear.
 */
package de.weldera.firecapture.plugins.sssmon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static stubs.SwingTestSupport.answer;
import static stubs.SwingTestSupport.button;
import static stubs.SwingTestSupport.clickLater;
import static stubs.SwingTestSupport.find;
import static stubs.SwingTestSupport.onEdt;
import static stubs.SwingTestSupport.run;
import static stubs.SwingTestSupport.showing;
import static stubs.SwingTestSupport.statesUntil;
import static stubs.SwingTestSupport.waitFor;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.plot.IntervalMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.ui.Layer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.PluginHost;

public class SSSMonPluginTest {

	private static final String ROOT_DIR = new SSSMonPlugin().getRootDir();
	private Process device;
	private SSSMonPlugin plugin;
	private PluginHost host;

	@Before
	public void removeSavedFiles() {
		for (File file : new File(ROOT_DIR).listFiles()) {
			// Matches settings (.ser), frame logs (.log), host session logs ending in __SSSM_ and
			// .txt, and chart images (.jpg).
			if (file.getName().matches(".*(\\.ser|\\.log|__SSSM_.*\\.txt|\\.jpg)")) {
				file.delete();
			}
		}
	}

	@After
	public void stopDeviceAndPlugin() throws Exception {
		if (plugin != null) {
			// A test that disconnects leaves the plug-in unconnected; it is connected to COM3
			// again before release.
			run(() -> {
				if (!plugin.isConnected()) {
					plugin.connect("COM3");
				}
			});
			plugin.release();
		}
		// Children go first, as destroying a Process does not end processes it started; the wait
		// lets the next test create COM3 again.
		device.descendants().forEach(ProcessHandle::destroy);
		device.destroy();
		waitFor(() -> !new File("COM3").exists());
	}

	/**
	 * Starts the seeing monitor stand-in on COM3, sending the lines over and over, one every 50 ms.
	 */
	private void startDevice(String... lines) throws Exception {
		Files.write(new File("seeing.txt").toPath(), Arrays.asList(lines));
		// Arguments are the lines file, the device name and the pause between lines in seconds;
		// the relative script path needs the module folder as working directory.
		device = new ProcessBuilder("sh", "../../stubs/seeing-monitor.sh", "seeing.txt", "COM3", "0.05").inheritIO().start();
		// Waiting for COM3 keeps the plug-in from connecting before the device exists.
		waitFor(() -> new File("COM3").exists());
	}

	private void startPlugin(boolean connect) throws Exception {
		plugin = new SSSMonPlugin();
		run(() -> {
			host = new PluginHost(plugin);
			if (connect) {
				plugin.connect("COM3");
			}
		});
	}

	/**
	 * Start 2.2 and pause 3.0 are seeing thresholds; recordMs is the run length in milliseconds,
	 * with 2 runs on COM3; the flags switch the frame log and long seeing.
	 */
	private void saveSettings(int minTime, int recordMs, boolean frameLog, boolean longSeeing) {
		SSSMSettings settings = new SSSMSettings();
		settings.setParStartThreshold(2.2);
		settings.setParPauseThreshold(3.0);
		settings.setParMinTimeStartThreshold(minTime);
		settings.setParMaxTimeRec(recordMs);
		settings.setParTimePostRun(300);
		settings.setParMaxRuns(2);
		settings.setParComPort("COM3");
		settings.setParFrameLog(frameLog);
		settings.setUseLongSeeing(longSeeing);
		settings.writeToFile(ROOT_DIR + SSSMonPlugin.FILENAME_SETTINGS);
	}

	private JDialog openSetup() throws Exception {
		JButton setup = onEdt(() -> {
			JButton button = plugin.getButton();
			new JPanel().add(button);
			return button;
		});
		// clickLater on the button's parent finds the button by its text Setup.
		clickLater(setup.getParent(), "Setup");
		return showing(JDialog.class, dialog -> "SSSMon Setup".equals(dialog.getTitle()));
	}

	private static JTextField field(JDialog dialog, String name) {
		// Text fields are told apart by tool-tip text from the message bundle.
		String tip = Messages.getString("SSSMSetupFrame." + name + ".toolTipText");
		return find(dialog, JTextField.class, field -> tip.equals(field.getToolTipText()));
	}

	@Test
	public void connectsThroughSetupToAnExistingPortOnly() throws Exception {
		startDevice("A1: 1.85", "A0: 0.80");
		startPlugin(false);
		JDialog dialog = openSetup();
		JComboBox<?> ports = find(dialog, JComboBox.class, box -> box.getItemCount() == 32);
		run(() -> ports.setSelectedItem("COM5"));
		clickLater(dialog, "Connect");
		// COM5 was never created, so connecting fails with this message and the button still reads
		// Connect.
		assertEquals("The port does not exist", answer(JOptionPane.OK_OPTION));
		waitFor(() -> button(dialog, "Connect") != null);
		assertFalse(onEdt(plugin::isConnected));

		run(() -> {
			ports.setSelectedItem("COM3");
			button(dialog, "Connect").doClick();
		});
		assertTrue(plugin.isConnected());
		// The A1 line is the seeing and the A0 line the input, shown as seeing then input in
		// brackets.
		waitFor(() -> plugin.getCurrentValue().equals("1.85  (input 0.80)"));
		run(() -> button(dialog, "Disconnect").doClick());
		assertFalse(plugin.isConnected());
		assertEquals("Not connected", onEdt(plugin::getCurrentValue));
		run(() -> button(dialog, "Cancel").doClick());
	}

	@Test
	public void valueFieldFollowsSeeingAndLostConnectionAbortsSession() throws Exception {
		// Lines A1.70$ and B0.90$ are read as seeing 1.70 and input 0.90.
		startDevice("A1.70$", "B0.90$");
		startPlugin(true);
		waitFor(() -> plugin.getCurrentValue().equals("1.70  (input 0.90)"));
		run(host::startCapture);
		// Without saved settings the default stabilization time holds the session in PRE_RUN, and
		// the default is 3 runs.
		assertEquals("PRE_RUN run 0 of 3", onEdt(plugin::getMaxValue));
		// Losing the device clears the value and also stops the session and recording.
		run(plugin::disconnect);
		assertEquals("Not connected", onEdt(plugin::getCurrentValue));
		assertEquals("STOPPED", onEdt(plugin::getMaxValue));
		assertFalse(host.isRecording());
	}

	@Test
	public void valueFieldTakesLinesThatArriveInPieces() throws Exception {
		// a device that, once the plug-in is connected, sends each line in two writes 0.1 s apart
		device = new ProcessBuilder("sh", "-c", "sleep 2; while :; do printf 'A1: 1.'; sleep 0.1; printf '23\\r\\n'; done"
				+ " | socat -u STDIN PTY,raw,echo=0,link=COM3").inheritIO().start();
		waitFor(() -> new File("COM3").exists());
		startPlugin(true);
		// socat links a pseudo-terminal at COM3 to the shell output; 1.23 shows the plug-in joins
		// a line's pieces before parsing, and input reads 0.50 when no input line comes.
		waitFor(() -> plugin.getCurrentValue().equals("1.23  (input 0.50)"));
	}

	@Test
	public void sessionPausesOnBadSeeingAndLogsEveryRun() throws Exception {
		// Stabilization 300, runs of 2000 ms, frame log on, plain seeing value.
		saveSettings(300, 2000, true, false);
		// At one line per 50 ms the device sends 0.8 s of 1.50, below the start threshold, then
		// 0.3 s of 3.50, above the pause threshold, over and over, so runs pause and resume.
		List<String> lines = new ArrayList<>(Collections.nCopies(16, "A1: 1.50"));
		lines.addAll(Collections.nCopies(6, "A1: 3.50"));
		startDevice(lines.toArray(new String[0]));
		startPlugin(true);
		run(host::startCapture);
		List<String> states = statesUntil("STOPPED", host::frame, plugin::getMaxValue);
		List<String> expected = Arrays.asList("PRE_RUN run 0 of 2", "RUNNING run 1 of 2", "PAUSED run 1 of 2",
				"RUNNING run 1 of 2", "POST_RUN run 1 of 2", "RUNNING run 2 of 2", "STOPPED");
		// The expected states are matched as a subsequence, since the repeating pattern can add
		// more PAUSED and RUNNING entries.
		int next = 0;
		for (String state : states) {
			if (next < expected.size() && state.equals(expected.get(next))) {
				next++;
			}
		}
		assertEquals("states in order: " + states, expected.size(), next);
		assertFalse(host.isRecording());
		assertEquals("__SSSM_2.2", plugin.getFilenameAppendix());

		File[] frameLogs = new File(ROOT_DIR).listFiles((dir, name) -> name.endsWith(".log"));
		// One frame log per run, each opening with frame 1 at seeing 1.50; input stays 0.50
		// because no input line is sent.
		assertEquals(2, frameLogs.length);
		for (File log : frameLogs) {
			List<String> frames = Files.readAllLines(log.toPath());
			assertEquals("Frame;Seeing;Input", frames.get(0));
			assertEquals("1;1.50;0.50", frames.get(1));
			assertTrue(frames.stream().skip(1).allMatch(frame -> frame.matches("\\d+;[13]\\.50;0\\.50")));
		}
		FilenameFilter hostLogs = (dir, name) -> name.endsWith("__SSSM_2.2.txt");
		waitFor(() -> new File(ROOT_DIR).listFiles(hostLogs).length == 2);
		List<String> entries = Files.readAllLines(new File(ROOT_DIR).listFiles(hostLogs)[0].toPath());
		// The average may mix 1.50 and 3.50 frames, so only its range is checked; the best is
		// 1.50.
		assertTrue(entries.get(0).matches("SSSMon average seeing=1\\.[5-9]\\d"));
		assertEquals(Arrays.asList("SSSMon best seeing=1.50", "SSSMon seeing threshold=2.20"), entries.subList(1, 3));
	}

	@Test
	public void setupShowsAndSavesValidSettingsOnlyOnOk() throws Exception {
		startDevice("A1: 1.50", "A2: 3.00");
		startPlugin(true);
		JDialog dialog = openSetup();
		String[] names = { "tfStartSeeing", "tfMinTimeGoodSeeing", "tfPauseSeeing", "tfRecordTime", "tfDelayTime", "tfNumRuns" };
		List<String> shown = onEdt(() -> {
			List<String> texts = new ArrayList<>();
			for (String name : names) {
				texts.add(field(dialog, name).getText());
			}
			return texts;
		});
		// Defaults: start seeing 2.2, stabilization 10, pause seeing 3.0, recording 45, delay 180,
		// runs 3.
		assertEquals(Arrays.asList("2.2", "10", "3.0", "45", "180", "3"), shown);

		// Each value breaks one rule: 9.991 above 9.99, -1 below 0, abc and " 5" with its leading
		// space no numbers, 3601 above 3600, 0 below 1; the message lists errors in a fixed order
		// unlike the field order.
		String[] invalid = { "9.991", "-1", "abc", " 5", "3601", "0" };
		run(() -> {
			for (int i = 0; i < names.length; i++) {
				field(dialog, names[i]).setText(invalid[i]);
			}
		});
		clickLater(dialog, "OK");
		assertArrayEquals(new Object[] {
				"Error in field \"Recording time\":  5 is no valid value",
				"Range error in field \"Delay time\" (value 3601): 0 <= input <= 3600",
				"Range error in field \"Number of runs\" (value 0): 1 <= input <= 1000",
				"Range error in field \"Stabilization time\" (value -1): 0 <= input <= 3600",
				"Error in field \"Pause seeing\": abc is no valid value",
				"Range error in field \"Start seeing\" (value 9.991): 0.0 <= input <= 9.99" },
				(Object[]) answer(JOptionPane.OK_OPTION));
		assertTrue(onEdt(dialog::isShowing));

		String[] valid = { "9.99", "0", "9.9", "60", "0", "4" };
		run(() -> {
			for (int i = 0; i < names.length; i++) {
				field(dialog, names[i]).setText(valid[i]);
			}
			// Choosing 10000 in the two-entry box switches the shown value to the A2 line's 3.00.
			find(dialog, JComboBox.class, box -> box.getItemCount() == 2).setSelectedItem("10000");
			find(dialog, JCheckBox.class, box -> box.getText().equals("Frame log")).setSelected(true);
			button(dialog, "OK").doClick();
		});
		assertFalse(dialog.isShowing());
		waitFor(() -> plugin.getCurrentValue().equals("3.00  (input 0.50)"));
		SSSMSettings saved = (SSSMSettings) SSSMSettings.readFromFile(ROOT_DIR + SSSMonPlugin.FILENAME_SETTINGS);
		assertEquals(9.99, saved.getParStartThreshold(), 0.0);
		// 60 s is saved as 60000 ms; the appendix is built from the start threshold.
		assertEquals(60000, saved.getParMaxTimeRec());
		assertEquals(4, saved.getParMaxRuns());
		assertTrue(saved.getParFrameLog());
		assertEquals("__SSSM_9.99", new SSSMonPlugin().getFilenameAppendix());

		JDialog again = openSetup();
		run(() -> {
			// Cancelled edits are neither saved nor kept for the next opening, which shows 4 runs
			// again.
			field(again, "tfNumRuns").setText("7");
			button(again, "Cancel").doClick();
		});
		JDialog third = openSetup();
		assertEquals("4", onEdt(() -> field(third, "tfNumRuns").getText()));
		run(() -> button(third, "Cancel").doClick());
	}

	@Test
	public void savedLongSeeingChoiceIsUsedFromTheStart() throws Exception {
		// The long-seeing choice is read from the saved file, so the A2 value 3.00 shows without
		// opening setup.
		saveSettings(10000, 45000, false, true);
		startDevice("A1: 1.50", "A2: 3.00");
		startPlugin(true);
		waitFor(() -> plugin.getCurrentValue().equals("3.00  (input 0.50)"));
	}

	@Test
	public void chartShowsValuesAndSavesJpeg() throws Exception {
		startDevice("A1: 1.50", "A0: 0.80");
		startPlugin(true);
		JDialog dialog = openSetup();
		clickLater(dialog, "Chart");
		JFrame chart = showing(JFrame.class, frame -> "SSSMon Chart".equals(frame.getTitle()));
		run(() -> button(dialog, "Cancel").doClick());
		XYPlot plot = find(chart, ChartPanel.class, panel -> true).getChart().getXYPlot();
		TimeSeriesCollection seeing = (TimeSeriesCollection) plot.getDataset(0);
		waitFor(() -> seeing.getSeries(1).getItemCount() > 2);
		assertEquals(1.5, seeing.getSeries(1).getValue(2).doubleValue(), 1e-9);
		// The background range marker is a band ending at the default start threshold 2.2.
		IntervalMarker startBand = (IntervalMarker) plot.getRangeMarkers(Layer.BACKGROUND).iterator().next();
		assertEquals(2.2, startBand.getEndValue(), 0.0);
		run(() -> {
			// Choosing 5 in the ten-entry box sets the axis top to 5.0; Clear empties the series,
			// which then gains only readings arriving before the check.
			find(chart, JComboBox.class, box -> box.getItemCount() == 10).setSelectedItem("5");
			button(chart, "Clear").doClick();
		});
		assertEquals(5.0, plot.getRangeAxis().getUpperBound(), 0.0);
		assertTrue(seeing.getSeries(0).getItemCount() < 3);

		File jpeg = new File(ROOT_DIR + "chart.jpg");
		// A name without extension is saved as chart.jpg, 1024 by 768 pixels.
		saveChart(chart, new File(ROOT_DIR + "chart"));
		waitFor(() -> jpeg.length() > 0);
		assertEquals(1024, ImageIO.read(jpeg).getWidth());
		// Saving over an existing file asks first: NO keeps the four bytes "kept", YES writes a
		// new image, hence the wait for more than 4 bytes.
		Files.writeString(jpeg.toPath(), "kept");
		saveChart(chart, jpeg);
		answer(JOptionPane.NO_OPTION);
		assertEquals("kept", onEdt(() -> Files.readString(jpeg.toPath())));
		saveChart(chart, jpeg);
		answer(JOptionPane.YES_OPTION);
		waitFor(() -> jpeg.length() > 4);
		assertEquals(768, ImageIO.read(jpeg).getHeight());

		run(() -> button(chart, "Close").doClick());
		assertFalse(chart.isShowing());
	}

	/**
	 * Opens the file chooser through the chart's Save button, selects the file and approves it.
	 */
	private static void saveChart(JFrame chart, File file) throws Exception {
		clickLater(chart, "Save");
		JFileChooser chooser = showing(JFileChooser.class, fc -> true);
		run(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}
}
