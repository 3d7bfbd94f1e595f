package de.weldera.firecapture.plugins.sssmon;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import javax.swing.DefaultComboBoxModel;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
 * Modal setup dialog that edits an SSSMSettings instance and passes connect, chart and
 * settings-change actions to the plugin. As an Observer it refreshes the displayed recording time
 * when notified.
 */
public class SSSMSetupFrame extends JDialog implements Observer {

	private SSSMSettings settings;
	SSSMonPlugin filter;
	
	/**
	 * Double.parseDouble trims surrounding whitespace and accepts "NaN" and "Infinity".
	 * Double.compareTo orders NaN above every value and Infinity above 9.99, so the range check
	 * rejects both.
	 */
	public class DoubleVerifier extends NumValueVerifier<Double>{
		public DoubleVerifier(Double min, Double max, String fieldName) {
			super(min, max, fieldName);
		}

		protected Double parseStr(String inpStr) {
			return Double.parseDouble(inpStr);
		}
	}
	
	/**
	 * Integer.parseInt does not trim whitespace, so " 5" fails here, while the same text passes a
	 * double field.
	 */
	public class IntegerVerifier extends NumValueVerifier<Integer>{
		public IntegerVerifier(Integer min, Integer max, String fieldName) {
			super(min, max, fieldName);
		}

		protected Integer parseStr(String inpStr) {
			return Integer.parseInt(inpStr);
		}
	}

	/**
	 * Checks that a text field holds a number within [min, max] and keeps an error message otherwise.
	 */
	abstract class NumValueVerifier<ValType extends Comparable<ValType>> extends InputVerifier {
		ValType min;
		ValType max;
		/**
		 * Empty until verify() fails, so reading it before any check gives an empty message.
		 */
		String errMsg = "";
		private String fieldName;
		public String getErrMsg() { return errMsg; } 
		public NumValueVerifier(ValType min, ValType max, String fieldName) {
			this.min = min;
			this.max = max;
			this.fieldName = fieldName;
		}
		protected abstract ValType parseStr(String inpStr); 
		
		/**
		 * Bounds are inclusive. An empty field or non-numeric text throws NumberFormatException
		 * and gets the "no valid value" message. errMsg is cleared on success, so getErrMsg()
		 * reflects only the latest call. The cast means this verifier may only be attached to a
		 * JTextField.
		 */
		public boolean verify(JComponent input) {
			JTextField tf = (JTextField) input;
			try {
				ValType val = parseStr(tf.getText());
				if((val.compareTo(min) < 0) || (val.compareTo(max) > 0)) {
					errMsg = Messages.getString("SSSMSetupFrame.ERR_RANGE") + fieldName + Messages.getString("SSSMSetupFrame.ERR_RANGE_VALUE") + 
							tf.getText() + "): "+ min.toString() + Messages.getString("SSSMSetupFrame.ERR_RANGE_INPUT") + max.toString();
					return false;
				}
				errMsg = "";
				return true;
			} catch (NumberFormatException exc) {
				errMsg = Messages.getString("SSSMSetupFrame.ERR_IN_FIELD") + fieldName + "\": " + tf.getText() + Messages.getString("SSSMSetupFrame.ERR_NO_VALID_VALUE");
				return false;
			} 
		}
	}
	
	/**
	 * Time limits are in whole seconds from 0 to 3600. The run count must be at least 1. The two
	 * seeing thresholds have different upper limits, 9.9 and 9.99.
	 */
	IntegerVerifier vfRecordTime = new IntegerVerifier(0, 3600, Messages.getString("SSSMSetupFrame.FLD_REC_TIME"));
	IntegerVerifier vfDelayTime = new IntegerVerifier(0, 3600, Messages.getString("SSSMSetupFrame.FLD_DELAY_TIME"));
	IntegerVerifier vfNumRuns = new IntegerVerifier(1, 1000, Messages.getString("SSSMSetupFrame.FLD_NUM_RUNS"));
	DoubleVerifier vfPauseSeeing = new DoubleVerifier(0d, 9.9d, Messages.getString("SSSMSetupFrame.FLD_PAUSE_SEEING"));
	DoubleVerifier vfStartSeeing = new DoubleVerifier(0d, 9.99d, Messages.getString("SSSMSetupFrame.FLD_START_SEEING"));
	IntegerVerifier vfMinTimeGoodSeeing = new IntegerVerifier(0, 3600, Messages.getString("SSSMSetupFrame.FLD_MIN_TIME_SEEING"));

