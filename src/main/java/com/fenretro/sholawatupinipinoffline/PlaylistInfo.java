package com.fenretro.sholawatupinipinoffline;

/**
 * What a playlist tells of itself besides its tracks: its id and asset folder, its repeat and
 * shuffle modes, its source and its descriptive metadata. Playlist has it, and so has
 * Playlist.PlaylistExpander, which hands it to the playlist it builds.
 */
abstract class PlaylistInfo {
	/** The owner screen's class name. */
	public String id;
	/** The asset folder of the playlist's tracks. */
	public String folder;
	/**
	 * Defaults until copyInfo or the saved file sets them: no repeat, sequential order, automatic
	 * source.
	 */
	public Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	public Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	public Playlist.PlaylistSource source = Playlist.PlaylistSource.AUTOMATIC;

	// Descriptive metadata, kept in the saved file.
	public String description;
	public String creator;
	public String image;
	public String location;
	public String genre;
	public String flags;
	public String options;
	public String extras;
	public String mode;
	public String mediaType;
	public String album;
	public String year;

	/**
	 * Only id and folder are set here; every other field keeps its default until copyInfo or a
	 * direct assignment.
	 */
	PlaylistInfo(String id, String folder) {
		this.id = id;
		this.folder = folder;
	}

	/** Takes the other's modes, source and metadata (the id and folder are the constructor's). */
	void copyInfo(PlaylistInfo other) {
		repeatMode = other.repeatMode;
		shuffleMode = other.shuffleMode;
		source = other.source;
		description = other.description;
		creator = other.creator;
		image = other.image;
		location = other.location;
		genre = other.genre;
		flags = other.flags;
		options = other.options;
		extras = other.extras;
		mode = other.mode;
		mediaType = other.mediaType;
		album = other.album;
		year = other.year;
	}
}
