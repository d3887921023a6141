/*
 * Tells whether a call with a given key repeats an earlier one within a time window, 1000 ms by
 * default, keeping one record per key in a lazily created singleton. The first call for a key
 * returns false and is recorded. Later calls return true until the window since the last accepted
 * call has passed. At that point the record's time moves forward and false is returned. A null key
 * uses the name of the method that called into the filter.
 */
package com.dalbevik.libs.utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

// 过滤短时间内的重复调用
public class RepeatCallFilter {
    private class CallRecord {
        private String key;
        private long timestamp = 0;

        public CallRecord(String key, long timestamp) {
            this.key = key;
            this.timestamp = timestamp;
        }

        public String getKey() {
            return key;
        }

        /**
         * Inside the window this returns true without touching the timestamp, so repeated calls do
         * not extend it. With a 1000 ms window, calls at 0, 500 and 1200 ms give false, true,
         * false, and the window then runs from 1200.
         */
        public boolean refreshIfExpired(long expireTime) {
            long now = Calendar.getInstance().getTimeInMillis();
            if (now - timestamp > expireTime) {
                timestamp = now;
                return false;
            }
            return true;
        }
    }

    private static RepeatCallFilter instance = null;
    private List<CallRecord> records = new ArrayList<>();
    /**
     * Limits the cleanup pass below to once per second.
     */
    private long lastResetTime = 0;

    public static boolean isRepeatedCall(Object key) {
        return isRepeatedCallWithin(key, 1000);
    }

    public static boolean isRepeatClick(Object key) {
        return isRepeatedCall(key);
    }

    public static boolean isRepeatCall(Object key) {
        return isRepeatedCall(key);
    }

    public static boolean isFastClick(Object key) {
        return isRepeatedCall(key);
    }

    public static boolean isRepeatedCallWithin(Object key, long millis) {
        if(instance == null) instance = new RepeatCallFilter();
        return instance.checkRepeat(key, millis);
    }

    private boolean checkRepeat(Object keyObj, long millis) {
        String key = keyObj == null ? callerMethodName() : keyObj.toString();
        long now = System.currentTimeMillis();
        // Once per second the records whose window has passed are dropped.
        if (now - lastResetTime > 1000) {
            for (Iterator<CallRecord> it = records.iterator(); it.hasNext(); ) {
                // Every record is judged against this call's millis, whatever window it was stored
                // under.
                if (now - it.next().timestamp > millis) it.remove();
            }
            lastResetTime = now;
        }
        for (CallRecord record : records) {
            if (record.getKey().equals(key)) {
                return record.refreshIfExpired(millis);
            }
        }
        CallRecord record = new CallRecord(key, now);
        records.add(record);
        return false;
    }

    private static String callerMethodName() {
        String name = RepeatCallFilter.class.getName();
        boolean inFilter = false;
        // Frames before the filter's own, such as getStackTrace itself, are passed over while
        // inFilter is still false. The first frame after the filter's frames is the caller. If
        // none is found the key is an empty string, so all such calls share one key.
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            String className = element.getClassName();
            if (className.equals(name) || className.startsWith(name + "$")) {
                inFilter = true;
            } else if (inFilter) {
                return element.getMethodName();
            }
        }
        return "";
    }
}
