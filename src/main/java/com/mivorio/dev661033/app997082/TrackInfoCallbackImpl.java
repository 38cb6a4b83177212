/*
 * Callback that fills the owner's track-info fields from a fetched TrackInfo and the item's title
 * and description. It then removes dialog 3, clears the owner's task and pending item, and shows
 * dialog 2. A null result blanks artist, album and year.
 */
package com.mivorio.dev661033.app997082;

final class TrackInfoCallbackImpl implements TrackInfoCallback 
{
	final Audio554064 owner;
	final AudioItem item;
	
	TrackInfoCallbackImpl( final Audio554064 i_owner, final AudioItem i_item )
	{
		this.owner = i_owner;
		this.item  = i_item;
	}
	
	@Override
	public final void onTrackInfo( final TrackInfo i_trackInfo )
	{
		this.owner.removeDialog( 3 );
		
		this.owner.trackInfoTask = null; this.owner.pendingTrackInfoItem = null;
		
		this.owner.trackInfoTitle = this.item.title;
		
		// The Shoutcast field is always blanked here, whether or not a result arrived.
		if( i_trackInfo != null )
		{
			this.owner.trackInfoArtist    = i_trackInfo.artist;
			this.owner.trackInfoAlbum     = i_trackInfo.album;
			this.owner.trackInfoYear      = i_trackInfo.year;
		}
		else
		{
			this.owner.trackInfoArtist    = "";
			this.owner.trackInfoAlbum     = "";
			this.owner.trackInfoYear      = ""; 
		}
		
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		
		this.owner.showingTrackInfo = true;
		this.owner.trackInfoScrollY = 0;
		this.owner.showDialog( 2 );
	}
}
