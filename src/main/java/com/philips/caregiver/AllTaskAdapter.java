/*
 * Feeds task rows to a list view and marks each row as completed, expired or normal. setData
 * replaces the adapter's contents. getView reuses row views through a ViewHolder tag, turns each
 * task's stored date and time strings into display text, and combines them into one moment that it
 * compares with the current time. Completion takes precedence over expiry, and a task without a
 * start date is never marked expired.
 */
package com.philips.caregiver;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AllTaskAdapter extends ArrayAdapter<AllTask> {

	private final LayoutInflater mInflater;

	/**
	 * These formatters are shared by every getView call on this adapter. Stored dates arrive as
	 * yyyy-MM-dd and times as HH:mm, and are shown as, for example, "Mar 7" and "2:05 PM".
	 */
	SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	SimpleDateFormat date_newformat = new SimpleDateFormat("MMM d", Locale.US);
	SimpleDateFormat time_format = new SimpleDateFormat("HH:mm", Locale.US);
	SimpleDateFormat time_newformat = new SimpleDateFormat("h:mm a", Locale.US);
	/**
	 * Holds only the value for the row currently being bound, and every path through getView
	 * resets it before it is read.
	 */
	Date fulldate = null;

	public AllTaskAdapter(Context context) {
		super(context, android.R.layout.simple_list_item_1);
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Clears the adapter first, so a null or empty list leaves it empty instead of keeping the old
	 * rows.
	 */
	public void setData(List<AllTask> data) {

		clear();
		if (data != null) {
			for (AllTask alltask : data) {

				add(alltask);
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		String temp_date = null;
		String temp_time = null;
		Date date = null;

		// calendarA receives the start date and then the hour and minute taken from calendarB.
		// Without a start date it keeps the current time, but in that case it is never used.
		Calendar calendarA = Calendar.getInstance();
		Calendar calendarB = Calendar.getInstance();

		Date currentdate = Calendar.getInstance().getTime();

		ViewHolder holder; // to reference the child views for later actions

		// A reused row carries its ViewHolder as its tag, so the findViewById lookups run only
		// when a row is first inflated.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.alltask_row, parent, false);
			holder = new ViewHolder();
			holder.imgstatus = (ImageView) convertView.findViewById(R.id.imgStatus);
			holder.title = (TextView) convertView.findViewById(R.id.task_title);
			holder.date = (TextView) convertView.findViewById(R.id.task_date);
			holder.time = (TextView) convertView.findViewById(R.id.task_time);
			holder.claimer = (TextView) convertView.findViewById(R.id.task_claimer);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		AllTask item = getItem(position);

		// form date and time and check for expiry
		// if expired or completed change resource

		try {
			// parse date and time
			if (!item.getStartDate().equals("null")
					&& (item.getStartDate().length() != 0)) {
				date = date_format.parse(item.getStartDate());
				temp_date = date_newformat.format(date);
				calendarA.setTime(date);
			}

			if (!item.getStartTime().equals("null")
					&& (item.getStartTime().length() != 0)) {
				Date time = time_format.parse(item.getStartTime());
				temp_time = time_newformat.format(time);
				calendarB.setTime(time);
				// Only the hour and minute are copied, so a 14:05 start on a parsed date becomes
				// that day at 14:05. Seconds and milliseconds stay at zero from the date parse.
				calendarA.set(Calendar.HOUR_OF_DAY,
						calendarB.get(Calendar.HOUR_OF_DAY));
				calendarA.set(Calendar.MINUTE, calendarB.get(Calendar.MINUTE));
			}
			//full date including time
			if (date != null) {

				// With a date but no time, the moment is midnight at the start of that day, so the
				// task counts as expired as soon as that day begins.
				fulldate = calendarA.getTime();
			} else {

				fulldate = null;
			}

		} catch (ParseException e) {
			// A parse failure clears fulldate, so a date or time that fails to parse never marks
			// the row expired.
			fulldate = null;
			e.printStackTrace();

		}

		// Every branch sets both the icon visibility and the background, so a reused row never
		// keeps the look of the task it showed before.
		if (item.getIsCompleted() == true) {
			holder.imgstatus.setImageResource(R.drawable.completed);
			holder.imgstatus.setVisibility(View.VISIBLE);
			convertView.setBackgroundResource(R.drawable.listrow_completed);

		} else if (fulldate != null && (fulldate.before(currentdate) == true)) {
			holder.imgstatus.setImageResource(R.drawable.expired);
			holder.imgstatus.setVisibility(View.VISIBLE);
			convertView.setBackgroundResource(R.drawable.listrow_expired);

		} else {
			holder.imgstatus.setVisibility(View.GONE);
			convertView.setBackgroundResource(R.drawable.listrow_default);

		}
		//Task Title
		holder.title.setText(item.getTitle());
		
		//Task Date
		if (!item.getStartDate().equals("null")
				&& (item.getStartDate().length() != 0)) {
			holder.date.setText(temp_date);
		} else {
			// The date and time text are cleared explicitly when absent, for the same reason of
			// row reuse.
			holder.date.setText("");
		}
		//Task Time
		if (!item.getStartTime().equals("null")
				&& (item.getStartTime().length() != 0)) {
			holder.time.setText(temp_time);
		} else {
			holder.time.setText("");
		}
		//Task Claimer
		if (item.getMemberClaimed() != null && item.getMemberClaimed().getDisplayName() != null){
			// The claimer is shown only when both the member object and its display name are
			// present; otherwise the text is emptied.
			holder.claimer.setText("" + item.getMemberClaimed().getDisplayName());
		}
		else{
			holder.claimer.setText("");
		}
		
		return convertView;

	}

	/**
	 * Caches the child views of one row and is stored as that row's tag.
	 */
	class ViewHolder {
		ImageView imgstatus = null;
		TextView title = null;
		TextView date = null, time = null, claimer = null;
	}

}
