/*
 * Date helpers built on Calendar in the device's default time zone, together with two formatters
 * that turn a length in milliseconds into text with day, hour, minute and second unit suffixes.
 * They differ in how they round. One shows up to a chosen number of units and rounds the last one
 * up; the other always shows two units, using double values.
 */
package com.torvilio.util;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtil {

	public static Date StringToDate(String s){
		// Starts as the current time, so unparseable input returns "now" after printing an error
		// message instead of throwing.
		Date time = new Date();
		
		SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			time=sd.parse(s);
		} catch (ParseException e) {
			System.out.println("输入的日期格式有误！");
		}  
		return time ;
	}
	
	
	public static Date getDateTime(){  
		Calendar cal = Calendar.getInstance();
		return cal.getTime();
	}  
	
	
	public static Date addSecondsTODate(Date dateTime,int seconds){  
		Calendar cal = Calendar.getInstance();
		cal.setTime(dateTime);
		cal.add(Calendar.SECOND, seconds);
		return cal.getTime();
	} 
	
	
	public static Date addDayToDate(Date dateTime,int day){  
		Calendar cal = Calendar.getInstance();
		cal.setTime(dateTime);
		cal.add(Calendar.DAY_OF_MONTH, day);
		return cal.getTime();
	} 
	
	/**
	 * Calendar clamps the day, so 31 January plus one month gives the last day of February.
	 */
	public static Date addMonthTODate(Date dateTime,int month){  
		Calendar cal = Calendar.getInstance();
		cal.setTime(dateTime);
		cal.add(Calendar.MONTH, month);
		return cal.getTime();
	} 
	
	public static Date addYearTODate(Date dateTime,int year){  
		Calendar cal = Calendar.getInstance();
		cal.setTime(dateTime);
		cal.add(Calendar.YEAR, year);
		return cal.getTime();
	} 
	
	public static int getDayToMs(){
		return 1000*60*60*24;	
	} 
	 
	
	/**
	 * Follows Calendar numbering: 1 is Sunday and 7 is Saturday.
	 */
	public static int dateToWeek(Date dateTime){  
		Calendar cal = Calendar.getInstance();
		cal.setTime(dateTime);
		return cal.get(Calendar.DAY_OF_WEEK);
	} 
	
	
	/**
	 * month is zero-based, so 3 means April. Fields are lenient, so setting 31 January to April
	 * rolls over to 1 May.
	 */
	public static Date setMonth(Date dateTime,int month){  
		Calendar cal = Calendar.getInstance();
		cal.setTime(dateTime);
		cal.set(Calendar.MONTH, month);
		return cal.getTime();
	} 
	
	public static Date setDate(Date dateTime,int date){  
		Calendar cal = Calendar.getInstance();
		cal.setTime(dateTime);
		cal.set(Calendar.DATE, date);
		return cal.getTime();
	} 
	
	public static int getTheDaysOfMonth(Date dateTime){  
		Calendar cal = Calendar.getInstance();
		cal.setTime(dateTime);
		return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
	} 
	
	
	public static void main(String[] args){
		
		
		Date curDate = getDateTime();
		System.out.println("--------getTheDaysOfMonth:"+getTheDaysOfMonth(curDate)	);
		System.out.println("--------setMonth:"+setMonth(curDate,3)	);
		System.out.println("--------setDate:"+setDate(curDate,20)	);
	}
	
	
	
	/**
	 * accuracyLevel is the number of units to show, counting only those the remainder exceeds. The
	 * last unit shown is rounded up and the earlier ones are floored. Example: 90,061,000 ms at
	 * level 2 gives 1 day, then ceil(3,661,000 / 3,600,000) = 2 hours.
	 */
	public static String getWordsOfTimeLength(long timeLen,int accuracyLevel){
		
		int numOfHour,numOfMinute,numOfSecond;
		int numOfDay;
		String timeLenStr = "";
		
		double tailTimeLen = timeLen;
		
		int accuracyCount = 0 ;

		// Strictly greater, so exactly one day, 86,400,000 ms, falls through and is shown as 24
		// hours.
		if(tailTimeLen>8.64E7){
			accuracyCount++;
			if(accuracyCount>=accuracyLevel){
				numOfDay =  Double.valueOf(Math.ceil(tailTimeLen / 8.64E7)).intValue();
				
				if(numOfDay>0){
					timeLenStr +=numOfDay+"天";
				}
				return timeLenStr;
			}
			numOfDay = Double.valueOf(Math.floor(tailTimeLen / 8.64E7)).intValue();
			// The remainder after each floored unit is what the next, smaller unit measures.
			tailTimeLen -= numOfDay*24*60*60*1000L;
			timeLenStr +=numOfDay+"天";
		}
		
		if(tailTimeLen>3.6E6){ 
			accuracyCount++;
			if(accuracyCount>=accuracyLevel){
				numOfHour =  Double.valueOf(Math.ceil(tailTimeLen / 3.6E6)).intValue();
				
				if(numOfHour>0){
					timeLenStr +=numOfHour+"小时";
				}
				return timeLenStr;
			}
			numOfHour = Double.valueOf(Math.floor(tailTimeLen / 3.6E6)).intValue();
			tailTimeLen -= numOfHour*60*60*1000;
			timeLenStr +=numOfHour+"小时";
		}
		
		if(tailTimeLen>60000){
			accuracyCount++;
			if(accuracyCount>=accuracyLevel){
				numOfMinute =  Double.valueOf(Math.ceil(tailTimeLen / 60000)).intValue();
				if(numOfMinute>0){
					timeLenStr +=numOfMinute+"分钟";
				}
				return timeLenStr;
			}
			numOfMinute = Double.valueOf(Math.floor(tailTimeLen / 60000)).intValue();
			tailTimeLen -= numOfMinute*60*1000;
			timeLenStr +=numOfMinute+"分钟";
		}
	
		if(tailTimeLen>1000){
			accuracyCount++;
			if(accuracyCount>=accuracyLevel){
				numOfSecond =  Double.valueOf(Math.ceil(tailTimeLen / 1000)).intValue();
				if(numOfSecond>0){
					timeLenStr +=numOfSecond+"秒";
				}
				return timeLenStr;
			}
			numOfSecond = Double.valueOf(Math.floor(tailTimeLen / 1000)).intValue();
			tailTimeLen -= numOfSecond*1000;
			timeLenStr +=numOfSecond+"秒";
		}
		
		// Catches a remainder under one second; 500 ms gives one second, and 0 gives an empty
		// string. It is skipped when seconds were already written.
		if(tailTimeLen>0 && !timeLenStr.endsWith("秒")){
			numOfSecond =  Double.valueOf(Math.ceil(tailTimeLen / 1000)).intValue();
			if(numOfSecond>0){
				timeLenStr +=numOfSecond+"秒";
			}
		}
		
		return timeLenStr;
	}
	
	
