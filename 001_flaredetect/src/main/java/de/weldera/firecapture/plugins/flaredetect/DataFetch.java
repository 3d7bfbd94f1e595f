/*
 * Polls a remote text listing of X-ray flux on a background SwingWorker thread until cancelled,
 * sleeping 30 seconds between attempts. Each attempt skips lines that start with ':' or '#',
 * parses every remaining row into a FluxMeasure and stores a copy of the newest row in the shared
 * MeasureStore. Any read or parse failure leaves the stored measure in place but marks it invalid.
 * After each attempt publish makes Swing call process on the event dispatch thread, which fires
 * the store's observers there.
 */
package de.weldera.firecapture.plugins.flaredetect;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingWorker;

public class DataFetch extends SwingWorker<FluxMeasure, Object>
{
	private ArrayList<FluxMeasure> resultList;
	MeasureStore currMeasure;

	public DataFetch(final MeasureStore mstore)
	{
		resultList = new ArrayList<FluxMeasure>();
		currMeasure = mstore;
	}
	@Override
	public FluxMeasure doInBackground()
	{
		FluxMeasure latestMeasure=null;
		Scanner scn=null;
		
		while(!isCancelled())
		{
			try
			{
				URL url = new URL("http://services.swpc.noaa.gov/text/goes-xray-flux-primary.txt");
				scn = new Scanner(url.openStream());
				latestMeasure=null;

				// skip header and comment lines
				while (scn.hasNext("[:#].*"))
				{
		            scn.nextLine();		            
		        }	
				resultList.clear();
				while (scn.hasNext())
				{
					FluxMeasure flux = new FluxMeasure();
					flux.readMeasure(scn);
					// Using <= means that when two rows share a timestamp, the later row in the
					// listing wins.
					if(latestMeasure==null||latestMeasure.getTstamp()<=flux.getTstamp())
					{
						latestMeasure=flux;
					}
					resultList.add(flux);
				}
				// A listing without data rows counts as a failed fetch, like a truncated one.
				if(latestMeasure==null)
				{
					throw new NoSuchElementException("no data rows");
				}
				// The store gets a clone, so later changes to the parsed rows in resultList never
				// reach the measure that other threads read.
				currMeasure.setLatestMeasure(latestMeasure.clone());		
			}
			catch (MalformedURLException exc)
			{
				DebugUtils.logStr("Fetcher: MalformedURLException");
				if(currMeasure!=null&&currMeasure.getLatestMeasure()!=null)
				{
					currMeasure.getLatestMeasure().setValid(false);
				}
			} catch (IOException | NoSuchElementException | NumberFormatException exc)
			{
				DebugUtils.logStr("Fetcher: " + exc);
				if(currMeasure!=null&&currMeasure.getLatestMeasure()!=null)
				{
					currMeasure.getLatestMeasure().setValid(false);
				}
			}
			finally
			{
				if(scn!=null)
				{
					scn.close();
				}
			}
			if(currMeasure!=null)
			{
				// The published value is ignored by process; the call only schedules a
				// notification on the event thread, and several publishes may be merged into one
				// process call.
				publish(currMeasure.getLatestMeasure());
			}
			try
		    {
		      // An interrupt during the sleep marks the data invalid; the loop then ends only if
		      // isCancelled reports true.
		      TimeUnit.SECONDS.sleep(30);
		    }
			catch (InterruptedException exc)
			{
				currMeasure.getLatestMeasure().setValid(false);
			}
		}
		return currMeasure.getLatestMeasure();
	}
	@Override
	protected void process(List<Object> meas)
	{
		currMeasure.changedNotification();
	}
	@Override
	protected void done()
	{
		DebugUtils.logStr("Fetcher done");
	}
}
