package de.weldera.firecapture.plugins.sssmon;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

/**
 * Background worker that parses text lines from a serial port into the measure store. Change
 * notifications reach the Swing event thread through publish and process.
 */
public class SerialReader extends SwingWorker<SSSMonMeasureStore, Object> {

	SSSMonMeasureStore currMeasure;
	private CommPortIdentifier portIdentifier;
	private CommPort commPort;
	BufferedReader inReader;
	private volatile boolean isConnected = false;
	
	public SerialReader(SSSMonMeasureStore currMeasure) {
		this.currMeasure = currMeasure;
	}

	boolean connect(String portName) {
    	
		String errMsg = null;
		
    	try {
        	// A port still open from an earlier connect is closed first.
        	if (isConnected)
        		disconnect();
        	commPort = null;

        	portIdentifier = CommPortIdentifier.getPortIdentifier(portName);
    			
            // Waits up to 2000 ms for the port to become free.
            commPort = portIdentifier.open("SSSMonPlugin",2000);
            // Reads block with no timeout and return once at least one byte is available.
            commPort.disableReceiveTimeout();
            commPort.enableReceiveThreshold(1);
            
			if (commPort instanceof SerialPort)
			{
				SerialPort serialPort = (SerialPort) commPort;
				
				// Fixed line settings: 115200 baud, 8 data bits, 1 stop bit, no parity.
				serialPort.setSerialPortParams(115200,SerialPort.DATABITS_8,SerialPort.STOPBITS_1,SerialPort.PARITY_NONE);	
				InputStream in = serialPort.getInputStream();
	
				inReader = new BufferedReader(new InputStreamReader(in));
				isConnected = true;
				
			} 
			else
			{
				errMsg = Messages.getString("SerialReader.ERR_ONLY_SERPORTS");
			}
			
    	} catch (NoSuchPortException e) {
    		
    		errMsg = Messages.getString("SerialReader.ERR_PORT_UNAVAILABLE");
    		
		} catch (PortInUseException e) {
			
			errMsg = Messages.getString("SerialReader.ERR_PORT_USED");
			
		} catch (UnsupportedCommOperationException e) {
			
			errMsg = Messages.getString("SerialReader.ERR_PORTOP_UNAVAILABLE");
			
		} catch (IOException e) {
			
			errMsg = Messages.getString("SerialReader.ERR_IOEXCEPTION");
		}
    	
    	// Any failure shows one error dialog, closes a port opened before it, and connect returns false.
    	if (errMsg != null) {
    		if (commPort != null)
    			commPort.close();
			JOptionPane.showMessageDialog(null, errMsg, Messages.getString("SerialReader.ERR_COM_ERROR"), JOptionPane.ERROR_MESSAGE);
    	}
    	
		return isConnected;
    }

	
	@Override
	public SSSMonMeasureStore doInBackground() {
				
		String str = "";

		CommPortIdentifier.getPortIdentifiers();

		// Runs until cancelled; while not connected it loops without reading. A line can arrive in
		// several pieces, so str keeps its text until the line ends.
		while (!isCancelled()) {
			
			try {
								
				if (isConnected) {
					char c = 0;
					// disconnect() closes the port under the same lock, so never during a read
					synchronized (this) {
						while (isConnected && c != '\n' && inReader.ready()) {
							c = (char) inReader.read();
							str += c;
						}
					}
						
					if (c == '\n') {

						// Two line forms. In "<letter><digit>: <value>" the digit picks the field:
						// 1 seeing, 0 input, 2 long seeing. In "<A|B><value>$", A is seeing and B
						// is input. E.g. "A1: 1.85" sets seeing to 1.85, and "B0.40$" sets input
						// to 0.40.
						Pattern pattern = Pattern.compile("(A|B|C|V)((\\d)\\:\\s*)?(-?\\d+)\\.(\\d+)(\\$)?.*(.*)");
						
						Matcher matcher = pattern.matcher(str);
						
						if (matcher.find()) {
							double val =  Double.parseDouble(matcher.group(4) + "." + matcher.group(5));
							
							// group(3) is absent when the line has no channel prefix
							if (matcher.group(6) != null && matcher.group(6).equals("$") && matcher.group(1).equals("A") ||
								 matcher.group(6) == null && "1".equals(matcher.group(3)) )
								currMeasure.setLatestSeeingVal(val);
							else
							if (matcher.group(6) != null && matcher.group(6).equals("$") && matcher.group(1).equals("B") ||
									matcher.group(6) == null && "0".equals(matcher.group(3)) ) 
								currMeasure.setLatestInputVal(val);
							else
							if (matcher.group(6) == null && "2".equals(matcher.group(3)) )
								currMeasure.setLatestLongSeeingVal(val);
							
							// Every matched line marks the store valid and publishes, even one
							// that set no field.
							if (currMeasure != null) {
								currMeasure.setValid(true);
								publish(currMeasure);
							}
						}						
						
						c = 0;
						str = "";
					}
				}
			} catch (IOException e) {
				// The link is lost, so reading stops and isConnected() reports it.
				DebugUtils.logStr("I/O-Error during read from COM port");
				disconnect();
			}
		}
		
		
		return currMeasure;
	}

	@Override
	protected void process(List<Object> meas) {

        // update measurement state.. we're running in the swing EDT
    	currMeasure.changedNotification();
	}

	@Override
    protected void done() {
		DebugUtils.logStr("Fetcher done");
	}
	
	
	public void disconnect() {
		// Cleared first so the read loop stops taking the lock, then closed once a read in
		// progress has ended.
		isConnected = false;
		synchronized (this) {
			commPort.close();
		}
	}

	public boolean isConnected() {
		return isConnected;
	}

}
