/*
 * Fills the owning Audio293012's track-info fields when a TrackInfo load finishes, taking title
 * and description from the item and artist, album and year from the result, then announces the
 * update and opens dialog 2.
 */
package com.fenretro.sholawatupinipinoffline;

final class TrackInfoLoadCallback
	extends	  java.lang.Object
	implements TrackInfoCallback {

	private final Audio293012 owner;
    private final AudioItem item;

	TrackInfoLoadCallback(final Audio293012 owner, final AudioItem item) {
		super();
		this.owner   = owner;
		this.item    = item;
	}    
	
	@Override
	public final void onTrackInfoLoaded(final TrackInfo info) {
		owner.removeDialog(3);
		owner.refreshBufferHealth();
		owner.trackInfoTitle = this.item.title;
		// A null result blanks artist, album and year instead of leaving the previous track's
		// values.
		if(info != null) {
			owner.trackInfoArtist   = info.artist;
			owner.trackInfoAlbum    = info.album;
			owner.trackInfoYear     = info.year;
		}
		else {
			owner.trackInfoArtist   = "";
			owner.trackInfoAlbum    = "";
			owner.trackInfoYear     = "";				
		}
		owner.trackInfoShoutcast    = "";
		owner.trackInfoDescription  = this.item.description;

		owner.refreshBitRate();
		
		owner.showingTrackInfo = true;
		owner.fireTrackInfoUpdated();
		owner.showDialog(2);
	}
}