/**
 * Numbers are doubles, so text reads like "1.0" followed by the day suffix. Zero second units
 * leave a trailing space.
 */
public static String getWordsOfTimeLengthWith2Level(long timeLen){
	
	String timeLenStr = "";
	
	double numOfDay,numOfHour,numOfMinute,numOfSecond;
	
	if(timeLen>24*60*60*1000L){
		
		// timeLen divided by a long is integer division, so this floor is already whole.
		numOfDay = Math.floor(timeLen / (24*60*60*1000L));
		numOfHour = Math.ceil((timeLen - numOfDay*24*60*60*1000)/ (60*60*1000));
		// Rounding the hours up can reach 24, which is carried into one more day.
		if(numOfHour == 24){ numOfDay++; numOfHour = 0; }
		if(numOfHour ==0){
			timeLenStr = numOfDay+"天 ";
		}else{
			timeLenStr = numOfDay+"天 "+numOfHour+"小时";
		}
		
	}else if(timeLen>60*60*1000L){
		
		numOfHour = Math.floor(timeLen / (60*60*1000L));
		// Example: 3,700,000 ms gives 1 hour, then ceil(100,000 / 60,000.0) = 2 minutes.
		numOfMinute = Math.ceil((timeLen - numOfHour*60*60*1000)/ (60*1000.0));
		if(numOfMinute ==0){
			timeLenStr = numOfHour+"小时 ";
		}else{
			timeLenStr = numOfHour+"小时 "+numOfMinute+"分";
		}
		
	}else if(timeLen>60*1000L){
		
		numOfMinute = Math.floor(timeLen / (60*1000L));
		numOfSecond = (timeLen - numOfMinute*60*1000.0)/ 1000.0;
		
		// ROUND_UP rounds away from zero to one decimal place: 61,234 ms leaves 1.234 seconds,
		// shown as 1.3.
		double tnumOfSec = BigDecimal.valueOf(numOfSecond).setScale(1, BigDecimal.ROUND_UP).doubleValue();
		if(tnumOfSec ==0){
			timeLenStr = numOfMinute+"分 ";
		}else{
			timeLenStr = numOfMinute+"分 "+tnumOfSec+"秒";
		}
		
	}else {
		 
		numOfSecond = timeLen / 1000.0;
		// One millisecond still shows 0.1 seconds, and 0 shows 0.0.
		double tnumOfSec = BigDecimal.valueOf(numOfSecond).setScale(1, BigDecimal.ROUND_UP).doubleValue();
		timeLenStr = tnumOfSec+"秒";
		
	}
		
	return timeLenStr;
	}

}
