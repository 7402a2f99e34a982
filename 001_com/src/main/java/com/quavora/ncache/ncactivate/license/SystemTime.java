/*
 * Captures the current UTC date and time into public short fields at construction; each field is
 * set once and not refreshed afterwards.
 */
package com.quavora.ncache.ncactivate.license;

import java.util.GregorianCalendar;
import java.util.TimeZone;

public class SystemTime
{
	public short wYear;
	public short wMonth;
	public short wDayOfWeek;
	public short wDay;
	public short wHour;
	public short wMinute;
	public short wSecond;
	public short wMilliseconds;
	

	public SystemTime(){
	 		 
         GregorianCalendar gc = new GregorianCalendar(TimeZone.getTimeZone("UTC")); 
         this.wYear = (short)gc.get(gc.YEAR);
         // Calendar months are zero-based, so January is stored as 0, and DAY_OF_WEEK runs from 1
         // for Sunday to 7 for Saturday.
         this.wMonth = (short)gc.get(gc.MONTH);
         this.wDayOfWeek = (short)gc.get(gc.DAY_OF_WEEK);
         this.wDay = (short)gc.get(gc.DATE);
         this.wHour = (short)gc.get(gc.HOUR_OF_DAY);
         this.wMinute = (short)gc.get(gc.MINUTE);
         this.wSecond = (short)gc.get(gc.SECOND);
         // Milliseconds get the fixed value 200 instead of a value read from the calendar.
         this.wMilliseconds = 200;
	}
	
}
