/*
 * Recording parameters kept as one object and saved or loaded through Java serialization. Loading
 * reports every failure as null, so callers can fall back to default values.
 */
package de.weldera.firecapture.plugins.flaredetect;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Observable;

import javax.swing.JOptionPane;

/**
 * Observable is not serializable, so registered observers are never written; after loading,
 * Observable's no-arg constructor gives an empty observer list.
 */
public class RecSessionSettings extends Observable implements Serializable
{
	/**
	 * Files written earlier can only be read while this value stays the same.
	 */
	private static final long serialVersionUID = -8612608371800173145L;
	private double parStartThreshold;
	private int parMinTimeStartThreshold;
	private int parMaxTimeRec;
	private double parPauseThreshold;
	private int parMaxRuns;
	private int parTimePostRun;

	public double getParStartThreshold()
	{
		return parStartThreshold;
	}

	public void setParStartThreshold(double parStartThreshold)
	{
		this.parStartThreshold = parStartThreshold;
	}

	public int getParMinTimeStartThreshold()
	{
		return parMinTimeStartThreshold;
	}
	
	public void setParMinTimeStartThreshold(int parMinTimeStartThreshold)
	{
		this.parMinTimeStartThreshold = parMinTimeStartThreshold;
	}

	public int getParMaxTimeRec()
	{
		return parMaxTimeRec;
	}

	public void setParMaxTimeRec(int parMaxTimeRec)
	{
		this.parMaxTimeRec = parMaxTimeRec;
	}

	public double getParPauseThreshold()
	{
		return parPauseThreshold;
	}

	public void setParPauseThreshold(double parPauseThreshold)
	{
		this.parPauseThreshold = parPauseThreshold;
	}

	public int getParMaxRuns()
	{
		return parMaxRuns;
	}

	public void setParMaxRuns(int parMaxRuns)
	{
		this.parMaxRuns = parMaxRuns;
	}

	public int getParTimePostRun()
	{
		return parTimePostRun;
	}

	public void setParTimePostRun(int parTimePostRun)
	{
		this.parTimePostRun = parTimePostRun;
	}
	
	public static RecSessionSettings readFromFile(String fname)
	{
		 InputStream fis =null;
	     ObjectInputStream ostr=null;
	     RecSessionSettings recSettings=null;
	     try
	     {
	    	 fis = new FileInputStream(fname);
	    	 ostr = new ObjectInputStream(fis);
	    	 recSettings=(RecSessionSettings)ostr.readObject();
	     }
	     catch(IOException exc)
	     {
	        return null;
	     } 
	     catch (ClassNotFoundException exc)
	     {
	        return null;
	     }
	     finally
	     {
	    	 try
	    	 {
		    	 // A failure while closing also makes the method return null, even after a
		    	 // successful read.
		    	 fis.close();
		    	 ostr.close();
	    	 	} 
	    	catch(Exception exc)
		    {	        	
	    		return null;
	    	}
	     }
	     return recSettings;
	}
	/**
	 * A failed save is shown in an error message; the settings in use stay as they are.
	 */
	public void writeToFile(String fname)
	{
		// Try-with-resources closes both streams, also when writeObject fails.
		try (FileOutputStream fileOut = new FileOutputStream(fname);
           ObjectOutputStream out = new ObjectOutputStream(fileOut))
        {
           out.writeObject(this);
        } catch (IOException i)
        {
           JOptionPane.showMessageDialog(null, "Settings not saved: " + i.getMessage());
        }
	}
}
