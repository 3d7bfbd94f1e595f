/*
 * Shows a live Swing window that charts seeing values, their moving average and input values over
 * time. It also has controls to change the seeing axis, change the averaging length, clear the
 * chart, save it as a JPEG and hide the window. The constructor builds the series and calls
 * createChart, which stores the plot and the two threshold markers in fields; addSeeingVal,
 * addInputVal and the threshold setters rely on those fields. Seeing and moving average share one
 * dataset on the left axis, while input values sit in a separate dataset drawn on a second axis.
 * The avgList window, sized by the averaging combo box, decides how many recent seeing values form
 * each average.
 */
package de.weldera.firecapture.plugins.sssmon;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.IntervalMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.data.time.Millisecond;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.Layer;

/**
 * Dialog for displaying a graphical chart of the measured values and running averages.
 *
 */
public class SSSMChart extends JFrame {

	
	/**
	 * Returns the lower-cased text after the last dot of the file name, or null when there is
	 * none: "Chart.JPG" gives "jpg", while ".jpg" (dot at index 0) and "chart." (dot last) both
	 * give null.
	 */
	public static String getExtension(File f) {
	    String ext = null;
	    String s = f.getName();
	    int ipos = s.lastIndexOf('.');

	    if (ipos > 0 &&  ipos < s.length() - 1) {
	        ext = s.substring(ipos+1).toLowerCase();
	    }
	    return ext;
	}

	
	   /**
	    * The three plotted series; for each accepted sample, the seeing and moving-average points
	    * get the same timestamp.
	    */
	   private TimeSeries seeingSeries;
	   private TimeSeries inputSeries;
	   private TimeSeries movAvgSeries;

	   /**
	    * Most recent seeing values, oldest first, trimmed to avgSamples in addSeeingVal; the
	    * moving average is their mean.
	    */
	   private LinkedList<Double> avgList;
	   /**
	    * Background bands on the seeing axis, created in createChart, whose bounds are moved by
	    * setStartThreshold and setPauseThreshold.
	    */
	   private IntervalMarker startThresh;
	   private IntervalMarker pauseThresh;
	   /**
	    * Length of the moving-average window, changed by the averaging combo box; 20 matches that
	    * box's first entry.
	    */
	   private int avgSamples=20;
	   /**
	    * Set by createChart and used later by the seeing-range combo box to rescale the left axis.
	    */
	   private XYPlot plot;
	   /**
	    * Kept apart from the seeing dataset so createChart can map it to the second range axis.
	    */
	   private TimeSeriesCollection datasetInp;

