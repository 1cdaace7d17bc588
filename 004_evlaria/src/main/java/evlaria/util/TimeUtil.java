/*
 * Formats and parses times for display and for a server string of the form
 * "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'". All formatters are static fields that stay null until init runs,
 * so init must be called first. Server strings go through getDateFromFormattedDateString and
 * getFormattedDateStringFromTsMillis, which try FastDateFormat first. On NoSuchMethodError they
 * set a static flag and use SimpleDateFormat from then on. Because the 'Z' is quoted, it is
 * literal text and strings are read and written in the default zone. For that reason several
 * methods shift results by the device's zone offset.
 */
package evlaria.util;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.logging.BringgLog;
import evlaria.util.ext.StringExtensions;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Utility methods to format time values based on system locale
 */

public class TimeUtil {

    public static final double MINUTE_IN_MS = 60 * 1000d;
    /**
     * FastDateFormat instances are tried first on every server parse or format until a fallback
     * flag is set.
     */
    public static FastDateFormat dateFormatFull;
    public static FastDateFormat dateTimeFormatNoZone;

    public static DateFormat timeFormat;
    public static DateFormat dateFormat;
    public static DateFormat mediumDateFormat;

    public static SimpleDateFormat dayMonthFormat;
    public static SimpleDateFormat weekdayFormat;
    public static SimpleDateFormat shortMonthDayFormat;
    public static SimpleDateFormat shortMonthDayYearFormat;
    public static SimpleDateFormat durationFormat;

    /**
     * SimpleDateFormat twins with the same patterns, used once the matching fallback flag is true.
     */
    public static SimpleDateFormat serverDateFormatUtc;
    public static SimpleDateFormat serverDateFormatNoZone;

    /**
     * Each flag covers one path (parse, format, no-zone parse). Once set to true, nothing shown
     * resets it, so the fallback lasts for the rest of the process.
     */
    public static boolean useServerParseFallback;
    public static boolean useServerFormatFallback;
    public static boolean useNoZoneParseFallback;

    /**
     * Reads Locale.getDefault() at call time, so formats built here keep that locale until init is
     * called again.
     */
    public static void init(Context context) {
        dateFormatFull = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
        dateTimeFormatNoZone = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
        serverDateFormatUtc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
        serverDateFormatNoZone = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());

        dayMonthFormat = new SimpleDateFormat("dd/MM", Locale.getDefault());
        weekdayFormat = new SimpleDateFormat("EEE", Locale.getDefault());
        shortMonthDayFormat = new SimpleDateFormat("MMM dd", Locale.getDefault());
        shortMonthDayYearFormat = new SimpleDateFormat("MMM dd yyyy", Locale.getDefault());
        // Day of year, 24-hour hour and minute, joined by commas so getReadableDateFormatTotalTime
        // can split them into three numbers.
        durationFormat = new SimpleDateFormat("D,HH,mm", Locale.getDefault());

