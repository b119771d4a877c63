/*
 * Landscape, immersive live-stream player that the messaging service opens through createIntent.
 * onCreate builds a PlayerView with a retry button over it and starts playback at once through
 * initPlayer, without a status check. The retry button reloads the live playlist with a fresh
 * timestamp. showRetryButton and hideRetryButton share one Handler and the hideButtonRunnable
 * field, so each show restarts a 3.5-second auto-hide timer. The player is created in onCreate,
 * recreated by retryPlayback if null, and released only in onDestroy; onPause and onResume just
 * pause and resume it.
 */
package com.veldenia.royalchat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

public class TvPlayerActivity extends Activity {
    private ExoPlayer player;
    private PlayerView playerView;
    private Button retryButton;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable hideButtonRunnable;

    /**
     * SINGLE_TOP with CLEAR_TOP reuses an instance already on top of the task instead of stacking
     * another player. NEW_TASK allows starting it from the service's non-activity context.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, TvPlayerActivity.class);
        intent.setAction("com.veldenia.royalchat.TV");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        // Also called in onResume, because the system can bring the bars back while the activity
        // is away.
        hideSystemUi();

        FrameLayout root = new FrameLayout(this);

        playerView = new PlayerView(this);
        playerView.setUseController(true);
        playerView.setKeepScreenOn(true);
        // The controller hides after 3000 ms, close to the button's 3500 ms timer, so both
        // disappear at about the same time.
        playerView.setControllerShowTimeoutMs(3000);
        root.addView(playerView, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));

        retryButton = new Button(this);
        retryButton.setText("🔄 تحديث البث");
        retryButton.setTextSize(20);
        retryButton.setTextColor(Color.rgb(0, 19, 13));
        retryButton.setBackgroundColor(Color.rgb(16, 185, 129));
        retryButton.setPadding(28, 14, 28, 14);
        retryButton.setVisibility(View.GONE);

        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        buttonParams.gravity = Gravity.CENTER;
        root.addView(retryButton, buttonParams);

        setContentView(root);

        retryButton.setOnClickListener(v -> {
            hideRetryButton();
            retryPlayback();
        });

        // Returning false leaves the event to PlayerView, so taps still toggle its controller.
        // Each finger lift shows the button again and restarts its hide timer.
        playerView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                showRetryButton();
            }
            return false;
        });

        initPlayer();
        // The button appears at start and hides after 3.5 s, or sooner once the player reaches
        // READY.
        showRetryButton();
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideSystemUi();
        if (player != null) {
            player.play();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (player != null) {
            player.pause();
        }
    }

    @Override
    protected void onDestroy() {
        // Removing all callbacks keeps a pending hide runnable from running after destroy.
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    /**
     * IMMERSIVE_STICKY lets a swipe reveal the bars for a moment, after which they hide again
     * without these flags being set again.
     */
    private void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
        );
    }

    private void initPlayer() {
        player = new ExoPlayer.Builder(this).build();
        playerView.setPlayer(player);

        String streamUrl = streamUrl();
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                if (playbackState == ExoPlayer.STATE_READY) {
                    // READY hides the button, while ENDED and errors show it so the user can
                    // restart the stream.
                    hideRetryButton();
                }
                if (playbackState == ExoPlayer.STATE_ENDED) {
                    showRetryButton();
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                showRetryButton();
            }
        });

        MediaItem mediaItem = MediaItem.fromUri(Uri.parse(streamUrl));
        player.setMediaItem(mediaItem);
        player.prepare();
        player.setPlayWhenReady(true);
        player.play();
    }

    private String streamUrl() {
        // A timestamp query gives each load a distinct URL, so caches don't return an old
        // playlist.
        return "https://tv-service.example/live/current/index.m3u8?t=" + System.currentTimeMillis();
    }

    /**
     * Reuses the existing player: stop and clearMediaItems drop the old item and any error state,
     * then a URL with a fresh timestamp is loaded. Playback failures come back through
     * onPlayerError, which shows the button again.
     */
    private void retryPlayback() {
        try {
            if (player == null) {
                initPlayer();
                return;
            }
            player.stop();
            player.clearMediaItems();
            player.setMediaItem(MediaItem.fromUri(Uri.parse(streamUrl())));
            player.prepare();
            player.setPlayWhenReady(true);
            player.play();
        } catch (Exception ignored) {
        }
    }

    private void showRetryButton() {
        if (retryButton == null) return;
        retryButton.setVisibility(View.VISIBLE);
        // Cancelling the previous runnable means only the latest show schedules a hide. For
        // example, taps at 0 s and 2 s hide the button at 5.5 s, not at 3.5 s.
        if (hideButtonRunnable != null) {
            handler.removeCallbacks(hideButtonRunnable);
        }
        hideButtonRunnable = () -> {
            if (retryButton != null) {
                retryButton.setVisibility(View.GONE);
            }
        };
        handler.postDelayed(hideButtonRunnable, 3500);
    }

    private void hideRetryButton() {
        if (retryButton != null) {
            retryButton.setVisibility(View.GONE);
        }
        // Cancelling here keeps an earlier scheduled hide from firing after the player has already
        // hidden the button.
        if (hideButtonRunnable != null) {
            handler.removeCallbacks(hideButtonRunnable);
        }
    }
}
