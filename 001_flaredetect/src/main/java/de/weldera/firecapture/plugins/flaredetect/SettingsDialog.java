/*
 * Modal dialog that shows and edits a recording session's settings: recording time, post-run delay
 * in seconds, number of runs and a minimum flare class used as the start threshold. The
 * constructor lays out the widgets and fills them from the settings with displaySettings. OK runs
 * applySettings, which checks the three text fields with range verifiers. It then converts seconds
 * to milliseconds and the class pair to a flux via FluxMeasure. Only after that are the settings
 * written to a file under the plugin's root directory and the dialog hidden. As an Observer it
 * refreshes just the recording time field.
 */
package de.weldera.firecapture.plugins.flaredetect;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class SettingsDialog extends JDialog implements Observer {

	private final JPanel contentPanel = new JPanel();
	private JTextField tfRecordTime;

	private RecSessionSettings settings;

	/**
	 * Range check shared by the numeric fields. The subclass supplies parsing; verify stores the
	 * message of the last failed check in errMsg and clears it on success. Both bounds are
	 * inclusive, so with min 0 and max 3600 the inputs 0 and 3600 pass while 3601 and -1 fail.
	 */
	abstract class NumValueVerifier<ValType extends Comparable<ValType>> extends InputVerifier {

		String errMsg;
		public String getErrMsg() {
			return errMsg;
		}

		ValType min, max;

		public NumValueVerifier(ValType min, ValType max, String fieldName) {

			errMsg = "";
			this.min = min;
			this.max = max;
			this.fieldName = fieldName;
		}

		private String fieldName;

		/**
		 * Must throw NumberFormatException on text it cannot read, since verify catches only that
		 * type.
		 */
		protected abstract ValType parseStr(String inpStr);

		@Override
		public boolean verify(JComponent input) {

			JTextField tf = (JTextField)input;

			try {

				ValType val = parseStr(tf.getText());
				if((val.compareTo(min) < 0) || (val.compareTo(max) > 0)) {

					errMsg = "Range error in field \"" + fieldName
							+ "\" (value " + tf.getText() + "): " 
							+ min.toString() + " >= input <= " + max.toString();
					return false;

				} else {

					errMsg = "";
					return true;
				}

			} catch(NumberFormatException exc) {

				// Non-numeric text such as "12a" ends here with its own message instead of a range
				// message.
				errMsg = "Error in field \"" + fieldName + "\": " + tf.getText() + " is no valid value";
				return false;
			}
		}	
	}

	public class IntegerVerifier extends NumValueVerifier<Integer> {

		public IntegerVerifier(Integer min, Integer max, String fieldName) {
			super(min, max, fieldName);
		}

		@Override
		protected Integer parseStr(String inpStr) {
			// Integer.parseInt rejects decimals, so "1.5" fails as not a valid value.
			return Integer.parseInt(inpStr);
		}		
	}

	public class DoubleVerifier extends NumValueVerifier<Double> {

		public DoubleVerifier(Double min, Double max, String fieldName) {
			super(min, max, fieldName);
		}

		@Override
		protected Double parseStr(String inpStr) {
			return Double.parseDouble(inpStr);
		}		
	}

	/**
	 * Bounds are in seconds for the two times (0 to 3600, one hour) and a count for runs, where
	 * the minimum of 1 means zero runs cannot be entered here.
	 */
	IntegerVerifier vfRecordTime = new IntegerVerifier(0, 3600, "Recording time");
	IntegerVerifier vfDelayTime = new IntegerVerifier(0, 3600, "Delay time");
	IntegerVerifier vfNumRuns = new IntegerVerifier(1, 1000, "Number of runs");

	private JTextField tfDelayTime;
	private JTextField tfNumRuns;
	private JComboBox<String> cbClass;
	private JComboBox<String> cbSubClass;

	/**
	 * filter is used only by the OK action, to build the path of the settings file.
	 */
	public SettingsDialog(RecSessionSettings settings, FlareDetectPlugin filter) {
		setIconImage(Toolkit.getDefaultToolkit().getImage(SettingsDialog.class.getResource("/img/FlareDetectIcon.png")));
		setTitle("FlareDetect Setup");
		setModal(true);

		this.settings = settings;
		setBounds(100, 100, 543, 346);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.NORTH);
		GridBagLayout gblContentPanel = new GridBagLayout();
		// Outer columns and rows of 30 pixels act as margins; column 4 and row 1 take the spare
		// space through their weights of 1.
		gblContentPanel.columnWidths = new int[]{30, 86, 0, 0, 30, 30, 30};
		gblContentPanel.rowHeights = new int[]{30, 30, 30, 30, 30, 30, 30, 0, 0};
		gblContentPanel.columnWeights = new double[]{0.0, 0.0, 0.0, 0.0, 1.0};
		gblContentPanel.rowWeights = new double[]{0.0, 1.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
		contentPanel.setLayout(gblContentPanel);
		
		JLabel lblClass = new JLabel("Minimum Class");
		GridBagConstraints gbc_lblClass = new GridBagConstraints();
		gbc_lblClass.anchor = GridBagConstraints.WEST;
		gbc_lblClass.insets = new Insets(0, 0, 5, 5);
		gbc_lblClass.gridx = 1;
		gbc_lblClass.gridy = 1;
		contentPanel.add(lblClass, gbc_lblClass);
		
		cbClass = new JComboBox<String>();
		// The class letters run from the largest to the smallest flare class, and each is combined
		// with a digit from cbSubClass to form a class such as M5.
		cbClass.setModel(new DefaultComboBoxModel<String>(new String[] {"X", "M", "C", "B", "A"}));
		GridBagConstraints gbc_cbClass = new GridBagConstraints();
		gbc_cbClass.insets = new Insets(0, 0, 5, 5);
		gbc_cbClass.fill = GridBagConstraints.HORIZONTAL;
		gbc_cbClass.gridx = 2;
		gbc_cbClass.gridy = 1;
		contentPanel.add(cbClass, gbc_cbClass);
		
		cbSubClass = new JComboBox<String>();
		// Only whole digits 1 to 9 are offered. displaySettings selects the second character of
		// the class text, so that character must match one of these strings or the non-editable
		// combo keeps its old selection.
		cbSubClass.setModel(new DefaultComboBoxModel<String>(new String[] {"9", "8", "7", "6", "5", "4", "3", "2", "1"}));
		GridBagConstraints gbc_cbSubClass = new GridBagConstraints();
		gbc_cbSubClass.insets = new Insets(0, 0, 5, 5);
		gbc_cbSubClass.gridx = 3;
		gbc_cbSubClass.gridy = 1;
		contentPanel.add(cbSubClass, gbc_cbSubClass);

		JLabel lblIcon = new JLabel("");
		lblIcon.setIcon(new ImageIcon(SettingsDialog.class.getResource("/img/FlareDetectIcon.png")));
		GridBagConstraints gbc_lblIcon = new GridBagConstraints();
		gbc_lblIcon.gridwidth = 2;
		gbc_lblIcon.anchor = GridBagConstraints.EAST;
		gbc_lblIcon.gridheight = 5;
		gbc_lblIcon.insets = new Insets(0, 0, 5, 0);
		gbc_lblIcon.gridx = 4;
		gbc_lblIcon.gridy = 1;
		contentPanel.add(lblIcon, gbc_lblIcon);

		JLabel lblRecordingTime = new JLabel("Recording time (s)");
		GridBagConstraints gbc_lblRecordingTime = new GridBagConstraints();
		gbc_lblRecordingTime.insets = new Insets(0, 0, 5, 5);
		gbc_lblRecordingTime.anchor = GridBagConstraints.WEST;
		gbc_lblRecordingTime.gridx = 1;
		gbc_lblRecordingTime.gridy = 2;
		contentPanel.add(lblRecordingTime, gbc_lblRecordingTime);

		tfRecordTime = new JTextField();

		GridBagConstraints gbc_tfRecordTime = new GridBagConstraints();
		gbc_tfRecordTime.gridwidth = 2;
		gbc_tfRecordTime.fill = GridBagConstraints.HORIZONTAL;
		gbc_tfRecordTime.insets = new Insets(0, 0, 5, 5);
		gbc_tfRecordTime.anchor = GridBagConstraints.NORTH;
		gbc_tfRecordTime.gridx = 2;
		gbc_tfRecordTime.gridy = 2;
		contentPanel.add(tfRecordTime, gbc_tfRecordTime);
		tfRecordTime.setColumns(10);

		JLabel lblDelayTimes = new JLabel("Delay time (s)");
		GridBagConstraints gbc_lblDelayTimes = new GridBagConstraints();
		gbc_lblDelayTimes.anchor = GridBagConstraints.WEST;
		gbc_lblDelayTimes.insets = new Insets(0, 0, 5, 5);
		gbc_lblDelayTimes.gridx = 1;
		gbc_lblDelayTimes.gridy = 3;
		contentPanel.add(lblDelayTimes, gbc_lblDelayTimes);

		tfDelayTime = new JTextField();

		GridBagConstraints gbc_tfDelayTime = new GridBagConstraints();
		gbc_tfDelayTime.gridwidth = 2;
		gbc_tfDelayTime.insets = new Insets(0, 0, 5, 5);
		gbc_tfDelayTime.fill = GridBagConstraints.HORIZONTAL;
		gbc_tfDelayTime.gridx = 2;
		gbc_tfDelayTime.gridy = 3;
		contentPanel.add(tfDelayTime, gbc_tfDelayTime);
		tfDelayTime.setColumns(10);

		JLabel lblNumberOfRuns = new JLabel("Number of runs");
		GridBagConstraints gbc_lblNumberOfRuns = new GridBagConstraints();
		gbc_lblNumberOfRuns.anchor = GridBagConstraints.WEST;
		gbc_lblNumberOfRuns.insets = new Insets(0, 0, 5, 5);
		gbc_lblNumberOfRuns.gridx = 1;
		gbc_lblNumberOfRuns.gridy = 4;
		contentPanel.add(lblNumberOfRuns, gbc_lblNumberOfRuns);

		tfNumRuns = new JTextField();

		GridBagConstraints gbc_tfNumRuns = new GridBagConstraints();
		gbc_tfNumRuns.gridwidth = 2;
		gbc_tfNumRuns.insets = new Insets(0, 0, 5, 5);
		gbc_tfNumRuns.fill = GridBagConstraints.HORIZONTAL;
		gbc_tfNumRuns.gridx = 2;
		gbc_tfNumRuns.gridy = 4;
		contentPanel.add(tfNumRuns, gbc_tfNumRuns);
		tfNumRuns.setColumns(10);		
		
		JLabel lblGOESlink = new JLabel("Link to SWCP GOES data");
		// Clicking opens the GOES data page in the default browser; any exception, such as a
		// desktop without browse support, is caught and ignored.
		lblGOESlink.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				try {
					Desktop.getDesktop().browse(new URL("http://www.swpc.noaa.gov/products/goes-x-ray-flux").toURI());
				} catch (Exception e) {}
			}
			@Override
			public void mouseEntered(MouseEvent me) {
				Font font = lblGOESlink.getFont();
				@SuppressWarnings("unchecked")
				Map<TextAttribute, Object> attributes = (Map<TextAttribute, Object>)font.getAttributes();        
				// Hovering underlines the label so it looks like a link; the derived font replaces
				// the current one.
				attributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
				lblGOESlink.setFont(font.deriveFont(attributes));
			}
			@Override
			public void mouseExited(MouseEvent me) {
				Font font = lblGOESlink.getFont();
				@SuppressWarnings("unchecked")
				Map<TextAttribute, Object> attributes = (Map<TextAttribute, Object>)font.getAttributes();        
				// Writing -1 for UNDERLINE removes the underline again when the pointer leaves.
				attributes.put(TextAttribute.UNDERLINE, -1);
				lblGOESlink.setFont(font.deriveFont(attributes));
			}
		});		
		lblGOESlink.setForeground(SystemColor.textHighlight);
		GridBagConstraints gbc_lblGOESlink = new GridBagConstraints();
		gbc_lblGOESlink.insets = new Insets(0, 0, 5, 5);
		gbc_lblGOESlink.anchor = GridBagConstraints.WEST;
		gbc_lblGOESlink.gridwidth = 3;
		gbc_lblGOESlink.gridx = 1;
		gbc_lblGOESlink.gridy = 6;
		contentPanel.add(lblGOESlink, gbc_lblGOESlink);


		JButton okButton = new JButton("OK");
		GridBagConstraints gbc_okButton = new GridBagConstraints();
		gbc_okButton.anchor = GridBagConstraints.EAST;
		gbc_okButton.insets = new Insets(0, 0, 0, 5);
		gbc_okButton.gridx = 4;
		gbc_okButton.gridy = 7;
		contentPanel.add(okButton, gbc_okButton);

		okButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent event) {

				// The file is written and the dialog hidden only when every field passes;
				// otherwise the dialog stays open behind an error box.
				if(applySettings()) {

					settings.writeToFile(filter.getRootDir() + FlareDetectPlugin.FILENAME_SETTINGS);
					setVisible(false);
				}
			}
		});

		// Makes Enter in any field trigger OK, and so the same validation.
		getRootPane().setDefaultButton(okButton);

		JButton cancelButton = new JButton("Cancel");
		GridBagConstraints gbc_cancelButton = new GridBagConstraints();
		gbc_cancelButton.gridx = 5;
		gbc_cancelButton.gridy = 7;
		contentPanel.add(cancelButton, gbc_cancelButton);

		cancelButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent event) {

				// Cancel hides without applying, so the settings object keeps its values. Because
				// displaySettings runs only in the constructor, edited text remains in the fields
				// if this dialog is shown again.
				setVisible(false);
			}
		});

		JPanel buttonPane = new JPanel();
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		buttonPane.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));

		displaySettings();
	}

	/**
	 * Converts the stored milliseconds to whole seconds, so 90500 ms shows as 90.
	 */
	@Override
	public void update(Observable observable, Object data) {

		// only the recording time is refreshed here
		tfRecordTime.setText(Integer.toString(settings.getParMaxTimeRec() / 1000));
	}

	/**
	 * Runs all three verifiers before reporting, so the user sees every bad field at once, one
	 * line per message in the dialog.
	 */
	private boolean verifyInput() {

		ArrayList<String> errMsgs = new ArrayList<String>(0);

		if(!vfRecordTime.verify(tfRecordTime))
			errMsgs.add(vfRecordTime.getErrMsg());

		if(!vfDelayTime.verify(tfDelayTime))
			errMsgs.add(vfDelayTime.getErrMsg());

		if(!vfNumRuns.verify(tfNumRuns))
			errMsgs.add(vfNumRuns.getErrMsg());

		if(!errMsgs.isEmpty()) {

			JOptionPane.showMessageDialog(this, errMsgs.toArray());
			return false;
		}

		return true;
	}

	private boolean applySettings() {

		if(verifyInput()) {

			// Fields hold seconds while the settings hold milliseconds: 45 in the field is stored
			// as 45000. The parse cannot fail here because verifyInput already accepted the same
			// text.
			settings.setParMaxTimeRec(1000 * Integer.parseInt(tfRecordTime.getText()));
			settings.setParTimePostRun(1000 * Integer.parseInt(tfDelayTime.getText()));
			settings.setParMaxRuns(Integer.parseInt(tfNumRuns.getText()));
			
			// The letter and the sub-class digit become one flux threshold; selecting M and 5, for
			// example, passes 'M' and 5.0 to FluxMeasure.flareClass2Flux.
			settings.setParStartThreshold(
				FluxMeasure.flareClass2Flux(
					cbClass.getSelectedItem().toString().charAt(0), 
					Double.valueOf(cbSubClass.getSelectedItem().toString())
				)
			);
			
			return true;

		} else {

			return false;
		}		
	}

	private void displaySettings() {

		// Integer division drops any fractional second, so 1500 ms appears as 1.
		tfRecordTime.setText(Integer.toString(settings.getParMaxTimeRec() / 1000));
		tfDelayTime.setText(Integer.toString(settings.getParTimePostRun() / 1000));
		tfNumRuns.setText(Integer.toString(settings.getParMaxRuns()));

		// Needs flux2FlareClass to return at least two characters, a letter followed by a digit,
		// or substring throws.
		cbClass.setSelectedItem(FluxMeasure.flux2FlareClass(settings.getParStartThreshold()).substring(0, 1));
		cbSubClass.setSelectedItem(FluxMeasure.flux2FlareClass(settings.getParStartThreshold()).substring(1, 2));
	}
}
