/*
 * Converts notification schedules between an Item, a six-field space-separated token and a
 * localized sentence, and expands an Item into concrete upcoming dates. tokenize and parse are
 * inverses: each of the five list fields becomes a comma-joined field or "*", followed by a 0/1
 * end-of-month flag. translate builds a string resource name from the non-empty fields and fills
 * it with localized pieces. list walks years, months, days, hours and minutes in nested loops,
 * using getYears and getDays to bound the search. Values follow java.util.Calendar: months run
 * 0..11, weekdays 1..7 from Sunday, and days of month 1..31.
 */
package com.brirorex.appnotificationplan.lib

import android.content.res.Resources
import android.util.Log
import com.brirorex.appnotificationplan.Application
import com.brirorex.appnotificationplan.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object Analyzer {
    /**
     * An empty list means the field is unconstrained, and is written as "*" in tokens.
     */
    data class Item(
        val minutes: List<Int> = emptyList(),
        val hours: List<Int> = emptyList(),
        val days: List<Int> = emptyList(),
        val months: List<Int> = emptyList(),
        val weeks: List<Int> = emptyList(),
        val endOfMonth: Boolean = false
    )

    /**
     * Log tag for the warnings and errors that translate writes.
     */
    private val mTag = javaClass.name

    /**
     * Example: Item(minutes = [0, 30], hours = [9]) becomes "0,30 9 * * * 0".
     */
    fun tokenize(item: Item): String {
        return listOf(listToToken(item.minutes),
            listToToken(item.hours),
            listToToken(item.days),
            listToToken(item.months),
            listToToken(item.weeks),
            booleanToToken(item.endOfMonth)
            )
            .joinToString(" ")
    }

    /**
     * Needs at least five space-separated fields, or lists[4] throws IndexOutOfBoundsException. A
     * field that is neither "*" nor comma-separated integers throws NumberFormatException. A
     * five-field token gets endOfMonth = false, so "0 9 * * *" parses the same as "0 9 * * * 0".
     */
    fun parse(token: String):Item {
        val tokens =  token.split(" ")
        val lists = tokens.asSequence().take(5).map { tokenToList(it) }.toList()
        val booleans = if (tokens.size >= 6) {
            // Only the last field counts, so with more than six fields the extras between the
            // fifth and the last are ignored.
            tokens.takeLast(1).map { tokenToBoolean(it) }
        } else {
            listOf(false)
        }

        return Item(lists[0], lists[1], lists[2], lists[3], lists[4], booleans[0])
    }

    fun translate(item: Item): String {
        val app = Application.applicationContext

        // Field names are kept in a fixed order, so minutes and hours give "minute_hour" and days
        // with endOfMonth gives "day_eom".
        val notationForm = listOf(
            "minute" to item.minutes,
            "hour" to item.hours,
            "day" to item.days,
            "month" to item.months,
            "week" to item.weeks
        )
            .map {
                if( it.second.isNotEmpty() ) { it.first } else { "" }
            }.filter {
                it != ""
            }
            .toMutableList()
            .apply {
                if (item.endOfMonth) add("eom")
            }
            .joinToString(separator = "_")

        // An Item with every list empty and endOfMonth false has no format to look up.
        if ( notationForm.isEmpty() ) {
            return ""
        }

        val resourceName = "notification_translate_format_$notationForm"
        // getIdentifier returns 0 when no string with that name exists, which happens for field
        // combinations that have no format string.
        val resourceId = app.resources.getIdentifier(resourceName, "string", app.packageName)

        if ( resourceId == 0 ) {
            val message = "No such resource was found. [$resourceName]"
            Log.w(mTag, message)
            FirebaseCrashlytics.getInstance().log(message)
            return ""
        }

        var translate = ""
        try {
            // All five joined lists are passed positionally even when empty, so each format string
            // must refer to its arguments in this order: minutes, hours, days, months, weeks.
            translate = app.getString(
                resourceId,
                join(translateMinuteList(item.minutes, item.hours.isNotEmpty())),
                join(translateHourList(item.hours)),
                join(translateDayList(item.days)),
                join(translateMonthList(item.months)),
                join(translateWeekList(item.weeks))
            )
        } catch (e: Resources.NotFoundException) {
            Log.e(mTag, e.message, e)
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        return translate
    }

    /**
     * Returns at most limit + offset dates, sorted ascending. from defaults to the current moment,
     * and a null to leaves the search bounded only by the count and by getYears.
     */
    fun list(
        item: Item,
        limit: Int = 20,
        offset: Int = 0,
        from: Date? = null,
        to: Date? = null
    ): List<Date> {
        val fromSource: Calendar = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault())
        if ( from != null ) {
            fromSource.time = from
        }

        val toSource: Calendar = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault())
        if ( to != null ) {
            toSource.time = to
        }

        val list = mutableListOf<Date>()
        // This count both ends the search early and sizes getYears. With the defaults it is 20, so
        // years now through now + 20 are scanned.
        val totalCount = limit + offset

        for (year in getYears(totalCount)) {
            // An empty month list means every month, indexed 0..11 as Calendar.MONTH expects.
            for (month in item.months.ifEmpty { (0..11).toList() }) {
                for (day in getDays(
                    year, month,
                    item.days, item.weeks, item.endOfMonth, item.hours, item.minutes
                )) {
                    // Date-only schedules fire at midnight; minute-only schedules fire every hour
                    for (hour in if (((item.months.isNotEmpty() || item.days.isNotEmpty() || item.weeks.isNotEmpty() || item.endOfMonth) && item.hours.isEmpty() && item.minutes.isEmpty())) listOf(0) else if (item.hours.isEmpty() && item.minutes.isNotEmpty()) (0..23).toList() else item.hours) {
                        // No minutes means on the hour. For example, hours = [9] gives 09:00 on
                        // each chosen day.
                        for (minute in item.minutes.ifEmpty { listOf(0) }) {
                            val calendar = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault())
                            // Clearing zeroes seconds and milliseconds, so each candidate is an
                            // exact minute and compares cleanly against from and to.
                            calendar.clear()
                            calendar.set(year, month, day, hour, minute)

                            // Candidates before from are skipped rather than ending the loop,
                            // because later iterations can still fall inside the range.
                            if ( calendar.timeInMillis < fromSource.timeInMillis ) {
                                continue
                            }

                            // Only checked when the caller passed to. The first candidate past it
                            // ends the search.
                            if ( to != null && calendar.timeInMillis > toSource.timeInMillis) {
                                return list.sorted().takeLast(totalCount)
                            }

                            list.add(calendar.time)

                            if ( list.size >= totalCount) {
                                // Sorting is needed because hours, minutes and months are iterated
                                // in the order stored in the Item, which need not be ascending.
                                return list.sorted().takeLast(totalCount)
                            }
                        }
                    }
                }
            }
        }

        return list.sorted().takeLast(totalCount)
    }

    /**
     * Returns the first date that list collects from the current moment onward, or null if none is
     * found.
     */
    fun first(item: Item): Date? {
        val dates = list(item, limit = 1)
        return if (dates.isNotEmpty()) {
            dates[0]
        } else {
            null
        }
    }

    /**
     * False only for the empty Item, which tokenizes to "* * * * * 0" and translates to "".
     */
    fun validate(item: Item): Boolean {
        return (item.minutes.isNotEmpty()
                || item.hours.isNotEmpty()
                || item.days.isNotEmpty()
                || item.months.isNotEmpty()
                || item.weeks.isNotEmpty()
                || item.endOfMonth)
    }

    private fun listToToken(list: List<Int>): String {
        return if ( list.isEmpty() ) {
            "*"
        } else {
            list.joinToString(",")
        }
    }

    private fun tokenToList( token: String ): List<Int> {
        return if ( token == "*" ) {
            listOf()
        } else {
            // Each comma-separated part must be an integer. For example, "1,,2" throws
            // NumberFormatException.
            token.split(",").map { it.toInt() }
        }
    }

    private fun booleanToToken(boolean: Boolean): String {
        return if ( boolean ) "1" else "0"
    }

    private fun tokenToBoolean(token: String): Boolean {
        // Any value other than "1" reads as false, including "0" and malformed values.
        return token == "1"
    }

    private fun join(list: List<Any>): String {
        val app = Application.applicationContext
        // Lists are joined with a localized "or" separator, so [9, 18] reads as the two hours
        // joined by that separator.
        val delimiter = app.getString(R.string.or_delimiter)
        return list.joinToString(delimiter)
    }

    private fun translateMinuteList(list: List<Int>, appendHourFormat: Boolean): List<String> {
        return if (appendHourFormat) {
            // When hours are present, minutes read as clock digits, so 5 becomes "05" and can
            // follow an hour. Alone, they use the minute plural resource with the value as its
            // count.
            list.map { "%02d".format(it) }
        } else {
            list.map { Application.applicationContext.resources.getQuantityString(R.plurals.minute, it, it) }
        }
    }

    private fun translateHourList(list: List<Int>): List<String> {
        return list.map { "%02d".format(it) }
    }

    private fun translateDayList(list: List<Int>): List<String> {
        val app = Application.applicationContext
        return list.map {
            // Values outside 1..31 map to an empty string.
            when(it) {
                1 -> app.getString(R.string.day_1)
                2 -> app.getString(R.string.day_2)
                3 -> app.getString(R.string.day_3)
                4 -> app.getString(R.string.day_4)
                5 -> app.getString(R.string.day_5)
                6 -> app.getString(R.string.day_6)
                7 -> app.getString(R.string.day_7)
                8 -> app.getString(R.string.day_8)
                9 -> app.getString(R.string.day_9)
                10 -> app.getString(R.string.day_10)
                11 -> app.getString(R.string.day_11)
                12 -> app.getString(R.string.day_12)
                13 -> app.getString(R.string.day_13)
                14 -> app.getString(R.string.day_14)
                15 -> app.getString(R.string.day_15)
                16 -> app.getString(R.string.day_16)
                17 -> app.getString(R.string.day_17)
                18 -> app.getString(R.string.day_18)
                19 -> app.getString(R.string.day_19)
                20 -> app.getString(R.string.day_20)
                21 -> app.getString(R.string.day_21)
                22 -> app.getString(R.string.day_22)
                23 -> app.getString(R.string.day_23)
                24 -> app.getString(R.string.day_24)
                25 -> app.getString(R.string.day_25)
                26 -> app.getString(R.string.day_26)
                27 -> app.getString(R.string.day_27)
                28 -> app.getString(R.string.day_28)
                29 -> app.getString(R.string.day_29)
                30 -> app.getString(R.string.day_30)
                31 -> app.getString(R.string.day_31)
                else -> ""
            }
        }
    }

    private fun translateMonthList(list: List<Int>): List<String> {
        val app = Application.applicationContext
        return list.map {
            when(it) {
                // Month values are zero-based, so 0 maps to month_1.
                0 -> app.getString(R.string.month_1)
                1 -> app.getString(R.string.month_2)
                2 -> app.getString(R.string.month_3)
                3 -> app.getString(R.string.month_4)
                4 -> app.getString(R.string.month_5)
                5 -> app.getString(R.string.month_6)
                6 -> app.getString(R.string.month_7)
                7 -> app.getString(R.string.month_8)
                8 -> app.getString(R.string.month_9)
                9 -> app.getString(R.string.month_10)
                10 -> app.getString(R.string.month_11)
                11 -> app.getString(R.string.month_12)
                else -> ""
            }
        }
    }

    private fun translateWeekList(list: List<Int>): List<String> {
        val app = Application.applicationContext
        return list.map {
            when (it) {
                // The keys match Calendar.DAY_OF_WEEK, where SUNDAY is 1 and SATURDAY is 7.
                1 -> app.getString(R.string.day_of_the_week_sunday)
                2 -> app.getString(R.string.day_of_the_week_monday)
                3 -> app.getString(R.string.day_of_the_week_tuesday)
                4 -> app.getString(R.string.day_of_the_week_wednesday)
                5 -> app.getString(R.string.day_of_the_week_thursday)
                6 -> app.getString(R.string.day_of_the_week_friday)
                7 -> app.getString(R.string.day_of_the_week_saturday)
                else -> ""
            }
        }
    }

    /**
     * The range is inclusive, so it covers limit + 1 years. For limit 20 in year Y, that is Y
     * through Y + 20.
     */
    private fun getYears(limit: Int = 20): List<Int> {
        val now = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault())
        val nowYear = now[Calendar.YEAR]
        return (nowYear..(nowYear + limit)).toList()
    }

    private fun getDays(
        year: Int,
        month: Int,
        days: List<Int> = emptyList(),
        weeks: List<Int> = emptyList(),
        endOfMonth: Boolean = false,
        hours: List<Int> = emptyList(),
        minutes: List<Int> = emptyList()
    ):List<Int> {
        // The calendar starts from the current moment, and only its year, month and day of month
        // are changed before use.
        val calendar = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault())
        calendar.set(Calendar.YEAR, year)
        calendar.set(Calendar.MONTH, month)
        calendar.set(Calendar.DAY_OF_MONTH, 1)

        val firstDayOfTheMonth = calendar[Calendar.DAY_OF_MONTH]
        // The actual maximum accounts for leap years. For example, February 2024 gives 29.
        val lastDayOfTheMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)

        val specifiedDays = mutableListOf<Int>()
        // Day numbers are taken as given; those past the month's length are dropped from the
        // result below, so day 31 never rolls over into the next month.
        for (day in days) {
            calendar.set(Calendar.DAY_OF_MONTH, day)
            specifiedDays.add(day)
        }

        val specifiedDaysOfTheWeek = mutableListOf<Int>()
        // Each requested weekday is matched by scanning every date of the month. For example,
        // Monday (2) in a month that starts on a Monday yields 1, 8, 15, 22 and 29.
        for (week in weeks) {
            if ( firstDayOfTheMonth <= lastDayOfTheMonth ) {
                for ( date in firstDayOfTheMonth..lastDayOfTheMonth) {
                    calendar.set(Calendar.DAY_OF_MONTH, date)
                    if ( calendar[Calendar.DAY_OF_WEEK] == week ) {
                        specifiedDaysOfTheWeek.add(calendar[Calendar.DAY_OF_MONTH])
                    }
                }
            }
        }

        if (endOfMonth) {
            // Adding the last day here lets it merge and deduplicate with explicit days. For
            // example, days = [30] with endOfMonth in April gives just [30].
            specifiedDays.add(lastDayOfTheMonth)
        }

        // With only times and no day constraints, the schedule fires on every day of the month.
        return if (specifiedDays.isEmpty() && specifiedDaysOfTheWeek.isEmpty() && (hours.isNotEmpty() || minutes.isNotEmpty())) {
            (firstDayOfTheMonth..lastDayOfTheMonth).toList()
        } else if (specifiedDays.isEmpty() && specifiedDaysOfTheWeek.isEmpty()) {
            // With only months set, the schedule fires once, on day 1 of each chosen month.
            listOf(1)
        } else if (specifiedDays.isNotEmpty() && specifiedDaysOfTheWeek.isEmpty()) {
            // Filtering drops days past the month's end. For example, [31] in February yields an
            // empty list, so that month contributes no dates.
            specifiedDays.distinct().sorted().filter { it <= lastDayOfTheMonth }
        } else if (specifiedDays.isEmpty() && specifiedDaysOfTheWeek.isNotEmpty()) {
            // No filtering is needed here, because these dates were collected from within the
            // month's own range.
            specifiedDaysOfTheWeek.distinct().sorted()
        } else if (specifiedDays.isNotEmpty() && specifiedDaysOfTheWeek.isNotEmpty()) {
            (specifiedDays + specifiedDaysOfTheWeek).distinct().sorted().filter { it <= lastDayOfTheMonth }
        } else {
            emptyList()
        }
    }
}
