/*
 * A Service that offers no binding, because onBind returns null.
 */
package com.meldavik.routinetimer;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class NotifyService extends Service {

	
	@Override
	public IBinder onBind(Intent arg0) {
		
		return null;
	}
}
