package com.eg.jtm;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * In this class we are doing agent side time zone validation for 
 * every 10 min. And if the JVM running on the day light saving time TimeZone then we are changing
 * the TimeZone reported in the discovery data.
 *
 */

public class TimeZoneManager 
{
	private static String idString=null;
	private static String shortTimeZone=null;	
	private static TimeZone timeZone=null;
	private static boolean isDayLightTimeZone=false;
	private static String shortDayLightTimeZone=null;
	public static final String TIMEZONE="TimeZone";
	/**
	 * 10 * 60 * 1000 = 600,000 ms between daylight-time rechecks.
	 */
	private static final long check_interval=10*60*1000;	
	private static long lastVerifiedTime=-1;
	

	static
	{
		timeZone=Calendar.getInstance().getTimeZone();
		idString=timeZone.getID();
		shortTimeZone=timeZone.getDisplayName(false,TimeZone.SHORT);
		// A zone that uses daylight time at all starts with its DST short name, even when DST is
		// not currently in effect. The first recheck corrects this.
		isDayLightTimeZone=TimeZone.getTimeZone(idString).useDaylightTime();
		if(isDayLightTimeZone)
		{
			shortDayLightTimeZone=timeZone.getDisplayName(true,TimeZone.SHORT);
			BTMDiscovery.getDataBaseHT().put(TIMEZONE,shortDayLightTimeZone);
			// The logger may not be initialised yet when this class loads.
			if(BTMLog.logger!=null)
				BTMLog.logger.info("JVM running on the {}  TimeZone & DayLight Savings Time(DST) is {} & Timezone ID : {}",
						shortDayLightTimeZone,isDayLightTimeZone,idString);
		}else{
			BTMDiscovery.getDataBaseHT().put(TIMEZONE,shortTimeZone);
			if(BTMLog.logger!=null)
				BTMLog.logger.info("JVM running on the {} TimeZone & DayLight Savings Time(DST) is {} & Timezone ID : {} ",
						shortTimeZone,isDayLightTimeZone,idString);
		}
		// Because this is set at class load, the first recheck happens at least 10 minutes after
		// load.
		lastVerifiedTime=System.currentTimeMillis();

	}


	//just add in BTMDiscover.dataBaseHT with Key 'TimeZone' if JVM running on day light saving mode.
	//we are verifing the day light timezone or not for every 10 min.
	static void updateTimeZoneDetails()
	{
		// Zones without daylight time are never rechecked.
		if(isDayLightTimeZone)
		{
			long curTime=System.currentTimeMillis();
			if(lastVerifiedTime>0 && ((curTime-lastVerifiedTime)<check_interval))
				return;//Lets not check for every tick.

			lastVerifiedTime=curTime;

			Date d=new Date(lastVerifiedTime);
			// Relies on the static initialiser having stored this key; it is the same key as
			// TIMEZONE.
			String timeZoneStr=(String)BTMDiscovery.getDataBaseHT().get("TimeZone");

			// DST transitions are picked up up to 10 minutes late, on the next call after the
			// interval.
			if(TimeZone.getTimeZone(idString).inDaylightTime(d))
			{
				if(!timeZoneStr.equals(shortDayLightTimeZone))
				{
					BTMDiscovery.getDataBaseHT().put(TIMEZONE,shortDayLightTimeZone);
					BTMLog.logger.info("JVM uses DayLight Savings Time(DST), so modified {} TimeZone for the {} ",shortDayLightTimeZone,idString);
				}
			}
			else
			{
				if(!timeZoneStr.equals(shortTimeZone))
				{
					BTMDiscovery.getDataBaseHT().put(TIMEZONE,shortTimeZone);
					BTMLog.logger.info("JVM not using DayLight Savings Time(DST), so modified {} TimeZone for the  {} ",shortTimeZone,idString);
				}
			}
		}	
	}
	public static String getShortTimeZone()
	{
		return shortTimeZone;
	}

}
