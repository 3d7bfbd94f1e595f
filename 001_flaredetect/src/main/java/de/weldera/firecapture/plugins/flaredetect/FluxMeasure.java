/*
 * Holds one parsed row of the flux listing, read column by column from a Scanner, plus static
 * conversions between flux values, flare class strings and slider integers. Classes A, B, C, M and
 * X each span one decade from 1e-8 to 1e-4.
 */
package de.weldera.firecapture.plugins.flaredetect;

import java.util.Locale;
import java.util.Observable;
import java.util.Scanner;

public class FluxMeasure extends Observable implements Cloneable
{
	private int year;
	private int month;
	private int day;
	private int hour;
	private int minute;
	private double valShort;
	private double valLong;
	private long tstamp;
	private boolean valid=false;	
	
	FluxMeasure()
	{
		
	}

	public int getYear()
	{
		return year;
	}

	public void setYear(int year)
	{
		this.year = year;
	}

	public int getMonth()
	{
		return month;
	}

	public void setMonth(int month)
	{
		this.month = month;
	}

	public int getDay()
	{
		return day;
	}

	public void setDay(int day)
	{
		this.day = day;
	}

	public int getHour()
	{
		return hour;
	}

	public void setHour(int hour)
	{
		this.hour = hour;
	}

	public int getMinute()
	{
		return minute;
	}

	public void setMinute(int minute)
	{
		this.minute = minute;
	}
	

	public double getValShort()
	{
		return valShort;
	}
	

	public void setValShort(double valShort)
	{
		this.valShort = valShort;
	}

	public double getValLong()
	{
		return valLong;
	}

	
	public void setValLong(double valLong)
	{
		this.valLong = valLong;
	}

	public long getTstamp()
	{
		return tstamp;
	}

	public void setTstamp(long tstamp)
	{
		this.tstamp = tstamp;
	}

	public boolean isValid()
	{
		return valid;
	}

	public void setValid(boolean valid)
	{
		this.valid = valid;
	}
	
	/**
	 * The copy is shallow, which is enough here because every field is a primitive.
	 */
	public FluxMeasure clone()
	{
		try
		{
			return (FluxMeasure)super.clone();
		}
		catch(CloneNotSupportedException exc)
		{
			throw new InternalError();
		}
	}

	public void readMeasure(Scanner scn)
	{
		year = scn.nextInt();
    	month = scn.nextInt();
    	day = scn.nextInt();
    	hour = scn.nextInt();
		// The fourth column is read as HHMM; 1435 becomes hour 14, minute 35.
		minute = (hour%100);
		hour = hour/100;
		tstamp = scn.nextInt();
		// Two integer columns are packed into one sortable number: 5 and 43200 give 5*100000 +
		// 43200 = 543200, which keeps the order as long as the second column stays below 100000.
		tstamp = tstamp*100000;
		tstamp = tstamp+scn.nextInt();
		// Malformed numbers throw NumberFormatException and wrong integer columns throw
		// InputMismatchException, a NoSuchElementException; DataFetch catches both and marks the
		// data invalid.
		valShort = Double.parseDouble(scn.next());
		valLong = Double.parseDouble(scn.next());
		setValid(true);		
	}	
	
	public static double flareClass2Flux(char fclass, double fsubClass)
	{
		double base;
		switch(fclass)
		{
		case 'A': base = 0.00000001;break;
		case 'B': base = 0.0000001;break;
		case 'C': base = 0.000001;break;
		case 'M': base = 0.00001;break;
		case 'X': base = 0.0001;break;
		default: base = 0.0;
		}
		// An unknown class letter gives a base of 0, so the result is 0 for any subclass.
		return fsubClass*base;
	}
	
	public static String flux2FlareClass(double flux)
	{
		// The decade of the flux picks the class letter and the remainder becomes the subclass:
		// 2.3e-5 gives decade -5 and "M2.30". Values above the X decade stay X, so 2e-3 gives
		// "X20.00"; a flux of 0 gives an infinite negative log and ends as "A0.00".
		double decade = Math.floor(Math.log10(flux));
		String fclass = "";
		if(decade<=-8)
		{
			decade=-8;
			fclass="A";
		}
		else if(decade>=-4)
		{
			decade=-4;
			fclass="X";
		}
		else if(decade==-5)
		{
			fclass="M";
		}
		else if(decade==-6)
		{
			fclass="C";
		}
		else if(decade==-7)
		{
			fclass="B";
		}
		double subclass = Math.pow(10, (-1*decade))*flux;
		return fclass+String.format(Locale.US, "%.2f", subclass);
	}
	
	public static double intToFlux(int ival)
	{
		String cStr="ABCMX";
		// Values are capped at 99 and halved, the tens digit picks the class and the ones digit
		// the subclass: 73 becomes 36, i.e. M6, or 6e-5. A ones digit of 0 is raised to 1.
		if(ival>99) ival=99;
		ival=ival/2;
		int fclass = ival/10;
		int subClass = ival%10;
		if(subClass==0) subClass=1;
		return FluxMeasure.flareClass2Flux(cStr.charAt(fclass), subClass);
	}
	public static int fluxToInt(double flux)
	{
		double decade = Math.floor(Math.log10(flux));
		int fclass = 0;
		if(decade<=-8)
		{
			decade=-8;
			fclass=0;
		}
		else if(decade>=-4)
		{
			decade=-4;
			fclass=40;
		}
		else if(decade==-5)
		{
			fclass=30;
		}
		else if(decade==-6)
		{
			fclass=20;
		}
		else if(decade==-7)
		{
			fclass=10;
		}
		// This is the inverse of intToFlux, with the subclass truncated: 2.3e-5 gives (30 + 2) * 2
		// = 64. Only even values come back, so an odd slider value is not restored exactly.
		int subclass =(int) (Math.pow(10, (-1*decade))*flux);
		return (fclass+subclass)*2;
	}
	public void changedNotification()
	{
		setChanged();
		notifyObservers();
	}
}
