/*
 * Holder for one SingRing search hit, filled only through setters: lyric and artist ids and names,
 * the karaoke flag and the text; every field stays null or false until its setter runs.
 */
package it.ixdevex.timcloud.singring;

/**
 * Un brano trovato dalla ricerca SingRing (testo ed eventuale base karaoke), filled by
 * SingRingResponseParser.
 */
public class SingRingSong {

	private String lyricId;
	private String lyricTitle;
	private String artistId;
	private String artistName;
	private boolean hasKaraoke;
	private String text;

	public void setLyricId(String lyricId) {
		this.lyricId = lyricId;
	}

	public void setLyricTitle(String lyricTitle) {
		this.lyricTitle = lyricTitle;
	}

	public void setArtistId(String artistId) {
		this.artistId = artistId;
	}

	public void setArtistName(String artistName) {
		this.artistName = artistName;
	}

	public void setHasKaraoke(boolean hasKaraoke) {
		this.hasKaraoke = hasKaraoke;
	}

	public void setText(String text) {
		this.text = text;
	}
}
