package app.alarms.listeners;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;

/** View holder for the alarm grid cells. Caches the child views of a cell. */
public final class AlarmCardViewHolder {
    /**
     * Filled once per inflated cell and kept as the view's tag. The adapter null-checks rowLayout
     * before using it.
     */
    public MaterialCardView card;
    public TextView nameView;
    public ImageView photoView;
    public TextView timesView;
    public TextView daysView;
    public TextView extraView;
    public TextView nextAlarmView;
    public ImageView alarmIcon;
    public View rowLayout;
}
