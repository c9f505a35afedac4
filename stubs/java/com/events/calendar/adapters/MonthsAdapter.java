/* Stand-in for the events-calendar library's month pager adapter: it sets the calendar's range
 * from the months it is given. */
package com.events.calendar.adapters;

import com.events.calendar.views.EventsCalendar;

import java.util.Calendar;

public class MonthsAdapter {
    public MonthsAdapter(EventsCalendar calendar, Calendar minMonth, Calendar maxMonth) {
        calendar.setMonthRange(minMonth, maxMonth);
    }
}
