/*
 * Dart's method calls arrive in onMethodCall. Some drive the keep-alive listening service; the
 * rest act on a PlayerInstance looked up by playerId in the players map. create fills that map: it
 * builds an ExoPlayer, a texture output and listeners, and registers them under the next id before
 * the source is set. sendValue is where events reach the event sink, and it drops them once the
 * plugin is detached or no sink is listening. Detaching releases every player and output, empties
 * the map and stops the keep-alive service.
 */
package com.galviria.galviria;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;

import app.eink.CallbackFunction;
import app.eink.CryptoDataSource;
import app.eink.DecoderInitListener;
import app.eink.NativePlayerAction;
import app.eink.NoisyAudioReceiver;
import app.eink.PlayerEventListener;
import app.eink.PlayerInstance;
import app.eink.PluginEventStreamHandler;
import app.eink.PluginNotifier;
import app.eink.PositionUpdater;
import app.eink.TypeMatcher;

import com.example.shortplay.CryptoNative;
import com.example.shortplay.HttpBridge;
import com.example.shortplay.UnaryDispatcher;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.TextureRegistry;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Ref;
import kotlin.sequences.SequencesKt;

/**
 * Plays video and audio sources for Dart on ExoPlayer, each player drawing into a Flutter
 * texture. Method channel "galviria/native_player"; every player event goes out on
 * "galviria/native_player_events" as {playerId, type, value}.
 */
