/*
 * Plays the video whose path arrives in the "fileRes" intent extra in the layout's VideoView, with
 * a MediaController attached for playback controls.
 */
package org.meldara.nsi_distancelearning;

import android.app.Activity;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

public class VideoPlayer extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.videoplayer);

		// Play the file that MainActivity.playVideo hands on
		VideoView videoView = findViewById(R.id.myvideoview);
		videoView.setMediaController(new MediaController(this));
		videoView.setVideoPath(getIntent().getStringExtra("fileRes"));
		videoView.requestFocus();
		// Playback begins at creation, with no tap from the user.
		videoView.start();
	}
}
