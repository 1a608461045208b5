/*
 * Shows a fixed list of seven FAQ entries, each row showing a question above its answer. onCreate
 * loads both arrays from string resources, removes the list dividers and hands the questions array
 * to HelpAdapter. The adapter's row count comes from that array, and getView reads questions and
 * answers at the same index, so the two arrays must stay parallel and the same length. Flurry
 * analytics sessions open in onStart and close in onStop.
 */
package com.philips.caregiver;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.flurry.android.FlurryAgent;

public class Help_FAQ extends SherlockListActivity {

	/**
	 * Size 7 fixes the row count; adding a question means growing both arrays and adding matching
	 * assignments in onCreate.
	 */
	String questions[] = new String[7];
	String answers[] = new String[7];
	String emailSubject = "Checkout CarePartner Mobile from Acme Health";
	String emailBody = "I wanted to let you know about the an app that helps family caregivers coordinate " +
                        "and keep track of all the tasks they do to help their loved ones live independently." +
                        "  It\ufffds called CarePartners Mobile, it is free and it is available for iPhone and Android " +
                        "smartphones.";
	
	ListView lv;
	HelpAdapter adapter;
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_faq);
        
        // Read in onCreate because getResources needs the activity's context; index i of questions
        // pairs with index i of answers.
        questions[0] = getResources().getString(R.string.faq_ques1);
        questions[1] = getResources().getString(R.string.faq_ques2);
        questions[2] = getResources().getString(R.string.faq_ques3);
        questions[3] = getResources().getString(R.string.faq_ques4);
        questions[4] = getResources().getString(R.string.faq_ques5);
        questions[5] = getResources().getString(R.string.faq_ques6);
        questions[6] = getResources().getString(R.string.faq_ques7);
        
        answers[0] = getResources().getString(R.string.faq_ans1);
        answers[1] = getResources().getString(R.string.faq_ans2);
        answers[2] = getResources().getString(R.string.faq_ans3);
        answers[3] = getResources().getString(R.string.faq_ans4);
        answers[4] = getResources().getString(R.string.faq_ans5);
        answers[5] = getResources().getString(R.string.faq_ans6);
        answers[6] = getResources().getString(R.string.faq_ans7);
        
        
        lv = getListView();
        // A null divider plus zero height removes the lines between rows.
        lv.setDivider(null);
        lv.setDividerHeight(0);
        lv.setClickable(false);
        
        // The layout id passed here is only used by ArrayAdapter's own getView; the override below
        // inflates help_row instead.
        adapter = new HelpAdapter(this, android.R.layout.simple_list_item_1, R.id.help_questions, questions);
        setListAdapter(adapter);
		
	}
	
	//Initialize the custom array adapter
	public class HelpAdapter extends ArrayAdapter<String>{
		
		private final LayoutInflater mInflater;
		
		public HelpAdapter(Context context, int resource, int textViewResourceId, String[] title) {
			super(context, resource, textViewResourceId, title);
			// Cache the LayoutInflater to avoid asking for a new one each time.
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		//Fills a row with the question and answer at the given position
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused as they are, and both TextViews are always overwritten, so
			// no text from an earlier position survives.
			View row = convertView;
			
			if (row==null) {  //only inflate if no recycled row is available
				row = mInflater.inflate(R.layout.help_row, parent, false);
			}
			TextView title = (TextView) row.findViewById(R.id.help_questions);
			TextView detail = (TextView) row.findViewById(R.id.help_answers);
			// Reads the outer arrays directly rather than through getItem, so position must be
			// valid in answers as well as questions.
			title.setText(questions[position]);
			detail.setText(answers[position]);
			
			return row;
		}
		
	}
	
	class ViewHolder {

		TextView title = null;
		TextView date = null;
		TextView time = null;
		TextView claimer = null;
	
	}


}
