/*
 * Holds the plugin's session settings: the serial port choice, the connection state, and flags for
 * frame logging, an audio signal and long-term seeing. It saves and loads them with Java object
 * serialization. The port list and the connection flag are transient, so they are never written
 * and must be set again after loading.
 */
package de.weldera.firecapture.plugins.sssmon;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Vector;

import javax.swing.JOptionPane;

public class SSSMSettings extends RecSessionSettings implements Serializable {

	/**
	 * Must stay the same for earlier files to load; with a different value, readFromFile fails and
	 * returns null.
	 */
	private static final long serialVersionUID = -4405032986792253046L;

	private String parComPort = Messages.getString("SSSMSettings.NO_COM_PORT"); //$NON-NLS-1$
	/**
	 * Field initializers don't run when an object is deserialized, so after readFromFile this list
	 * is null and the flag is false until they are set.
	 */
	private transient Vector<String> parAvailableComPorts = new Vector<String>();
	private transient boolean parIsConnected = false;
	private boolean parFrameLog;
	private boolean audioSignal;
	private boolean useLongSeeing;

	public SSSMSettings() {
		super();
	}

	public String getParComPort() {
		return parComPort;
	}
	
	public void setParComPort(String parComPort) {
		this.parComPort = parComPort;
	}
	
	public Vector<String> getParAvailableComPorts() {
		return parAvailableComPorts;
	}

	public void setParAvailableComPorts( Vector<String> parAvailableComPorts ){
		this.parAvailableComPorts = parAvailableComPorts;
	}

	public boolean getParIsConnected() {
		return parIsConnected;
	}

	public void setParIsConnected( boolean parIsConnected ){
		this.parIsConnected = parIsConnected;
	}
	
	public boolean getParFrameLog() {
		return parFrameLog;
	}

	public void setParFrameLog( boolean parFrameLog) {
		this.parFrameLog = parFrameLog;
	}

	public boolean getParAudioSignal() {
		return audioSignal;
	}

	public void setParAudioSignal( boolean audioSignal) {
		this.audioSignal = audioSignal;
	}
	
	public boolean useLongSeeing() {
		return useLongSeeing;
	}

	public void setUseLongSeeing( boolean useLongSeeing) {
		this.useLongSeeing = useLongSeeing;
	}
	
	public void Connect() {
		setParIsConnected(true);
	}

	public void Disconnect() {
		setParIsConnected(false);
	}

	
    /**
     * Returns null instead of throwing when the file is missing or unreadable, the class can't be
     * found, or closing the streams fails, so callers must handle null.
     */
    public static RecSessionSettings readFromFile(String fname) {
		FileInputStream fis = null;
		ObjectInputStream ostr = null;
		SSSMSettings recSettings = null;

		try {
			fis = new FileInputStream(fname);
			ostr = new ObjectInputStream(fis);
			recSettings = (SSSMSettings) ostr.readObject();
		} catch (IOException exc) {
			return null;
		} catch (ClassNotFoundException exc) {
			return null;
		} finally {
			try {
				fis.close();
				ostr.close();
			} catch (Exception exc) {
				return null;
			}
		}
		return recSettings;

    }

    /**
     * Write errors are shown in an error message.
     */
    @Override
    public void writeToFile(String fname) {

        // Overwrites any existing file; try-with-resources closes both streams even when writing
        // fails.
        try (FileOutputStream fileOut =
        	new FileOutputStream(fname);
        	ObjectOutputStream out = new ObjectOutputStream(fileOut))
        {
            out.writeObject(this);
        } 
        catch(IOException i) 
        {
        	JOptionPane.showMessageDialog(null, Messages.getString("SSSMSettings.ERRMSG_WRITING_FILE") + i.getMessage(), Messages.getString("SSSMSettings.DLGTITLE_ERROR"), JOptionPane.ERROR_MESSAGE);
        }    	
    	
    }
	
}
