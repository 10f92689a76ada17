/*
 * Holds one reminder's ring times, weekday choice and end, and works out when it rings next. The
 * constructor copies raw lists into typed ones, and normalize sorts and pads them. nextAlarmTime
 * walks forward day by day through ringsOn to find the earliest ring time after a given moment.
 */
package app.data.entity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TreeMap;

/**
 * One medication reminder, a row of AvvertimiTable. The hour and minute lists run in parallel,
 * one entry per ring time, and dayFlags holds seven 0/1 entries from Sunday to Saturday.
 */
public class AlarmEntity {
    public int id;
    public String title;
    public ArrayList<String> times = new ArrayList<>();
    public ArrayList<String> minutes = new ArrayList<>();
    public String photoPath;
    public ArrayList<Integer> dayFlags = new ArrayList<>();
    /** Last moment the reminder may ring, used only when forever is 0. */
    public long endDateMillis;
    /** 1 when the reminder never ends. */
    public int forever = 1;

    public AlarmEntity() {
    }

    public AlarmEntity(int id, String title, ArrayList times, ArrayList minutes, String photoPath, ArrayList dayFlags, long endDateMillis, int forever) {
        this.id = id;
        this.title = title;
        this.times = new ArrayList<>();
        for (Object t : times) this.times.add(String.valueOf(t));
        this.minutes = new ArrayList<>();
        for (Object m : minutes) this.minutes.add(String.valueOf(m));
        this.photoPath = photoPath;
        this.dayFlags = new ArrayList<>();
        // Goes through String, so both Integer and numeric String entries are accepted; other text
        // throws NumberFormatException.
        for (Object d : dayFlags) this.dayFlags.add(Integer.valueOf(String.valueOf(d)));
        this.endDateMillis = endDateMillis;
        this.forever = forever;
    }

    public String hourAt(int index) {
        return times.get(index);
    }

    public String minuteAt(int index) {
        return minutes.get(index);
    }

    /**
     * Pads every time to two digits and sorts the times of day, dropping duplicates, so the list
     * reads 08:00, 13:30, 20:00 whatever order they were added in.
     */
    public void normalize() {
        // Keyed by minutes since midnight, so 13:30 becomes 810 and the values come out in time
        // order; a repeated time replaces the earlier entry.
        TreeMap<Integer, String[]> sorted = new TreeMap<>();
        // Stops at the shorter list, so an hour without a minute is dropped.
        for (int i = 0; i < times.size() && i < minutes.size(); i++) {
            int h = Integer.parseInt(times.get(i).trim());
            int m = Integer.parseInt(minutes.get(i).trim());
            sorted.put(h * 60 + m, new String[]{String.format(Locale.ROOT, "%02d", h), String.format(Locale.ROOT, "%02d", m)});
        }
        // Afterwards a weekday list shorter than seven is padded with 1, so the days it does not
        // name ring.
        times = new ArrayList<>();
        minutes = new ArrayList<>();
        for (String[] hm : sorted.values()) {
            times.add(hm[0]);
            minutes.add(hm[1]);
        }
        while (dayFlags.size() < 7) dayFlags.add(1);
    }

    private boolean ringsOn(Calendar day) {
        // DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY (7), giving index 0 for Sunday through 6
        // for Saturday.
        int index = day.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        // An empty list, or one with no 0, means every day; otherwise only a flag of 1 rings, and
        // an index past the end counts as off.
        return dayFlags.isEmpty() || !dayFlags.contains(0) || (index < dayFlags.size() && dayFlags.get(index) == 1);
    }

    /**
     * The next ring after now in milliseconds, or 0 when the reminder has no ring left: no times,
     * no day chosen, or the end date passed.
     */
    public long nextAlarmTime() {
        return nextAlarmTime(System.currentTimeMillis());
    }

    public long nextAlarmTime(long now) {
        if (times.isEmpty() || (!dayFlags.isEmpty() && !dayFlags.contains(1))) return 0L;
        Calendar day = new GregorianCalendar();
        day.setTimeInMillis(now);
        // Covers today plus seven more days, so a single weekday whose times have passed finds
        // next week: at Monday 21:00 with a Monday-only 08:00, d reaches 7.
        for (int d = 0; d < 8; d++) {
            if (ringsOn(day)) {
                long best = Long.MAX_VALUE;
                for (int i = 0; i < times.size() && i < minutes.size(); i++) {
                    // A clone per time keeps day unchanged for the next step.
                    Calendar at = (Calendar) day.clone();
                    at.set(Calendar.HOUR_OF_DAY, Integer.parseInt(times.get(i).trim()));
                    at.set(Calendar.MINUTE, Integer.parseInt(minutes.get(i).trim()));
                    at.set(Calendar.SECOND, 0);
                    at.set(Calendar.MILLISECOND, 0);
                    if (at.getTimeInMillis() > now) best = Math.min(best, at.getTimeInMillis());
                }
                if (best != Long.MAX_VALUE) {
                    // The first day with a later time wins, and a limited reminder past
                    // endDateMillis returns 0 instead of searching on.
                    return forever == 0 && best > endDateMillis ? 0L : best;
                }
            }
            day.add(Calendar.DAY_OF_YEAR, 1);
        }
        return 0L;
    }
}
