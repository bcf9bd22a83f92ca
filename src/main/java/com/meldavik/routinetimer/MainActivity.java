/*
 * Shows the user's categories, lets them add, rename or delete one, and opens CategoryActivity for
 * the one tapped. refreshList reloads categories through DataUtily, rebuilds the main list, and
 * then calls drawerItems. drawerItems rebuilds the side drawer from the categories whose
 * "current_state" preference is 0. refreshList runs on create, on resume and after each dialog
 * change, so the list and the drawer always come from the same fresh categories list. While the
 * drawer is open, a Timer redraws the drawer rows once a second; closing the drawer or pausing the
 * activity cancels it.
 */
package com.meldavik.routinetimer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.meldavik.routinetimer.utily.DataUtily;
import com.meldavik.routinetimer.utily.SavedItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends ActionBarActivity {

	MainAdapter mainAdapter;
	/**
	 * Extra key for the category name; it is the same string as NotifyRecieve.CATEGORY_NAME, so
	 * CategoryActivity gets the name under one key from both places.
	 */
	String CATEGORY_INTENT ="category_name";
	/**
	 * Replaced on every refreshList; list clicks and context menu actions index it by row
	 * position, so it must be the same list the current mainAdapter holds.
	 */
	List<SavedItem> categories;
	ActionBar bar; 
	/**
	 * Non-null only from a drawer open until the next close, pause or cancelTimer call.
	 */
	Timer myTimer;
	
	 private DrawerLayout drawerLayout;
	    private ListView drawerListView;
	    private ActionBarDrawerToggle actionBarDrawerToggle;
	    /**
	     * Subset of categories whose saved state is 0; drawer clicks index this list, not
	     * categories.
	     */
	    private List<SavedItem> drawerListViewItems;
	    /**
	     * Default shared preferences, where each category's state is stored under its key plus
	     * "current_state".
	     */
	    private SharedPreferences setting;
	    DrawerAdapter drawerApdater;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		 bar=getSupportActionBar();
		setting = PreferenceManager.getDefaultSharedPreferences(this); 

		bar.setTitle(R.string.app_name);
		bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.gradient_main_light));
		
		// Must run here, before onPostCreate, because drawerItems creates actionBarDrawerToggle,
		// which onPostCreate, onConfigurationChanged and onOptionsItemSelected use.
		refreshList();
		
	}
	/**
	 * Reloads categories and builds a new adapter instead of notifying the old one, because the
	 * list object itself is replaced on each call.
	 */
	private void refreshList() {
		
		   categories =DataUtily.listOfCategories(this);
		   TextView tv = (TextView) findViewById(R.id.add_text);
		   // The hint text shows only when there are no categories, and is hidden again once one
		   // exists.
		   if (categories.size()==0){
			   
			   // show the add text only when there a no element 
			   tv.setVisibility(View.VISIBLE);}
		   else {
			   
			   tv.setVisibility(View.GONE);
		   }
		  
	      mainAdapter = new MainAdapter(this, R.layout.main_row , categories);
	      ListView listView = (ListView) findViewById(R.id.categories_list);
	      listView.setAdapter(mainAdapter);
	      listView.setOnItemClickListener(listClick);
	      //refresh drawer layout items
	      drawerItems();
	      //register for context menu in list view (onLonPress);
	      registerForContextMenu(listView);
	      

}

    
  

	/**
	 * Scans categories in order and keeps those whose state is 0, then rebinds the drawer list. It
	 * also creates a new drawer toggle each time; setDrawerListener replaces the old one.
	 */
	private void drawerItems() {
		 //get all active timers
		drawerListViewItems = new ArrayList<SavedItem>();
		
		for(int i=0;i<categories.size();i++){
			
			SavedItem categorie= categories.get(i);
			
			String KEY = categorie.getKey();
			int mCurrentState;
			// -1 is the default when nothing is stored yet; NotifyRecieve stores 1 when a category
			// runs past its last item. Only 0 puts a category in the drawer.
			mCurrentState = setting.getInt(KEY + "current_state", -1);
			if(mCurrentState == 0){
				drawerListViewItems.add(categorie);
			}
			
		}
		
	
        drawerListView =(ListView) findViewById(R.id.left_drawer);
        drawerApdater = new DrawerAdapter(this, R.layout.drawer_listview_item, drawerListViewItems);
        drawerListView.setAdapter(drawerApdater);
        
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        
        actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout,  R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close){
	            
			 @Override
			    public void onDrawerOpened(View drawerView) {
			           bar.setTitle("Active timers");
				       bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_active_timer));

				        
			        // A new Timer is made on every open; the matching close calls cancelTimer.
			        startTimer();
			    }
			 @Override
			    public void onDrawerClosed(View view) {
			        bar.setTitle(R.string.app_name);
				    bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.gradient_main_light));

				     cancelTimer();
			    }
        };
        
        drawerLayout.setDrawerListener(actionBarDrawerToggle);
        // Lets the home button act as the drawer toggle, which onOptionsItemSelected passes on to
        // actionBarDrawerToggle.
        bar.setDisplayHomeAsUpEnabled(true);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        drawerListView.setOnItemClickListener(new DrawerItemClickListener());
		
	}

	    @Override
	    protected void onPostCreate(Bundle savedInstanceState) {
	        super.onPostCreate(savedInstanceState);
	        // Syncs the drawer indicator with the drawer's restored open or closed state once the
	        // layout is ready.
	        actionBarDrawerToggle.syncState();
	    }

	    @Override
	    public void onConfigurationChanged(Configuration newConfig) {
	        super.onConfigurationChanged(newConfig);
	        actionBarDrawerToggle.onConfigurationChanged(newConfig);
	    }
		private class DrawerItemClickListener implements ListView.OnItemClickListener {
			
		    @Override
		    public void onItemClick(AdapterView parent, View view, int position, long id) {
		    	
		    	// The position is in the drawer's filtered list, so it must index
		    	// drawerListViewItems.
		    	SavedItem categorie = drawerListViewItems.get(position);
		        
		    	Intent i = new Intent(MainActivity.this, CategoryActivity.class);
		    	i.putExtra(CATEGORY_INTENT, categorie.getText());
		        i.putExtra("category_key", categorie.getKey());
				startActivityForResult(i, 1002);
		    }
		} 
     // A TimerTask
		 private class MyTimerTask extends TimerTask {
		  public void run() {
			    // Run on UI Thread
			    runOnUiThread(new Runnable() {
			 public void run() {
				 drawerApdater.notifyDataSetChanged();
				}
			       });
			   }
			  }

		// when click on catigory button we go to the up list of items intent 
	   	   AdapterView.OnItemClickListener listClick= new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The row position maps straight into categories, because mainAdapter was built on
				// this same list.
				SavedItem categorie = categories.get(position);
				Intent i = new Intent(MainActivity.this,CategoryActivity.class);
				i.putExtra(CATEGORY_INTENT, categorie.getText());
				i.putExtra("category_key", categorie.getKey());
				startActivityForResult(i, 1002);
				
			}
		};
		
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		}
		
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			super.onCreateOptionsMenu(menu);
			getMenuInflater().inflate(R.menu.main, menu);
			return true;
		}
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			switch(item.getItemId()){

				case R.id.action_add:
					addDialog();
					break;
				case R.id.action_settings:
					startActivity(new Intent(this,Preferences.class));
					break;
			}
			// Reached after the switch as well, so the toggle sees every item; it consumes the
			// home button to open or close the drawer.
			if (actionBarDrawerToggle.onOptionsItemSelected(item)) {
		        return true;
		    }
			return super.onOptionsItemSelected(item);
		}
		

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			super.onCreateContextMenu(menu, v, menuInfo);
			getMenuInflater().inflate(R.menu.context_menu, menu);
		}
		
		@Override
		public boolean onContextItemSelected(MenuItem item) {
			// Stays true for edit and delete; only unknown items defer to the superclass result.
			boolean b= true;
			// Only the categories list is registered for context menus, so info.position is a row
			// in categories.
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			SavedItem categorie = categories.get(info.position);
			String key= categorie.getKey();
			switch (item.getItemId()) {
			case R.id.context_edit:
				editDialog(categorie.getText(), key);
				
				
				break;
			case R.id.context_delete:
				confirmDeleteDialog(categorie.getText(), key);
				
				break;
				
			default:
				b = super.onContextItemSelected(item);
				break;
			}
			return b;
		}
		
		// pop up dialog to edit or delete category
		private void editDialog(final String CATEGORY,final  String key) {
			
		  AlertDialog.Builder mAlertBuilder= new AlertDialog.Builder(this);
		  View dialogLayoutView = LayoutInflater.from(this).inflate(R.layout.add_category_dialog,null);
		  mAlertBuilder.setView(dialogLayoutView);
		  final EditText userInput = (EditText) dialogLayoutView.findViewById(R.id.add_cat_edittext);
		  userInput.setText(CATEGORY);
		  mAlertBuilder.setCancelable(true);
		  mAlertBuilder.setTitle(R.string.edit_or_delete_category);
		  
		  mAlertBuilder.setPositiveButton(R.string.save,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Saves the new text under the category's existing key in the
								// "categories" preference file, so the key, and anything stored
								// under it, stays the same. Empty text is saved as typed.
								SharedPreferences pref=getSharedPreferences("categories", MODE_PRIVATE);
								String nCATEGORY = userInput.getText().toString();
								// commit writes synchronously, so refreshList right after reads
								// the new name.
								pref.edit().putString(key, nCATEGORY).commit();
								
								refreshList();
								dialog.dismiss();

							}
						})
				.setNegativeButton(R.string.delete,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								confirmDeleteDialog(CATEGORY, key);
							}
						});
		  
		  AlertDialog alertd=mAlertBuilder.create();
			alertd.show();
			
			
			
			
		}

		private void confirmDeleteDialog(final String CATEGORY,final String key) {
			AlertDialog.Builder builder=new AlertDialog.Builder(this);
			builder.setMessage(getResources().getString(R.string.are_you_sure_to_delete)+" "+CATEGORY)
			.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// refreshList after removal rebuilds both the list and the drawer, so the
					// deleted category disappears from both.
					DataUtily.removeCategory(MainActivity.this, key);
					refreshList();
					
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int id) {
					
					
				}
			});
			AlertDialog alertd=builder.create();
			alertd.show();
			
		}
		
		//	pop up dialog to add new playlist
		private void addDialog() {
		  AlertDialog.Builder mAlertBuilder= new AlertDialog.Builder(this);
		  View dialogLayoutView = LayoutInflater.from(this).inflate(R.layout.add_category_dialog,null);
		  mAlertBuilder.setView(dialogLayoutView);
		  final EditText userInput = (EditText) dialogLayoutView.findViewById(R.id.add_cat_edittext);
		 
		  mAlertBuilder.setCancelable(true);
		  mAlertBuilder.setTitle(R.string.add_new_category);
		  
		  mAlertBuilder.setPositiveButton(R.string.add,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Passes the text as typed, empty or not; refreshList then shows
								// the new category and hides the hint.
								DataUtily.addCategory(MainActivity.this, userInput.getText().toString());
								refreshList();
								dialog.dismiss();

							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								
							}
						});
		  
		  AlertDialog alertd=mAlertBuilder.create();
			alertd.show();
		  }

		private void startTimer() {
			
		 myTimer = new Timer();
		 MyTimerTask myTimerTask = new MyTimerTask();
		 // Delay 0 redraws at once when the drawer opens, then every 1000 ms.
		 myTimer.scheduleAtFixedRate(myTimerTask, 0, 1000);
		  
		}
		private void cancelTimer() {
			// The null check and reset let this run from both onDrawerClosed and onPause, even
			// when no timer is running.
			if(myTimer!=null)
			myTimer.cancel();
			myTimer=null;
		}
		
		protected void onPause() {
			// Stops the ticks while the activity is not in front; an open drawer does not restart
			// the timer until it is opened again.
			cancelTimer();
			super.onPause();
		}
		 @Override
		    protected void onStop() {
		        // Closing the drawer here also fires onDrawerClosed, which restores the title and
		        // the bar background.
		        drawerLayout.closeDrawer(drawerListView);
		        super.onStop();
		    }
		 
		 @Override
			protected void onResume() {
				super.onResume();
				// Picks up state changed elsewhere, for example a category NotifyRecieve marked
				// finished. On first launch this runs right after onCreate's own refreshList.
				refreshList();

			}
}
