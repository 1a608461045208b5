package com.philips.caregiver;

import android.widget.TextView;

/**
 * Stores common list views for a claimed or unclaimed task item
 */
class ViewHolder {
	/**
	 * Filled once per inflated row and reused while that row is recycled.
	 */
	TextView title;
	TextView date;
	TextView time;
	TextView claimer;
}
