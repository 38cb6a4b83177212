package com.mivorio.dev661033.app997082;

final class TrackLoadCallback implements MetadataTask.LoadCallback
{
	final Audio554064 owner;
	final AudioItem item;
	
	TrackLoadCallback( Audio554064 i_owner, AudioItem i_item )
	{
		this.owner = i_owner;
		this.item  = i_item;
	}

	@Override
	public final void onLoaded( ShoutcastInfo i_shoutcastInfo )
	{
		this.owner.showTrackInfo( this.item, i_shoutcastInfo );
	}
	
	@Override
	public final void onError( String i_url, int i_errorCode )
	{
		// Only the -3 and -1 codes keep the URL in owner.lastBadHtml; other errors are
		// ignored.
		switch( i_errorCode )
		{
		case -3:
		case -1:
			this.owner.lastBadHtml = i_url;
		}		
	}
}
