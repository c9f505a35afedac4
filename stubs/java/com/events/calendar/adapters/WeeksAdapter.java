/* Stand-in for the events-calendar library's week pager adapter: it sets the calendar's range
 * from the weeks it is given. */
package com.events.calendar.adapters;

import com.events.calendar.views.EventsCalendar;

import java.util.Calendar;

public class WeeksAdapter {
    public WeeksAdapter(EventsCalendar calendar, Calendar minWeek, Calendar maxWeek) {
        calendar.setMonthRange(minWeek, maxWeek);
    }
}