public final class NativePlayerPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    /** The playerId of events that belong to no player (media controls, noisy output). */
    public static final int NO_PLAYER = -1;
    /**
     * There is a single static Companion, so callers can send a media action without holding a
     * plugin. Its events go through PluginNotifier, not through this object's handler.
     */
    public static final Companion Companion = new Companion();
    /**
     * This is set on attach. On detach it is cleared only if it still points at this plugin, so an
     * older plugin detaching never clears a newer one.
     */
    public static NativePlayerPlugin instance;

    /**
     * This handler is bound to the main looper, so events and position polling posted here run on
     * the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Maps each playerId to its player, output and diagnostic url, in insertion order. An entry is
     * taken out before its player is released, so no later call can find a released player.
     */
    public final Map<Integer, PlayerInstance> players = new LinkedHashMap<>();
    public EventChannel.EventSink eventSink;
    public boolean attachedToEngine;
    public Context context;
    public TextureRegistry textures;
    public MethodChannel channel;
    public EventChannel events;
    public NoisyAudioReceiver noisyReceiver;
    /**
     * The counter starts at 1 and only ever goes up, so ids are never reused, even after a failed
     * create, and never clash with NO_PLAYER (-1).
     */
    private int nextPlayerId = 1;

    /** What the keep-alive service reaches the plugin through. */
    public static final class Companion {
        public void sendEvent(String action) {
            PluginNotifier.postEvent(action);
        }
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        instance = this;
        attachedToEngine = true;
        context = binding.getApplicationContext();
        textures = binding.getTextureRegistry();
        channel = new MethodChannel(binding.getBinaryMessenger(), "galviria/native_player");
        channel.setMethodCallHandler(this);
        events = new EventChannel(binding.getBinaryMessenger(), "galviria/native_player_events");
        events.setStreamHandler(new PluginEventStreamHandler(this));
        noisyReceiver = new NoisyAudioReceiver(this);
        // The receiver is registered unexported, so other apps can't send it intents, while the
        // system's ACTION_AUDIO_BECOMING_NOISY still reaches it. It is unregistered in
        // onDetachedFromEngine.
        ContextCompat.registerReceiver(context, noisyReceiver,
            new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY), ContextCompat.RECEIVER_NOT_EXPORTED);
        HttpBridge.INSTANCE.setAllowedRoots(Arrays.asList(context.getFilesDir(), context.getCacheDir()));
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // This flag is cleared first, so events still queued on the handler are dropped by
        // sendValue instead of reaching a sink that is going away.
        attachedToEngine = false;
        context.unregisterReceiver(noisyReceiver);
        // Each player is released together with its texture output, the same pair that dispose
        // releases for one player.
        for (PlayerInstance player : players.values()) {
            player.player.release();
            player.videoOutput.release();
        }
        players.clear();
        // With the players gone, the listening notification would only show playback that no longer exists.
        context.stopService(new Intent(context, ListenKeepAliveService.class));
        channel.setMethodCallHandler(null);
        events.setStreamHandler(null);
        eventSink = null;
        if (instance == this) {
            instance = null;
        }
    }

    /** Queues an event for Dart on the main thread. */
    public final void sendEvent(int playerId, String type, Object value) {
        // NativePlayerAction kind 0 carries the event. Posting it lets a call from any thread
        // reach Dart on the main thread, after anything already queued.
        handler.post(new NativePlayerAction(this, playerId, type, value, 0));
    }

    public static void sendValue(NativePlayerPlugin plugin, int playerId, String type, Object value) {
        // The sink is read once into a local, so the null check and the call use the same sink.
        EventChannel.EventSink sink = plugin.eventSink;
        if (plugin.attachedToEngine && sink != null) {
            // For example, playerId 2, type textureId and value 7 become {playerId: 2, type:
            // textureId, value: 7}.
            sink.success(MapsKt.mapOf(
                new Pair("playerId", playerId), new Pair("type", type), new Pair("value", value)));
        }
    }

    /**
     * This is sendValue with a String value; PluginRunnable uses it for media-control actions.
     */
    public static void sendText(NativePlayerPlugin plugin, int playerId, String type, String text) {
        sendValue(plugin, playerId, type, text);
    }

    /** Starts polling the position of a player, unless it already is. */
    public final void startPositionUpdates(int playerId) {
        PlayerInstance current = players.get(playerId);
        // A non-null positionUpdater means polling already runs, so a repeat call starts no second
        // poller. An unknown id does nothing.
        if (current == null || current.positionUpdater != null) {
            return;
        }
        // Each updater gets its own fresh LongRef, starting at 0.
        PositionUpdater updater = new PositionUpdater(this, playerId, new Ref.LongRef());
        current.positionUpdater = updater;
        handler.post(updater);
    }

    /** The first decoder initialization failure in the error's cause chain, described; else null. */
    public final Map decoderDiagnostics(PlaybackException error) {
        // The cause chain is walked lazily. generateSequence starts at the error and applies
        // UnaryDispatcher(5) to get each next element, ending when that yields null. The filter
        // keeps only elements that TypeMatcher.matchesPrimaryType accepts.
        Iterator failures = SequencesKt.filter(
            SequencesKt.generateSequence(error, new UnaryDispatcher(5)), TypeMatcher.matchesPrimaryType).iterator();
        if (!failures.hasNext()) {
            return null;
        }
        Object failure = failures.next();
        // The map from UnaryDispatcher(3) is copied into a LinkedHashMap so decoderName can be
        // added; the original is only read.
        Map details = new LinkedHashMap((Map) new UnaryDispatcher(3).invoke(failure));
        details.put("decoderName", new UnaryDispatcher(4).invoke(failure));
        return details;
    }

    /** Moves a player onto a SurfaceTexture output and tells Dart the new texture id. */
    public final void maybeSwapToSurfaceTexture(int playerId) {
        PlayerInstance current = players.get(playerId);
        // An output with a textureEntry has already been swapped, so a repeat call does nothing,
        // as does an unknown id.
        if (current == null || current.videoOutput.textureEntry != null) {
            return;
        }
        NativeVideoOutput output = new NativeVideoOutput(textures.createSurfaceTexture());
        // The player moves to the new surface before the old output is released, so it never
        // renders into a released surface.
        current.player.setVideoSurface(output.surface);
        // The replacement keeps the same id, player and diagnostic url. The running
        // positionUpdater is carried over, so polling goes on and startPositionUpdates won't start
        // another.
        PlayerInstance replacement = new PlayerInstance(playerId, current.player, output, current.diagnosticUrl);
        replacement.positionUpdater = current.positionUpdater;
        players.put(playerId, replacement);
        current.videoOutput.release();
        // The texture id that create returned now belongs to a released output, so Dart learns the
        // new one from this event.
        sendEvent(playerId, "textureId", output.id());
    }

    /** Sets the player's source and prepares it. */
    public static Object setSource(String url, ExoPlayer player) {
        // prepare follows setMediaItem, so loading starts with this item. Unit is returned so
        // callers can treat this as a function with no result.
        player.setMediaItem(MediaItem.fromUri(url));
        player.prepare();
        return Unit.INSTANCE;
    }

    /** Builds a player that handles audio focus itself. */
    public static Object buildPlayer(Context context) {
        AudioAttributes attributes = new AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
            .build();
        // The true argument makes ExoPlayer manage audio focus itself for these attributes.
        return new ExoPlayer.Builder(context).setAudioAttributes(attributes, true).build();
    }

    public static Object errorName(Throwable error) {
        // Only the simple class name is kept, for example IllegalStateException, without package
        // or message.
        return error.getClass().getSimpleName();
    }

    public static Object decoderDetails(MediaCodecRenderer.DecoderInitializationException error) {
        // The three values come straight from the exception and may be null; mapOf keeps the keys
        // in this order.
        return MapsKt.mapOf(
            new Pair("mimeType", error.mimeType),
            new Pair("secureDecoderRequired", error.secureDecoderRequired),
            new Pair("diagnosticInfo", error.diagnosticInfo));
    }

    public static Object decoderName(MediaCodecRenderer.DecoderInitializationException error) {
        // codecInfo is null when no suitable decoder was found, and the name is then null too.
        return error.codecInfo != null ? error.codecInfo.name : null;
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // The first switch handles calls that need no player and returns. The five player calls
        // break out to the shared id lookup below, and any other method is notImplemented.
        switch (call.method) {
            case "create":
                create(call, result);
                return;
            case "listenStart":
            case "listenUpdate":
                // Both methods start the service. Starting a service that already runs delivers
                // the new intent to it again, so an update is a fresh start with new extras.
                ContextCompat.startForegroundService(context, listenIntent(call));
                result.success(null);
                return;
            case "listenStop":
                context.stopService(new Intent(context, ListenKeepAliveService.class));
                result.success(null);
                return;
            case "play":
            case "pause":
            case "seekTo":
            case "setSpeed":
            case "dispose":
                break;
            default:
                result.notImplemented();
                return;
        }
        // The id is read as a Number because a Dart int may arrive as Integer or Long. A missing
        // or unknown id, for example 3, ends in unknown_player with "No player with id 3".
        Number id = call.argument("playerId");
        PlayerInstance current = id == null ? null : players.get(id.intValue());
        if (current == null) {
            result.error("unknown_player", "No player with id " + id, null);
            return;
        }
        ExoPlayer player = current.player;
        switch (call.method) {
            case "play":
                player.play();
                break;
            case "pause":
                player.pause();
                break;
            case "seekTo":
                // positionMs goes through Number for the same reason as playerId, and speed does
                // the same below.
                player.seekTo(((Number) call.argument("positionMs")).longValue());
                break;
            case "setSpeed":
                player.setPlaybackSpeed(((Number) call.argument("speed")).floatValue());
                break;
            // Only dispose reaches this branch. The entry is removed first, so later calls for
            // this id get unknown_player; then the player and its output are released.
            default:
                players.remove(current.id);
                player.release();
                current.videoOutput.release();
                break;
        }
        result.success(null);
    }

    private void create(MethodCall call, MethodChannel.Result result) {
        String url = call.argument("url");
        String key = call.argument("key");
        // Only url is required. A null key selects the plain source, and any key selects the
        // decrypting one.
        if (url == null) {
            result.error("invalid_args", "url is required", null);
            return;
        }
        // The id is taken before anything can fail and is not given back on failure, so ids keep
        // rising.
        int playerId = nextPlayerId++;
        NativeVideoOutput output = new NativeVideoOutput(textures.createSurfaceProducer());
        ExoPlayer player = (ExoPlayer) new UnaryDispatcher(1).invoke(context);
        try {
            player.setVideoSurface(output.surface);
            // Listeners are added before the source is set, so no event from preparing is missed.
            player.addListener(new PlayerEventListener(this, playerId, player, new Ref.BooleanRef(), url));
            player.addAnalyticsListener(new DecoderInitListener(this, playerId));
            // The entry goes in before the source is set; the catch block takes it out again if
            // anything after this fails.
            players.put(playerId, new PlayerInstance(playerId, player, output, url));
            if (key == null) {
                new CallbackFunction(0, url).invoke(player);
            } else {
                // The native library is initialised before any CryptoDataSource is created.
                CryptoNative.INSTANCE.ensureInit();
                // The factory makes a new CryptoDataSource each time ExoPlayer opens a data
                // source, each with the same url and key.
                player.setMediaSource(new ProgressiveMediaSource.Factory(
                    () -> new CryptoDataSource(url, key, CryptoNative.INSTANCE)).createMediaSource(MediaItem.fromUri(url)));
                player.prepare();
            }
        } catch (Throwable error) {
            Log.w("NativePlayerPlugin", "create failed: " + new UnaryDispatcher(2).invoke(error));
            // This undoes the try block's work (map entry, player and output), so a failed create
            // leaves nothing behind but the used id.
            players.remove(playerId);
            player.release();
            output.release();
            result.error("create_failed", error.getMessage(), null);
            return;
        }
        // For example, the first successful create on a fresh plugin answers {playerId: 1,
        // textureId: the producer's id}.
        result.success(MapsKt.mapOf(new Pair("playerId", playerId), new Pair("textureId", output.id())));
    }

    /** The keep-alive service's start intent, with the extras Dart gave. */
    private Intent listenIntent(MethodCall call) {
        Intent intent = new Intent(context, ListenKeepAliveService.class);
        // Each extra is copied only when Dart sent it, so a missing argument leaves the extra
        // unset rather than writing a default.
        for (String name : new String[] {"title", "episode"}) {
            if (call.argument(name) != null) {
                intent.putExtra(name, (String) call.argument(name));
            }
        }
        for (String name : new String[] {"playing", "hasPrev", "hasNext"}) {
            if (call.argument(name) != null) {
                // The value is unboxed so the primitive boolean putExtra overload stores it.
                intent.putExtra(name, (boolean) (Boolean) call.argument(name));
            }
        }
        for (String name : new String[] {"positionMs", "durationMs"}) {
            if (call.argument(name) != null) {
                // A Dart int may arrive as Integer or Long; both become a long extra.
                intent.putExtra(name, ((Number) call.argument(name)).longValue());
            }
        }
        if (call.argument("speed") != null) {
            // speed is stored as a float extra.
            intent.putExtra("speed", ((Number) call.argument("speed")).floatValue());
        }
        return intent;
    }
}
