/*
 * Dialog showing the time left until a reminder's next alarm on three wheels for hours, minutes
 * and seconds. onCreate inflates the layout, fills in the reminder's title, and starts a
 * SosCountdownTimer with this dialog and the remaining milliseconds; dismiss cancels that timer.
 * The edit, delete and close controls each get a DialogActionListener whose index picks the
 * action, and that class reads listener when editing.
 */
package app.util.callbacks;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.GregorianCalendar;

import dorvarex.ricordamelo.R;
import dorvarex.ricordamelo.ui.common.CountdownWheelView;
import app.callbacks.AlarmChangeListener;
import app.data.entity.AlarmEntity;
import app.welrilix.SosCountdownTimer;

public final class CountdownDialog extends Dialog {

    /**
     * Null when the alarm time had already passed in onCreate, since no timer is started then.
     */
    public CountDownTimer timer;
    public final Context context;
    public final AlarmEntity reminder;
    public final AlarmChangeListener listener;

    /**
     * Assigned in onCreate, so resetWheels must not run before that.
     */
    public CountdownWheelView hoursWheel;
    public CountdownWheelView minutesWheel;
    public CountdownWheelView secondsWheel;

    public CountdownDialog(Context context, AlarmEntity reminder, AlarmChangeListener listener) {
        super(context);
        this.context = context;
        this.reminder = reminder;
        this.listener = listener;
    }

    /**
     * Shows 00 with empty progress on every wheel; onCreate uses this when no time remains.
     */
    public final void resetWheels() {
        this.hoursWheel.setLabel("00");
        this.hoursWheel.setProgress(0.0f);
        this.minutesWheel.setLabel("00");
        this.minutesWheel.setProgress(0.0f);
        this.secondsWheel.setLabel("00");
        this.secondsWheel.setProgress(0.0f);
    }

    @Override
    public final void dismiss() {
        // The timer is cancelled before the dialog closes, so it stops counting once the dialog is
        // gone.
        CountDownTimer countDownTimer = this.timer;
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.dismiss();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }
        setContentView(R.layout.dialog_contoallarovescia);
        setTitle(context.getString(R.string.countdown));
        this.hoursWheel = (CountdownWheelView) findViewById(R.id.wheel_hours);
        this.minutesWheel = (CountdownWheelView) findViewById(R.id.wheel_minutes);
        this.secondsWheel = (CountdownWheelView) findViewById(R.id.wheel_seconds);
        TextView textView = (TextView) findViewById(R.id.tvDrugName);
        if (textView != null && this.reminder != null) {
            textView.setText(this.reminder.title);
        }
        ImageView button = (ImageView) findViewById(R.id.btnCloseDialog);
        if (button != null) {
            button.setOnClickListener(new DialogActionListener(this, 2));
        }
        // Milliseconds from now to the reminder's next alarm. Zero or less means the alarm is due
        // or past, so the wheels show zeros and no timer runs.
        long leftTime = this.reminder.nextAlarmTime() - new GregorianCalendar().getTimeInMillis();
        if (leftTime <= 0) {
            resetWheels();
        } else {
            CountDownTimer sosCountDownTimer = new SosCountdownTimer(this, leftTime);
            this.timer = sosCountDownTimer.start();
        }
        Button editButton = (Button) findViewById(R.id.mEditButton);
        Button deleteButton = (Button) findViewById(R.id.mDeleteButton);
        // Index 0 edits and 1 asks to confirm deletion; the close icon above uses 2, which only
        // dismisses.
        editButton.setOnClickListener(new DialogActionListener(this, 0));
        deleteButton.setOnClickListener(new DialogActionListener(this, 1));
    }

    @Override
    public final void onStart() {
        super.onStart();
        if (getWindow() != null) {
            // The width is 90% of the screen, so 1080px gives 972px, and the height wraps the
            // content. It is set in onStart, so it applies each time the dialog starts.
            int width = (int) (((float) this.context.getResources().getDisplayMetrics().widthPixels) * 0.9f);
            getWindow().setLayout(width, -2);
        }
    }
}
