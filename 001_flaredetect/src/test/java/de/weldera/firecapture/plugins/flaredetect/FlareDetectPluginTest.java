/*
 * Runs the flare-detection plug-in against a listing file that FileServer serves from a temp
 * folder on a loopback port. The JVM's HTTP proxy settings point at that server, so the plug-in's
 * request for the listing path is answered from the folder. Each test writes the rows it needs,
 * builds the plug-in in a PluginHost and waits for the first fetch. It then drives capture, the
 * setup button or the setup dialog. The server, listing file and root directory are static and set
 * once; saved settings and session logs are deleted before each test, so a test sees the defaults
 * unless it saves settings first.
 */
package de.weldera.firecapture.plugins.flaredetect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static stubs.SwingTestSupport.all;
import static stubs.SwingTestSupport.answer;
import static stubs.SwingTestSupport.button;
import static stubs.SwingTestSupport.clickLater;
import static stubs.SwingTestSupport.find;
import static stubs.SwingTestSupport.onEdt;
import static stubs.SwingTestSupport.run;
import static stubs.SwingTestSupport.showing;
import static stubs.SwingTestSupport.statesUntil;
import static stubs.SwingTestSupport.waitFor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.FileServer;
import stubs.PluginHost;

public class FlareDetectPluginTest {

	/**
	 * One data row: three date fields, time 2206, two day fields, then short-band and long-band
	 * flux; the long value 2.50e-05 is the one the tests expect shown as M2.50.
	 */
	private static final String ROW_M25 = "2026 12 17  2206   61391  79560    5.50e-06    2.50e-05\n";
	private static HttpServer server;
	private static File listing;
	private static String rootDir;
	private FlareDetectPlugin plugin;
	private PluginHost host;

	@BeforeClass
	public static void startListingServer() throws IOException {
		File folder = Files.createTempDirectory("flux").toFile();
		listing = new File(folder, "text/goes-xray-flux-primary.txt");
		listing.getParentFile().mkdirs();
		server = FileServer.start(folder, 0);
		// Port 0 let the system pick a free port, read back here from the server's address; both
		// proxy properties are set before the first plug-in is created below, so its fetches
		// already go to the loopback server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
		rootDir = new FlareDetectPlugin().getRootDir();
	}

	@AfterClass
	public static void stopListingServer() {
		server.stop(0);
	}

	@Before
	public void removeSavedFiles() {
		// Removing settings files (.ser) and files containing _FD_, the appendix session logs
		// carry, lets the dialog test find its defaults and no settings file.
		for (File file : new File(rootDir).listFiles()) {
			if (file.getName().endsWith(".ser") || file.getName().contains("_FD_")) {
				file.delete();
			}
		}
	}

	@After
	public void release() {
		// plugin stays null in tests that never call start, such as the listing test, which uses
		// DataFetch alone.
		if (plugin != null) {
			plugin.release();
		}
	}

	/**
	 * The plug-in reads this file when it is created, so this must run before start; recording
	 * time is in milliseconds, as 30 s saved as 30000 shows below.
	 */
	private static void saveSettings(int recordMs, int runs, double threshold) {
		RecSessionSettings settings = new RecSessionSettings();
		settings.setParMaxTimeRec(recordMs);
		settings.setParTimePostRun(600);
		settings.setParMaxRuns(runs);
		settings.setParStartThreshold(threshold);
		settings.writeToFile(rootDir + FlareDetectPlugin.FILENAME_SETTINGS);
	}

	/**
	 * Serves the rows and starts the plug-in in the host, which fetches them at once.
	 */
	private void start(String rows) throws Exception {
		// The listing gets a name line and a column header before the rows; start returns once the
		// value no longer begins with No data, that is after the first fetch is taken in.
		Files.writeString(listing.toPath(), ":Data_list: goes-xray-flux-primary.txt\n# YR MO DA  HHMM    Day     Day       Short       Long\n" + rows);
		plugin = new FlareDetectPlugin();
		run(() -> host = new PluginHost(plugin));
		waitFor(() -> !plugin.getCurrentValue().startsWith("No data"));
	}

	private JButton setupButton() throws Exception {
		return onEdt(() -> {
			JButton button = plugin.getButton();
			new JPanel().add(button);
			return button;
		});
	}

