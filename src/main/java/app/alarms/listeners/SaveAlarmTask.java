/*
 * Saves the new-alarm form to the AvvertimiTable SQLite table and then posts the outcome to
 * PickerResultHandler's MainThreadExecutor. It first looks for any row with the same Nome. A match
 * while creating a new alarm stops the save and posts a DispatchRunnable carrying the name.
 * Otherwise, an editing fragment updates its row by ID, a new alarm is inserted, and an AppTask is
 * posted. fragment.editing and fragment.alarmData are read on whatever thread runs this task.
 */
package app.alarms.listeners;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.tasks.AppTask;
import app.tasks.DispatchRunnable;

import app.alarm.MainThreadExecutor;
import app.alarm.PickerResultHandler;
import app.data.alarm.AlarmRepository;
import app.data.database.SosDatabaseHelper;
import app.data.entity.AlarmEntity;

import java.util.ArrayList;

import dorvarex.ricordamelo.ui.alarms.NewAlarmFragment;

public final class SaveAlarmTask implements Runnable {
    public final String name;
    public final ArrayList times;
    public final NewAlarmFragment fragment;
    public final String photoPath;
    public final ArrayList minutes;
    public final ArrayList dayFlags;
    /**
     * checked carries the forever flag, 1 or 0, and ends up in the entity's forever field.
     */
    public final int checked;
    public final Context context;
    public final long endTime;
    public SaveAlarmTask(NewAlarmFragment newAlarmFragment, Context context, String name, ArrayList times, ArrayList minutes, String photoPath, ArrayList dayFlags, long endTime, int checked) {
        this.fragment = newAlarmFragment;
        this.context = context;
        this.name = name;
        this.times = times;
        this.minutes = minutes;
        this.photoPath = photoPath;
        this.dayFlags = dayFlags;
        this.endTime = endTime;
        this.checked = checked;
    }

    @Override
    public final void run() {
        boolean isDuplicate;
        Context context = this.context;
        SQLiteDatabase db = ((SosDatabaseHelper) AlarmRepository.getInstance(context).dbHelper).getReadableDatabase();
        String[] columns = {"ID"};
        String[] selectionArgs = {this.name};
        // Only ID is selected, with limit "1", because just the existence of a matching row
        // matters. The name is bound as a selection argument.
        Cursor cursor = db.query("AvvertimiTable", columns, "Nome=?", selectionArgs, null, null, null, "1");
        if (cursor != null) {
            try {
                // moveToFirst is true when at least one row matched. On a throw the cursor is
                // closed before rethrowing, and otherwise it is closed below, so each path closes
                // it once.
                isDuplicate = cursor.moveToFirst();
            } catch (Throwable e) {
                cursor.close();
                throw e;
            }
        } else {
            isDuplicate = false;
        }
        if (cursor != null) {
            cursor.close();
        }
        
        // A new alarm must not reuse the name of an existing one
        if (isDuplicate && !fragment.editing) {
            ((MainThreadExecutor) PickerResultHandler.getInstance().extra).execute(new DispatchRunnable(20, fragment, name));
            return;
        }

        // When editing, the duplicate result is ignored, so an alarm that keeps its own name still
        // saves.
        if (fragment.editing) {
            // The entity keeps the existing id and is normalized before being turned into
            // ContentValues.
            AlarmEntity alarmEntity = new AlarmEntity(fragment.alarmData.id, this.name, this.times, this.minutes, this.photoPath, this.dayFlags, this.endTime, this.checked);
            alarmEntity.normalize();

            int alarmId = fragment.alarmData.id;
            AlarmRepository repository = AlarmRepository.getInstance(context);
            SQLiteDatabase writableDatabase = ((SosDatabaseHelper) repository.dbHelper).getWritableDatabase();
            ContentValues values = AlarmRepository.toContentValues(alarmEntity, false);
            String[] updateArgs = new String[1];
            updateArgs[0] = String.valueOf(alarmId);
            // The row is matched by the alarm's id, passed as a string argument.
            writableDatabase.update("AvvertimiTable", values, "ID=?", updateArgs);
            repository.close();

        } else {
            AlarmEntity entity = new AlarmEntity();
            entity.title = this.name;
            entity.times = this.times;
            entity.minutes = this.minutes;
            entity.photoPath = this.photoPath;
            entity.dayFlags = this.dayFlags;
            entity.endDateMillis = this.endTime;
            entity.forever = this.checked;
            entity.normalize();

            AlarmRepository repository = AlarmRepository.getInstance(context);
            SQLiteDatabase database = ((SosDatabaseHelper) repository.dbHelper).getWritableDatabase();
            // The update flag for toContentValues comes from the id after normalize. A freshly
            // built entity is only flagged if normalize or the constructor gives it a positive id.
            boolean update = entity.id > 0;
            ContentValues values = AlarmRepository.toContentValues(entity, update);
            long id = database.insert("AvvertimiTable", null, values);
            // insert returns -1 on failure, which leaves the id unchanged. Otherwise the new row
            // id is cast to int and stored on the entity.
            if (id != -1 && entity.id <= 0) {
                entity.id = (int) id;
            }
            repository.close();
        }
        ((MainThreadExecutor) PickerResultHandler.getInstance().extra).execute(new AppTask(fragment, 15));
    }
}
