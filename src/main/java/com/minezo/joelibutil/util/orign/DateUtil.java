/*
 * Date helpers that take the current time from LocalDateTime.now, shift it or snap it to the start
 * or end of the day or month, and convert the result to java.util.Date through the system default
 * time zone. The after* methods return null for non-positive amounts instead of throwing, while
 * getPrevTimeDate and getEndOfMonth throw for input they do not handle. Formatting uses
 * SimpleDateFormat with patterns such as the three constants.
 */
package com.minezo.joelibutil.util.orign;

import com.minezo.joelibutil.exception.DateException;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class DateUtil {


    public static final String DEFAULT_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static final String YEAR_MONTH_DAY = "yyyy-MM-dd";

    public static final String YEAR_MONTH_DAY_HOUR_MINUTES = "yyyy-MM-dd HH:mm";



    // 构造函数私有化
    private DateUtil() {

    }

    /**
     * 获取月份的开始
     * @return 获取时间一直获取到秒
     */
    public static Date getStartOfMonth() {
        int monthValue = LocalDateTime.now().getMonthValue();
        int year = LocalDateTime.now().getYear();
        // Midnight of day 1 in local time, e.g. during March this gives March 1 at 00:00:00.
        return Date.from(LocalDateTime.of(year, monthValue, 1, 0, 0).atZone(ZoneId.systemDefault()).toInstant());
    }


    /**
     * 向后推若干个月
     * @param monSize 月
     * @return 新的月份 null表示参数不合法
     */
    public static Date afterMonth(int monSize) {
        // Zero and negative amounts give null, so callers must check for null before using the
        // result.
        if(monSize <= 0) {
            return null;
        }
        // plusMonths clamps to the last valid day, e.g. a January 31 plus one month gives the last
        // day of February.
        return Date.from(LocalDateTime.now().plusMonths(monSize).atZone(ZoneId.systemDefault()).toInstant());
    }


    public static Date afterSecond(int secondSize) {
        if(secondSize <= 0) {
            return null;
        }
        return Date.from(LocalDateTime.now().plusSeconds(secondSize).atZone(ZoneId.systemDefault()).toInstant());
    }


    public static Date afterMinutes(int minuteSize) {
        if(minuteSize <= 0) {
            return null;
        }
        return Date.from(LocalDateTime.now().plusMinutes(minuteSize).atZone(ZoneId.systemDefault()).toInstant());
    }


    public static String formatDate(Date date, String pattern) {
        // A new formatter is built on every call, so no SimpleDateFormat instance is shared
        // between threads.
        return (new SimpleDateFormat(pattern)).format(date);
    }

    public static Date getEndOfMonth() {
        int monthValue = LocalDateTime.now().getMonthValue();
        int year = LocalDateTime.now().getYear();

        int endDay;
        switch (monthValue) {
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                endDay = 31;
                break;
            case 2:
                // Gregorian leap-year rule: divisible by 4 but not by 100, unless divisible by
                // 400; 2024 gives 29, 1900 gives 28, 2000 gives 29.
                if ((year % 4 == 0 && year % 100 != 0) || (year % 400 == 0)) {
                    endDay = 29;
                } else {
                    endDay = 28;
                }
                break;
            case 4:
            case 6:
            case 9:
            case 11:
                endDay = 30;
                break;
            default:
                throw new DateException("月份错误");
        }
        // The end of the last day, like getEndOfDay, so the whole day falls inside the month.
        return Date.from(LocalDateTime.of(year, monthValue, endDay, 0, 0).toLocalDate().atTime(LocalTime.MAX).atZone(ZoneId.systemDefault()).toInstant());
    }

    public static Date getStartOfDay() {
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime startOfDay = now.toLocalDate().atStartOfDay();
        return Date.from(startOfDay.atZone(ZoneId.systemDefault()).toInstant());
    }


    public static Date getEndOfDay() {
        LocalDateTime now = LocalDateTime.now();
        // LocalTime.MAX is 23:59:59.999999999, and Date keeps only milliseconds, so the result is
        // 23:59:59.999.
        LocalDateTime endOfDay = now.toLocalDate().atTime(LocalTime.MAX);
        return Date.from(endOfDay.atZone(ZoneId.systemDefault()).toInstant());
    }

    public static Date getDateFOMISO8061(String value) {
        // ISO_INSTANT expects an instant written in UTC with a trailing Z; text it rejects throws
        // DateTimeParseException.
        TemporalAccessor parse = DateTimeFormatter.ISO_INSTANT.parse(value);
        Instant instant = Instant.from(parse);
        return Date.from(instant);
    }

    public static Date getPrevTimeDate(long interval, TimeUnit timeUnit) {
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime dateTimeBefore;
        // Only DAYS, HOURS, MINUTES and SECONDS are handled; a negative interval moves forward in
        // time instead of back.
        switch (timeUnit) {
            case DAYS:
                dateTimeBefore = now.minusDays(interval);
                break;
            case HOURS:
                dateTimeBefore = now.minusHours(interval);
                break;
            case MINUTES:
                dateTimeBefore = now.minusMinutes(interval);
                break;
            case SECONDS:
                dateTimeBefore = now.minusSeconds(interval);
                break;
            // 可以根据需要处理其他 TimeUnit 值
            default:
                throw new IllegalArgumentException("Unsupported TimeUnit: " + timeUnit);
        }

        Instant instant = dateTimeBefore.atZone(ZoneId.systemDefault()).toInstant();
        return Date.from(instant);
    }


    public static long getMillis(long interval, TimeUnit timeUnit) {
        // E.g. 2 and MINUTES give 120000; TimeUnit.toMillis saturates at Long.MAX_VALUE or
        // Long.MIN_VALUE instead of overflowing.
        return timeUnit.toMillis(interval);
    }

    public static Date now() {
        return Date.from(LocalDateTime.now().atZone(ZoneId.systemDefault()).toInstant());
    }


    public static String now(String pattern) {
        Date from = Date.from(LocalDateTime.now().atZone(ZoneId.systemDefault()).toInstant());
        return formatDate(from, pattern);
    }

    public static Date millis2Date(Long millis) {
        // The Long is unboxed, so a null argument throws NullPointerException.
        return new Date(millis);
    }
}