	private JDialog openSetup(JButton setup) throws Exception {
		// The click is queued with invokeLater so the test thread is not held while the click
		// opens the dialog, which a modal dialog would do until closed; showing then waits for it
		// by title.
		SwingUtilities.invokeLater(setup::doClick);
		return showing(JDialog.class, dialog -> "FlareDetect Setup".equals(dialog.getTitle()));
	}

	private static List<String> texts(List<JTextField> fields) throws Exception {
		return onEdt(() -> fields.stream().map(JTextField::getText).collect(Collectors.toList()));
	}

	private static void setTexts(List<JTextField> fields, String... texts) throws Exception {
		run(() -> {
			for (int i = 0; i < texts.length; i++) {
				fields.get(i).setText(texts[i]);
			}
		});
	}

	@Test
	public void fluxFieldShowsNewestRowWithThreshold() throws Exception {
		// The 2206 row comes first and the 2205 row, with the higher flux 9.10e-05, second; the
		// expected text takes the 2206 row, the long flux as Java prints a double (2.5E-5) and the
		// default threshold M1.00 in brackets.
		start(ROW_M25 + "2026 12 17  2205   61391  79500    9.10e-06    9.10e-05\n");
		assertEquals("M2.50  2.5E-5 [M1.00]", onEdt(plugin::getCurrentValue));
	}

	@Test
	public void listingWithoutFullRowsMarksFluxInvalidAndPollingGoesOn() throws Exception {
		// no data row, a row cut short, a row with a field that is no number
		for (String rows : new String[] { "", "2026 12 17  2206   61391  79560    5.50e-06\n", ROW_M25.replace("2.50e-05", "--") }) {
			Files.writeString(listing.toPath(), "# YR MO DA  HHMM    Day     Day       Short       Long\n" + rows);
			// Starting from a valid measure shows that the fetch itself marked the flux invalid.
			MeasureStore store = new MeasureStore();
			FluxMeasure old = new FluxMeasure();
			old.setValid(true);
			store.setLatestMeasure(old);
			Semaphore polled = new Semaphore(0);
			// Each store notification releases a permit, so tryAcquire waits up to 20 s for the
			// first finished fetch.
			store.addObserver((o, arg) -> polled.release());
			DataFetch fetcher = new DataFetch(store);
			fetcher.execute();
			assertTrue(rows, polled.tryAcquire(20, TimeUnit.SECONDS));
			assertFalse(rows, store.getLatestMeasure().isValid());
			// still polling: the next fetch follows in 30 s
			assertFalse(rows, fetcher.isDone());
			// cancel(false) cancels the fetcher without interrupting its thread before the next
			// case builds a new store and fetcher.
			fetcher.cancel(false);
		}
	}

	@Test
	public void sessionRunsWhileFluxHoldsAndStopsAfterLastRun() throws Exception {
		// M1.0 is 1e-5, below the served 2.5e-5, so the expected states start with RUNNING and
		// hold no PRE_RUN; 600 ms runs and 2 runs let the session end on its own.
		saveSettings(600, 2, FluxMeasure.flareClass2Flux('M', 1.0));
		start(ROW_M25);
		run(host::startCapture);
		List<String> states = statesUntil("STOPPED", host::frame, plugin::getMaxValue);
		assertEquals(Arrays.asList("RUNNING run 1 of 2", "POST_RUN run 1 of 2", "RUNNING run 2 of 2", "STOPPED"), states);
		assertFalse(host.isRecording());
		assertTrue(host.getFramesWritten() > 0);
		assertEquals("_FD_M1.00", plugin.getFilenameAppendix());
		FilenameFilter logs = (dir, name) -> name.endsWith("_FD_M1.00.txt");
		// One log per run ends with the appendix and .txt, so two runs give two files; the wait
		// allows for them to appear after STOPPED.
		waitFor(() -> new File(rootDir).listFiles(logs).length == 2);
		assertEquals(Arrays.asList("FlareDetect max flux=M2.50", "FlareDetect threshold=M1.00"),
				Files.readAllLines(new File(rootDir).listFiles(logs)[0].toPath()));
	}