        // With a null context these three formats keep their old values, which are null on the
        // first call. Methods that use them directly then throw NullPointerException.
        if (context != null) {
            timeFormat = android.text.format.DateFormat.getTimeFormat(context);
            dateFormat = android.text.format.DateFormat.getDateFormat(context);
            mediumDateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
        }
    }

    /**
     * Takes the raw offset plus the daylight offset in effect now, not at any other date. For
     * example, a zone of UTC+1 during summer time gives 3,600,000 + 3,600,000 = 7,200,000 ms.
     */
    public static long getTimeZoneDifferenceInMillis() {
        Calendar timeZone = Calendar.getInstance();
        return timeZone.get(Calendar.ZONE_OFFSET) + timeZone.get(Calendar.DST_OFFSET);
    }

    @NonNull
    public static String getReadableDateFormatMinutes(@Nullable String dateLong) {
        if (StringExtensions.isNullOrEmpty(dateLong)) {
            return "";
        }

        try {
            // Stays null when init had no context; the method then returns an empty string instead
            // of throwing.
            DateFormat readableDateFormat = timeFormat;
            if (readableDateFormat != null) {
                return readableDateFormat.format(getDateFromFormattedDateString(dateLong));
            }
            return "";
        } catch (ParseException | NumberFormatException e) {
            String message = "error parsing date: string=" + dateLong;
        }
        return "";
    }

    @NonNull
    public static String getReadableDateFormatMonthDayMinutes(@Nullable String dateLong) {
        if (StringExtensions.isNullOrEmpty(dateLong)) {
            return "";
        }

        try {
            // Output looks like "MMM dd, <localized time>" for the parsed instant; an empty or
            // unparsable string gives "".
            return formatShortMonthNumericDayLocalizedTime(getDateFromFormattedDateString(dateLong).getTime());
        } catch (ParseException | NumberFormatException e) {
            String message = "error parsing date: string=" + dateLong;
        }
        return "";
    }

    @NonNull
    public static String getReadableDateFormatTotalTime(long startDate, long endDate) {
        String totalTimeDisplay = "";
        // "D,HH,mm" gives day-of-year, hour and minute in the default zone. When the instants
        // fall in different years, the days of each earlier year are added to the day count.
        String[] startDateValues = durationFormat.format(new Date(startDate)).split(",");
        String[] endDateValues = durationFormat.format(new Date(endDate)).split(",");

        int d =Integer.valueOf(endDateValues[0])-Integer.valueOf(startDateValues[0]); //days diff
        Calendar startYearCalendar = Calendar.getInstance();
        startYearCalendar.setTimeInMillis(startDate);
        Calendar endYearCalendar = Calendar.getInstance();
        endYearCalendar.setTimeInMillis(endDate);
        while (startYearCalendar.get(Calendar.YEAR) < endYearCalendar.get(Calendar.YEAR)) {
            d += startYearCalendar.getActualMaximum(Calendar.DAY_OF_YEAR);
            startYearCalendar.add(Calendar.YEAR, 1);
        }
        int h=Integer.valueOf(endDateValues[1])-Integer.valueOf(startDateValues[1]); //hours diff
        int m=Integer.valueOf(endDateValues[2])-Integer.valueOf(startDateValues[2]); //minutes diff
        // Negative hours borrow a day. Example: start 23:30 on day 100, end 00:10 on day 101 gives
        // d=1, h=-23, m=-20. This branch makes d=0, h=1, and the minute step below makes h=0,
        // m=40, so the result is "40 minutes".
        if(h<0){
            d=(d>0)?d-1:d;
            h=(h+24)%24;

        }
        if(m<0){
            // When there are no hours to borrow from, a day becomes 24 hours. Example: start 10:30
            // on day 100, end 10:10 on day 101 gives d=1, h=0, m=-20, which becomes d=0, h=23,
            // m=40, or "23 hours and 40 minutes".
            if(h==0&&d>0){
                d=d-1;
                h=24;
            }
            h=(h>0)?h-1:h;
            m=(m+60)%60;
        }
        // Days and hours are left out when zero, and minutes are always written. The labels are
        // fixed English plurals.
        if(d > 0){
            totalTimeDisplay+= d + " days, ";
        }
        if(h > 0){
            totalTimeDisplay+= h + " hours and ";
        }
        totalTimeDisplay+= m + " minutes";

        return totalTimeDisplay;

    }

    /**
     * Needs init to have had a context, since dateFormat is not null-checked here.
     */
    @NonNull
    public static String getFormattedLocalizedDate(long ts) {
        return dateFormat.format(new Date(ts));
    }

    @NonNull
    public static String getFormattedLocalizedTime(long ts) {
        return timeFormat.format(new Date(ts));
    }


    @Nullable
    public static String getFormatDayMonthYear(@Nullable String dateLong) {
        if (StringExtensions.isNullOrEmpty(dateLong)) {
            return null;
        }

        try {
            // Gives the localized medium date of the parsed instant; null input has already
            // returned null above.
            String formattedEtaTime = dateLong == null ? mediumDateFormat.format(new Date()) :
                    mediumDateFormat.format(getDateFromFormattedDateString(dateLong));
            return formattedEtaTime;
        } catch (ParseException | NumberFormatException e) {
            String message = "error parsing date: string=" + dateLong;
        }
        return null;
    }

    /**
     * Returns epoch millis, or 0 for empty or unparsable input. The string is parsed as local wall
     * time and then the current offset is added, so the net effect is to read it as UTC. In UTC+2,
     * "…T10:00:00.000Z" parses to 08:00 UTC, plus 2 h gives 10:00 UTC.
     */
    public static long getTimeFromServerDateString(@Nullable String dateLong) {
        if (StringExtensions.isNullOrEmpty(dateLong)) {
            return 0l;
        }

        try {
            return getDateFromFormattedDateString(dateLong).getTime() + getTimeZoneDifferenceInMillis();
        } catch (ParseException | NumberFormatException e) {
            String message = "error parsing date: string=" + dateLong;
        }
        return 0l;
    }

    @NonNull
    public static String AdjustTZForServerTimeString(@Nullable String dateLong) {
        if (StringExtensions.isNullOrEmpty(dateLong)) {
            return "";
        }

        try {
            // Adds the current offset and re-formats, turning a UTC wall time into local wall
            // time. In UTC+2, "…T10:00:00.000Z" becomes "…T12:00:00.000Z".
            return getFormattedDateStringFromTsMillis(new Date(getDateFromFormattedDateString(dateLong).getTime() + getTimeZoneDifferenceInMillis()).getTime());
        } catch (ParseException | NumberFormatException e) {
            String message = "error parsing date: string=" + dateLong;
        }

        return "";
    }

    @NonNull
    public static String addTZDifferenceForServerTimeString(@Nullable String dateLong) {
        if (StringExtensions.isNullOrEmpty(dateLong)) {
            return "";
        }

        try {
            // Works the opposite way by subtracting the offset, turning local wall time into UTC
            // wall time. In UTC+2, "…T10:00:00.000Z" becomes "…T08:00:00.000Z".
            return getFormattedDateStringFromTsMillis(new Date(getDateFromFormattedDateString(dateLong).getTime() - getTimeZoneDifferenceInMillis()).getTime());
        } catch (ParseException | NumberFormatException e) {
            String message = "error parsing date: string=" + dateLong;
        }

        return "";
    }


    @NonNull
    public static String getServerFormatTimeStringWithTZDifference(long ts) {
        // Formats ts as local wall time, then shifts it back by the current offset, so the result
        // shows the instant's UTC time.
        return addTZDifferenceForServerTimeString(getDateAsServerFormat(ts));
    }

    @NonNull
    public static String formatShortMonthNumericDayLocalizedTime(long ts) {
        Date date = new Date(ts);
        return shortMonthDayFormat.format(date) + ", " + timeFormat.format(date);
    }

    @NonNull
    public static String formatShortMonthNumericDayAndYearLocalizedTime(long ts) {
        Date date = new Date(ts);
        return shortMonthDayYearFormat.format(date) + ", " + timeFormat.format(date);
    }

    @NonNull
    public static String getLocalizedDateAndTimeFormat(long ts) {
        Date date = new Date(ts);
        return dateFormat.format(date) + ", " + timeFormat.format(date);
    }

    @NonNull
    public static String getTimeForLog(long ts) {
        Date date = new Date(ts);
        // Output looks like "yyyy-MM-dd HH:mm:ss.SSS" in the default zone, with the 'T' separator
        // swapped for a space.
        return dateTimeFormatNoZone.format(date).replace("T", " ");
    }

    @NonNull
    public static String getDayAndMonthTime(long ts) {
        Date date = new Date(ts);
        return dayMonthFormat.format(date);
    }

    @NonNull
    public static String getTaskTimeDynamicFormat(@NonNull Context context, @Nullable String dateLong, int tomorrowLabelForDateResounce) {
        if (StringExtensions.isNullOrEmpty(dateLong)) {
            return "";
        }

        try {
            Date now = new Date();

            Calendar timeToDisplay = Calendar.getInstance();
            timeToDisplay.setTime(getDateFromFormattedDateString(dateLong));

            Calendar nowCalendar = Calendar.getInstance();
            nowCalendar.setTime(now);

            Calendar tomorrowCalendar = (Calendar) nowCalendar.clone();
            tomorrowCalendar.add(Calendar.DAY_OF_YEAR, 1);

            // The checks run in order. Today and tomorrow come before the past test, so an earlier
            // time today still shows only its time.
            if (timeToDisplay.get(Calendar.DAY_OF_YEAR) == nowCalendar.get(Calendar.DAY_OF_YEAR) &&
                    timeToDisplay.get(Calendar.YEAR) == nowCalendar.get(Calendar.YEAR)) {

                return timeFormat.format(timeToDisplay.getTime());

            } else if (timeToDisplay.get(Calendar.DAY_OF_YEAR) == tomorrowCalendar.get(Calendar.DAY_OF_YEAR) &&
                    timeToDisplay.get(Calendar.YEAR) == tomorrowCalendar.get(Calendar.YEAR)) {
                // The string resource must contain the placeholder "#{time_label}", which is
                // replaced with the localized time.
                return context.getString(tomorrowLabelForDateResounce).replace("#{time_label}", timeFormat.format(timeToDisplay.getTime()));

            } else if (nowCalendar.getTime().after(timeToDisplay.getTime())) {
                // Any instant before now that is not today shows only month and day, with no time.
                return shortMonthDayFormat.format(timeToDisplay.getTime());

            } else if (timeToDisplay.get(Calendar.DAY_OF_YEAR) <= nowCalendar.get(Calendar.DAY_OF_YEAR) + 6 &&
                    timeToDisplay.get(Calendar.YEAR) == nowCalendar.get(Calendar.YEAR)) {
                // Future days up to six ahead in the same calendar year show the weekday and time.
                // Because of the year check, day 2 of next year seen from day 360 skips this
                // branch and lands in the last branch, which includes the year.
                return weekdayFormat.format(timeToDisplay.getTime()) + ", " + timeFormat.format(timeToDisplay.getTime());

            } else if (timeToDisplay.get(Calendar.YEAR) == nowCalendar.get(Calendar.YEAR)) {
                return shortMonthDayFormat.format(timeToDisplay.getTime()) + ", " + timeFormat.format(timeToDisplay.getTime());

            } else {
                // Covers future dates in a later year than now.
                return formatShortMonthNumericDayAndYearLocalizedTime(timeToDisplay.getTimeInMillis());
            }
        } catch (ParseException | NumberFormatException e) {
            String message = "error parsing date: string=" + dateLong;
        }
        return "";
    }

    /**
     * Unlike the other parsers here, this one catches only ParseException, so a
     * NumberFormatException would reach the caller.
     */
    public static long getTimeFromServerDateStringUsingFullZFormat(@Nullable String dateLong) {
        if (StringExtensions.isNullOrEmpty(dateLong)) {
            return 0l;
        }

        try {
            return parseServerDateToMillis(dateLong);
        } catch (ParseException e) {
            String message = "error parsing date: string=" + dateLong;
        }
        return 0l;
    }


    public static String getDateAsServerFormat(long ts) {
        return getFormattedDateStringFromTsMillis(ts);
    }

    /**
     * Parsing treats the quoted 'Z' as plain text, so the result is the instant of that wall time
     * in the default zone.
     */
    public static Date getDateFromFormattedDateString(String dateTimeString) throws ParseException {
        if (useServerParseFallback) {
            return serverDateFormatUtc.parse(dateTimeString);
        } else {
            try {
                return dateFormatFull.parse(dateTimeString);
            } catch (NoSuchMethodError e) {
                // FastDateFormat not usable here; switch to SimpleDateFormat for good
                useServerParseFallback = true;
                return serverDateFormatUtc.parse(dateTimeString);
            }
        }
    }

    /**
     * The output shows the default-zone wall time followed by a literal 'Z'.
     */
    public static String getFormattedDateStringFromTsMillis(long ts) {
        if (useServerFormatFallback) {
            return serverDateFormatUtc.format(ts);
        } else {
            try {
                return dateFormatFull.format(ts);
            } catch (NoSuchMethodError e) {
                // FastDateFormat not usable here; switch to SimpleDateFormat for good
                useServerFormatFallback = true;
                return serverDateFormatUtc.format(ts);
            }
        }
    }

    /**
     * Parses with no zone and then adds the zone offset in effect at that time, including
     * daylight saving.
     */
    public static long parseServerDateToMillis(String date) throws ParseException {
        // The offset is taken at the parsed instant, so daylight saving on that date counts.
        // getTimeZoneDifferenceInMillis instead uses the offset in effect now.
        if (useNoZoneParseFallback) {
            long time = serverDateFormatNoZone.parse(date).getTime();
            return time + TimeZone.getDefault().getOffset(time);
        }

        try {
            long time = dateTimeFormatNoZone.parse(date).getTime();
            return time + TimeZone.getDefault().getOffset(time);
        } catch (NoSuchMethodError e) {
            // Like the other two paths, this first fallback call adds the zone offset.
            useNoZoneParseFallback = true;

            long time = serverDateFormatNoZone.parse(date).getTime();
            return time + TimeZone.getDefault().getOffset(time);
        }
    }

    public static boolean areWithinTimeThreshold(@NonNull String sdsEtaBeforeTruncating, @NonNull String sdsEtaAfterTruncating, long millisTh) {

        // Identical strings count as within the threshold without parsing.
        if (sdsEtaBeforeTruncating.equals(sdsEtaAfterTruncating)) {
            return true;
        }

        try {
            Date baseTime = TimeUtil.getDateFromFormattedDateString(sdsEtaBeforeTruncating);
            Date targetTime = TimeUtil.getDateFromFormattedDateString(sdsEtaAfterTruncating);

            // The bound is inclusive in both directions. Times 500 ms apart with a threshold of
            // 1000 give true.
            return Math.abs(baseTime.getTime() - targetTime.getTime()) <= millisTh;
        } catch (Throwable e) {
            BringgLog.error("TimeUtil", Utils.stackTraceToString(e));
            return true;
        }
    }

    public static String getServerFriendlyTimeString(long time) {
        // Drops the milliseconds before formatting, so 12:34:56.789 local becomes "…:56.000" at
        // UTC wall time.
        return getServerFormatTimeStringWithTZDifference(DateUtils.truncate(new Date(time), Calendar.SECOND).getTime());
    }

    @NonNull
    public static String toString(@Nullable Date date) {
        if (date == null) {
            return "null";
        }

        try {
            // If Date.toString throws AssertionError, the raw epoch millis are returned as digits
            // instead.
            return date.toString();
        } catch (AssertionError e) {
            return String.valueOf(date.getTime());
        }
    }
}
