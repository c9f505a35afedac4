/* Stand-in for the events-calendar view library com.events.calendar (not served by any
 * registry): a plain month grid with paging buttons, today marked, days with events marked, and
 * the day / long-press / month-change callbacks that the app listens to. */
package com.events.calendar.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class EventsCalendar extends LinearLayout {

    public interface Callback {
        void onDaySelected(Calendar day);

        void onDayLongPressed(Calendar day);

        void onMonthChanged(Calendar monthStartDay);
    }

    private final TextView title;
    private final GridLayout grid;
    private final Set<String> events = new HashSet<>();
    private Calendar today = Calendar.getInstance();
    private Calendar month = Calendar.getInstance();
    private Calendar mMinMonth = Calendar.getInstance();
    private Calendar mMaxMonth = Calendar.getInstance();
    private boolean pagingEnabled = true;
    private int weekStartDay = Calendar.SUNDAY;
    private Callback callback;

    public EventsCalendar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout header = new LinearLayout(context);
        Button prev = new Button(context);
        prev.setText("<");
        prev.setOnClickListener(v -> page(-1));
        Button next = new Button(context);
        next.setText(">");
        next.setOnClickListener(v -> page(1));
        title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        header.addView(prev);
        header.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        header.addView(next);
        addView(header);
        grid = new GridLayout(context);
        grid.setColumnCount(7);
        addView(grid);
    }

    public void setToday(Calendar day) {
        today = (Calendar) day.clone();
        month = startOfMonth(day);
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    public void setMonthRange(Calendar min, Calendar max) {
        mMinMonth = startOfMonth(min);
        mMaxMonth = startOfMonth(max);
    }

    public void setWeekStartDay(int day, boolean refresh) {
        weekStartDay = day;
        if (refresh) {
            build();
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public Calendar getMMinMonth() {
        return mMinMonth;
    }

    public Calendar getMMaxMonth() {
        return mMaxMonth;
    }

    public void clearEvents() {
        events.clear();
        build();
    }

    public void addEvent(Calendar day) {
        events.add(key(day));
        build();
    }

    public void build() {
        title.setText(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(month.getTime()));
        grid.removeAllViews();
        Calendar day = (Calendar) month.clone();
        int blanks = (day.get(Calendar.DAY_OF_WEEK) - weekStartDay + 7) % 7;
        for (int i = 0; i < blanks; i++) {
            grid.addView(new TextView(getContext()));
        }
        int days = day.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int d = 1; d <= days; d++) {
            final Calendar cell = (Calendar) month.clone();
            cell.set(Calendar.DAY_OF_MONTH, d);
            TextView view = new TextView(getContext());
            view.setText(String.valueOf(d));
            view.setGravity(Gravity.CENTER);
            view.setPadding(12, 12, 12, 12);
            if (events.contains(key(cell))) {
                view.setBackgroundColor(Color.rgb(255, 183, 77));
            }
            if (key(cell).equals(key(today))) {
                view.setTextColor(Color.rgb(21, 101, 192));
            }
            view.setOnClickListener(v -> {
                if (callback != null) callback.onDaySelected(cell);
            });
            view.setOnLongClickListener(v -> {
                if (callback != null) callback.onDayLongPressed(cell);
                return true;
            });
            grid.addView(view);
        }
    }

    private void page(int step) {
        Calendar target = (Calendar) month.clone();
        target.add(Calendar.MONTH, step);
        if (!pagingEnabled || target.before(mMinMonth) || target.after(mMaxMonth)) {
            return;
        }
        month = target;
        build();
        if (callback != null) {
            callback.onMonthChanged((Calendar) month.clone());
        }
    }

    private static Calendar startOfMonth(Calendar day) {
        Calendar c = (Calendar) day.clone();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    private static String key(Calendar day) {
        return day.get(Calendar.YEAR) + "-" + day.get(Calendar.DAY_OF_YEAR);
    }
}
