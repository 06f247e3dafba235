/*
 * Plays one video full screen from the URL in the launching intent's "urlToLoad" extra, with
 * standard media controls, and starts playback as soon as the activity is created.
 */
package com.cyvavo.wplib;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.widget.MediaController;
import android.widget.VideoView;

public class OpenVideo extends Activity
{	
    public String urlToLoad;	// Intent
    public Bundle bundle;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView( R.layout.open_video );
		
		bundle = getIntent().getExtras();
		// The extra is required; OpenFrame.openIntentVideo supplies either an absolute URL or one
		// prefixed with a host path.
		this.urlToLoad = bundle.getString("urlToLoad");
		
		VideoView videoView = (VideoView) findViewById( R.id.videoView1 );
		MediaController mediaController = new MediaController( this );
		mediaController.setAnchorView( videoView );
		Uri video = Uri.parse(this.urlToLoad);
		videoView.setMediaController( mediaController );
		videoView.setVideoURI( video );
		videoView.start();
 
		
    }
}
