package de.weldera.firecapture.plugins.sssmon;

import java.util.Observable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * This class stores and manages the latest measured values and helps to avoid concurrency problems
 * when they are written and read by multiple threads.
 *
 */
public class SSSMonMeasureStore extends Observable {

	// The latest measured values are stored in AtomicLongs (scaled by 100) because java.lang.Double does not offer that type of thread safety.
	// Since the conversion between Long and Double values is happening in this class, the stored values
	// can be accessed atomically without concurrency problems.
	
	private AtomicLong latestSeeing = new AtomicLong();
	private AtomicLong latestLongSeeing = new AtomicLong();
	private AtomicLong latestInput = new AtomicLong(50);  // default input level of 0.5, so seeing values count as valid from the start
	boolean valid;
	boolean longSeeingValid = false;
	boolean useLongSeeing = false;
	

	/**
	 * Reports 10 whenever input is below 0.5; the chart and the recording thresholds treat 10 as
	 * invalid.
	 */
	public double getLatestSeeingVal() {
		if(getLatestInputVal() >= 0.5) {
			return (double) latestSeeing.get() / 100;
		} else{
			// seeing val is invalid if input is below 0.5
			return 10;
		}
	}


	public void setLatestSeeingVal(double val) {
		// Keeps two decimals: 1.234 is stored as 123 and read back as 1.23.
		latestSeeing.set(Math.round(val*100));
	}


	public double getLatestInputVal() {
		return (double) latestInput.get() / 100;
	}


	public void setLatestInputVal(double val) {
		latestInput.set(Math.round(val*100));
	}

	public double getLatestLongSeeingVal() {

		if(getLatestInputVal() >= 0.5) {
			// Falls back to the short seeing value until a long value is first set. Once set, this
			// flag is never cleared.
			if(longSeeingValid) {
				return (double) latestLongSeeing.get() / 100;
			} else {
				return (double) latestSeeing.get() / 100;
			}
		} else{
			// seeing val is invalid if input is below 0.5
			return 10;
		}
	}


	public void setLatestLongSeeingVal(double val) {
		longSeeingValid = true;
		latestLongSeeing.set(Math.round(val*100));
	}


	/**
	 * This is the value the recording start and pause thresholds compare against.
	 */
	public double getUsedSeeingVal() {
		if(useLongSeeing) {
			return getLatestLongSeeingVal();
		} else {
			return getLatestSeeingVal();
		}
	}

	
	public boolean isValid() {
		return valid;
	}


	public void setValid(boolean valid) {
		this.valid = valid;
	}


	public boolean useLongSeeing() {
		return useLongSeeing;
	}


	public void setUseLongSeeing(boolean useLongSeeing) {
		this.useLongSeeing = useLongSeeing;
	}


	public void changedNotification() {
		DebugUtils.logStr("**** changedNotification");
		setChanged();
		notifyObservers();
		
	}
}
