package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Stand-in for the android-viewbadger library, which no registry serves: a small badge of text
 * placed at the top right corner of a target view, hidden until show() is called.
 */
public class BadgeView extends TextView {
	private final GradientDrawable background = new GradientDrawable();

	public BadgeView(Context context, View target) {
		super(context);
		float density = getResources().getDisplayMetrics().density;
		int pad = (int) (4 * density);
		setPadding(2 * pad, pad / 2, 2 * pad, pad / 2);
		setTextColor(Color.WHITE);
		setTextSize(12);
		background.setCornerRadius(8 * density);
		setBadgeBackgroundColor(Color.parseColor("#CC3333"));
		setBackground(background);
		setVisibility(View.GONE);
		ViewGroup parent = (ViewGroup) target.getParent();
		// The library always wraps the target in a new FrameLayout. This stub instead adds the
		// badge straight into a RelativeLayout parent and wraps only for other parents.
		if (parent instanceof RelativeLayout) {
			// Beside the target, aligned with its top and right edges.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_TOP, target.getId());
			params.addRule(RelativeLayout.ALIGN_RIGHT, target.getId());
			parent.addView(this, params);
		} else {
			// Any other parent: the target and the badge share a frame in the target's place.
			int index = parent.indexOfChild(target);
			ViewGroup.LayoutParams targetParams = target.getLayoutParams();
			parent.removeView(target);
			FrameLayout frame = new FrameLayout(context);
			frame.addView(target, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			frame.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
			parent.addView(frame, index, targetParams);
		}
	}

	public void setBadgeBackgroundColor(int color) {
		background.setColor(color);
		invalidate();
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}
}
