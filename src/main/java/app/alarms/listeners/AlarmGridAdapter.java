/*
 * Adapter that turns a list of alarm entities into grid cards. getView inflates a cell or reuses a
 * recycled one, and caches the cell's child views in an AlarmCardViewHolder stored as the view
 * tag. It then fills in the name, formatted intake times, a weekday summary, a sampled photo and a
 * next-trigger label. The context, alarms and dayNames fields must be set before the grid asks for
 * views, and getCount, getItem and getItemId read the same list by position. A next trigger time
 * of zero decides both the expired label and the red colour scheme.
 */
package app.alarms.listeners;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import app.alarm.BitmapUtils;
import app.util.files.FileUtils;
import app.data.entity.AlarmEntity;
import dorvarex.ricordamelo.R;

/**
 * BaseAdapter for the alarm grid. Renders each alarm as a card showing the medicine
 * photo, name, intake times, scheduled weekdays, and the next trigger time.
 * Expired alarms are highlighted in red; active ones on a neutral background.
 */
public final class AlarmGridAdapter extends BaseAdapter {

    /**
     * Used for inflating, string lookups and colours, so it must be non-null before getView runs.
     */
    public Context context;
    /**
     * Raw list whose elements are cast to AlarmEntity; the list order is the grid position order.
     */
    public ArrayList alarms;
    /**
     * Indexed like the day flags in the days summary, and by Calendar DAY_OF_WEEK minus one in the
     * fallback day label, so Sunday (value 1) reads index 0 there.
     */
    public String[] dayNames;

    @Override
    public final int getCount() {
        return this.alarms.size();
    }

    @Override
    public final Object getItem(int pos) {
        return this.alarms.get(pos);
    }

    @Override
    public final long getItemId(int pos) {
        // The alarm's own id is returned as the item id, not its position.
        return ((AlarmEntity) this.alarms.get(pos)).id;
    }

