/*
 * Runs the screen for creating or editing an alarm: a name, a photo, a list of times, a set of
 * weekdays, and a duration that is either forever or until an end date. onViewCreated binds the
 * views, sets defaults (every day, forever, end date seven days ahead) and, when the arguments ask
 * for editing, copies a stored AlarmEntity into the lists and controls. The hour and minute
 * strings live in two lists that must stay index-aligned. The seven weekday flags follow the same
 * Sunday-to-Saturday order as dayButtonIds. The listener and callback objects are all built with
 * this fragment, and the fields and methods are public so that they can be reached from those
 * objects.
 */
package dorvarex.ricordamelo.ui.alarms;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import activity.BackPressHandler;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.transition.AutoTransition;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.imageview.ShapeableImageView;

import android.content.Intent;
import androidx.fragment.app.Fragment;

import app.data.entity.AlarmEntity;

import java.io.File;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import app.alarm.BitmapUtils;

import app.alarms.listeners.AlarmClickHandler;
import app.alarms.listeners.NewAlarmCallbacks;
import app.alarms.listeners.NewAlarmClickListener;
import app.alarms.listeners.AlarmTextWatcher;

import app.data.alarm.AlarmRepository;

import dorvarex.ricordamelo.R;
import dorvarex.ricordamelo.ui.common.CapsuleDayButton;
import dorvarex.ricordamelo.ui.common.WheelTimePickerBottomSheet;

public class NewAlarmFragment extends Fragment {

    /**
     * The order runs Sunday to Saturday and matches the dayFlags indices and calDays below.
     * toggleDay and updateDayButton depend on this order.
     */
    public static final int[] dayButtonIds = {
            R.id.mDomenica, R.id.mLunedi, R.id.mMartedi, R.id.mMercoledi,
            R.id.mGiovedi, R.id.mVenerdi, R.id.mSabato
    };

    /**
     * Kept from onCreateView so that later methods can look views up after the view has been
     * created.
     */
    public View           rootView;
    public TextView       timesText;
    public ShapeableImageView photoView;
    public TextView       nameText;
    public CheckBox       foreverCheckBox;
    public TextView       endDateText;
    /**
     * Always set to 23:59:59.999 of the chosen day, so comparisons and the remaining-days text
     * work on whole days.
     */
    public GregorianCalendar endCalendar;
    public ChipGroup      chipGroup;

    // Stati boolean — nessun XML references
    public boolean editing = false;
    /**
     * Set by edits to times and days, and cleared once initial loading ends, so that loading a
     * stored alarm does not count as a change.
     */
    public boolean dirty   = false;

    /**
     * Holds the hour strings; entry i pairs with minutes entry i, so any add or remove must touch
     * both lists at the same index.
     */
    public final ArrayList<String>  times   = new ArrayList<>();
    public final ArrayList<String>  minutes = new ArrayList<>();
    /**
     * Starts with all seven days on, which matches the "every day" mode chosen in onViewCreated.
     */
    public final ArrayList<Integer> dayFlags = new ArrayList<>(
            Arrays.asList(1, 1, 1, 1, 1, 1, 1)); // Dom..Sab, 1=on

    /**
     * Starts as an empty entity and is replaced by the repository's copy only when editing.
     */
    public AlarmEntity        alarmData;
    public BackPressHandler backCallback;

    public View durationForeverToggle, durationUntilToggle;
    public ImageView durationForeverIcon, durationUntilIcon;
    public TextView durationForeverLabel, durationUntilLabel;
    public View durationUntilContainer;
    public TextView durationRemainingText;

    public View daysEverydayToggle, daysCustomToggle;
    public ImageView daysEverydayIcon, daysCustomIcon;
    public TextView daysEverydayLabel, daysCustomLabel;
    public LinearLayout daysContainer;

    public View emptyAddTimeButton;

