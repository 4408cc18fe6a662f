/*
 * Turns start/end strings into epoch seconds for time-range queries. Each string may be a 10-digit
 * seconds timestamp, a 13-digit milliseconds timestamp, or a yyyy-MM-dd HH:mm:ss time read in the
 * system default zone. A blank end means now, and a blank start falls back to a default six-hour
 * window before the end. Ranges such as 30m or 2d are subtracted from the end time through
 * currentSeconds.
 */
package cn.com.tallera.gismanager.servermanager.util;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DateUtils {
    private static final Logger log = LoggerFactory.getLogger(DateUtils.class);

    public static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    public static final String SECONDS = "s";
    public static final String MINUTES = "m";
    public static final String HOURS = "h";
    public static final String DAY = "d";
    public static final String WEEK = "w";
    public static final String MONTH = "M";
    public static final String YEAR = "y";
    public static final String HOUR_RANGE = "6" + HOURS;
    public static final String REGEX_TEN = "^\\d{10}$";
    public static final String REGEX_THIRD = "^\\d{13}$";


    /**
     * @param start 开始时间
     * @param end   结束时间
     * @return 计算时间差
     */
    public static long duration(String start, String end) {
        if (StringUtils.isBlank(start)) {
            // With no start, the span is 21600 seconds, which is 6 × 3600 and matches the
            // HOUR_RANGE default used by startSeconds.
            return 21600;
        }
        // Both ends are capped at now, so an end in the future is measured to now. A start later
        // than the end gives a negative result.
        return currentSecondsByTime(end) - currentSecondsByTime(start);
    }

    /**
     * @param start 开始时间
     * @param end   结束时间
     * @return 返回开始时间戳（秒）
     */
    public static long startSeconds(String start, String end) {
        if (org.apache.commons.lang3.StringUtils.isBlank(start)) {
            return currentSeconds(HOUR_RANGE, end);
        }
        return currentSecondsByTime(start);
    }


    /**
     * @param time 时间戳（10位或13位）或 yyyy-MM-dd HH:mm:ss 格式的时间，为空时取当前时间
     * @return 返回时间戳（秒），不超过当前时间
     */
    public static long currentSecondsByTime(String time) {
        long now = System.currentTimeMillis() / 1000;
        if (org.apache.commons.lang3.StringUtils.isBlank(time)) {
            return now;
        }
        long timestamp;
        // isTimestamp accepts only exactly 10 or 13 digits. Any other digit string goes to
        // ZonedDateTime.parse and throws DateTimeParseException.
        if (isTimestamp(time)) {
            timestamp = Long.parseLong(time);
            // A 13-digit value is milliseconds, so 1700000000123 becomes 1700000000.
            if (time.matches(REGEX_THIRD)){
                timestamp /= 1000;
            }
        } else {
            log.info("zoneId:{}", ZoneId.systemDefault());
            ZonedDateTime zonedDateTime = ZonedDateTime.parse(time, FORMATTER.withZone(ZoneId.systemDefault()));
            timestamp = zonedDateTime.toInstant().getEpochSecond();
        }
        // Clamping means a future time, in either form, is reported as the current second.
        return Math.min(timestamp, now);
    }


    /**
     * @param range 像1m，1h，1d这样的时间格式
     * @param end   结束日期
     * @return 结束时间减去 range 后的时间戳（秒）
     */
    public static long currentSeconds(String range, String end) {
        // The last character is the unit and the rest is the count, so "30m" gives 30 minutes
        // before end, while "3M" gives 3 months because the suffix check is case-sensitive. A
        // suffix that matches none of the branches leaves time at now, and a non-numeric prefix
        // throws NumberFormatException.
        int rangeNum = Integer.parseInt(range.substring(0, range.length() - 1));
        ZonedDateTime zonedDateTime = toZonedDateTime(end);
        ZonedDateTime time = ZonedDateTime.now();
        if (range.endsWith(SECONDS)) {
            time = zonedDateTime.minusSeconds(rangeNum);
        } else if (range.endsWith(MINUTES)) {
            time = zonedDateTime.minusMinutes(rangeNum);
        } else if (range.endsWith(HOURS)) {
            time = zonedDateTime.minusHours(rangeNum);
        } else if (range.endsWith(DAY)) {
            time = zonedDateTime.minusDays(rangeNum);
        } else if (range.endsWith(WEEK)) {
            time = zonedDateTime.minusWeeks(rangeNum);
        } else if (range.endsWith(MONTH)) {
            time = zonedDateTime.minusMonths(rangeNum);
        } else if (range.endsWith(YEAR)) {
            time = zonedDateTime.minusYears(rangeNum);
        }
        return time.toInstant().getEpochSecond();
    }

    /**
     * @param time 时间戳（10位或13位）或 yyyy-MM-dd HH:mm:ss 格式的时间，为空时取当前时间
     * @return 系统默认时区下的日期
     */
    public static ZonedDateTime toZonedDateTime(String time) {
        ZonedDateTime zonedDateTime;
        if (org.apache.commons.lang3.StringUtils.isBlank(time)) {
            zonedDateTime = ZonedDateTime.now();
        } else if (isTimestamp(time)) {
            long timestamp = Long.parseLong(time);
            // Seconds are scaled to milliseconds for Instant.ofEpochMilli. Timestamps are not
            // capped at now here, unlike the formatted-date branch below.
            if (time.matches(REGEX_TEN)) {
                timestamp *= 1000;
            }
            zonedDateTime = ZonedDateTime.ofInstant(Instant.ofEpochMilli(timestamp), ZoneId.systemDefault());
        } else {
            zonedDateTime = ZonedDateTime.parse(time, FORMATTER.withZone(ZoneId.systemDefault()));
            if (zonedDateTime.isAfter(ZonedDateTime.now())) {
                zonedDateTime = ZonedDateTime.now();
            }
        }
        return zonedDateTime;
    }

    /**
     * 时间戳长度为10位或者13位
     *
     * @param time 入参
     * @return 判断是否时间戳
     */
    public static boolean isTimestamp(String time) {
        return time.matches(REGEX_TEN) || time.matches(REGEX_THIRD);
    }
}
