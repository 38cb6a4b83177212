/*
 * Broadcast receiver whose constructor and onReceive are both empty, so any intent delivered to it
 * is ignored.
 */
package com.mivorio.dev661033.app997082;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
    public AudioIntentReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
