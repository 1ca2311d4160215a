/*
 * Plays the video stream whose address comes in the STREAM intent extra in a full VideoView with a
 * MediaController. A progress bar shows until the player is prepared, and then playback starts by
 * itself. When playback ends, a replay button appears; on an error, the progress and replay views
 * are hidden and an error text is shown instead. A screen wake lock is held from onResume to
 * onPause so the display does not switch off while watching. Without a stream address, the
 * activity logs the problem and finishes.
 */
package cz.renlebex.apps.fdb;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

/**
 * Aktivita přehrávače videa sloužící k přehrání zadaného streamu
 */
 public class VideoPlayer extends Activity {
 
    /** Klíč pro předání adresy streamu videa jako extra. */
    public static final String STREAM = "stream_url";
    
    /** Proměnná s cestou ke streamu videa. */
    private String path;
    
    /** Jméno wake locku, aby šel identifikovat */
    private final static String WAKE_LOCK = "fdb_video_lock";
    /** WakeLock, aby se pod přehráváním nevypínal displej. */
    private PowerManager.WakeLock mLock;
    
    /** Plocha pro zobrazení videa */
    private VideoView mPreview;
    /** Progres, když se video načítá do vyrovnávací paměti */
    private ProgressBar mLoading;
    /** Tlačítko pro opětovné přehrání videa po jeho skončení */
    private View mReplay;
    /** Textová chybová hláška */
    private TextView mError;
    /** Ovládací panel videa */
    private MediaController mController;
    
    /**
     * Inicializace, získání adresy streamu z dat aktivity a jeho přehrání.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        setContentView(R.layout.a_videoplayer);
        mPreview = (VideoView) findViewById(R.id.surface);
        mReplay = findViewById(R.id.replay);
        mError = (TextView) findViewById(R.id.error);
        // SCREEN_DIM_WAKE_LOCK keeps the screen on, though it may be dimmed; the lock is only
        // created here and is acquired and released in onResume and onPause.
        mLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, VideoPlayer.WAKE_LOCK);
      
        path = getIntent().getStringExtra(STREAM);
        
        // A missing extra finishes the activity at once, so none of the listeners below are set
        // up.
        if (path != null) {
            mLoading = (ProgressBar) findViewById(R.id.loading);
            
            mPreview.setVideoURI(Uri.parse(path));
            // Playback starts only after the stream is prepared, which also hides the buffering
            // progress bar.
            mPreview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mLoading.setVisibility(View.GONE);
                    mPreview.start();
                }
            });
            
            mPreview.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    mLoading.setVisibility(View.GONE);
                    mReplay.setVisibility(View.GONE);
                    
                    Log.i("No",String.valueOf(extra));
                    // Only the unknown-error and server-died codes set a specific message; for any
                    // other code, the error view shows whatever text it already has.
                    if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
                        mError.setText(R.string.video_not);
                    } else if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                        mError.setText(R.string.video_not_server);
                    }
                    
                    mError.setVisibility(View.VISIBLE);
                    
                    // Returning true marks the error as handled, so VideoView shows no dialog of
                    // its own and does not call the completion listener, which keeps the replay
                    // button hidden.
                    return true;
                }
            });
            
            mPreview.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mReplay.setVisibility(View.VISIBLE);
                }
            });
            
            mController = new MediaController(this);
            mController.setMediaPlayer(mPreview);
            mPreview.setMediaController(mController);
            mPreview.requestFocus();
            
            mReplay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPreview.start();
                    mReplay.setVisibility(View.GONE);
                }
            });
        } else {
            Log.e(getClass().getSimpleName(), "Prázdná cesta ke streamu");
            finish();
        }
    }
    
    @Override
    protected void onResume() {
        // Acquiring in onResume and releasing in onPause keeps the acquire and release calls
        // paired each time the activity comes to the foreground and leaves it.
        mLock.acquire();
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        mLock.release();
        super.onPause();
    }   
}
