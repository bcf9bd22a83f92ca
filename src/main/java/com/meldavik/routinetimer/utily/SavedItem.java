/*
 * One stored entry: a category (key and name) or an item (key and its [name, milliseconds] JSON
 * text). Keys are timestamps, so DataUtily's key order is creation order.
 */
package com.meldavik.routinetimer.utily;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SavedItem {
	private String key;
	private String text;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * A new item for the item editor: a fresh key and an empty text, which addItem reads as a new
	 * item.
	 */
	@SuppressLint("SimpleDateFormat")
	public static SavedItem newItem(String category) {
		SavedItem item = new SavedItem();
		item.setKey(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z").format(new Date()));
		item.setText("");
		return item;
	}
}
