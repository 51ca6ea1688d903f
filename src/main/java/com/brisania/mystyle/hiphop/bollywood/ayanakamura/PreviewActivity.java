/*
 * Shows the LYRICS string of its launching intent and binds to PlayerService in onCreate; once the
 * binder connects, a button click calls pauseTrack on that service, and clicks before then do
 * nothing. The button also sits in a static field so the service side can change its icon, and the
 * binding is released in onDestroy.
 */
package com.brisania.mystyle.hiphop.bollywood.ayanakamura;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * The screen the player notification opens: shows the track's lyrics and a play/pause button
 * that toggles playback through the bound PlayerService.
 */
public class PreviewActivity extends Activity {

    /**
     * Static, so PlayerService.pauseTrack() can set its icon.
     */
    public static ImageButton playPauseButton;

    PlayerService playerService;

    /**
     * Only these callbacks set or clear playerService, so it stays null until the bind completes
     * and again after an unexpected disconnect.
     */
    final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            playerService = ((PlayerService.PlayerBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            playerService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        ((TextView) findViewById(R.id.lyrics)).setText(getIntent().getStringExtra("LYRICS"));
        playPauseButton = findViewById(R.id.play_pause);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playerService != null) {
                    playerService.pauseTrack();
                }
            }
        });
        // BIND_AUTO_CREATE creates the service if it is not already running; this call is paired
        // with unbindService in onDestroy.
        bindService(new Intent(this, PlayerService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        unbindService(connection);
        super.onDestroy();
    }
}