	private JPanel contentPane;
	private JTextField tfStartSeeing;
	private JTextField tfMinTimeGoodSeeing;
	private JLabel lblStartIfSeeing;
	private JLabel lblS;
	private JLabel lblPauseIfSeeing;
	private JTextField tfPauseSeeing;
	private JLabel lblMaxRecTime;
	private JLabel lblSAfterPause;
	private JLabel lblPause;
	private JLabel lblSAfterRun;
	private JLabel lblCaptureMax;
	private JTextField tfRecordTime;
	private JTextField tfDelayTime;
	private JTextField tfNumRuns;
	private JButton btnCancel;

	private JComboBox<String> cbComPort;
	private JButton btnConnect;
	private JLabel lblPort;

	private JCheckBox chckbxAudioSignal;
	private JCheckBox chckbxFrameLog;
	private JButton btnChart;
	private JLabel lblStabilizationTime;
	private JPanel pnlRecording;
	private JPanel pnlConnection;
	private JPanel pnlOptions;
	private JLabel lblSamplesmeasure;
	private JComboBox<String> cbSamples;

	public SSSMSetupFrame(SSSMSettings aSettings, SSSMonPlugin aFilter, Color backCol) {
		// Being modal, setVisible(true) blocks the caller until one of the buttons hides the
		// dialog.
		this.setModal(true);
		setIconImage(Toolkit.getDefaultToolkit().getImage(SSSMSetupFrame.class.getResource("/res/SSSMonIcon.jpg")));
		setTitle(Messages.getString("SSSMSetupFrame.SETUPDLG_TITLE"));
		
		settings = aSettings;
		filter = aFilter;
		this.setBackground(backCol);
		
		setBounds(100, 100, 583, 414);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		GridBagLayout gbl_contentPane = new GridBagLayout();
		// Column and row arrays must have matching lengths for weights and sizes. Trailing
		// Double.MIN_VALUE entries leave spare space unclaimed by extra cells.
		gbl_contentPane.columnWidths = new int[]{30, 20, 50, 10, 20, 10, 100, 10, 100, 10};
		gbl_contentPane.rowHeights = new int[]{10, 25, 25, 30, 30, 30, 30, 30, 30, 30, 0, 0};
		gbl_contentPane.columnWeights = new double[]{0.0, 1.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0, 1.0, Double.MIN_VALUE};
		gbl_contentPane.rowWeights = new double[]{1.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0, Double.MIN_VALUE};
		contentPane.setLayout(gbl_contentPane);
		
		pnlConnection = new JPanel();
		pnlConnection.setBorder(new TitledBorder(null, Messages.getString("SSSMSetupFrame.PNL_CONNECTION"), TitledBorder.LEADING, TitledBorder.TOP, null, null));
		GridBagConstraints gbc_pnlConnection = new GridBagConstraints();
		gbc_pnlConnection.gridwidth = 4;
		gbc_pnlConnection.insets = new Insets(0, 0, 5, 5);
		gbc_pnlConnection.fill = GridBagConstraints.BOTH;
		gbc_pnlConnection.gridx = 1;
		gbc_pnlConnection.gridy = 1;
		contentPane.add(pnlConnection, gbc_pnlConnection);
		GridBagLayout gbl_pnlConnection = new GridBagLayout();
		gbl_pnlConnection.columnWidths = new int[]{0, 0, 0, 0, 0, 0, 0};
		gbl_pnlConnection.rowHeights = new int[]{0, 0};
		gbl_pnlConnection.columnWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
		gbl_pnlConnection.rowWeights = new double[]{0.0, Double.MIN_VALUE};
		pnlConnection.setLayout(gbl_pnlConnection);
		
		lblPort = new JLabel(Messages.getString("SSSMSetupFrame.LBL_PORT"));
		GridBagConstraints gbc_lblPort = new GridBagConstraints();
		gbc_lblPort.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblPort.insets = new Insets(0, 5, 0, 5);
		gbc_lblPort.gridx = 0;
		gbc_lblPort.gridy = 0;
		pnlConnection.add(lblPort, gbc_lblPort);
		
		
		cbComPort = new JComboBox<String>();
		cbComPort.setToolTipText(Messages.getString("SSSMSetupFrame.cbComPort.toolTipText"));

		GridBagConstraints gbc_cbComPort = new GridBagConstraints();
		gbc_cbComPort.fill = GridBagConstraints.HORIZONTAL;
		gbc_cbComPort.gridwidth = 3;
		gbc_cbComPort.insets = new Insets(5, 0, 5, 5);
		gbc_cbComPort.gridx = 1;
		gbc_cbComPort.gridy = 0;
		pnlConnection.add(cbComPort, gbc_cbComPort);
		
		btnConnect = new JButton(Messages.getString("SSSMSetupFrame.BTN_CONNECT"));
		btnConnect.setToolTipText(Messages.getString("SSSMSetupFrame.btnConnect.toolTipText"));
		GridBagConstraints gbc_btnConnect = new GridBagConstraints();
		gbc_btnConnect.weightx = 1.0;
		gbc_btnConnect.insets = new Insets(5, 10, 5, 5);
		gbc_btnConnect.fill = GridBagConstraints.HORIZONTAL;
		gbc_btnConnect.gridx = 5;
		gbc_btnConnect.gridy = 0;
		pnlConnection.add(btnConnect, gbc_btnConnect);
		btnConnect.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The selected port name is passed as shown in the list, for example "COM3".
				if(!filter.isConnected()) {
					filter.connect(cbComPort.getSelectedItem().toString());
				} else {
					filter.disconnect();
				}
				// The connection state is read again after connect or disconnect. This way the
				// button text matches the real result, including a connect that did not succeed.
				if(filter.isConnected()) {
					btnConnect.setText(Messages.getString("SSSMSetupFrame.BTN_DISCONNECT"));
				} else {
					btnConnect.setText(Messages.getString("SSSMSetupFrame.BTN_CONNECT"));
				}
			}
		} );
		
		
		pnlRecording = new JPanel();
		pnlRecording.setBorder(new TitledBorder(null, Messages.getString("SSSMSetupFrame.PNL_AUTOMATED_RECORDING"), TitledBorder.LEADING, TitledBorder.TOP, null, null));
		GridBagConstraints gbc_pnlRecording = new GridBagConstraints();
		gbc_pnlRecording.gridwidth = 4;
		// The recording panel spans rows 3 to 8 of the outer grid, beside the options panel that
		// starts in the same row.
		gbc_pnlRecording.gridheight = 6;
		gbc_pnlRecording.insets = new Insets(0, 0, 5, 5);
		gbc_pnlRecording.fill = GridBagConstraints.BOTH;
		gbc_pnlRecording.gridx = 1;
		gbc_pnlRecording.gridy = 3;
		contentPane.add(pnlRecording, gbc_pnlRecording);
		GridBagLayout gbl_pnlRecording = new GridBagLayout();
		gbl_pnlRecording.columnWidths = new int[]{100, 40, 0};
		gbl_pnlRecording.rowHeights = new int[]{20, 20, 0, 0, 0, 0, 0};
		gbl_pnlRecording.columnWeights = new double[]{0.0, 0.0, 0.0};
		gbl_pnlRecording.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
		pnlRecording.setLayout(gbl_pnlRecording);
		
		lblStartIfSeeing = new JLabel(Messages.getString("SSSMSetupFrame.LBL_START_SEEING"));
		GridBagConstraints gbc_lblStartIfSeeing = new GridBagConstraints();
		gbc_lblStartIfSeeing.fill = GridBagConstraints.BOTH;
		gbc_lblStartIfSeeing.insets = new Insets(5, 0, 5, 5);
		gbc_lblStartIfSeeing.gridx = 0;
		gbc_lblStartIfSeeing.gridy = 0;
		pnlRecording.add(lblStartIfSeeing, gbc_lblStartIfSeeing);
		
		tfStartSeeing = new JTextField();
		tfStartSeeing.setToolTipText(Messages.getString("SSSMSetupFrame.tfStartSeeing.toolTipText"));
		GridBagConstraints gbc_tfStartSeeing = new GridBagConstraints();
		gbc_tfStartSeeing.fill = GridBagConstraints.BOTH;
		gbc_tfStartSeeing.insets = new Insets(5, 0, 5, 5);
		gbc_tfStartSeeing.gridx = 1;
		gbc_tfStartSeeing.gridy = 0;
		pnlRecording.add(tfStartSeeing, gbc_tfStartSeeing);
		tfStartSeeing.setHorizontalAlignment(SwingConstants.TRAILING);
		tfStartSeeing.setColumns(6);
		
		lblStabilizationTime = new JLabel(Messages.getString("SSSMSetupFrame.LBL_STABILIZATIONTIME"));
		GridBagConstraints gbc_lblStabilizationTime = new GridBagConstraints();
		gbc_lblStabilizationTime.fill = GridBagConstraints.BOTH;
		gbc_lblStabilizationTime.insets = new Insets(0, 0, 5, 5);
		gbc_lblStabilizationTime.gridx = 0;
		gbc_lblStabilizationTime.gridy = 1;
		pnlRecording.add(lblStabilizationTime, gbc_lblStabilizationTime);
		
		tfMinTimeGoodSeeing = new JTextField();
		tfMinTimeGoodSeeing.setToolTipText(Messages.getString("SSSMSetupFrame.tfMinTimeGoodSeeing.toolTipText"));
		GridBagConstraints gbc_tfMinTimeGoodSeeing = new GridBagConstraints();
		gbc_tfMinTimeGoodSeeing.insets = new Insets(0, 0, 5, 5);
		gbc_tfMinTimeGoodSeeing.fill = GridBagConstraints.BOTH;
		gbc_tfMinTimeGoodSeeing.gridx = 1;
		gbc_tfMinTimeGoodSeeing.gridy = 1;
		pnlRecording.add(tfMinTimeGoodSeeing, gbc_tfMinTimeGoodSeeing);
		tfMinTimeGoodSeeing.setHorizontalAlignment(SwingConstants.TRAILING);
		tfMinTimeGoodSeeing.setColumns(6);
		
		lblS = new JLabel(Messages.getString("SSSMSetupFrame.LBL_S"));
		GridBagConstraints gbc_lblS = new GridBagConstraints();
		gbc_lblS.insets = new Insets(0, 0, 5, 5);
		gbc_lblS.gridx = 2;
		gbc_lblS.gridy = 1;
		pnlRecording.add(lblS, gbc_lblS);
		
		lblPauseIfSeeing = new JLabel(Messages.getString("SSSMSetupFrame.LBL_PAUSE_SEEING"));
		lblPauseIfSeeing.setHorizontalAlignment(SwingConstants.LEFT);
		GridBagConstraints gbc_lblPauseIfSeeing = new GridBagConstraints();
		gbc_lblPauseIfSeeing.fill = GridBagConstraints.BOTH;
		gbc_lblPauseIfSeeing.insets = new Insets(0, 0, 5, 5);
		gbc_lblPauseIfSeeing.gridx = 0;
		gbc_lblPauseIfSeeing.gridy = 2;
		pnlRecording.add(lblPauseIfSeeing, gbc_lblPauseIfSeeing);
		
		tfPauseSeeing = new JTextField();
		tfPauseSeeing.setToolTipText(Messages.getString("SSSMSetupFrame.tfPauseSeeing.toolTipText"));
		GridBagConstraints gbc_tfPauseSeeing = new GridBagConstraints();
		gbc_tfPauseSeeing.fill = GridBagConstraints.HORIZONTAL;
		gbc_tfPauseSeeing.insets = new Insets(0, 0, 5, 5);
		gbc_tfPauseSeeing.gridx = 1;
		gbc_tfPauseSeeing.gridy = 2;
		pnlRecording.add(tfPauseSeeing, gbc_tfPauseSeeing);
		tfPauseSeeing.setHorizontalAlignment(SwingConstants.TRAILING);
		tfPauseSeeing.setColumns(6);
		
		lblMaxRecTime = new JLabel(Messages.getString("SSSMSetupFrame.LBL_STOP_AFTER"));
		lblMaxRecTime.setHorizontalAlignment(SwingConstants.LEFT);
		GridBagConstraints gbc_lblMaxRecTime = new GridBagConstraints();
		gbc_lblMaxRecTime.anchor = GridBagConstraints.WEST;
		gbc_lblMaxRecTime.insets = new Insets(0, 0, 5, 5);
		gbc_lblMaxRecTime.gridx = 0;
		gbc_lblMaxRecTime.gridy = 3;
		pnlRecording.add(lblMaxRecTime, gbc_lblMaxRecTime);
		
		tfRecordTime = new JTextField();
		tfRecordTime.setToolTipText(Messages.getString("SSSMSetupFrame.tfRecordTime.toolTipText"));
		GridBagConstraints gbc_tfRecordTime = new GridBagConstraints();
		gbc_tfRecordTime.fill = GridBagConstraints.HORIZONTAL;
		gbc_tfRecordTime.insets = new Insets(0, 0, 5, 5);
		gbc_tfRecordTime.gridx = 1;
		gbc_tfRecordTime.gridy = 3;
		pnlRecording.add(tfRecordTime, gbc_tfRecordTime);
		tfRecordTime.setHorizontalAlignment(SwingConstants.TRAILING);
		tfRecordTime.setColumns(6);
		
		lblSAfterRun = new JLabel(Messages.getString("SSSMSetupFrame.LBL_S"));
		GridBagConstraints gbc_lblSAfterRun = new GridBagConstraints();
		gbc_lblSAfterRun.insets = new Insets(0, 0, 5, 5);
		gbc_lblSAfterRun.gridx = 2;
		gbc_lblSAfterRun.gridy = 3;
		pnlRecording.add(lblSAfterRun, gbc_lblSAfterRun);
		
		lblPause = new JLabel(Messages.getString("SSSMSetupFrame.LBL_PAUSE"));
		GridBagConstraints gbc_lblPause = new GridBagConstraints();
		gbc_lblPause.insets = new Insets(0, 0, 5, 5);
		gbc_lblPause.gridx = 0;
		gbc_lblPause.gridy = 4;
		pnlRecording.add(lblPause, gbc_lblPause);
		
		tfDelayTime = new JTextField();
		tfDelayTime.setToolTipText(Messages.getString("SSSMSetupFrame.tfDelayTime.toolTipText"));
		GridBagConstraints gbc_tfDelayTime = new GridBagConstraints();
		gbc_tfDelayTime.fill = GridBagConstraints.HORIZONTAL;
		gbc_tfDelayTime.insets = new Insets(0, 0, 5, 5);
		gbc_tfDelayTime.gridx = 1;
		gbc_tfDelayTime.gridy = 4;
		pnlRecording.add(tfDelayTime, gbc_tfDelayTime);
		tfDelayTime.setHorizontalAlignment(SwingConstants.TRAILING);
		tfDelayTime.setColumns(6);
		
		lblSAfterPause = new JLabel(Messages.getString("SSSMSetupFrame.LBL_S"));
		GridBagConstraints gbc_lblSAfterPause = new GridBagConstraints();
		gbc_lblSAfterPause.insets = new Insets(0, 0, 5, 5);
		gbc_lblSAfterPause.gridx = 2;
		gbc_lblSAfterPause.gridy = 4;
		pnlRecording.add(lblSAfterPause, gbc_lblSAfterPause);
		
		lblCaptureMax = new JLabel(Messages.getString("SSSMSetupFrame.LBL_CAPTURE_MAX"));
		GridBagConstraints gbc_lblCaptureMax = new GridBagConstraints();
		gbc_lblCaptureMax.fill = GridBagConstraints.BOTH;
		gbc_lblCaptureMax.insets = new Insets(0, 0, 0, 5);
		gbc_lblCaptureMax.gridx = 0;
		gbc_lblCaptureMax.gridy = 5;
		pnlRecording.add(lblCaptureMax, gbc_lblCaptureMax);
		
		tfNumRuns = new JTextField();
		tfNumRuns.setToolTipText(Messages.getString("SSSMSetupFrame.tfNumRuns.toolTipText"));
		GridBagConstraints gbc_tfNumRuns = new GridBagConstraints();
		gbc_tfNumRuns.fill = GridBagConstraints.HORIZONTAL;
		gbc_tfNumRuns.insets = new Insets(0, 0, 0, 5);
		gbc_tfNumRuns.gridx = 1;
		gbc_tfNumRuns.gridy = 5;
		pnlRecording.add(tfNumRuns, gbc_tfNumRuns);
		tfNumRuns.setHorizontalAlignment(SwingConstants.TRAILING);
		tfNumRuns.setColumns(6);
		
		pnlOptions = new JPanel();
		pnlOptions.setBorder(new TitledBorder(null, Messages.getString("SSSMSetupFrame.PNL_OPTIONS"), TitledBorder.LEADING, TitledBorder.TOP, null, null));
		GridBagConstraints gbc_pnlOptions = new GridBagConstraints();
		gbc_pnlOptions.gridwidth = 3;
		gbc_pnlOptions.gridheight = 4;
		gbc_pnlOptions.insets = new Insets(0, 0, 5, 5);
		gbc_pnlOptions.fill = GridBagConstraints.BOTH;
		gbc_pnlOptions.gridx = 6;
		gbc_pnlOptions.gridy = 3;
		contentPane.add(pnlOptions, gbc_pnlOptions);
		GridBagLayout gbl_pnlOptions = new GridBagLayout();
		gbl_pnlOptions.columnWidths = new int[]{0, 30, 0};
		gbl_pnlOptions.rowHeights = new int[]{0, 0, 0, 0};
		gbl_pnlOptions.columnWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
		gbl_pnlOptions.rowWeights = new double[]{0.0, 0.0, 0.0, Double.MIN_VALUE};
		pnlOptions.setLayout(gbl_pnlOptions);
		
		chckbxAudioSignal = new JCheckBox(Messages.getString("SSSMSetupFrame.CBX_AUDIO_SIG"));
		chckbxAudioSignal.setToolTipText(Messages.getString("SSSMSetupFrame.chckbxAudioSignal.toolTipText"));
		GridBagConstraints gbc_chckbxAudioSignal = new GridBagConstraints();
		gbc_chckbxAudioSignal.fill = GridBagConstraints.HORIZONTAL;
		gbc_chckbxAudioSignal.insets = new Insets(0, 0, 5, 5);
		gbc_chckbxAudioSignal.gridx = 0;
		gbc_chckbxAudioSignal.gridy = 0;
		pnlOptions.add(chckbxAudioSignal, gbc_chckbxAudioSignal);
		
		chckbxFrameLog = new JCheckBox(Messages.getString("SSSMSetupFrame.CBX_FRAMELOG"));
		chckbxFrameLog.setToolTipText(Messages.getString("SSSMSetupFrame.chckbxFrameLog.toolTipText"));
		GridBagConstraints gbc_chckbxFrameLog = new GridBagConstraints();
		gbc_chckbxFrameLog.insets = new Insets(0, 0, 5, 5);
		gbc_chckbxFrameLog.fill = GridBagConstraints.HORIZONTAL;
		gbc_chckbxFrameLog.gridx = 0;
		gbc_chckbxFrameLog.gridy = 1;
		pnlOptions.add(chckbxFrameLog, gbc_chckbxFrameLog);
		
		lblSamplesmeasure = new JLabel(Messages.getString("SSSMSetupFrame.LBL_SAMPLES_MEASURE.text")); //$NON-NLS-1$
		lblSamplesmeasure.setToolTipText(Messages.getString("SSSMSetupFrame.LBL_SAMPLES_MEASURE.toolTipText")); //$NON-NLS-1$
		GridBagConstraints gbc_lblSamplesmeasure = new GridBagConstraints();
		gbc_lblSamplesmeasure.insets = new Insets(0, 5, 0, 5);
		gbc_lblSamplesmeasure.anchor = GridBagConstraints.WEST;
		gbc_lblSamplesmeasure.gridx = 0;
		gbc_lblSamplesmeasure.gridy = 2;
		pnlOptions.add(lblSamplesmeasure, gbc_lblSamplesmeasure);
		
		cbSamples = new JComboBox<String>();
		// These strings are compared literally when settings are displayed and applied. Changing
		// them here requires changing those comparisons too.
		cbSamples.setModel(new DefaultComboBoxModel<String>(new String[] {"2000", "10000"}));
		GridBagConstraints gbc_cbSamples = new GridBagConstraints();
		gbc_cbSamples.insets = new Insets(0, 0, 5, 5);
		gbc_cbSamples.fill = GridBagConstraints.HORIZONTAL;
		gbc_cbSamples.anchor = GridBagConstraints.EAST;
		gbc_cbSamples.gridx = 1;
		gbc_cbSamples.gridy = 2;
		pnlOptions.add(cbSamples, gbc_cbSamples);

		btnChart = new JButton(Messages.getString("SSSMSetupFrame.BTN_CHART"));
		btnChart.setToolTipText(Messages.getString("SSSMSetupFrame.btnChart.toolTipText"));
		
		btnChart.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				filter.openChart();
			}
		});
		GridBagConstraints gbc_btnChart = new GridBagConstraints();
		gbc_btnChart.fill = GridBagConstraints.HORIZONTAL;
		gbc_btnChart.insets = new Insets(20, 0, 10, 5);
		gbc_btnChart.gridx = 1;
		gbc_btnChart.gridy = 10;
		contentPane.add(btnChart, gbc_btnChart);
		
		
		btnCancel = new JButton(Messages.getString("SSSMSetupFrame.BTN_CANCEL"));
		btnCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Hides the dialog without applying anything. Edited text stays in the fields,
				// because values are loaded from settings only in the constructor, plus the record
				// time on update().
				setVisible(false);
			}
		});
		
		GridBagConstraints gbc_btnCancel = new GridBagConstraints();
		gbc_btnCancel.fill = GridBagConstraints.HORIZONTAL;
		gbc_btnCancel.insets = new Insets(20, 0, 10, 5);
		gbc_btnCancel.gridx = 6;
		gbc_btnCancel.gridy = 10;
		contentPane.add(btnCancel, gbc_btnCancel);
		
		JButton btnSetupOK = new JButton(Messages.getString("SSSMSetupFrame.LBL_OK"));
		btnSetupOK.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Settings are written to file only after they were applied successfully. On
				// invalid input the dialog stays open with the error shown.
				if(applySettings()) {
					settings.writeToFile(filter.getRootDir() + SSSMonPlugin.FILENAME_SETTINGS);
					setVisible(false);
				}
			}
		});
		GridBagConstraints gbc_btnSetupOK = new GridBagConstraints();
		gbc_btnSetupOK.insets = new Insets(20, 0, 10, 5);
		gbc_btnSetupOK.fill = GridBagConstraints.HORIZONTAL;
		gbc_btnSetupOK.gridx = 8;
		gbc_btnSetupOK.gridy = 10;
		contentPane.add(btnSetupOK, gbc_btnSetupOK);
		
		// Backgrounds are set after the panels exist, so the passed colour covers the whole dialog
		// surface.
		contentPane.setBackground(backCol);
		pnlRecording.setBackground(backCol);
		pnlConnection.setBackground(backCol);
		pnlOptions.setBackground(backCol);
		
		// This must run last, after every field, combo box and button it fills has been created.
		displaySettings();
	}

	@Override
	public void update(Observable obj, Object arg) {
		// Only the maximum recording time is refreshed on notification. Integer division drops the
		// sub-second part, so 90500 ms shows as "90".
		tfRecordTime.setText(Integer.toString(settings.getParMaxTimeRec()/1000));
	}
	
	/**
	 * All six fields are checked without stopping at the first failure, so the user sees every
	 * error in one dialog. The messages appear in the order of the checks below.
	 */
	private boolean verifyInput() {
		ArrayList<String> errMsgs = new ArrayList<>(0);

		if(!vfRecordTime.verify(tfRecordTime)) {
			errMsgs.add(vfRecordTime.getErrMsg());
		}
		if(!vfDelayTime.verify(tfDelayTime)) {
			errMsgs.add(vfDelayTime.getErrMsg());
		}
		if(!vfNumRuns.verify(tfNumRuns)) {
			errMsgs.add(vfNumRuns.getErrMsg());
		}
		if(!vfMinTimeGoodSeeing.verify(tfMinTimeGoodSeeing)) {
			errMsgs.add(vfMinTimeGoodSeeing.getErrMsg());
		}
		if(!vfPauseSeeing.verify(tfPauseSeeing)) {
			errMsgs.add(vfPauseSeeing.getErrMsg());
		}
		if(!vfStartSeeing.verify(tfStartSeeing)) {
			errMsgs.add(vfStartSeeing.getErrMsg());
		}
		if(!errMsgs.isEmpty()) {
			// Passing an array makes JOptionPane show each message on its own line. A null parent
			// places the dialog independently of this frame.
			JOptionPane.showMessageDialog(null, errMsgs.toArray(), Messages.getString("SSSMSetupFrame.DLGTITLE_ERROR"), 
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}
	
	private boolean applySettings() {
		if(verifyInput()) {
			// Fields hold seconds and settings hold milliseconds, so 60 in the field is stored as
			// 60000. verifyInput() has already checked every field, so these parses cannot throw
			// here. The largest allowed value, 3600, becomes 3,600,000, which fits in an int.
			settings.setParMaxTimeRec(1000 * Integer.parseInt(tfRecordTime.getText()));
			settings.setParTimePostRun(1000 * Integer.parseInt(tfDelayTime.getText()));
			settings.setParMaxRuns(Integer.parseInt(tfNumRuns.getText()));
			settings.setParPauseThreshold(Double.parseDouble(tfPauseSeeing.getText()));
			settings.setParStartThreshold(Double.parseDouble(tfStartSeeing.getText()));
			settings.setParMinTimeStartThreshold(1000 * Integer.parseInt(tfMinTimeGoodSeeing.getText()));
			// The port list is filled in displaySettings(), so a selected item exists here.
			settings.setParComPort(cbComPort.getSelectedItem().toString());
			settings.setParAudioSignal(chckbxAudioSignal.isSelected());
			settings.setParFrameLog(chckbxFrameLog.isSelected());
			// The long-seeing flag is true only when exactly "10000" is chosen. Any other entry
			// counts as the short setting.
			settings.setUseLongSeeing(cbSamples.getSelectedItem().toString().equals("10000"));
			// The plugin is notified only after every setter has run, so it sees the complete new
			// set of values.
			filter.settingsChanged();
			return true;
		} else {
			return false;
		}
	}

	@SuppressWarnings("boxing")
	private void displaySettings() {
		// The ports COM1 to COM32 must be added before the stored port is selected. On a
		// non-editable combo box, selecting an item that is not in the list is ignored. If the
		// stored port is empty, the first added item, COM1, stays selected.
		for(int i = 1; i <= 32; i++) {
			getCbComPort().addItem("COM" + Integer.toString(i));
		}
		if(!settings.getParComPort().equals(""))
			cbComPort.setSelectedItem(settings.getParComPort());
		if(settings.useLongSeeing())
			cbSamples.setSelectedItem("10000");
		else
			cbSamples.setSelectedItem("2000");
		cbSamples.setSelectedItem(settings.getParComPort());
		// Stored milliseconds are shown as whole seconds. Integer division drops the remainder, so
		// 1500 ms displays as 1.
		tfRecordTime.setText(Integer.toString(settings.getParMaxTimeRec()/1000));
		tfDelayTime.setText(Integer.toString(settings.getParTimePostRun()/1000));
		tfNumRuns.setText(Integer.toString(settings.getParMaxRuns()));
		tfPauseSeeing.setText(Double.toString(settings.getParPauseThreshold()));
		tfStartSeeing.setText(Double.toString(settings.getParStartThreshold()));
		tfMinTimeGoodSeeing.setText(Integer.toString(settings.getParMinTimeStartThreshold()/1000));
		chckbxAudioSignal.setSelected(settings.getParAudioSignal());
		chckbxFrameLog.setSelected(settings.getParFrameLog());
		
		if(filter.isConnected()) {
			btnConnect.setText(Messages.getString("SSSMSetupFrame.LBL_DISCONNECT"));
		} else {
			btnConnect.setText(Messages.getString("SSSMSetupFrame.LBL_CONNECT"));
		}
	}
	
	/**
	 * Used while filling the port list in displaySettings().
	 */
	public JComboBox<String> getCbComPort() {
		return cbComPort;
	}
	
}
