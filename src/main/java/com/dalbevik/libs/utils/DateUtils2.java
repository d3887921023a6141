/*
 * Static date helpers. Several names format epoch milliseconds, or seconds times 1000, with a
 * SimpleDateFormat pattern in the default locale and time zone. Two others compare timestamps by
 * calendar year or count the calendar days between them.
 */
package com.dalbevik.libs.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateUtils2 {

    public static String formatNow(String pattern) {
        SimpleDateFormat df = new SimpleDateFormat(pattern);
        return df.format(System.currentTimeMillis());
    }

    public static String formatTime2(long seconds, String pattern) {
        // Seconds become milliseconds: 90 becomes 90000.
        return formatTime(seconds * 1000, pattern);
    }

    public static String formatSeconds(long seconds, String pattern) {
        return formatTime2(seconds, pattern);
    }

    public static String format(long millis, String pattern) {
        return formatTime(millis, pattern);
    }

    public static String formatMillis(long millis, String pattern) {
        return formatTime(millis, pattern);
    }

    public static String formatDate(long millis, String pattern) {
        return formatTime(millis, pattern);
    }

    public static boolean isSameYear(long timeStamp1, long timeStamp2) {
        // Uses the default time zone, so whether two instants near New Year share a year depends
        // on that zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeStamp1);
        int year1 = calendar.get(Calendar.YEAR);
        calendar.setTimeInMillis(timeStamp2);
        int year2 = calendar.get(Calendar.YEAR);
        return (year1 == year2);
    }

    public static String formatTime(long time, String pattern) {
        SimpleDateFormat df = new SimpleDateFormat(pattern);
        return df.format(time);
    }

    /**
     * Counts calendar-day boundaries in the default time zone and ignores the time of day; 23:00
     * one day to 01:00 the next gives 1. The result is never negative, because the earlier time is
     * swapped into time1.
     */
    public static int daysBetween(long time1, long time2) {
        if (time1 > time2) {
            long m = time1;
            time1 = time2;
            time2 = m;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time1);
        int day1 = cal.get(Calendar.DAY_OF_YEAR);
        int year1 = cal.get(Calendar.YEAR);
        cal.setTimeInMillis(time2);
        int day2 = cal.get(Calendar.DAY_OF_YEAR);
        int year2 = cal.get(Calendar.YEAR);
        int days = 0;
        if (year2 > year1) {
            // Takes the days left in year1 after day1, plus day2, counting a year as leap when it
            // is divisible by 4. Day 365 of 2019 to day 1 of 2020 gives 365 - 365 + 1 = 1.
            days += (year1 % 4 == 0)?(366 - day1 + day2):(365 - day1 + day2);
            // For the whole years strictly between year1 and year2, the remainder years are added
            // one by one, and each full block of four adds 1461 days.
            int yearStep = year2 - year1 - 1;
            for(int i=1; i<= yearStep%4; i++){
                days += (year1+i)%4==0? 366:365;
            }
            days += (yearStep/4)*(365*4+1);
        } else {
            days = day2 - day1;
        }
        return days;
    }
}
