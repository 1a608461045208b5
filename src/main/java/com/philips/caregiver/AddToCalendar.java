/*
 * Shows a confirmation screen for a task that was just added, edited or claimed, and lets the user
 * hand that task to the device calendar. onCreate reads the task, two flags and two long times
 * from the launching intent. It picks the action bar title from the flags and turns the task's
 * stored date and time strings into display text. Both the back key and the calendar button finish
 * with RESULT_OK and the launching intent, so the caller gets the same result either way.
 */
package com.philips.caregiver;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.flurry.android.FlurryAgent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AddToCalendar extends SherlockActivity {

    AllTask task;
    boolean edit;
    boolean volunteer;
    long start_date;
    long end_date;

    @Override
    protected void onStart() {
        super.onStart();
        // The analytics session opened here is closed in onStop, so each period in which the
        // screen is visible counts as one session.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {

        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    public void onBackPressed() {
        // Handing back the launching intent unchanged with RESULT_OK means pressing back counts as
        // success, not as a cancel, for the caller.
        Intent i = getIntent();

        setResult(RESULT_OK, i);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_to_calendar);

        task = getIntent().getParcelableExtra("task");
        edit = getIntent().getBooleanExtra("edit", false);
        volunteer = getIntent().getBooleanExtra("volunteer", false);
        // Bundle.getLong yields 0 when the key is missing, which is the value end_date uses to
        // mean absent. Unlike end_date, a start of 0 is still sent as beginTime.
        start_date = getIntent().getExtras().getLong("start_date");
        end_date = getIntent().getExtras().getLong("end_date", 0);

        TextView title = (TextView) findViewById(R.id.txtTaskN);
        TextView view = (TextView) findViewById(R.id.txtAdded);
        TextView sdate = (TextView) findViewById(R.id.txtTaskDate);
        TextView stime = (TextView) findViewById(R.id.txtsTime);
        TextView etime = (TextView) findViewById(R.id.txteTime);
        Button send = (Button) findViewById(R.id.btnSendCal);

        // The calendar insert intent used below needs API 14, so older devices get the title and
        // no button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            send.setVisibility(View.VISIBLE);
        } else {
            send.setVisibility(View.GONE);
        }

        // Edit is checked before volunteer, so an intent carrying both flags gets the updated
        // title.
        if (edit) {
            getSupportActionBar().setTitle(getResources().getString(R.string.task_updated));
        } else if (volunteer) {
            getSupportActionBar().setTitle(getResources().getString(R.string.task_claimed));
        } else {
            getSupportActionBar().setTitle(getResources().getString(R.string.task_added));
        }

        send.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // These string keys are the values of the CalendarContract event extras, so the
                // calendar app receives the task's title, location, description and times.
                Intent intent = new Intent(Intent.ACTION_INSERT);
                intent.setType("vnd.android.cursor.item/event");

                intent.putExtra("title", task.getTitle());
                intent.putExtra("eventLocation", task.getLocation());
                intent.putExtra("description", task.getDescription());

                intent.putExtra("beginTime", start_date);

                // Zero marks a missing end time, and in that case no endTime extra is sent at all.
                if (end_date != 0) {
                    intent.putExtra("endTime", end_date);
                }

                startActivity(intent);

                // This screen finishes as soon as the calendar activity is started, and returns
                // RESULT_OK just as the back key does.
                Intent i = getIntent();
                setResult(RESULT_OK, i);
                finish();

            }
        });
            title.setText(task.getTitle());
            String temp_date = null;
            String temp_stime = null;
            String temp_etime = null;
            // Locale.US keeps month names and AM/PM markers in English on any device. Stored dates
            // arrive as yyyy-MM-dd and times as 24-hour HH:mm, so a start time of 14:05 is shown
            // as 2:05 PM.
            SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            SimpleDateFormat date_newformat = new SimpleDateFormat("MMM d", Locale.US);
            SimpleDateFormat time_format = new SimpleDateFormat("HH:mm", Locale.US);
            SimpleDateFormat time_newformat = new SimpleDateFormat("h:mm a", Locale.US);

            try {
                // Both the literal text "null" and an empty string mean the field is unset, and
                // its display string then stays null. All three parses share one try, so a start
                // date that fails to parse also skips both time parses.
                if (!task.getStartDate().equals("null") && (task.getStartDate().length() != 0)) {
                    Date date = date_format.parse(task.getStartDate());
                    temp_date = date_newformat.format(date);
                }

                if (!task.getStartTime().equals("null") && (task.getStartTime().length() != 0)) {
                    Date time = time_format.parse(task.getStartTime());
                    temp_stime = time_newformat.format(time);
                }

                if (!task.getEndTime().equals("null") && (task.getEndTime().length() != 0)) {
                    Date time = time_format.parse(task.getEndTime());
                    temp_etime = time_newformat.format(time);
                }

            } catch (ParseException e) {
                e.printStackTrace();

            }

            sdate.setText(temp_date);
            stime.setText(temp_stime);
            // The dash separator is added only when there is an end time, so a task with only a
            // start time shows no trailing dash.
            if (temp_etime != null)
                etime.setText(" -  " + temp_etime);

        }

    }
