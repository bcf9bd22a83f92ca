/*
 * Lets the user create or edit one routine item, a name plus a duration, inside a category.
 * onCreate reads the category key, the item's stored JSON and its key from the intent extras, and
 * fills the name field and the time label. The picker dialog reports the chosen duration back
 * through onDialogHmsSet, which updates timeInMillisecond. saveAndFinish then writes the item
 * through DataUtily.updateItem; in edit mode the delete menu entry calls DataUtily.removeItem
 * instead. Both paths finish with RESULT_OK, and the static helpers format durations as clock
 * strings.
 */
package com.meldavik.routinetimer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.meldavik.routinetimer.utily.DataUtily;
import com.meldavik.routinetimer.utily.FontUtil;
import com.doomonafireball.betterpickers.hmspicker.HmsPickerBuilder;
import com.doomonafireball.betterpickers.hmspicker.HmsPickerDialogFragment;

import org.json.JSONArray;
import org.json.JSONException;

public class addItem extends ActionBarActivity implements HmsPickerDialogFragment.HmsPickerDialogHandler{

	/**
	 * Chosen duration in milliseconds. Zero means no time has been set, and saveAndFinish refuses
	 * to save while it stays zero.
	 */
	int timeInMillisecond=0;
	String CATEGORY_KEY;
	String ITEM;
	String KEY;
	boolean isEditMode;
	TextView text;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_item_dialog);
		ActionBar ab = getSupportActionBar();
		ab.setDisplayShowHomeEnabled(false);
		ab.setDisplayShowTitleEnabled(false);
		LayoutInflater inflator = (LayoutInflater) this
		         .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflator.inflate(R.layout.action_bar_add_item, null);
	
		ab.setCustomView(v);
		ab.setDisplayShowCustomEnabled(true);
		ab.setBackgroundDrawable(getResources().getDrawable(R.drawable.gradient_main_light));
		Intent i = getIntent();
		// getExtras() must not be null. item_name must be present because it is read below: an
		// empty string means a new item, and anything else is a JSON array of [name,
		// milliseconds].
		CATEGORY_KEY=i.getExtras().getString("category_key");
		ITEM=i.getExtras().getString("item_name");
		KEY=i.getExtras().getString("item_key");
		isEditMode=i.getExtras().getBoolean("edit_mode",false);
		// Edit mode shows a title and hides cancel; the delete entry appears only through
		// onCreateOptionsMenu.
		if(isEditMode){
			ab.setDisplayShowTitleEnabled(true);
			ab.setTitle("edit");
			v.findViewById(R.id.action_bar_button_cancel).setVisibility(View.GONE);
		}
		String name = "";
		int time = 0;
		// If parsing fails partway, the name may already be set while time stays 0, so the user
		// must pick a time again before saving.
		if(!ITEM.equalsIgnoreCase("")){
			try {
				JSONArray jsonArray = new JSONArray(ITEM);
				name=jsonArray.getString(0);
				time=jsonArray.getInt(1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Seeding the field with the stored time lets an edit that only renames the item pass the
		// zero check in saveAndFinish.
		timeInMillisecond=time;
		text=(TextView) findViewById(R.id.add_item_t);
		edittxt = (EditText) findViewById(R.id.add_cat_edittext);
		
		edittxt.setText(name);
		edittxt.setTypeface(FontUtil.getType(this, FontUtil.R_LIGHT));
		text.setText(millisecondToString(time));
		text.setTypeface(FontUtil.getType(this,FontUtil.LIGHT));
		text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // The result does not come back here: the activity implements the picker's
                // handler, so onDialogHmsSet receives it.
                HmsPickerBuilder hpb = new HmsPickerBuilder()
                .setFragmentManager(getSupportFragmentManager())
                .setStyleResId(R.style.BetterPickersDialogFragment);
                 hpb.show();
			}
		});
		
		
		
		v.findViewById(R.id.action_bar_button_ok).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				saveAndFinish();		
			}
		});
		v.findViewById(R.id.action_bar_button_cancel).setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
	}
	EditText edittxt;
	/**
	 * The time is checked before the name, so only one warning shows at a time. A successful save
	 * stores the item under KEY in the category's preference file, and it replaces any existing
	 * entry with that key.
	 */
	private void saveAndFinish() {
		String name =edittxt.getText().toString();
		if(timeInMillisecond==0){
			Toast.makeText(this, "please enter a valid time", Toast.LENGTH_LONG).show();
		}else if(name.equalsIgnoreCase("")){
			Toast.makeText(this, "please enter a name", Toast.LENGTH_LONG).show();
		}else{
			String value=DataUtily.jsonToString(name, timeInMillisecond);
			DataUtily.updateItem(getApplicationContext(),CATEGORY_KEY,KEY,value);
			setResult(RESULT_OK);
			finish();
		}
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Without edit mode the menu stays empty, so delete cannot be reached for an item that is
		// still being added.
		if(isEditMode)
		getMenuInflater().inflate(R.menu.item, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_delete:
			deleteAndFinish();
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void deleteAndFinish() {
		DataUtily.removeItem(this,CATEGORY_KEY,KEY);
		setResult(RESULT_OK);
		finish();		
	}

	@Override
	public void onDialogHmsSet(int reference, int hours, int minutes,
			int seconds) {
		// For example, 1 h 2 min 3 s gives (3600 + 120 + 3) * 1000 = 3723000 ms.
		timeInMillisecond=((hours*60*60)+(minutes*60)+seconds)*1000;
		text.setText(millisecondToString(timeInMillisecond));
	}
	/**
	 * The hours field is dropped when it is zero: 65000 gives "01:05" and 3723000 gives
	 * "01:02:03". Hours are taken modulo 24.
	 */
	public static String ms2HmsZero(int time) {
	    int h = time/3600000%24;
	    int m = time/60000%60;
	    int s = time/1000%60;
	    String t=formatHS(m) + ":" + formatHS(s);
	    if(h>0){
	    	t=formatHS(h)+":"+formatHS(m) + ":" +formatHS(s); 
	    }
	    return t;
	   }
	/**
	 * Pads values below 10 with a leading zero, so 7 gives "07" and 12 gives "12".
	 */
	public static String formatHS(int time){
	    String t = time+"";
	    if(time<10) t = "0"+time;
	    return t;
	}
	
	/**
	 * Always prints three fields, and hours wrap at 24: 90000000 ms, which is 25 h, gives
	 * "01:00:00".
	 */
	public static String millisecondToString(int time) {
		int h = time/3600000%24;
		int m = time/60000%60;
		int s = time/1000%60;
		return formatHS(h) + ":" + formatHS(m) + ":" + formatHS(s);
	}
}
