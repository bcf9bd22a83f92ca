/*
 * The README's start command (mvn -q test -Dtest=Start): Robolectric plays Android's part, starts
 * the launcher activity that the manifest names and prints the text its screen shows.
 */
package com.meldavik.routinetimer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void launch() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		// The package manager gives the intent of the activity the manifest marks as launcher; if
		// none is declared it gives null and getComponent throws, failing the run.
		Intent launch = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
		// asSubclass throws ClassCastException when the named class is not an Activity, so only a
		// real activity gets built.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		// setup() runs create, start and resume and makes the window visible, so the layout is
		// inflated before printing.
		Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
		System.out.println("Started " + launcher.getSimpleName() + "; its screen shows:");
		print(screen.getWindow().getDecorView());
	}

	/**
	 * Walks the view tree depth-first in child order; a view that is not VISIBLE hides its whole
	 * subtree.
	 */
	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			System.out.println("  " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
				print(((ViewGroup) v).getChildAt(k));
			}
		}
	}
}
