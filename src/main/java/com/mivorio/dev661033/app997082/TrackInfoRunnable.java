/*
 * Shows track info without any fetched metadata. It removes dialog 3, clears the owner's task and
 * pending item, and takes the title and description from the item. It blanks the artist, album,
 * year and Shoutcast fields, resets the scroll position and shows dialog 2.
 */
package com.mivorio.dev661033.app997082;

final class TrackInfoRunnable implements Runnable 
{
	final Audio554064 owner;
	final AudioItem item;
	
	TrackInfoRunnable( final Audio554064 i_owner, final AudioItem i_item )
	{
		this.owner = i_owner;
		this.item  = i_item;
	}
	
	@Override
	public final void run()
	{
		this.owner.removeDialog( 3 );
		
		this.owner.trackInfoTask = null; this.owner.pendingTrackInfoItem = null;
		
		this.owner.trackInfoScrollY = 0;
		
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		
		this.owner.showingTrackInfo = true;
		this.owner.showDialog( 2 );
	}
}
