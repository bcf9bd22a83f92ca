/*
 * Lists the saved categories in the drawer, with each row showing the category text and the time
 * left until that category's persisted run end (KEY + "last_time"), or 0:00:00 if that moment has
 * passed. Rows are recycled through a ViewHolder kept as each view's tag.
 */
package com.meldavik.routinetimer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.meldavik.routinetimer.utily.FontUtil;
import com.meldavik.routinetimer.utily.SavedItem;
import com.meldavik.routinetimer.utily.timeUtily;

import java.util.Calendar;
import java.util.List;

public class DrawerAdapter extends ArrayAdapter<SavedItem> {
	public DrawerAdapter(Context context, int resource,
			List<SavedItem> categories) {
		super(context, resource, categories);
	}

	private class ViewHolder {
		TextView name, h, m, s;
	}

	/**
	 * The time left is worked out only when a row is drawn, so it changes only when the list
	 * redraws.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// When a view is recycled, this new holder is replaced by the tagged one.
		ViewHolder holder = new ViewHolder();
		SharedPreferences setting = PreferenceManager
				.getDefaultSharedPreferences(getContext());
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(R.layout.drawer_listview_item,
					parent, false);

			holder.h = (TextView) convertView.findViewById(R.id.hours);
			holder.m = (TextView) convertView.findViewById(R.id.minutes);
			holder.s = (TextView) convertView.findViewById(R.id.seconds);
			holder.name = (TextView) convertView
					.findViewById(R.id.m_catergory_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.name.setTypeface(FontUtil.getType(
				getContext(), FontUtil.R_LIGHT));

		SavedItem c = getItem(position);
		holder.name.setText(c.getText());
		String KEY = c.getKey();
		long lastTimeStamp = setting.getLong(KEY + "last_time", 0);
		Calendar ca = Calendar.getInstance();
		Calendar now = Calendar.getInstance();
		ca.setTimeInMillis(lastTimeStamp);
		// A missing timestamp reads as 0, which is in the past and shows zeros. For example, an
		// end 3725000 ms ahead is passed to timeUtily, whose parts fill the hours, minutes and
		// seconds fields.
		if (ca.after(now)) {
			long timeLeft = ca.getTimeInMillis() - now.getTimeInMillis();
			timeUtily t = new timeUtily(timeLeft);
			holder.h.setText(t.getHours() + "");
			holder.m.setText(t.getStrMinutes());
			holder.s.setText(t.getStrSeconds());
		} else {
			holder.h.setText("0");
			holder.m.setText("00");
			holder.s.setText("00");
		}
		return convertView;
	}
}