    /**
     * Registered as a field initializer because the launcher must be registered while the fragment
     * is being created, before it starts.
     */
    public final ActivityResultLauncher<Intent> pickerLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new NewAlarmCallbacks(this));

    @Override
    public final View onCreateView(LayoutInflater inflater,
                        ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_newalarm, container, false) ;
        return rootView;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        timesText       = rootView.findViewById(R.id.editOrari);
        photoView        = rootView.findViewById(R.id.mFoto);
        nameText        = rootView.findViewById(R.id.mNome);
        foreverCheckBox = rootView.findViewById(R.id.mForever);
        endDateText     = rootView.findViewById(R.id.dataFine);
        chipGroup       = rootView.findViewById(R.id.chipGroupOrari);
        durationForeverToggle = rootView.findViewById(R.id.toggle_duration_forever);
        durationUntilToggle = rootView.findViewById(R.id.toggle_duration_until);
        durationForeverIcon = rootView.findViewById(R.id.iv_duration_forever);
        durationUntilIcon = rootView.findViewById(R.id.iv_duration_until);
        durationForeverLabel = rootView.findViewById(R.id.tv_duration_forever);
        durationUntilLabel = rootView.findViewById(R.id.tv_duration_until);
        durationUntilContainer = rootView.findViewById(R.id.container_duration_until);
        durationRemainingText = rootView.findViewById(R.id.tvDurationRemaining);
        
        // Each control gets its own NewAlarmClickListener instance carrying a distinct integer
        // code; the buttons in clickIds below share one instance with code 0.
        emptyAddTimeButton = rootView.findViewById(R.id.button_empty_add_time);
        if (emptyAddTimeButton != null) {
            emptyAddTimeButton.setOnClickListener(new NewAlarmClickListener(this, 6));
        }

        daysEverydayToggle = rootView.findViewById(R.id.toggle_days_everyday);
        daysCustomToggle = rootView.findViewById(R.id.toggle_days_custom);
        daysEverydayIcon = rootView.findViewById(R.id.iv_days_everyday);
        daysCustomIcon = rootView.findViewById(R.id.iv_days_custom);
        daysEverydayLabel = rootView.findViewById(R.id.tv_days_everyday);
        daysCustomLabel = rootView.findViewById(R.id.tv_days_custom);
        daysContainer = rootView.findViewById(R.id.layout_days_container);

        // end date default = 7 days from now
        endCalendar = (GregorianCalendar) Calendar.getInstance();
        // Moves the default end date to the last millisecond of the day one week from now, e.g. a
        // form opened on a Monday ends at 23:59:59.999 the following Monday.
        endCalendar.add(Calendar.DAY_OF_YEAR, 7);
        endCalendar.set(Calendar.HOUR_OF_DAY, 23);
        endCalendar.set(Calendar.MINUTE, 59);
        endCalendar.set(Calendar.SECOND, 59);
        endCalendar.set(Calendar.MILLISECOND, 999);

        if (foreverCheckBox != null) foreverCheckBox.setChecked(true);
        // Forever mode hides the end-date row, so the date text is not formatted yet.
        setDurationMode(true);
        
        if (durationForeverToggle != null) durationForeverToggle.setOnClickListener(new NewAlarmClickListener(this, 2));
        if (durationUntilToggle != null) durationUntilToggle.setOnClickListener(new NewAlarmClickListener(this, 3));

        if (daysEverydayToggle != null) daysEverydayToggle.setOnClickListener(new NewAlarmClickListener(this, 4));
        if (daysCustomToggle != null) daysCustomToggle.setOnClickListener(new NewAlarmClickListener(this, 5));

        // Listens to name edits; the watcher is built with code 0.
        nameText.addTextChangedListener(new AlarmTextWatcher(0, this));

        // initial empty state for times
        refreshChips();

        // getWeekdays() is indexed by the Calendar day constants (index 0 is unused), so calDays
        // maps button position i to the matching name.
        String[] dayNames = DateFormatSymbols.getInstance(Locale.getDefault()).getWeekdays();
        int[] calDays = {
                Calendar.SUNDAY, Calendar.MONDAY, Calendar.TUESDAY,
                Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY
        };
        
        for (int i = 0; i < 7; i++) {
            CapsuleDayButton btn = rootView.findViewById(dayButtonIds[i]);
            if (btn != null) {
                String fullName = dayNames[calDays[i]];
                if (fullName != null && !fullName.isEmpty()) {
                    // Capitalises only the first letter, e.g. "domenica" becomes "Domenica".
                    fullName = fullName.substring(0, 1).toUpperCase(Locale.getDefault()) + fullName.substring(1);
                    btn.setText(fullName);
                }
                btn.setChecked(dayFlags.get(i) == 1);
            }
        }
        // No animation, because this is the initial state rather than a user action.
        setDaysMode(true, false);

        dirty   = false;

        // load alarm image and initialize on creation for editing
        Bundle args = getArguments();
        alarmData  = new AlarmEntity();
        if (args != null) {
            // Editing runs only when the boolean "CambiaTextview" is true; the id defaults to -1
            // when absent.
            editing = args.getBoolean("CambiaTextview", false);
            int id  = args.getInt("id", -1);
            if (editing) {
                alarmData = AlarmRepository.getInstance(requireContext()).getAlarm(id);
                nameText.setText(alarmData.title);
                requireActivity().setTitle(getString(R.string.modifica) + " " + alarmData.title);

                String photoPath = alarmData.photoPath;
                // The path is skipped when it is null, empty or the literal text "null" in any
                // case. The file is decoded through BitmapUtils only if it exists, and the view is
                // set only on a non-null result.
                if (photoPath != null && !photoPath.isEmpty() && !("null".equalsIgnoreCase(photoPath))) {
                    File imgFile = new File(photoPath);
                    if (imgFile.exists()) {
                        Bitmap bitmap = BitmapUtils.loadSampledBitmap(imgFile, 600);
                        if (bitmap != null) photoView.setImageBitmap(bitmap);
                    }
                }

                // Copies each stored time into the two parallel lists and redraws the text and
                // chips after each one.
                for (int x = 0; x < alarmData.times.size(); x++) {
                    String t = alarmData.hourAt(x);
                    String m = alarmData.minuteAt(x);
                    times.add(t);
                    minutes.add(m);
                    updateTimesText();
                    refreshChips();
                    dirty = true;
                }

                for (int DayofW = 0; DayofW < 7; DayofW++) {
                    Integer flag = alarmData.dayFlags.get(DayofW);
                    int toggle = flag;
                    dayFlags.set(DayofW, toggle);
                    updateDayButton(DayofW);
                }
                // Chooses "every day" only when all seven copied flags are 1; any 0 switches to
                // custom mode, which keeps the flags as loaded.
                setDaysMode(!dayFlags.contains(0), false);

                boolean isForever = alarmData.forever == 1;
                if (foreverCheckBox != null) foreverCheckBox.setChecked(isForever);
                if (!isForever) {
                    // Moves the stored end date to the end of its day, as the defaults do.
                    endCalendar.setTimeInMillis(alarmData.endDateMillis);
                    endCalendar.set(Calendar.HOUR_OF_DAY, 23);
                    endCalendar.set(Calendar.MINUTE, 59);
                    endCalendar.set(Calendar.SECOND, 59);
                    endCalendar.set(Calendar.MILLISECOND, 999);
                }
                setDurationMode(isForever);
                // Clears the flag set by the copy loop, so an unchanged stored alarm starts clean.
                dirty = false;
            }
        }

        // click listeners — unico OnClickListener per tutti i click
        NewAlarmClickListener l = new NewAlarmClickListener(this, 0);
        // All of these views share the single listener l.
        int[] clickIds = {
                R.id.button_save, R.id.button_cancella, R.id.button_orario,
                R.id.row_date_picker,
                R.id.mFoto, R.id.editPhotoText, R.id.photo_container,
                R.id.mLunedi, R.id.mMartedi, R.id.mMercoledi, R.id.mGiovedi, R.id.mVenerdi, R.id.mSabato, R.id.mDomenica
        };
        for (int id : clickIds) {
            View v = rootView.findViewById(id);
            if (v != null) v.setOnClickListener(l);
        }

        backCallback = new BackPressHandler(this, 4);
        // Bound to the view lifecycle owner, so the callback is removed when this view is
        // destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), backCallback);
    }

    /** Toggle giorno settimana — 0=Dom, 1=Lun, ..., 6=Sab. */
    public final void toggleDay(int day) {
        // Any value other than 0 becomes 0, and 0 becomes 1.
        dayFlags.set(day, dayFlags.get(day) == 0 ? 1 : 0);
        updateDayButton(day);
        dirty = true;
    }

    public final void updateDayButton(int day) {
        // Does nothing for an index outside 0..6 or before the view exists.
        if (day < 0 || day >= 7 || rootView == null) return;
        CapsuleDayButton btn = rootView.findViewById(dayButtonIds[day]);
        if (btn != null) {
            btn.setChecked(dayFlags.get(day) == 1);
        }
    }

    /** Apre il wheel time picker. */
    public final void showTimePicker() {
        // Starts the picker at the current hour and minute.
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min  = calendar.get(Calendar.MINUTE);

        WheelTimePickerBottomSheet sheet = new WheelTimePickerBottomSheet();
        Bundle args = new Bundle();
        args.putInt("arg_hour", hour);
        args.putInt("arg_minute", min);
        sheet.setArguments(args);
        
        // The callback is assigned straight to the sheet's field before show, not passed through
        // the arguments.
        sheet.callback = new NewAlarmCallbacks(this);
        
        sheet.show(getParentFragmentManager(), "wheel_time_picker");
    }

    /**
     * Joins the pairs with ";", e.g. times ["08","20"] and minutes ["30","00"] give "08:30;20:00".
     */
    public final void updateTimesText() {
        StringBuilder sb = new StringBuilder();
        for (int x = 0; x < times.size(); x++) {
            if (x > 0) sb.append(";");
            sb.append(times.get(x)).append(":").append(minutes.get(x));
        }
        if (timesText != null) timesText.setText(sb.toString());
    }

    /** Rimuove un orario dalla lista. */
    public final void removeTime(int index) {
        // An out-of-range index is ignored and leaves dirty unchanged.
        if (index >= 0 && index < times.size()) {
            times.remove(index);
            minutes.remove(index);
            updateTimesText();
            refreshChips();
            dirty = true;
        }
    }

    public final void refreshChips() {
        if (chipGroup == null) return;
        // Removes old chips first, so repeated calls rebuild the group rather than add duplicates.
        chipGroup.removeAllViews();
        
        // With no times, only the standalone add button shows; otherwise the group shows one chip
        // per time, followed by an add chip.
        if (times.isEmpty()) {
            if (emptyAddTimeButton != null) emptyAddTimeButton.setVisibility(View.VISIBLE);
            chipGroup.setVisibility(View.GONE);
            return;
        } else {
            if (emptyAddTimeButton != null) emptyAddTimeButton.setVisibility(View.GONE);
            chipGroup.setVisibility(View.VISIBLE);
        }

        LayoutInflater inflater = LayoutInflater.from(requireContext());
        for (int i = 0; i < times.size(); i++) {
            Chip chip = (Chip) inflater.inflate(R.layout.item_chip_alarm_time, chipGroup, false);
            chip.setText(times.get(i) + ":" + minutes.get(i));
            
            final int index = i;
            // Each chip's handlers carry its index, with action 0 for the close icon and 1 for a
            // tap. That index is only valid until the next rebuild.
            chip.setOnCloseIconClickListener(new AlarmClickHandler(index, 0, this));
            chip.setOnClickListener(new AlarmClickHandler(index, 1, this));
            
            chipGroup.addView(chip);
        }
        
        Chip addChip = (Chip) inflater.inflate(R.layout.item_chip_add_time, chipGroup, false);
        addChip.setOnClickListener(new NewAlarmClickListener(this, 1));
        chipGroup.addView(addChip);
    }

    /**
     * Formats the end date as a weekday, day, month and year in the default locale with its first
     * letter capitalised. It then sets the remaining-days text from a midnight-to-midnight
     * difference.
     */
    public final void updateDurationText() {
        if (endDateText == null || endCalendar == null) return;
        SimpleDateFormat fmt = new SimpleDateFormat("EEE d MMMM yyyy", Locale.getDefault());
        String dateStr = fmt.format(endCalendar.getTime());
        if (dateStr.length() > 0) dateStr = dateStr.substring(0, 1).toUpperCase(Locale.getDefault()) + dateStr.substring(1);
        endDateText.setText(dateStr);

        Calendar now = Calendar.getInstance();
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);

        Calendar end = (Calendar) endCalendar.clone();
        end.set(Calendar.HOUR_OF_DAY, 0);
        end.set(Calendar.MINUTE, 0);
        end.set(Calendar.SECOND, 0);
        end.set(Calendar.MILLISECOND, 0);

        long diffMillis = end.getTimeInMillis() - now.getTimeInMillis();
        // Rounding absorbs an hour gained or lost to a clock change, e.g. 71 hours / 24 = 2.96
        // rounds to 3 days.
        long diffDays = Math.round(diffMillis / (1000.0 * 60 * 60 * 24));

        if (durationRemainingText != null) {
            // Zero or a past date shows the "today" text, one day shows "tomorrow", and larger
            // counts are passed to the days format.
            if (diffDays <= 0) {
                durationRemainingText.setText(R.string.treatment_duration_today);
            } else if (diffDays == 1) {
                durationRemainingText.setText(R.string.treatment_duration_tomorrow);
            } else {
                durationRemainingText.setText(getString(R.string.treatment_duration_days, diffDays));
            }
        }
    }

    /**
     * Styles the two duration segments as a pair, with white on the active one and muted colours
     * on the other.
     */
    public final void setDurationMode(boolean forever) {
        int mutedColor = requireContext().getColor(R.color.defaultColor);
        int primaryColor = requireContext().getColor(R.color.primary_text);

        if (durationForeverToggle != null) {
            durationForeverToggle.setBackgroundResource(
                    forever ? R.drawable.bg_segmented_item_active : R.drawable.bg_segmented_item_inactive);
        }
        if (durationForeverIcon != null) {
            durationForeverIcon.setImageTintList(ColorStateList.valueOf(
                    forever ? android.graphics.Color.WHITE : mutedColor));
        }
        if (durationForeverLabel != null) {
            durationForeverLabel.setTextColor(forever ? android.graphics.Color.WHITE : primaryColor);
        }

        if (durationUntilToggle != null) {
            durationUntilToggle.setBackgroundResource(
                    forever ? R.drawable.bg_segmented_item_inactive : R.drawable.bg_segmented_item_active);
        }
        if (durationUntilIcon != null) {
            durationUntilIcon.setImageTintList(ColorStateList.valueOf(
                    forever ? mutedColor : android.graphics.Color.WHITE));
        }
        if (durationUntilLabel != null) {
            durationUntilLabel.setTextColor(forever ? primaryColor : android.graphics.Color.WHITE);
        }

        if (durationUntilContainer != null) {
            durationUntilContainer.setVisibility(forever ? View.GONE : View.VISIBLE);
        }

        if (!forever) {
            // The date text is refreshed only when the end-date row becomes visible.
            updateDurationText();
        }
    }

    public final void setDaysMode(boolean everyday, boolean animate) {
        // Returns early when the fragment is not attached, since requireContext below would throw.
        if (!isAdded() || getContext() == null) return;

        if (animate && daysContainer != null && daysContainer.getParent() instanceof ViewGroup) {
            Transition t = new AutoTransition();
            t.setDuration(220);
            t.setInterpolator(new FastOutSlowInInterpolator());
            // Animates layout changes under the container's parent over 220 ms, including the days
            // row appearing or collapsing.
            TransitionManager.beginDelayedTransition((ViewGroup) daysContainer.getParent(), t);
        }

        int mutedColor = requireContext().getColor(R.color.defaultColor);
        int primaryColor = requireContext().getColor(R.color.primary_text);

        if (daysEverydayToggle != null) {
            daysEverydayToggle.setBackgroundResource(
                    everyday ? R.drawable.bg_segmented_item_active : R.drawable.bg_segmented_item_inactive);
        }
        if (daysEverydayIcon != null) {
            daysEverydayIcon.setImageTintList(ColorStateList.valueOf(
                    everyday ? android.graphics.Color.WHITE : mutedColor));
        }
        if (daysEverydayLabel != null) {
            daysEverydayLabel.setTextColor(everyday ? android.graphics.Color.WHITE : primaryColor);
        }

        if (daysCustomToggle != null) {
            daysCustomToggle.setBackgroundResource(
                    everyday ? R.drawable.bg_segmented_item_inactive : R.drawable.bg_segmented_item_active);
        }
        if (daysCustomIcon != null) {
            daysCustomIcon.setImageTintList(ColorStateList.valueOf(
                    everyday ? mutedColor : android.graphics.Color.WHITE));
        }
        if (daysCustomLabel != null) {
            daysCustomLabel.setTextColor(everyday ? primaryColor : android.graphics.Color.WHITE);
        }

        if (daysContainer != null) {
            daysContainer.setVisibility(everyday ? View.GONE : View.VISIBLE);
        }

        // Every-day mode switches all seven flags back on; custom mode leaves the flags as they
        // are.
        if (everyday) {
            for (int i = 0; i < 7; i++) {
                dayFlags.set(i, 1);
            }
        }
    }
}
