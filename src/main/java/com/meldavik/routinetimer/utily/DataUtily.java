/*
 * Stores categories and items in SharedPreferences. One file named "categories" maps each category
 * key, built from a timestamp, to the category's name. Each category has its own preference file,
 * named by that key, which maps item keys to JSON array strings of [name, milliseconds]. The list
 * methods return the entries sorted by key string. Every method reassigns the shared static pref,
 * so it always holds the file opened last.
 */
package com.meldavik.routinetimer.utily;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;

public class DataUtily {
	public static  String CATEGORIES="categories";
	public static  String CATEGORY_INTENT="category_name";
	static SharedPreferences pref;
	@SuppressLint("SimpleDateFormat")
	public static void addCategory(Context c,String CATEGORY){
		 pref=c.getSharedPreferences(CATEGORIES, Context.MODE_PRIVATE);	
	  	  String pattern = "yyyy-MM-dd HH:mm:ss Z";
	      SimpleDateFormat formatter = new SimpleDateFormat(pattern);
	      // The key has one-second resolution, so two categories added within the same second
	      // share a key and the second overwrites the first. While the zone offset stays the same,
	      // these keys sort in creation order.
	      String key = formatter.format(new Date());
		  pref.edit().putString(key, CATEGORY).commit();
			
	}
	/**
	 * The argument is the category's key, not its name. The same key names the category's item
	 * file, which is cleared as well.
	 */
	public static void removeCategory(Context c,String CATEGORY){
		 pref=c.getSharedPreferences(CATEGORIES, Context.MODE_PRIVATE);
		 pref.edit().remove(CATEGORY).commit();
		 SharedPreferences categoryPref=c.getSharedPreferences(CATEGORY, Context.MODE_PRIVATE);
		 categoryPref.edit().clear().commit();
			
	}
	 public static List<SavedItem> listOfCategories(Context c){
		 pref=c.getSharedPreferences(CATEGORIES, Context.MODE_PRIVATE);
		  Map<String, ?> categoryMap = pref.getAll();
	      // TreeSet orders the keys by natural String order, which fixes the order in which the
	      // list is returned.
	      SortedSet<String> keys = new TreeSet<String>(categoryMap.keySet());
	      List<SavedItem> categoriesName= new ArrayList<SavedItem>();
	      for (String key : keys) {
	          SavedItem cat = new SavedItem();
	          cat.setKey(key);
	          cat.setText(categoryMap.get(key).toString());
	    	  categoriesName.add(cat);
	      }
	      return categoriesName;
	 }
	 
		public static void updateItem(Context c,String CATEGORY_KEY,String key,String ITEM){
			 pref=c.getSharedPreferences(CATEGORY_KEY, Context.MODE_PRIVATE);	
			  // Adding and editing both go through here: an existing key is overwritten, and a new
			  // key creates the entry.
			  pref.edit().putString(key, ITEM).commit();				
		}
		public static void removeItem(Context c,String CATEGORY_KEY,String KEY){
			 pref=c.getSharedPreferences(CATEGORY_KEY, Context.MODE_PRIVATE);
			 pref.edit().remove(KEY).commit();				
		}
		 public static List<SavedItem> listOfItems(Context c,String CATEGORY_KEY){
			 pref=c.getSharedPreferences(CATEGORY_KEY, Context.MODE_PRIVATE);
			  Map<String, ?> categoryMap = pref.getAll();
		      SortedSet<String> keys = new TreeSet<String>(categoryMap.keySet());
		      List<SavedItem> categoriesName= new ArrayList<SavedItem>();
		      for (String key : keys) {
		          SavedItem cat = new SavedItem();
		          cat.setKey(key);
		          cat.setText(categoryMap.get(key).toString());
		    	  categoriesName.add(cat);
		      }
		      return categoriesName;
		 }
		 
		 /**
		  * Parses a [name, time] JSON array. Its fields are static, so each construction
		  * overwrites the values that every instance and both getters return. On a JSONException,
		  * the fields keep what the last successful parse, or a partial one, left behind.
		  */
		 public static class extractValues{
			 static int time=0;
			 public static String name="";
			static JSONArray jsonArray;
			public extractValues(String value){
				 try {
					jsonArray = new JSONArray(value);
					name=jsonArray.getString(0);
					time=jsonArray.getInt(1);
				} catch (JSONException e) {e.printStackTrace();}
			}
			public static String  getName(){
				return name;
			}
			public static int  gettime(){
				return time;
			}
		 }
		 /**
		  * For example, ("Run", 60000) gives ["Run",60000], the form that extractValues and the
		  * item editor read back.
		  */
		 public static String jsonToString(String name, int time) {
				 JSONArray jsonArray = new JSONArray();
			 	 jsonArray.put(name);
			  	 jsonArray.put(time);
			  	return jsonArray.toString();
		}
		 /**
		  * Same layout as jsonToString, but it takes a long time value.
		  */
		 public static String jsonLongToString(String name, long time) {
			 JSONArray jsonArray = new JSONArray();
		 	 jsonArray.put(name);
		  	 jsonArray.put(time);
		  	return jsonArray.toString();
	}
	
}
