package com.meldavik.routinetimer;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startsWithTitleAndHint() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("Routine Timer", a.getSupportActionBar().getTitle().toString());
		assertEquals(View.VISIBLE, a.findViewById(R.id.add_text).getVisibility());
	}
}
