/*
 * A list row for one audio track: it inflates a fixed layout into itself and fills it from a
 * FileElem during construction. initData chooses the title, a 1-based track number, a shortened
 * duration and the state icons. It also colours the text according to whether the track is
 * playing, waiting or already present in the DownloadManager cache. Values are read once, so later
 * changes to the FileElem show only when the row is rebuilt or initData runs again.
 */
package it.ixdevex.timcloud.view;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.ixdevex.downloader.DownloadManager;
import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.beans.FileElem;

import java.io.File;

public class AudioPlaylistRow extends LinearLayout {

	/**
	 * Shared by every row and set by each constructor to position + 1, so position 0 is shown as
	 * "1.".
	 */
	public static int nrTrack = 0;
	private boolean isPlaylist;
	private FileElem file;
	

	public AudioPlaylistRow(Context context, FileElem file, int position, boolean isPlaylist) {
		super(context);
		nrTrack = position + 1;
		this.file = file;
		this.isPlaylist = isPlaylist;
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_audio_playlist_row, this);
		initData();
	}

	public void initData() {

		TextView music_track_nr = (TextView) findViewById(R.id.music_track_nr);
		TextView music_track_name = (TextView) findViewById(R.id.music_track_name);
		if (isPlaylist) {
			RelativeLayout.LayoutParams ps = (RelativeLayout.LayoutParams) music_track_name.getLayoutParams();
			// Playlist rows narrow the title to four fifths of its layout width using integer
			// division, e.g. 250 becomes 1000 / 5 = 200.
			ps.width = (ps.width * 4 / 5);
			music_track_name.setLayoutParams(ps);
		}
		TextView music_track_length = (TextView) findViewById(R.id.music_track_length);

		// Uses the song title first, then the normalized title when a raw title exists, and
		// otherwise leaves the name blank.
		if (file.getTitoloSong() != null) {
			music_track_name.setText(file.getTitoloSong());
		} else if (file.getTitle() != null) {
			music_track_name.setText(file.getTitleNormalized());
		} else {
			music_track_name.setText("");
		}
		music_track_nr.setText(nrTrack + ".");
		// Drops the first three characters, e.g. "00:03:25" shows "03:25"; durations of three
		// characters or fewer hide the field but keep its space, since INVISIBLE still takes part
		// in layout.
		if (file.getDurata() != null && file.getDurata().length() > 3) {
			music_track_length.setText(file.getDurata().substring(3));
		} else {
			music_track_length.setVisibility(View.INVISIBLE);
		}

		ProgressBar prog = (ProgressBar) findViewById(R.id.progressBar1);
		if (file.isWaiting()) {
			prog.setVisibility(View.VISIBLE);
		} else {
			prog.setVisibility(View.GONE);
		}
		ImageView playing_indicator = (ImageView) findViewById(R.id.playing_indicator);
		if (file.isPlaying()) {
			playing_indicator.setVisibility(View.VISIBLE);
		} else
		{
			playing_indicator.setVisibility(View.GONE);
		}
		// Only idle tracks are looked up in the cache: a cached file tints the row light blue,
		// while playing or waiting rows get a stronger blue. Idle rows that are not cached keep
		// the layout colours, and lookup errors are printed and treated as not cached.
		if (!file.isPlaying() && !file.isWaiting()){
			File fileMp3 = null;
			try {
				fileMp3 = DownloadManager.getContentFromCacheNullIfAny(file.getLink());
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			if (fileMp3 != null) {
				music_track_nr.setTextColor(Color.rgb(131, 190, 220));
				music_track_name.setTextColor(Color.rgb(131, 190, 220));
				music_track_length.setTextColor(Color.rgb(131, 190, 220));
			}
		}else {
			music_track_nr.setTextColor(Color.parseColor("#0E8FEF"));
			music_track_name.setTextColor(Color.parseColor("#0E8FEF"));
			music_track_length.setTextColor(Color.parseColor("#0E8FEF"));
		}
		ImageView privacy = (ImageView) findViewById(R.id.privacyView);

		// The privacy icon appears only for visibility "P" (any case), and only while the track is
		// neither playing nor waiting.
		if ((file.getVisibility() != null && file.getVisibility().equalsIgnoreCase("P"))) {
			if(file.isPlaying() || file.isWaiting()){
				privacy.setVisibility(View.GONE);
			}else{
				privacy.setVisibility(View.VISIBLE);
			}
		} else {
			privacy.setVisibility(View.GONE);
		}

	}

}