    @Override
    public final View getView(int pos, View convertView, ViewGroup parent) {
        String[] names = this.dayNames;
        Context ctx = this.context;
        View view = convertView;
        AlarmCardViewHolder holder;

        // Only a fresh cell pays for inflation and the findViewById lookups; a recycled cell gets
        // its holder back from the tag.
        if (view == null) {
            view = ((LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.elementogriglia, parent, false);
            holder = new AlarmCardViewHolder();
            holder.card = (MaterialCardView) view.findViewById(R.id.cardElemento);
            holder.nameView = (TextView) view.findViewById(R.id.textnome);
            holder.photoView = (ImageView) view.findViewById(R.id.mFoto);
            holder.timesView = (TextView) view.findViewById(R.id.textView5);
            holder.daysView = (TextView) view.findViewById(R.id.el_days);
            holder.extraView = (TextView) view.findViewById(R.id.el_t4);
            holder.nextAlarmView = (TextView) view.findViewById(R.id.mTextNextAlarm);
            holder.alarmIcon = (ImageView) view.findViewById(R.id.alarmIcon);
            // May be null if the layout lacks this view, which is why both colour branches check
            // it before use.
            holder.rowLayout = view.findViewById(R.id.rel1);
            view.setTag(holder);
        } else {
            holder = (AlarmCardViewHolder) view.getTag();
        }

        AlarmEntity alarm = (AlarmEntity) this.alarms.get(pos);

        // Name
        String name = alarm.title;
        ArrayList daysList = alarm.dayFlags;
        holder.nameView.setText(name);

        // Times
        TextView timesView = holder.timesView;
        StringBuilder timesBuilder = new StringBuilder();
        int j = 0;
        // Joins every stored time as HH:mm with bullet separators. For example, hour "7" and
        // minute "5" become "07:05", and two times give "07:05 • 21:30". parseInt throws on a
        // non-numeric part.
        while (j < alarm.times.size()) {
            if (j > 0) {
                timesBuilder.append(" • ");
            }
            String hh = alarm.hourAt(j);
            String mm = alarm.minuteAt(j);
            timesBuilder.append(String.format(Locale.ITALY, "%02d:%02d",
                    Integer.parseInt(hh), Integer.parseInt(mm)));
            j++;
        }
        timesView.setText(timesBuilder.toString());

        // Days summary
        TextView daysView = holder.daysView;
        String daysSummary;
        // A flag of 0 marks an unselected day, so a list with no zero is shown as the localized
        // all-days string instead of a list of names.
        if (!daysList.contains(0)) {
            daysSummary = ctx.getString(R.string.allDays);
        } else {
            StringBuilder daysBuilder = new StringBuilder();
            int i = 0;
            while (true) {
                if (i >= daysList.size()) break;
                // Only entries equal to 1 are named. For example, flags [1,0,1,0,0,0,0] give
                // names[0] + ", " + names[2].
                if (((Integer) daysList.get(i)).intValue() == 1) {
                    if (daysBuilder.length() > 0) {
                        daysBuilder.append(", ");
                    }
                    daysBuilder.append(names[i]);
                }
                i++;
            }
            daysSummary = daysBuilder.toString();
        }
        daysView.setText(daysSummary);

        // Medicine photo
        String photoPath = alarm.photoPath;
        ImageView photoView = holder.photoView;
        // The default pill image is used when the path is null, when the file is found neither as
        // given nor through FileUtils.resolveFile, when the sampled load returns null, or when the
        // load throws.
        if (photoPath == null) {
            photoView.setImageResource(R.drawable.default_pill);
        } else {
            File photoFile = new File(photoPath);
            if (!photoFile.exists()) {
                photoFile = FileUtils.resolveFile(ctx, photoPath);
            }
            if (!photoFile.exists()) {
                photoView.setImageResource(R.drawable.default_pill);
            } else {
                try {
                    Bitmap bitmap = BitmapUtils.loadSampledBitmap(photoFile, 200);
                    if (bitmap != null) {
                        photoView.setImageBitmap(bitmap);
                    } else {
                        photoView.setImageResource(R.drawable.default_pill);
                    }
                } catch (Exception e) {
                    photoView.setImageResource(R.drawable.default_pill);
                }
            }
        }

        // Next alarm
        boolean overdue;
        String nextAlarmText;
        long nextMs = alarm.nextAlarmTime();
        // A next trigger time of 0 is read as expired: the label becomes the expired string and
        // overdue selects the red scheme below.
        if (nextMs == 0) {
            nextAlarmText = ctx.getString(R.string.allarmescaduto);
            overdue = true;
        } else {
            Calendar now = new GregorianCalendar();
            Calendar tomorrow = new GregorianCalendar();
            Calendar nextCal = new GregorianCalendar();
            nextCal.setTimeInMillis(nextMs);
            tomorrow.add(Calendar.DAY_OF_YEAR, 1);

            String dayLabel;
            // Both day-of-year and year are compared, so a trigger on the same day number in
            // another year is not called today. Tomorrow is built with add, so on 31 December it
            // correctly matches 1 January of the next year.
            if (now.get(Calendar.DAY_OF_YEAR) == nextCal.get(Calendar.DAY_OF_YEAR)
                    && now.get(Calendar.YEAR) == nextCal.get(Calendar.YEAR)) {
                dayLabel = ctx.getString(R.string.today);
            } else if (tomorrow.get(Calendar.DAY_OF_YEAR) == nextCal.get(Calendar.DAY_OF_YEAR)
                    && tomorrow.get(Calendar.YEAR) == nextCal.get(Calendar.YEAR)) {
                dayLabel = ctx.getString(R.string.tomorrow);
            } else {
                // Later dates use the localized full weekday name with its first letter
                // uppercased, for example "lunedì" becomes "Lunedì" in an Italian locale. If that
                // name is null or empty, dayNames is used instead.
                String jDayName = nextCal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
                if (jDayName != null && !jDayName.isEmpty()) {
                    dayLabel = Character.toUpperCase(jDayName.charAt(0)) + jDayName.substring(1);
                } else {
                    dayLabel = names[nextCal.get(Calendar.DAY_OF_WEEK) - 1];
                }
            }
            overdue = false;
            long nextTime = alarm.nextAlarmTime();
            String timeText;
            if (nextTime == 0) {
                timeText = "--:--";
            } else {
                Date date = new Date(nextTime);
                // The HH:mm pattern gives 24-hour time, and the day label and the time are joined
                // by a single space.
                timeText = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
            }
            nextAlarmText = dayLabel + " " + timeText;
        }
        holder.nextAlarmView.setText(nextAlarmText);

        // Card color — red if expired, white if active
        MaterialCardView card = holder.card;
        // Every property set in one branch is also set in the other, because a recycled cell would
        // otherwise keep the previous alarm's colours.
        if (overdue) {
            card.setCardBackgroundColor(Color.parseColor("#FFFDFD"));
            holder.card.setStrokeColor(ctx.getColor(R.color.red_elemento_griglia));
            holder.nameView.setTextColor(ctx.getColor(R.color.red_elemento_griglia));
            holder.daysView.setTextColor(ctx.getColor(R.color.redButtonPressed));
            holder.timesView.setTextColor(ctx.getColor(R.color.redButtonPressed));
            if (holder.rowLayout != null) {
                holder.rowLayout.setBackgroundResource(R.drawable.bg_next_alarm_pill_expired);
            }
            holder.extraView.setTextColor(ctx.getColor(R.color.red_elemento_griglia));
            holder.nextAlarmView.setTextColor(ctx.getColor(R.color.red_elemento_griglia));
            holder.alarmIcon.setColorFilter(ctx.getColor(R.color.red_elemento_griglia));
        } else {
            card.setCardBackgroundColor(ctx.getColor(android.R.color.white));
            holder.card.setStrokeColor(Color.parseColor("#E8ECE9"));
            holder.nameView.setTextColor(Color.parseColor("#111827"));
            holder.daysView.setTextColor(Color.parseColor("#546E7A"));
            holder.timesView.setTextColor(Color.parseColor("#78909C"));
            if (holder.rowLayout != null) {
                holder.rowLayout.setBackgroundResource(R.drawable.bg_next_alarm_pill);
            }
            holder.extraView.setTextColor(ctx.getColor(R.color.defaultColor));
            holder.nextAlarmView.setTextColor(ctx.getColor(R.color.defaultColorDark));
            holder.alarmIcon.setColorFilter(ctx.getColor(R.color.defaultColor));
        }
        return view;
    }
}
