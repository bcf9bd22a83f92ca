/*
 * Binds one row per category. Each row shows the category name in a FontUtil typeface and the
 * total time of its items. That total is computed by Ttimer from the items DataUtily loads, and
 * timeUtily formats it. Categories whose "current_state" preference is 0 get white text and a play
 * icon; all others get the main color and no icon.
 */
package com.meldavik.routinetimer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldavik.routinetimer.utily.DataUtily;
import com.meldavik.routinetimer.utily.FontUtil;
import com.meldavik.routinetimer.utily.SavedItem;
import com.meldavik.routinetimer.utily.Ttimer;
import com.meldavik.routinetimer.utily.timeUtily;

import java.util.List;

public class MainAdapter extends ArrayAdapter<SavedItem> {

	private LayoutInflater inflater;

	/**
	 * Decoded once in the constructor and shared by every active row.
	 */
	private Bitmap playIcon;
	int mainColor;
	
	private SharedPreferences setting;
	private class ViewHolder {
		TextView name;
		TextView totale;
		ImageView play;
	}

	public MainAdapter(Context context, int resource,List<SavedItem> categories)
			{
				super(context, resource, categories);
				setting = PreferenceManager.getDefaultSharedPreferences(context);    
				inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				playIcon=BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_action_play);
				mainColor=context.getResources().getColor(R.color.main_light_65);

				
				
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh holder is used only for newly inflated rows; recycled rows take the holder
		// stored in their tag.
		ViewHolder holder = new ViewHolder();
		if (convertView == null) {
		 convertView = inflater.inflate(R.layout.main_row,parent, false);
		
		 holder.name = (TextView) convertView.findViewById(R.id.m_catergory_name);
		 holder.totale = (TextView) convertView.findViewById(R.id.m_catergory_totalTime);
		 holder.play = (ImageView)convertView.findViewById(R.id.m_catergory_playicon);
		 convertView.setTag(holder);
		}else { holder = (ViewHolder) convertView.getTag();}
		 
		holder.name.setTypeface(FontUtil.getType(getContext(), FontUtil.R_LIGHT));
				
		SavedItem c= getItem(position);

		holder.name.setText(c.getText());

		// Items are reloaded from storage on every bind, so each scroll re-reads and re-totals the
		// category.
		List<SavedItem> items =DataUtily.listOfItems(getContext(), c.getKey());
		Ttimer tt = new Ttimer();
		tt.initialT(items);
		timeUtily t = new timeUtily(tt.getTotal());
		holder.totale.setText(t.getString());
		
		String KEY = c.getKey();
		int mCurrentState;
		// -1 when nothing is stored, so such categories are drawn as inactive.
		mCurrentState = setting.getInt(KEY + "current_state", -1);
		if(mCurrentState == 0){
			
			holder.name.setTextColor(Color.WHITE);
			holder.play.setVisibility(View.VISIBLE);
			holder.play.setImageBitmap(playIcon);
		}
		else{
			// Both branches set the color and the icon visibility, because a recycled row may
			// still show an active category's look.
			holder.name.setTextColor(mainColor);
			
			holder.play.setVisibility(View.GONE);
		}
		return convertView;
	}

}
