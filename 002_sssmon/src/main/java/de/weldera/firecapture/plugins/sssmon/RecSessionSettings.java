package de.weldera.firecapture.plugins.sssmon;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Observable;

/**
 * settings for the recording session that has to be stored on disk as properties for the next launch
 * 
 *
 */
public class RecSessionSettings extends Observable implements Serializable {

	/**
	 * Keep this value unchanged, or files written by writeToFile can no longer be read back.
	 */
	private static final long serialVersionUID = 329257999027193165L;
	
	/**
     * threshold to start recording
     */
    private double parStartThreshold;

    /**
     * minimum time above the start threshold before recording starts in msec
     */
    private int parMinTimeStartThreshold;

    /**
     * maximum time of recording after start in msec
     */
    private int parMaxTimeRec;

    /**
     * threshold for pause criterion
     */
    private double parPauseThreshold;

    /**
     * maximum number of recordings per series, one recording is max length
     */
    private int parMaxRuns;

    /**
     * waiting time after a single recording in msec
     */
    private int parTimePostRun;
    
	/**
	 * @return the parStartThreshold
	 */
	public double getParStartThreshold() {
		return parStartThreshold;
	}

	/**
	 * @param parStartThreshold the parStartThreshold to set
	 */
	public void setParStartThreshold(final double parStartThreshold) {
		// Setters never call setChanged or notifyObservers, so observers are not told about
		// changes made through them.
		this.parStartThreshold = parStartThreshold;
	}

	/**
	 * @return the parMinTimeStartThreshold
	 */
	public int getParMinTimeStartThreshold() {
		return parMinTimeStartThreshold;
	}

	/**
	 * @param parMinTimeStartThreshold the parMinTimeStartThreshold to set
	 */
	public void setParMinTimeStartThreshold(final int parMinTimeStartThreshold) {
		this.parMinTimeStartThreshold = parMinTimeStartThreshold;
	}

	/**
	 * @return the parMaxTimeRec
	 */
	public int getParMaxTimeRec() {
		return parMaxTimeRec;
	}

	/**
	 * @param parMaxTimeRec the parMaxTimeRec to set
	 */
	public void setParMaxTimeRec(final int parMaxTimeRec) {
		this.parMaxTimeRec = parMaxTimeRec;
	}

	/**
	 * @return the parPauseThreshold
	 */
	public double getParPauseThreshold() {
		return parPauseThreshold;
	}

	/**
	 * @param parPauseThreshold the parPauseThreshold to set
	 */
	public void setParPauseThreshold(final double parPauseThreshold) {
		this.parPauseThreshold = parPauseThreshold;
	}

	/**
	 * @return the parMaxRuns
	 */
	public int getParMaxRuns() {
		return parMaxRuns;
	}

	/**
	 * @param parMaxRuns the parMaxRuns to set
	 */
	public void setParMaxRuns(final int parMaxRuns) {
		this.parMaxRuns = parMaxRuns;
	}

	/**
	 * @return the parTimePostRun
	 */
	public int getParTimePostRun() {
		return parTimePostRun;
	}

	/**
	 * @param parTimePostRun the parTimePostRun to set
	 */
	public void setParTimePostRun(final int parTimePostRun) {
		this.parTimePostRun = parTimePostRun;
	}
	
	/**
	 * static function for loading the plugin settings from a previously written file
	 * 
	 * @param fname		the name of the file to be opened
	 * @return	the loaded settings if successful, otherwise null
	 */
	public static RecSessionSettings readFromFile(final String fname) {  
		InputStream fis = null;
		ObjectInputStream ostr = null;
		RecSessionSettings recSettings = null;
		// Any failure, including a missing file, an unreadable stream or an unknown class, makes
		// this return null instead of throwing.
		try {
			fis = new FileInputStream(fname);
			// The superclass Observable is not serialized, so a loaded object starts with no
			// observers.
			ostr = new ObjectInputStream(fis);
				// read the serialized recording session parameter object
			recSettings = (RecSessionSettings) ostr.readObject();
		} catch (IOException exc) {
			return null;
		} catch (ClassNotFoundException exc) {
			// ignore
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
	 * save current settings to file
	 * 
	 * @param fname		the name of the file
	 */
	public void writeToFile(final String fname) {
		// The whole object is written with Java serialization, and I/O errors are swallowed,
		// so the caller is not told whether the file was written.
		try (FileOutputStream fileOut =new FileOutputStream(fname);
				ObjectOutputStream out = new ObjectOutputStream(fileOut)) {
			out.writeObject(this);
		} catch (IOException exc) {
			// ignore
		}		

	}
}
