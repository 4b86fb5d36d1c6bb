/*
 * Bridges Android text-to-speech to Flutter. A method channel handles listing engines,
 * initializing, speaking, stopping, shutting down and opening settings, while events go out
 * through the event channel's sink. Two counters date asynchronous work. resetSession raises
 * sessionGeneration, which outdates init, timeout and progress callbacks from an earlier engine.
 * stopPlayback raises focusGeneration, which outdates earlier focus listeners. speak is refused
 * until ready is true, so initialize must come first. Every path that starts over goes through
 * resetSession, which answers a pending initialize, stops playback and shuts the engine down.
 */
package app.eink;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import androidx.core.content.ContextCompat;

import handlers.ActionReceiver;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class TtsPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    /**
     * Set only on API 26+. It is kept so stopPlayback can abandon the same request.
     */
    public AudioFocusRequest audioFocusRequest;
    public Context context;
    /**
     * Raised by acquireAudioFocus and by every stopPlayback. Each focus listener receives the
     * value current at its creation.
     */
    public int focusGeneration;
    public AudioFocusListener focusListener;
    public MethodChannel methodChannel;
    public EventChannel eventChannel;
    public EventChannel.EventSink eventSink;
    /**
     * The Result of an initialize call still waiting for the engine. It is cleared before it is
     * completed, so it is answered at most once.
     */
    public MethodChannel.Result pendingResult;
    public boolean ready;
    /**
     * Raised by each resetSession. The init listener and the timeout task get the value current
     * when initialize created them.
     */
    public int sessionGeneration;
    public DelayedSpeechAction timeoutTask;
    public TextToSpeech tts;
    public String currentUtteranceId;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
    /**
     * Registered in onAttachedToEngine for the noisy-audio broadcast and unregistered in
     * onDetachedFromEngine.
     */
    public final ActionReceiver noisyReceiver = new ActionReceiver(1, this);

    /**
     * Posts a progress event to the main handler, passing 0 for the extra position value that
     * range events use.
     */
    public static void dispatchProgress(TtsPlugin plugin, int generation, String utteranceId, String type) {
        plugin.mainHandler.post(new EventEmitTask(generation, plugin, utteranceId, type, 0));
    }

    /**
     * Builds a package-and-label map for each installed service that answers the TTS service
     * intent. It keeps the first map per package and sorts the rest with SortComparator(1). With
     * no engines it returns an empty list.
     */
    public final List listEngines() {
        Context context = this.context;
        if (context == null) {
            Intrinsics.throwUninitializedPropertyAccessException("context");
            throw null;
        }
        Iterable<ResolveInfo> services = context.getPackageManager().queryIntentServices(new Intent("android.intent.action.TTS_SERVICE"), 0);
        // The initial capacity is the service count, or 10 if the size cannot be read.
        ArrayList engines = new ArrayList(CollectionsKt.collectionSizeOrDefault(services, 10));
        for (ResolveInfo service : services) {
            String packageName = service.serviceInfo.packageName;
            Pair pair = new Pair("package", packageName);
            Context packageContext = this.context;
            if (packageContext == null) {
                Intrinsics.throwUninitializedPropertyAccessException("context");
                throw null;
            }
            engines.add(MapsKt.mapOf(pair, new Pair("label", service.loadLabel(packageContext.getPackageManager()).toString())));
        }
        HashSet packages = new HashSet();
        ArrayList unique = new ArrayList();
        Iterator it = engines.iterator();
        while (it.hasNext()) {
            Map engine = (Map) it.next();
            // HashSet.add returns false for a package already seen, so later duplicates are
            // dropped.
            if (packages.add((String) engine.get("package"))) {
                unique.add(engine);
            }
        }
        SortComparator comparator = new SortComparator(1);
        // Zero or one engine needs no sorting and is copied as is.
        if (unique.size() <= 1) {
            return CollectionsKt.toList(unique);
        }
        Object[] array = unique.toArray(new Object[0]);
        if (array.length > 1) {
            Arrays.sort(array, comparator);
        }
        return Arrays.asList(array);
    }

    /**
     * Takes the pending result out before resetSession runs. Otherwise resetSession would answer
     * it with "cancelled" instead of the given code and message.
     */
    public final void failPending(String code, String message) {
        MethodChannel.Result result = this.pendingResult;
        this.pendingResult = null;
        resetSession();
        if (result != null) {
            result.error(code, message, null);
        }
    }

    public final AudioManager audioManager() {
        Context context = this.context;
        if (context == null) {
            Intrinsics.throwUninitializedPropertyAccessException("context");
            throw null;
        }
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public final void initialize(MethodCall call, MethodChannel.Result result) {
        // Cancels any earlier initialize still pending, which gets "cancelled", and shuts down the
        // previous engine before a new one starts.
        resetSession();
        String engine = (String) call.argument("engine");
        if (engine != null) {
            // A blank engine name becomes null, which asks TextToSpeech for the default engine.
            if (StringsKt.isBlank(engine)) {
                engine = null;
            }
        }
        List engines = listEngines();
        if (engines.isEmpty()) {
            result.error("no_engine", "未找到朗读引擎，请安装或重新选择系统 TTS 引擎", null);
            return;
        }
        // A named engine must appear among the installed packages. Otherwise the call fails
        // without building an engine.
        if (engine != null) {
            boolean installed = false;
            if (!engines.isEmpty()) {
                Iterator it = engines.iterator();
                while (it.hasNext()) {
                    if (Intrinsics.areEqual(((Map) it.next()).get("package"), engine)) {
                        installed = true;
                    }
                }
            }
            if (!installed) {
                result.error("no_engine", "未找到朗读引擎，请安装或重新选择系统 TTS 引擎", null);
                return;
            }
        }
        Number requestedRate = (Number) call.argument("rate");
        float rate = requestedRate != null ? requestedRate.floatValue() : 1.0f;
        // The rate is clamped to 0.5 through 2.0. For example, 3.0 becomes 2.0, 0.2 becomes 0.5,
        // and a missing rate stays 1.0.
        if (rate < 0.5f) {
            rate = 0.5f;
        } else if (rate > 2.0f) {
            rate = 2.0f;
        }
        this.pendingResult = result;
        // Read after resetSession has raised the counter, so the timeout and the init listener
        // both carry this session's value.
        int generation = this.sessionGeneration;
        DelayedSpeechAction timeoutTask = new DelayedSpeechAction(generation, this, 0);
        // The timeout runs 15 seconds later unless resetSession removes it first.
        this.mainHandler.postDelayed(timeoutTask, 15000L);
        this.timeoutTask = timeoutTask;
        try {
            Context context = this.context;
            if (context == null) {
                Intrinsics.throwUninitializedPropertyAccessException("context");
                throw null;
            }
            this.tts = new TextToSpeech(context, new SpeechInitListener(this, generation, rate), engine);
        } catch (Exception unused) {
            // failPending runs resetSession, which also removes the timeout just posted.
            failPending("init_failed", "朗读引擎启动失败，请检查引擎配置");
        }
    }

    public final void sendInterrupted() {
        // Read before stopPlayback clears it, so the event reports the utterance that was cut off.
        // It may be null if nothing was speaking.
        String utteranceId = this.currentUtteranceId;
        stopPlayback();
        EventChannel.EventSink eventSink = this.eventSink;
        if (eventSink != null) {
            eventSink.success(MapsKt.mapOf(new Pair("type", "interrupted"), new Pair("id", utteranceId)));
        }
    }

    public final boolean acquireAudioFocus() {
        // A held listener means focus was granted and not yet abandoned, so no new request is
        // made.
        if (this.focusListener != null) {
            return true;
        }
        int generation = this.focusGeneration + 1;
        this.focusGeneration = generation;
        AudioFocusListener audioFocusListener = new AudioFocusListener(this, generation);
        int focusResult;
        // API 26+ builds an AudioFocusRequest whose listener runs on the main handler. Older
        // versions request focus on the music stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioFocusRequest request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(this.audioAttributes).setOnAudioFocusChangeListener(audioFocusListener, this.mainHandler).build();
            this.audioFocusRequest = request;
            focusResult = audioManager().requestAudioFocus(request);
        } else {
            focusResult = audioManager().requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        // On refusal, stopPlayback runs and bumps focusGeneration
        // again, so the listener just built is already outdated.
        if (focusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            // Kept only on a grant, so later calls reuse it and stopPlayback can abandon it on
            // older versions.
            this.focusListener = audioFocusListener;
        } else {
            stopPlayback();
        }
        return focusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public final void resetSession() {
        // Raised first, so any callback already queued for the old session is outdated before the
        // teardown below.
        this.sessionGeneration++;
        DelayedSpeechAction timeoutTask = this.timeoutTask;
        if (timeoutTask != null) {
            this.mainHandler.removeCallbacks(timeoutTask);
        }
        this.timeoutTask = null;
        MethodChannel.Result result = this.pendingResult;
        this.pendingResult = null;
        if (result != null) {
            result.error("cancelled", "已取消启动朗读", null);
        }
        // Also releases audio focus and clears the current utterance.
        stopPlayback();
        this.ready = false;
        // Shutdown errors are ignored, and the engine reference is dropped either way.
        try {
            TextToSpeech textToSpeech = this.tts;
            if (textToSpeech != null) {
                textToSpeech.shutdown();
            }
        } catch (Exception unused) {
        }
        this.tts = null;
    }

    public final void stopPlayback() {
        // Makes any focus listener created before this call outdated.
        this.focusGeneration++;
        this.currentUtteranceId = null;
        try {
            TextToSpeech textToSpeech = this.tts;
            if (textToSpeech != null) {
                textToSpeech.stop();
            }
        } catch (Exception unused) {
        }
        // Abandons focus through whichever API requested it. Errors are ignored, and both focus
        // fields are cleared regardless.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioFocusRequest audioFocusRequest = this.audioFocusRequest;
                if (audioFocusRequest != null) {
                    audioManager().abandonAudioFocusRequest(audioFocusRequest);
                }
            } else {
                AudioFocusListener audioFocusListener = this.focusListener;
                if (audioFocusListener != null) {
                    audioManager().abandonAudioFocus(audioFocusListener);
                }
            }
        } catch (Exception ignored) {
        }
        this.audioFocusRequest = null;
        this.focusListener = null;
    }

    @Override // io.flutter.embedding.engine.plugins.FlutterPlugin
    public final void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // Keeps the application context, which outlives any activity and is used for the package
        // manager, audio service, receiver and settings.
        this.context = binding.getApplicationContext();
        this.methodChannel = new MethodChannel(binding.getBinaryMessenger(), "galviria/system_tts");
        this.eventChannel = new EventChannel(binding.getBinaryMessenger(), "galviria/system_tts_events");
        MethodChannel methodChannel = this.methodChannel;
        if (methodChannel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("methods");
            throw null;
        }
        methodChannel.setMethodCallHandler(this);
        EventChannel eventChannel = this.eventChannel;
        if (eventChannel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("events");
            throw null;
        }
        eventChannel.setStreamHandler(this);
        Context context = this.context;
        if (context == null) {
            Intrinsics.throwUninitializedPropertyAccessException("context");
            throw null;
        }
        IntentFilter intentFilter = new IntentFilter("android.media.AUDIO_BECOMING_NOISY");
        ActionReceiver actionReceiver = this.noisyReceiver;
        // Registered as not exported, so other apps cannot send this broadcast to it.
        ContextCompat.registerReceiver(context, actionReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override // io.flutter.plugin.common.EventChannel.StreamHandler
    public final void onCancel(Object arguments) {
        this.eventSink = null;
    }

    @Override // io.flutter.embedding.engine.plugins.FlutterPlugin
    public final void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // Tears down the session first, so a pending initialize is answered before the channels
        // lose their handler.
        resetSession();
        Context context = this.context;
        if (context == null) {
            Intrinsics.throwUninitializedPropertyAccessException("context");
            throw null;
        }
        // unregisterReceiver throws if the receiver is not registered, so this relies on
        // onAttachedToEngine having run.
        context.unregisterReceiver(this.noisyReceiver);
        this.eventSink = null;
        MethodChannel methodChannel = this.methodChannel;
        if (methodChannel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("methods");
            throw null;
        }
        methodChannel.setMethodCallHandler(null);
        EventChannel eventChannel = this.eventChannel;
        if (eventChannel != null) {
            eventChannel.setStreamHandler(null);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("events");
            throw null;
        }
    }

    @Override // io.flutter.plugin.common.EventChannel.StreamHandler
    public final void onListen(Object arguments, EventChannel.EventSink eventSink) {
        this.eventSink = eventSink;
    }

    @Override // io.flutter.plugin.common.MethodChannel.MethodCallHandler
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        try {
            String method = call.method;
            if (method != null) {
                switch (method) {
                    case "engines":
                        List engines = listEngines();
                        Pair pair = new Pair("engines", engines);
                        Context context = this.context;
                        if (context == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("context");
                            throw null;
                        }
                        // defaultEngine comes from the secure setting for the default synthesizer.
                        // It may be null if that setting is unset.
                        result.success(MapsKt.mapOf(pair, new Pair("defaultEngine", Settings.Secure.getString(context.getContentResolver(), "tts_default_synth"))));
                        return;
                    case "speak":
                        // A missing text or id becomes empty, and the validity check below then
                        // rejects it.
                        String text = (String) call.argument("text");
                        if (text == null) {
                            text = "";
                        }
                        String id = (String) call.argument("id");
                        if (id == null) {
                            id = "";
                        }
                        // Until ready is true, the call fails with not_ready before any input
                        // check.
                        if (!this.ready) {
                            result.error("not_ready", "朗读引擎尚未就绪", null);
                            return;
                        }
                        // Rejects blank text, text longer than the engine's maximum input length,
                        // and an empty id.
                        if (StringsKt.isBlank(text) || text.length() > TextToSpeech.getMaxSpeechInputLength() || id.length() == 0) {
                            result.error("invalid_text", "朗读片段为空或过长", null);
                            return;
                        }
                        // Focus is taken before speaking. On refusal, acquireAudioFocus has
                        // already run stopPlayback.
                        if (!acquireAudioFocus()) {
                            result.error("audio_focus", "其他应用正在使用音频，请稍后继续", null);
                            return;
                        }
                        // Set before speak, so an interruption can report this id.
                        this.currentUtteranceId = id;
                        TextToSpeech textToSpeech = this.tts;
                        // The flush mode drops anything queued.
                        if (textToSpeech != null && textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, id) == TextToSpeech.SUCCESS) {
                            result.success(null);
                            return;
                        } else {
                            // Releases the focus just acquired and clears the utterance id when
                            // the engine is missing or speak does not succeed.
                            stopPlayback();
                            result.error("speak_failed", "引擎无法朗读，请检查引擎设置或网络", null);
                            return;
                        }
                    case "initialize":
                        initialize(call, result);
                        return;
                    case "shutdown":
                        // Ends the whole session: any pending initialize is answered "cancelled"
                        // and the engine is shut down.
                        resetSession();
                        result.success(null);
                        return;
                    case "stop":
                        stopPlayback();
                        result.success(null);
                        return;
                    case "settings":
                        try {
                            Context settingsContext = this.context;
                            if (settingsContext == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("context");
                                throw null;
                            }
                            // If no activity handles the TTS settings action, the general settings
                            // screen opens instead. An exception from that fallback reaches the
                            // outer catch.
                            settingsContext.startActivity(new Intent("com.android.settings.TTS_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        } catch (ActivityNotFoundException unused) {
                            Context fallbackContext = this.context;
                            if (fallbackContext == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("context");
                                throw null;
                            }
                            fallbackContext.startActivity(new Intent("android.settings.SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                        result.success(null);
                        return;
                }
            }
            // Unknown methods and a null method name both end here.
            result.notImplemented();
        } catch (Exception ignored) {
            // Cleanup depends on the call: a failed initialize resets the session, and a failed
            // speak stops playback to release focus.
            if (Intrinsics.areEqual(call.method, "initialize")) {
                resetSession();
            }
            if (Intrinsics.areEqual(call.method, "speak")) {
                stopPlayback();
            }
            // Every exception gets the same generic error code and message, whatever the method.
            result.error("tts_failed", "系统朗读不可用，请检查引擎设置后重试", null);
        }
    }
}
