/*
 * Runnable that removes the owner activity's dialog 3 and shows a long toast saying track info
 * could not be fetched.
 */
package com.mivorio.dev661033.app997082;

import android.app.Activity;
import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Activity owner;
	
	TrackInfoErrorRunnable( Activity i_owner )
	{
		this.owner = i_owner;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog( 3 );
		Toast.makeText(
				this.owner,
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG
				).show();
	}
}
