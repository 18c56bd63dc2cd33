/*
 * Tests Analyzer's rule strings. Per the parse and tokenize check, the six space-separated fields
 * are minutes, hours, days, months, weeks and an end-of-month flag, and "*" leaves a field empty.
 * Months are zero-based, so "1" is February and "2" is March, and weeks follow Calendar numbering,
 * where "2" is Monday. Times are listed from newYear so results do not depend on today; only first
 * works from now.
 */
package com.brirorex.appnotificationplan.lib

import java.util.Calendar
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnalyzerTest {
    /** The first of January of this year, 00:00. */
    private val newYear: Date = Calendar.getInstance().run {
        // clear() resets every field, including hour and milliseconds, so newYear is exactly
        // midnight.
        clear()
        set(Calendar.getInstance().get(Calendar.YEAR), Calendar.JANUARY, 1)
        time
    }

    /**
     * With limit 2, list returns the first two times on or after newYear.
     */
    private fun times(rule: String, limit: Int = 2) = Analyzer.list(Analyzer.parse(rule), limit, from = newYear).map { date ->
        Calendar.getInstance().apply { time = date }
    }

    private fun Calendar.text() = "%02d/%02d %02d:%02d".format(get(Calendar.MONTH) + 1, get(Calendar.DAY_OF_MONTH), get(Calendar.HOUR_OF_DAY), get(Calendar.MINUTE))

    @Test
    fun parseAndTokenizeGiveEachOtherBack() {
        val item = Analyzer.Item(listOf(0, 30), listOf(9), emptyList(), listOf(1), listOf(2, 3), true)
        assertEquals("0,30 9 * 1 2,3 1", Analyzer.tokenize(item))
        assertEquals(item, Analyzer.parse("0,30 9 * 1 2,3 1"))
        // A five-field rule also parses, with the end-of-month flag left at Item's default.
        assertEquals(Analyzer.Item(minutes = listOf(5)), Analyzer.parse("5 * * * *"))
    }

    @Test
    fun listAndFirstFollowEachKindOfRule() {
        // A minute alone repeats hourly, an hour alone falls at minute 0 daily, and a day alone
        // falls at 00:00 monthly.
        assertEquals(listOf("01/01 00:15", "01/01 01:15"), times("15 * * * * 0").map { it.text() })
        assertEquals(listOf("01/01 09:00", "01/02 09:00"), times("* 9 * * * 0").map { it.text() })
        assertEquals(listOf("01/15 00:00", "02/15 00:00"), times("* * 15 * * 0").map { it.text() })
        // A month without the day is passed over.
        assertEquals(listOf("01/31 09:00", "03/31 09:00"), times("0 9 31 * * 0").map { it.text() })
        val mondays = times("0 8 * * 2 0")
        assertTrue(mondays.all { it.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY && it.get(Calendar.HOUR_OF_DAY) == 8 })
        // Two successive Mondays, seven days apart.
        assertEquals(7, mondays[1].get(Calendar.DAY_OF_YEAR) - mondays[0].get(Calendar.DAY_OF_YEAR))
        val ends = times("* * * * * 1")
        // The flag alone gives the last day of each month: 31 January, then the last day of
        // February.
        assertTrue(ends.all { it.get(Calendar.DAY_OF_MONTH) == it.getActualMaximum(Calendar.DAY_OF_MONTH) })
        assertEquals(listOf(Calendar.JANUARY, Calendar.FEBRUARY), ends.map { it.get(Calendar.MONTH) })
        // A month alone falls on its first day, once a year.
        val februaries = times("* * * 1 * 0")
        assertEquals(listOf("02/01 00:00", "02/01 00:00"), februaries.map { it.text() })
        assertEquals(1, februaries[1].get(Calendar.YEAR) - februaries[0].get(Calendar.YEAR))

        val now = Date()
        val first = Analyzer.first(Analyzer.parse("0 * * * * 0"))!!
        // The next minute 0 after now lies at most an hour ahead.
        assertTrue(first.after(now) && first.time - now.time <= 3600_000)
        // With every field empty there is no next time, so first returns null.
        assertEquals(null, Analyzer.first(Analyzer.parse("* * * * * 0")))
    }

    @Test
    fun validateNeedsOneField() {
        assertFalse(Analyzer.validate(Analyzer.Item()))
        // Any one set field, even the flag alone, makes a rule valid.
        assertTrue(Analyzer.validate(Analyzer.Item(endOfMonth = true)))
        assertTrue(Analyzer.validate(Analyzer.Item(weeks = listOf(1))))
    }

    @Test
    fun translatePicksTheFormatOfTheFieldsThatAreSet() {
        assertEquals("Every day at 09:30", Analyzer.translate(Analyzer.parse("30 9 * * * 0")))
        assertEquals("Every hour at 5 minutes past", Analyzer.translate(Analyzer.parse("5 * * * * 0")))
        assertEquals("Every Monday or Friday at 00:00", Analyzer.translate(Analyzer.parse("* * * * 2,6 0")))
        // A day and the end-of-month flag together read as "or", and month 2 reads as March.
        assertEquals("On the 3rd or the last day of the month in March at 00:00", Analyzer.translate(Analyzer.parse("* * 3 2 * 1")))
        assertEquals("On the last day of the month at 00:00", Analyzer.translate(Analyzer.parse("* * * * * 1")))
        // An empty Item matches no format and translates to an empty string.
        assertEquals("", Analyzer.translate(Analyzer.Item()))
    }
}
