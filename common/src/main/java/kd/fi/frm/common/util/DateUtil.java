/*
 * Provides date arithmetic, a per-thread short date formatter, parsing to a given pattern, and
 * localized duration text between two dates. The formatter map is filled once in a static block
 * and only read afterwards.
 */
package kd.fi.frm.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

public class DateUtil {
	
	/**
	 * SimpleDateFormat keeps mutable state while formatting and parsing, so each thread gets its
	 * own instance. Only SHORT is registered, so LONG has no entry here.
	 */
	private static final Map<String,ThreadLocal<SimpleDateFormat>> map = new HashMap<String, ThreadLocal<SimpleDateFormat>>();
	
	public static final String SHORT ="yyyy-MM-dd";
	
	public static final String LONG ="yyyy-MM-dd HH:mm:ss";
	
	static{
		map.put(SHORT, new ThreadLocal<SimpleDateFormat>(){
            public SimpleDateFormat initialValue() {
            	
            	return new SimpleDateFormat(SHORT);
            
            }
        });
	}
	
	public static SimpleDateFormat getShortFormat(){
		return map.get(SHORT).get() ;
	}

	public static Date addMonth(Date date, int imonth)
	{
		Calendar cd = Calendar.getInstance();
		cd.setTime(date);
		cd.add(Calendar.MONTH, imonth);
		return cd.getTime();
	}

	public static Date addDay(Date date, int iday)
	{
		Calendar cd = Calendar.getInstance();
		cd.setTime(date);
		cd.add(Calendar.DAY_OF_MONTH, iday);
		return cd.getTime();
	}

	/**
	 * Splits endTime minus startTime into days, hours, minutes, seconds and milliseconds, and
	 * appends only the non-zero parts with localized unit names. Example: 90061001 ms gives 1 day,
	 * 1 hour, 1 minute, 1 second and 1 ms.
	 */
	public static String getPeriodStr(Date startTime, Date endTime) {
		StringBuilder result = new StringBuilder();
		long diff = endTime.getTime() - startTime.getTime();
		long diffMillSeconds = diff % 1000;
		long diffSeconds = diff / 1000 % 60;
		long diffMinutes = diff / (60 * 1000) % 60;
		long diffHours = diff / (60 * 60 * 1000) % 24;
		long diffDays = diff / (24 * 60 * 60 * 1000);
		if (diffDays > 0) {
			result.append(diffDays).append(ResManager.loadKDString("天","DateUtil_0","fi-frm-common"));
		}
		if (diffHours > 0) {
			result.append(diffHours).append(ResManager.loadKDString("小时","DateUtil_1","fi-frm-common"));
		}
		if (diffMinutes > 0) {
			result.append(diffMinutes).append(ResManager.loadKDString("分钟","DateUtil_2","fi-frm-common"));
		}
		if (diffSeconds > 0) {
			result.append(diffSeconds).append(ResManager.loadKDString("秒","DateUtil_3","fi-frm-common"));
		}
		if (diffMillSeconds > 0) {
			result.append(diffMillSeconds).append(ResManager.loadKDString("毫秒","DateUtil_4","fi-frm-common"));
		}	
		// A zero or negative difference leaves every part non-positive, so the text falls back to
		// zero seconds.
		if (result.length() == 0) {
			result.append(0).append(ResManager.loadKDString("秒","DateUtil_3","fi-frm-common"));
		}
		return result.toString();
	}

	/**
	 * A Date is formatted and parsed back, which truncates it to the pattern's precision; with
	 * SHORT the time of day is dropped. Any other object goes through String.valueOf, so null
	 * becomes 'null' and fails with ParseException.
	 */
	public static Date parseStrToDate(Object dateObj, String format) throws ParseException {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
		if(dateObj instanceof Date){
			String dateStr = simpleDateFormat.format(dateObj);
			return simpleDateFormat.parse(dateStr);
		}
		return simpleDateFormat.parse(String.valueOf(dateObj));
	}
}
