package it.ixdevex.timcloud.audioplayer;

/**
 * Lettore musicale di AudioPlayerService: playlist, comandi e stato della riproduzione.
 */
interface IAudioPlayerService {
	void playNr(int nr);
	void prev();
	void next();
	void play();
	boolean pause();
	void addPlaylistSong(String tit, String titSong, String url, String durata, String bitrate, String artista, String userId, String albumSongThumbnail);
	void playToSec(int nr);
	void emptyPlaylist();
	int getIdPlaying();
	boolean isPlaying();
	boolean isDownloadCacheComplete();
	int getCurrentDuration();
	void sendBaseUrl(String url);
	void setCurrentIndex(int currIndex);
	int getCurrentIndex();
	List<String> getCurrentSongInfo(int index);
	int getPlaylistCount();
	void setPlaylistChanged();
	String getAlbumThumbnail();
}
