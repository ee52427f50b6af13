/*
 * Android broadcast receiver that accepts each delivered intent and takes no action on it.
 */
package com.pritator.messagedraft;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
