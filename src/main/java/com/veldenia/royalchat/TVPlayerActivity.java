/*
 * Full-screen live-stream screen that checks a status endpoint before it plays anything. Each
 * onStart or new intent runs refreshStatus, which fetches the status JSON off the UI thread and,
 * if it reports online, also fetches the HLS playlist. Only when the playlist has both header and
 * segment tags does it call startPlayback; otherwise showStatus shows a message with tap-to-retry.
 * The requestId field links these methods: each check captures a new value, and its result is
 * dropped if another check started or the activity was destroyed in the meantime. releasePlayer
 * runs before each new state, so at most one ExoPlayer exists.
 */
package com.veldenia.royalchat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class TVPlayerActivity extends Activity {
    private ExoPlayer player;
    private PlayerView playerView;
    private TextView statusView;
    /**
     * Generation counter for status checks. refreshStatus and onDestroy increment it, and the
     * UI-thread callback compares against it to discard stale results.
     */
    private int requestId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        playerView = new PlayerView(this);
        playerView.setUseController(true);
        playerView.setKeepScreenOn(true);
        root.addView(playerView, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));

        statusView = new TextView(this);
        statusView.setText("جاري فحص حالة البث...");
        statusView.setTextColor(Color.WHITE);
        statusView.setTextSize(20);
        statusView.setGravity(Gravity.CENTER);
        // 0x99000000 is black at alpha 0x99 (153/255, about 60% opacity), so video stays faintly
        // visible behind the text.
        statusView.setBackgroundColor(0x99000000);
        statusView.setPadding(32, 20, 32, 20);

        FrameLayout.LayoutParams statusParams = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        );
        root.addView(statusView, statusParams);

        setContentView(root);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Checking in onStart means that returning from the background checks again; this pairs
        // with onStop releasing the player.
        refreshStatus();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes the new intent's data visible to buildStreamUrl before the new check
        // runs.
        setIntent(intent);
        refreshStatus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (player != null) {
            // Only a player that survived onPause is resumed. After onStop the player is null, and
            // onStart's refresh builds a new one.
            try { player.play(); } catch (Exception ignored) {}
        }
    }

    @Override
    protected void onPause() {
        if (player != null) {
            try { player.pause(); } catch (Exception ignored) {}
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        releasePlayer();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Incrementing the counter invalidates any check still in flight, so its UI callback
        // returns early.
        requestId++;
        releasePlayer();
        super.onDestroy();
    }

    private void refreshStatus() {
        // For example, a check started with requestId 3 is ignored if a later call raised the
        // counter to 4 before its result arrived.
        final int localRequestId = ++requestId;
        releasePlayer();
        statusView.setVisibility(View.VISIBLE);
        statusView.setText("جاري فحص حالة البث...");
        statusView.setOnClickListener(null);

        // The network work runs off the UI thread, and only the result is posted back via
        // runOnUiThread. The executor is shut down once its one check is queued, so its thread ends with it.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            boolean canPlay = false;
            // This default text is shown whenever a fetch or parse throws, because the catch
            // leaves canPlay false.
            String message = "البث يعمل أثناء المباراة فقط";

            try {
                String statusUrl = "https://tv-service.example/tv-status?app=android&ts=" + System.currentTimeMillis();
                String statusJson = fetchText(statusUrl);
                JSONObject status = new JSONObject(statusJson);
                // A missing or non-boolean online field counts as offline, and a blank message
                // falls back to the default text.
                boolean online = status.optBoolean("online", false);
                String serverMessage = status.optString("message", "");
                String statusMessage = serverMessage != null && !serverMessage.trim().isEmpty()
                    ? serverMessage.trim()
                    : "البث يعمل أثناء المباراة فقط";

                if (online) {
                    String playlist = fetchText("https://tv-service.example/live/current/index.m3u8?check=android&ts=" + System.currentTimeMillis());
                    // قائمة التشغيل يجب أن تحتوي على مقاطع فعلية
                    if (playlist.contains("#EXTM3U") && playlist.contains("#EXTINF")) {
                        canPlay = true;
                        message = statusMessage;
                    }
                } else {
                    // When offline, the server's message is shown. When online but the playlist
                    // lacks segments, message keeps the default text.
                    message = statusMessage;
                }
            } catch (Exception ignored) {
            }

            final boolean readyToPlay = canPlay;
            final String finalMessage = message;

            runOnUiThread(() -> {
                // isFinishing stops the callback from touching the views of a closing activity.
                if (isFinishing() || localRequestId != requestId) return;

                if (readyToPlay) {
                    startPlayback();
                } else {
                    showStatus(finalMessage);
                }
            });
        });
        executor.shutdown();
    }

    private void showStatus(String message) {
        releasePlayer();
        statusView.setVisibility(View.VISIBLE);
        statusView.setText(message + "\n\nاضغط هنا لإعادة الفحص");
        // Tapping starts a fresh check rather than replaying directly, so the server decides again
        // whether playback is allowed.
        statusView.setOnClickListener(v -> refreshStatus());
    }

    // يدعم رابط خارجي مع ?url=
    private String buildStreamUrl() {
        // A url query parameter is used only when it starts with the service's own https base.
        // Otherwise, or if reading the intent throws, the default live playlist is returned. The
        // cache-busting suffix is joined with & when the URL already has a query, so a link ending
        // in ?q=1 becomes ?q=1&app=android&ts=<now>.
        try {
            if (getIntent() != null && getIntent().getData() != null) {
                Uri data = getIntent().getData();
                String extraUrl = data.getQueryParameter("url");
                if (extraUrl != null && extraUrl.startsWith("https://tv-service.example/")) {
                    String separator = extraUrl.contains("?") ? "&" : "?";
                    return extraUrl + separator + "app=android&ts=" + System.currentTimeMillis();
                }
            }
        } catch (Exception ignored) {
        }
        return "https://tv-service.example/live/current/index.m3u8?app=android&ts=" + System.currentTimeMillis();
    }

    /**
     * In this class, called only from refreshStatus's UI callback after the playlist check passed.
     */
    private void startPlayback() {
        releasePlayer();
        statusView.setVisibility(View.VISIBLE);
        statusView.setText("جاري تشغيل البث...");
        statusView.setOnClickListener(null);

        player = new ExoPlayer.Builder(this).build();
        playerView.setPlayer(player);

        String streamUrl = buildStreamUrl();

        MediaItem mediaItem = MediaItem.fromUri(Uri.parse(streamUrl));
        player.setMediaItem(mediaItem);
        // With playWhenReady set, playback starts as soon as prepare has buffered enough.
        player.setPlayWhenReady(true);

        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                if (playbackState == ExoPlayer.STATE_READY) {
                    // READY hides the overlay so the video and controller are visible; BUFFERING
                    // brings it back with a loading message.
                    statusView.setVisibility(View.GONE);
                } else if (playbackState == ExoPlayer.STATE_BUFFERING) {
                    statusView.setVisibility(View.VISIBLE);
                    statusView.setText("جاري تحميل البث...");
                } else if (playbackState == ExoPlayer.STATE_ENDED) {
                    showStatus("انتهى البث");
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                // Any playback error shows the default offline text with tap-to-retry; showStatus
                // also releases the player.
                showStatus("البث يعمل أثناء المباراة فقط");
            }
        });

        player.prepare();
    }

    /**
     * The player is nulled after release and the view is detached, so repeated calls only detach
     * the view again, and onResume and onPause skip a released player.
     */
    private void releasePlayer() {
        if (player != null) {
            try {
                player.release();
            } catch (Exception ignored) {
            }
            player = null;
        }
        if (playerView != null) {
            try {
                playerView.setPlayer(null);
            } catch (Exception ignored) {
            }
        }
    }

    private String fetchText(String urlText) throws Exception {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlText);
            connection = (HttpURLConnection) url.openConnection();
            // Six-second connect and read timeouts bound each request; a timeout throws, and
            // refreshStatus treats that like any other failure.
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(6000);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "*/*");
            connection.setRequestProperty("Cache-Control", "no-cache");

            int status = connection.getResponseCode();
            // Codes 200 to 399 pass. Any other code throws, so the caller handles it like a
            // network failure.
            if (status < 200 || status >= 400) {
                throw new Exception("HTTP " + status);
            }

            BufferedReader reader = new BufferedReader(
                new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)
            );
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Line endings become \n, which does not affect the tag checks. The cap is checked
                // after appending, so the text can exceed 20000 characters by at most one line.
                builder.append(line).append("\n");
                // حد أقصى لحجم الرد
                if (builder.length() > 20000) break;
            }
            reader.close();
            return builder.toString();
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