		public SSSMChart(String title) {
			super(title);
			
			setIconImage(Toolkit.getDefaultToolkit()
					.getImage(SSSMChart.class.getResource("/res/SSSMonIcon.jpg")));

	        this.seeingSeries = new TimeSeries( "Seeing" );
	        this.inputSeries = new TimeSeries( Messages.getString("SSSMChart.SERIES_INPUT") );
	        this.movAvgSeries = new TimeSeries( Messages.getString("SSSMChart.SERIES_MOVAVG") );
	        this.avgList = new LinkedList<>();

	        // Seeing becomes series 0 and the moving average series 1 of this dataset, which is
	        // what the blue and red colors in createChart refer to.
	        final TimeSeriesCollection dataset = new TimeSeriesCollection(this.seeingSeries);
	        datasetInp = new TimeSeriesCollection(this.inputSeries);

	        dataset.addSeries(this.movAvgSeries);
	        
	        // createChart reads datasetInp, so that field must be assigned before this call.
	        final JFreeChart chart = createChart(dataset);
	        
	        chart.setBackgroundPaint(Color.LIGHT_GRAY);

			final JPanel content = new JPanel();
			GridBagLayout gbl_contentPane = new GridBagLayout();
			gbl_contentPane.columnWidths = new int[6];
			gbl_contentPane.rowHeights = new int[7];
			// Columns 0 and 1 take all extra width and row 4 all extra height, so the chart grows
			// with the window while the controls keep their size.
			gbl_contentPane.columnWeights = new double[] {1.0, 1.0, 0.0, 0.0, 0.0,  Double.MIN_VALUE};
			gbl_contentPane.rowWeights = new double[] {0.0, 0.0, 0.0, 0.0, 1.0, 0.0, Double.MIN_VALUE};
			content.setLayout(gbl_contentPane);

			
			// The chart spans columns 0-1 and rows 0-4; the controls stack in column 2 and the
			// buttons share row 5.
			final ChartPanel chartPanel = new ChartPanel(chart);
			GridBagConstraints gbc_chart = new GridBagConstraints();
			gbc_chart.gridwidth = 2;
			gbc_chart.gridheight = 5;
			gbc_chart.insets = new Insets(0, 0, 5, 5);
			gbc_chart.fill = GridBagConstraints.BOTH;
			gbc_chart.gridx = 0;
			gbc_chart.gridy = 0;
			content.add(chartPanel, gbc_chart);
			
			JLabel lblMaxSeeing = new JLabel(Messages.getString("SSSMChart.MAX_SEEING_RANGE")); //$NON-NLS-1$
			GridBagConstraints gbc_lblMaxSeeing = new GridBagConstraints();
			gbc_lblMaxSeeing.gridwidth = 4;
			gbc_lblMaxSeeing.insets = new Insets(5, 5, 5, 5);
			gbc_lblMaxSeeing.anchor = GridBagConstraints.WEST;
			gbc_lblMaxSeeing.gridx = 2;
			gbc_lblMaxSeeing.gridy = 0;
			content.add(lblMaxSeeing, gbc_lblMaxSeeing);
			
			
			final JComboBox<String> cbSeeingRange = new JComboBox<String>();
			cbSeeingRange.setToolTipText(Messages.getString("SSSMChart.comboBox.toolTipText")); //$NON-NLS-1$
			// Each entry is the upper bound of the seeing axis; the list starts at 10 to match the
			// initial 0-10 range set in createChart.
			cbSeeingRange.setModel(new DefaultComboBoxModel<String>(new String[] {"10", "9", "8", "7", "6", "5", "4", "3", "2", "1"}));
			GridBagConstraints gbc_cbSeeingRange = new GridBagConstraints();
			gbc_cbSeeingRange.gridwidth = 4;
			gbc_cbSeeingRange.fill = GridBagConstraints.HORIZONTAL;
			gbc_cbSeeingRange.anchor = GridBagConstraints.NORTH;
			gbc_cbSeeingRange.insets = new Insets(5, 5, 5, 5);
			gbc_cbSeeingRange.gridx = 2;
			gbc_cbSeeingRange.gridy = 1;
			cbSeeingRange.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent event) {
					 // Fires for both the deselected and the newly selected item, but each call
					 // reads the current selection, so choosing "4" ends with a 0-4 axis.
					 plot.getRangeAxis().setRange(0, Double.parseDouble(cbSeeingRange.getSelectedItem().toString()));
				}
			});
			content.add(cbSeeingRange, gbc_cbSeeingRange);
			
			JLabel lblAverage = new JLabel(Messages.getString("SSSMChart.LBL_MOVAVG_SAMPLES")); //$NON-NLS-1$
			GridBagConstraints gbc_lblAverage = new GridBagConstraints();
			gbc_lblAverage.gridwidth = 4;
			gbc_lblAverage.anchor = GridBagConstraints.WEST;
			gbc_lblAverage.insets = new Insets(5, 5, 5, 5);
			gbc_lblAverage.gridx = 2;
			gbc_lblAverage.gridy = 2;
			content.add(lblAverage, gbc_lblAverage);
			
			
	        // Preferred size the layout uses for the chart area; saved images use their own
	        // 1024x768 size.
	        chartPanel.setPreferredSize(new Dimension(800, 500));

			setContentPane(content);
			
			final JButton btnClear = new JButton(Messages.getString("SSSMChart.BTN_CLEAR")); //$NON-NLS-1$
			GridBagConstraints gbc_btnClear = new GridBagConstraints();
			gbc_btnClear.anchor = GridBagConstraints.EAST;
			gbc_btnClear.insets = new Insets(0, 5, 5, 5);
			gbc_btnClear.gridx = 0;
			gbc_btnClear.gridy = 5;
			btnClear.addActionListener(new ActionListener() {
			
				@Override
					public void actionPerformed(ActionEvent e) {
						seeingSeries.clear();
						inputSeries.clear();
						movAvgSeries.clear();
					}
			});
			
			
			final JComboBox<String> cbAverage = new JComboBox<String>();
			cbAverage.setToolTipText(Messages.getString("SSSMChart.comboBox_1.toolTipText"));
			// A choice only changes avgSamples; avgList is trimmed when the next seeing value
			// arrives, so switching from 120 to 20 drops the oldest entries then.
			cbAverage.setModel(new DefaultComboBoxModel<String>(new String[] {"20", "120"}));
			GridBagConstraints gbc_cbAverage = new GridBagConstraints();
			gbc_cbAverage.gridwidth = 4;
			gbc_cbAverage.fill = GridBagConstraints.HORIZONTAL;
			gbc_cbAverage.gridx = 2;
			gbc_cbAverage.gridy = 3;
			gbc_cbAverage.insets = new Insets(5, 5, 5, 5);
			cbAverage.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent event) {
					 avgSamples = Integer.parseInt(cbAverage.getSelectedItem().toString());
				}
			});
			content.add(cbAverage, gbc_cbAverage);
			content.add(btnClear, gbc_btnClear);
			
			JButton btnSave = new JButton(Messages.getString("SSSMChart.BTN_SAVE")); //$NON-NLS-1$
			btnSave.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {

					final JFileChooser fc = new JFileChooser();
					FileFilter filter = new FileNameExtensionFilter(
							Messages.getString("SSSMChart.LBL_JPEG_FILE"), //$NON-NLS-1$
							"jpg", "jpeg"); //$NON-NLS-1$ //$NON-NLS-2$
					fc.setFileFilter(filter);

					int returnVal = fc.showSaveDialog(SSSMChart.this);
					if (returnVal == JFileChooser.APPROVE_OPTION) {
						File file = fc.getSelectedFile();

						// Appends .jpg unless the name already ends in .jpg or .jpeg in any letter
						// case: "night" becomes "night.jpg", while "Moon.JPEG" is kept.
						if (!fc.getSelectedFile().getAbsolutePath().toLowerCase().endsWith(".jpg")
								&& !fc.getSelectedFile().getAbsolutePath().toLowerCase().endsWith(".jpeg")) {
							file = new File(fc.getSelectedFile() + ".jpg");
						}

						boolean writeOK = true;
						// The check uses the name after the extension is added, so it tests the
						// file that will really be written.
						if (file.exists()) {
							writeOK = false;
							// Only yes allows overwriting; closing the dialog counts as refusal.
							final int result = JOptionPane.showConfirmDialog(SSSMChart.this, Messages.getString("SSSMChart.MSG_FILE_EXISTS"), //$NON-NLS-1$
									Messages.getString("SSSMChart.DLG_EXISTING_FILE"), JOptionPane.YES_NO_CANCEL_OPTION); //$NON-NLS-1$
							if (result == JOptionPane.YES_OPTION) {
								writeOK = true;
							}
						}
						if (writeOK) {
							// The chart is rendered at 1024x768 regardless of the window size, and
							// try-with-resources closes the stream on success and failure alike.
							try (final FileOutputStream fout = new FileOutputStream(file)) {
								ChartUtilities.writeChartAsJPEG(fout, chart, 1024, 768);
							} catch (final FileNotFoundException e) {
								JOptionPane.showMessageDialog(null, Messages.getString("SSSMChart.ERRMSG_CANT_CREATE_FILE") + file, //$NON-NLS-1$
										Messages.getString("SSSMChart.DLGTITLE_ERROR"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
							} catch (final IOException e) {
								JOptionPane.showMessageDialog(null, Messages.getString("SSSMChart.ERRMSG_WRITING_FILE") + file, //$NON-NLS-1$
										Messages.getString("SSSMChart.DLGTITLE_ERROR"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
							}
						}

					}
				}
			});
			GridBagConstraints gbc_btnSave = new GridBagConstraints();
			gbc_btnSave.anchor = GridBagConstraints.WEST;
			gbc_btnSave.insets = new Insets(0, 5, 5, 5);
			gbc_btnSave.gridx = 1;
			gbc_btnSave.gridy = 5;
			content.add(btnSave, gbc_btnSave);

			final JButton btnClose = new JButton(Messages.getString("SSSMChart.BTN_CLOSE")); //$NON-NLS-1$
			GridBagConstraints gbc_btnClose = new GridBagConstraints();
			gbc_btnClose.insets = new Insets(0, 0, 5, 0);
			gbc_btnClose.anchor = GridBagConstraints.CENTER;
			gbc_btnClose.gridx = 2;
			gbc_btnClose.gridy = 5;
			gbc_btnClose.gridwidth = 4;
			btnClose.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					// Hides the window without disposing it, so the series keep their data for the
					// next time it is shown.
					setVisible(false);
				}
			});
			content.add(btnClose, gbc_btnClose);

	    }

		
		
	    /**
	     * Builds a time-series chart with legend and tooltips from the seeing dataset. It adds the
	     * input dataset at index 2, with its own orange renderer and a second axis fixed to 0-2.5,
	     * and fixes the left axis at 0-10. Two translucent background bands mark 0-2.0 and 2.0-3.5
	     * on the seeing axis; these are the defaults that the threshold setters move.
	     */
	    private JFreeChart createChart(final XYDataset dataset) {

	        final JFreeChart result = ChartFactory.createTimeSeriesChart(
	            Messages.getString("SSSMChart.CHART_TITLE"),  //$NON-NLS-1$
	            Messages.getString("SSSMChart.AXIS_TIME"), //$NON-NLS-1$ 
	            Messages.getString("SSSMChart.AXIS_SEEING"), //$NON-NLS-1$ 
	            dataset,
	            true,
	            true,
	            false
	        );

	        final StandardXYItemRenderer renderer2 = new StandardXYItemRenderer();
	        final NumberAxis axis2;

	        
	        plot = result.getXYPlot();
	        axis2  = new NumberAxis(Messages.getString("SSSMChart.AXIS_INPUT")); //$NON-NLS-1$
	        plot.setDataset(2, datasetInp);
	        renderer2.setSeriesPaint(0, Color.ORANGE);

	        plot.setRenderer(2, renderer2);
		
	        plot.setBackgroundPaint(Color.WHITE);

	        plot.setDomainGridlinesVisible(true);
	        plot.setDomainGridlinePaint(Color.lightGray);
	        plot.setRangeGridlinesVisible(true);
	        plot.setRangeGridlinePaint(Color.lightGray);

	        final ValueAxis xaxis = plot.getDomainAxis();
	        // Millisecond periods make the domain values milliseconds, which is why the minimum
	        // auto-range size is 60000.
	        xaxis.setAutoRange(true);

	        //Domain axis would show data of 60 seconds for a time
	        xaxis.setAutoRangeMinimumSize(60000.0); 

	        xaxis.setVerticalTickLabels(true);
	        final ValueAxis yaxis = plot.getRangeAxis();
	        yaxis.setRange(0, 10);
	        
	        axis2.setRange(0, 2.5);
	        plot.setRangeAxis(1, axis2);
	        // Maps dataset 2 to range axis 1, so input values use the 0-2.5 scale instead of the
	        // seeing scale.
	        plot.mapDatasetToRangeAxis( 2, 1);		
	        

	        // The factory's default renderer draws dataset 0, so these colors go to seeing (series
	        // 0) and the moving average (series 1).
	        plot.getRenderer().setSeriesPaint(0, Color.BLUE);
	        plot.getRenderer().setSeriesPaint(1, Color.RED);
	        
	        startThresh = new IntervalMarker(0, 2.0);
	        startThresh.setPaint(new Color(222, 255, 128, 128));
	        plot.addRangeMarker(startThresh, Layer.BACKGROUND);
	        
	        pauseThresh = new IntervalMarker(2.0,3.5);
	        pauseThresh.setPaint(new Color(255, 230, 200, 128));
	        plot.addRangeMarker(pauseThresh, Layer.BACKGROUND);
	        
	        return result;

	    }

	    /**
	     * Values of 10 or more are dropped, including the 10 the measure store reports when input
	     * is below 0.5. The average covers only the values present: with avgSamples 20 and inputs
	     * 1.0, 2.0 and 3.0 it plots 2.0. When a 21st value arrives, the oldest one is removed
	     * first.
	     */
	    public void addSeeingVal(double seeing) {
	    	// don't process invalid seeing values
	    	if(seeing < 10) {
	    		final Millisecond now = new Millisecond();
	    		seeingSeries.add(now, seeing);
	    		
	    		avgList.add(seeing);
	    		while(avgList.size() > avgSamples) {
	    			avgList.removeFirst();
	    		}
	    		double sum = 0;
	    		for(double val: avgList) {
	    			sum += val;
	    		}
	    		movAvgSeries.add(now, sum/avgList.size());
	    	}
	    }

	    /**
	     * Only inputs below 5 are plotted; because the input axis is fixed at 0-2.5, values from
	     * 2.5 up to 5 are added but fall outside the visible range.
	     */
	    public void addInputVal(double input) {
	    	// don't process invalid input values
	    	if(input < 5) {
	    		final Millisecond now = new Millisecond();
	    		inputSeries.add(now, input);
	    	}
	    }
		
		/**
		 * Moves the boundary the two bands share, so the start band ends where the pause band
		 * begins: 1.5 gives bands 0-1.5 and 1.5-3.5.
		 */
		public void setStartThreshold(double threshold) {
			startThresh.setEndValue(threshold);
			pauseThresh.setStartValue(threshold);
		}
		
		/**
		 * Only the upper end of the pause band moves; its lower end follows setStartThreshold.
		 */
		public void setPauseThreshold(double threshold) {
			pauseThresh.setEndValue(threshold);
		}
	    
	}
