package com.fenretro.sholawatupinipinoffline;

/**
 * Forwards download events for one track to the Audio292998 activity.
 */
final class TrackInfoDownloadListener implements DownloadAgent.DownloadListener {
    TrackInfoDownloadListener(Audio292998 _audio, AudioItem _item) {
        audio = _audio;
        item = _item;
    } //constructor

    final Audio292998 audio;
    final AudioItem item;

	/**
     * Callback method for passing received metadata on to the
     * activity for the track.
     * @param metadata The metadata that was received
     */
    @Override
    public final void onMetadataReceived(ShoutcastMetadata metadata) {
        Audio292998.access$3300(audio, item, metadata);
    } //onMetadataReceived

	/**
	 * Callback method for handling the occurrence of a download
	 * error; for the status codes -3 and -1 the file name is kept.
	 * @param fileName The name of the file whose download error has occurred
	 * @param statusCode The status code of the download error
     */
    @Override
    public final void onDownloadError(String fileName, int statusCode) {
	    // Only codes -3 and -1 keep the file name in lastHtml; all other codes are ignored.
	    switch (statusCode) {
	    	case -3:
	    	case -1:
	    	    audio.lastHtml = fileName;
	    	    break;
	    } //switch
    } //onDownloadError
} //TrackInfoDownloadListener