	@Test
	public void belowThresholdStaysReadyAndLostListingAbortsSession() throws Exception {
		// X1.0 is 1e-4, above the served 2.5e-5, so starting capture leaves the session READY with
		// no run begun.
		saveSettings(600, 2, FluxMeasure.flareClass2Flux('X', 1.0));
		start(ROW_M25);
		run(host::startCapture);
		assertEquals("READY run 0 of 2", onEdt(plugin::getMaxValue));
		// Without the file FileServer answers 404; the next fetch shows No data available with the
		// threshold and stops the session.
		listing.delete();
		// the next fetch, within 30 s, finds no listing
		waitFor(() -> plugin.getCurrentValue().equals("No data available [X1.00]"));
		assertEquals("STOPPED", onEdt(plugin::getMaxValue));
		assertFalse(host.isRecording());
	}

	@Test
	public void setupButtonOpensSetupWhileStoppedAndStopsRunningSession() throws Exception {
		// Runs of 60000 ms keep run 1 going while the button, now reading Stop, is clicked.
		saveSettings(60000, 2, FluxMeasure.flareClass2Flux('M', 1.0));
		start(ROW_M25);
		JButton setup = setupButton();
		JDialog dialog = openSetup(setup);
		run(() -> button(dialog, "Cancel").doClick());
		assertFalse(dialog.isShowing());

		run(host::startCapture);
		assertEquals("Stop", setup.getText());
		run(setup::doClick);
		assertEquals("STOPPED", onEdt(plugin::getMaxValue));
		assertEquals("Setup", setup.getText());
		assertFalse(host.isRecording());
	}

	@Test
	public void setupDialogSavesValidSettingsOnlyOnOk() throws Exception {
		start(ROW_M25);
		JButton setup = setupButton();
		JDialog dialog = openSetup(setup);
		List<JTextField> fields = all(dialog, JTextField.class);
		assertEquals(Arrays.asList("45", "180", "10"), texts(fields));

		// 3601 is above 3600, abc is no number and 0 is below 1 run; all three errors come in one
		// message in field order, and OK on it leaves the dialog open with nothing saved.
		setTexts(fields, "3601", "abc", "0");
		clickLater(dialog, "OK");
		assertArrayEquals(new Object[] {
				"Range error in field \"Recording time\" (value 3601): 0 >= input <= 3600",
				"Error in field \"Delay time\": abc is no valid value",
				"Range error in field \"Number of runs\" (value 0): 1 >= input <= 1000" },
				(Object[]) answer(JOptionPane.OK_OPTION));
		assertTrue(onEdt(dialog::isShowing));
		assertFalse(new File(rootDir + FlareDetectPlugin.FILENAME_SETTINGS).exists());

		setTexts(fields, "30", "0", "5");
		run(() -> {
			// The first combo box found picks the threshold class: C turns the default M1.00 into
			// C1.00.
			find(dialog, JComboBox.class, box -> true).setSelectedItem("C");
			button(dialog, "OK").doClick();
		});
		assertFalse(dialog.isShowing());
		assertEquals("_FD_C1.00", plugin.getFilenameAppendix());
		RecSessionSettings saved = RecSessionSettings.readFromFile(rootDir + FlareDetectPlugin.FILENAME_SETTINGS);
		// 30 s is saved as 30000 ms; a new plug-in reading the same file gives the same appendix.
		assertEquals(30000, saved.getParMaxTimeRec());
		assertEquals(0, saved.getParTimePostRun());
		assertEquals(5, saved.getParMaxRuns());
		assertEquals("_FD_C1.00", new FlareDetectPlugin().getFilenameAppendix());

		JDialog again = openSetup(setup);
		List<JTextField> shown = all(again, JTextField.class);
		assertEquals(Arrays.asList("30", "0", "5"), texts(shown));
		// Cancel after editing leaves the file at 5 runs, and the third opening shows the saved
		// values again, so cancelled edits are not kept in the dialog.
		setTexts(shown, "60", "60", "7");
		run(() -> button(again, "Cancel").doClick());
		assertEquals(5, RecSessionSettings.readFromFile(rootDir + FlareDetectPlugin.FILENAME_SETTINGS).getParMaxRuns());
		JDialog third = openSetup(setup);
		assertEquals(Arrays.asList("30", "0", "5"), texts(all(third, JTextField.class)));
		run(() -> button(third, "Cancel").doClick());
	}
}
