/*
 * Runs one voice-input session at a time and speaks text aloud, reporting everything to a Listener
 * on the main thread. startListening first tries the platform SpeechRecognizer. If that is
 * unavailable, throws or reports an error, startFallbackRecording records a mono AAC clip to the
 * cache directory, and stopFallbackRecording later reads it on an IO thread and sends it to
 * AiService.stt. The flags listening, cancelled and fallbackMode are shared by every path:
 * listening blocks a second start, cancelled suppresses results, and fallbackMode chooses how stop
 * and error are handled. finishListening and finishListeningQuietly are the two reset points that
 * emit onFinished, and release makes later speak and startListening calls return at once.
 */
package com.branevel.aicam.voice;

import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;

import com.branevel.aicam.App;
import com.branevel.aicam.ai.AiResult;
import com.branevel.aicam.ai.AiService;
import com.branevel.aicam.core.Util;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * 语音控制器：统一封装语音识别（STT）与语音播报（TTS）两部分能力。
 *
 * <p>识别采用双通道：</p>
 * <ul>
 *   <li><b>系统识别器</b>：{@link SpeechRecognizer}。</li>
 *   <li><b>录音兜底</b>：当系统识别不可用或出错时，自动降级为
 *       {@link MediaRecorder} 录 m4a，再交给 {@link AiService#stt} 识别，
 *       回调里把识别文本带出来。</li>
 * </ul>
 *
 * <p>所有回调统一投回主线程，调用方可以直接刷 UI。</p>
 */
public class VoiceController {

    private static final String TAG = "WN-Voice";

    /** 语音回调。 */
    public interface Listener {
        /** 开始监听（若 {@code fallbackRecording=true} 表示已降级为录音，需显示“录音中”）。 */
        void onListeningStarted(boolean fallbackRecording);
        /** 识别出的文本。{@code fromServer=true} 表示来自后端 STT（非系统识别）。 */
        void onText(String text, boolean fromServer);
        /** 监听/识别出错的简短描述（用于 Toast）。 */
        void onError(String message);
        /** 结束监听，用于复位 UI。 */
        void onFinished();
        /** 系统识别音量（0~1），用于展示随声音波动的波形。 */
        void onVolume(float level);
    }

    private final Context context;
    private final Listener listener;
    /**
     * Used for the delayed auto-stop and timeout posts; listener callbacks themselves go through
     * App.ui.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * ttsInit becomes true only when onInit succeeds and setLanguage returns neither
     * LANG_MISSING_DATA nor LANG_NOT_SUPPORTED; speak and ttsAvailable consult only ttsInit, while
     * ttsFailed records each failure branch.
     */
    private TextToSpeech tts;
    private boolean ttsInit;
    private boolean ttsFailed;

    /**
     * Created on the first system-recognition start and reused by later sessions until release
     * destroys it.
     */
    private SpeechRecognizer recognizer;
    /**
     * Non-null only while a fallback recording runs; stopFallbackRecording clears it first, so a
     * repeated stop returns immediately.
     */
    private MediaRecorder recorder;
    private File recordFile;

    /**
     * listening marks an active session, cancelled means the current session's results must be
     * dropped, and fallbackMode means the session uses MediaRecorder instead of the system
     * recognizer.
     */
    private boolean listening;
    private boolean cancelled;
    private boolean fallbackMode;

    /** 录音兜底固定录制时长（毫秒）。 */
    private static final int FALLBACK_RECORD_MS = 3000;

    /**
     * @param context  任意 Context，内部取 applicationContext
     * @param listener 回调（可为 null）
     */
    public VoiceController(Context context, Listener listener) {
        // Storing the application context rather than the caller's keeps an Activity from being
        // held through the recognizer, TTS and recorder.
        this.context = context.getApplicationContext();
        this.listener = listener;
        initTts();
    }

    /** 异步初始化 TTS，失败时仅记录日志，不影响其它流程。 */
    private void initTts() {
        try {
            // Initialisation finishes asynchronously, so speak calls made before onInit fires are
            // skipped because ttsInit is still false.
            tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    // The null check covers a callback that arrives after release has cleared tts.
                    if (status == TextToSpeech.SUCCESS && tts != null) {
                        try {
                            int r = tts.setLanguage(Locale.CHINA);
                            ttsInit = r != TextToSpeech.LANG_MISSING_DATA
                                    && r != TextToSpeech.LANG_NOT_SUPPORTED;
                            if (ttsInit) {
                                // 略放慢语速、略提高音调
                                tts.setSpeechRate(0.98f);
                                tts.setPitch(1.02f);
                            } else {
                                ttsFailed = true;
                            }
                        } catch (Throwable t) {
                            ttsFailed = true;
                        }
                    } else {
                        ttsFailed = true;
                    }
                }
            });
        } catch (Throwable t) {
            ttsFailed = true;
            Log.w(TAG, "initTts failed: " + t);
        }
    }

    // ------------------------------------------------------------------
    // 语音播报
    // ------------------------------------------------------------------

    /**
     * 播报一段文本。再次调用会打断上一段。TTS 未初始化或无中文语音包时静默跳过。
     *
     * @param text 要播报的文字
     */
    public void speak(String text) {
        if (TextUtils.isEmpty(text) || released) {
            return;
        }
        try {
            if (tts == null || !ttsInit) {
                return;
            }
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
        } catch (Throwable t) {
            Log.w(TAG, "speak failed: " + t);
        }
    }

    /** 停止当前播报。 */
    public void stopSpeaking() {
        try {
            if (tts != null) {
                tts.stop();
            }
        } catch (Throwable ignore) {
        }
    }

    /** 是否可正常播报（有中文语音包 + 成功初始化）。 */
    public boolean ttsAvailable() {
        return ttsInit;
    }

    // ------------------------------------------------------------------
    // 语音识别
    // ------------------------------------------------------------------

    /** 系统是否有可用的语音识别器。 */
    public boolean isSpeechAvailable() {
        try {
            return SpeechRecognizer.isRecognitionAvailable(context);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * 开始一次语音输入。优先系统识别；不可用则降级为录音上传识别。
     * 连续调用会被忽略（避免重复拉起）。
     */
    public void startListening() {
        if (released) {
            return;
        }
        // A second call while a session is active returns here, so only one recognizer or recorder
        // is started per session.
        if (listening) {
            return;
        }
        listening = true;
        cancelled = false;
        fallbackMode = false;
        // A timeout or auto-stop still pending from an earlier session must not end this one.
        mainHandler.removeCallbacksAndMessages(null);
        // 开始听写前先停掉可能正在进行的语音播报
        stopSpeaking();

        // Without a recognition service the session goes straight to recording; listening stays
        // true, so the recording path owns the session.
        if (!isSpeechAvailable()) {
            startFallbackRecording();
            return;
        }
        try {
            if (recognizer == null) {
                recognizer = SpeechRecognizer.createSpeechRecognizer(context);
                recognizer.setRecognitionListener(recognitionListener);
            }
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN");
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "zh-CN");
            intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.getPackageName());
            // Partial results are off and only one hypothesis is requested, so onResults carries
            // the single string that firstResult reads.
            intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
            // 说完后判定静音的等待时长
            intent.putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 1500L);
            recognizer.startListening(intent);
        } catch (Throwable t) {
            Log.w(TAG, "startListening failed: " + t);
            // Any exception while creating or starting the recognizer moves the same session to
            // the recording path.
            startFallbackRecording();
        }
    }

    /**
     * 手动结束监听：录音兜底模式下提前停录并上传识别；
     * 系统识别模式下停止识别器，超时仍无回调则强制复位。
     */
    public void stopListening() {
        if (!listening) {
            return;
        }
        // In fallback mode, stopping uploads what has been recorded so far rather than discarding
        // it.
        if (fallbackMode) {
            stopFallbackRecording(false);
            return;
        }
        try {
            if (recognizer != null) {
                recognizer.stopListening();
            }
        } catch (Throwable ignore) {
        }
        // 识别器回调会在稍后给出结果/错误；若长时间没有回调，强制复位 UI
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (listening) {
                    finishListening();
                }
            }
        }, 2200);
    }

    /** 取消本次监听，不触发识别结果。 */
    public void cancelListening() {
        // Set before anything is stopped, so onError, a pending postText and stopFallbackRecording
        // all see the cancellation and stay silent.
        cancelled = true;
        if (fallbackMode) {
            stopFallbackRecording(true);
        }
        try {
            if (recognizer != null) {
                recognizer.cancel();
            }
        } catch (Throwable ignore) {
        }
        // If the fallback branch already called finishListening, listening is false here, so this
        // call emits nothing and onFinished fires only once.
        finishListening();
    }

    public boolean isListening() {
        return listening;
    }

    /**
     * Clears the flags, discards any recording and emits onFinished only when a session was
     * actually active, so repeated calls produce at most one onFinished.
     */
    private void finishListening() {
        boolean was = listening;
        listening = false;
        fallbackMode = false;
        // When recorder is already null this returns at once, so the mutual calls between this
        // method and stopFallbackRecording end.
        stopFallbackRecording(true);
        if (was && listener != null) {
            App.ui(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onFinished();
                    }
                }
            });
        }
    }

    // ------------------------------------------------------------------
    // 系统识别回调
    // ------------------------------------------------------------------

    private final RecognitionListener recognitionListener = new RecognitionListener() {
        @Override
        public void onReadyForSpeech(Bundle params) {
            postStarted(false);
        }

        @Override
        public void onBeginningOfSpeech() {
        }

        @Override
        public void onRmsChanged(final float rmsdB) {
            // rmsdB 按 -2~10 的范围归一化到 0~1 给波形用
            final float level = Util.clamp((rmsdB + 2f) / 12f, 0f, 1f);
            if (listener != null) {
                App.ui(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onVolume(level);
                        }
                    }
                });
            }
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onEndOfSpeech() {
        }

        @Override
        public void onError(int error) {
            // Errors after cancelListening, including any the cancel itself triggers, only reset
            // state.
            if (cancelled) {
                finishListening();
                return;
            }
            // 系统识别出错时降级为录音上传识别；已在兜底中则直接结束
            Log.w(TAG, "speech error: " + error);
            // The first error in a system session switches the same session to recording; an error
            // after fallbackMode is set ends the session instead.
            if (listening && !fallbackMode) {
                startFallbackRecording();
            } else {
                finishListening();
            }
        }

        @Override
        public void onResults(Bundle results) {
            // State is reset before the text is posted, so the UI is already idle when onText
            // arrives.
            String text = firstResult(results);
            finishListening();
            if (cancelled || TextUtils.isEmpty(text)) {
                if (!cancelled) {
                    postError("没有听清，请再说一次");
                }
                return;
            }
            postText(text, false);
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
        }
    };

    /**
     * Returns the top hypothesis, or an empty string when the bundle lacks the key, holds an empty
     * list or reading it throws; the caller treats empty as not heard.
     */
    private String firstResult(Bundle results) {
        try {
            ArrayList<String> list = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (list != null && !list.isEmpty()) {
                return list.get(0);
            }
        } catch (Throwable ignore) {
        }
        return "";
    }

    // ------------------------------------------------------------------
    // 录音兜底（MediaRecorder + 后端 STT）
    // ------------------------------------------------------------------

    private void startFallbackRecording() {
        // Starts the fallback only once per session, so a later recognizer error while recording
        // does not open a second recorder.
        if (fallbackMode) {
            return;
        }
        fallbackMode = true;
        try {
            // The recognizer is cancelled first so it stops capturing before MediaRecorder starts
            // on the microphone.
            if (recognizer != null) {
                try {
                    recognizer.cancel();
                } catch (Throwable ignore) {
                }
            }
            recordFile = new File(App.ctx().getCacheDir(), "stt_" + System.currentTimeMillis() + ".m4a");
            MediaRecorder r = new MediaRecorder();
            r.setAudioSource(MediaRecorder.AudioSource.MIC);
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // 16000 Hz mono, matching the 16000 sample rate later passed to AiService.stt.
            r.setAudioSamplingRate(16000);
            r.setAudioChannels(1);
            r.setAudioEncodingBitRate(32000);
            r.setOutputFile(recordFile.getAbsolutePath());
            r.prepare();
            r.start();
            // recorder is assigned only after start succeeds, so a failed prepare or start leaves
            // it null and there is nothing for stopFallbackRecording to stop.
            recorder = r;
            postStarted(true);

            // 固定时长后自动停录
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (fallbackMode && listening) {
                        stopFallbackRecording(false);
                    }
                }
            }, FALLBACK_RECORD_MS + 300);
        } catch (Throwable t) {
            Log.e(TAG, "fallback record failed", t);
            fallbackMode = false;
            finishListening();
            postError("录音失败，请检查麦克风权限");
        }
    }

    /**
     * 停止录音并上传服务端识别。
     *
     * @param discard 是否丢弃（不上传），true 用于取消场景
     */
    private void stopFallbackRecording(boolean discard) {
        if (recorder == null) {
            return;
        }
        MediaRecorder r = recorder;
        recorder = null;
        boolean ok = true;
        try {
            // stop can throw, for example when too little audio was captured; that marks the clip
            // unusable, but release still runs.
            r.stop();
        } catch (Throwable t) {
            ok = false;
            Log.w(TAG, "record stop failed: " + t);
        }
        try {
            r.release();
        } catch (Throwable ignore) {
        }
        final File f = recordFile;
        recordFile = null;
        // A clip is uploaded only if stop succeeded, it was not discarded and the file exceeds 512
        // bytes; for example, a 300-byte file is deleted and, when the stop was neither a discard
        // nor cancelled, reported as not heard.
        boolean valid = ok && !discard && f != null && f.exists() && f.length() > 512;
        if (!valid) {
            if (f != null) {
                f.delete();
            }
            if (!discard && !cancelled) {
                finishListening();
                postError("没有听清，请再说一次");
                return;
            }
            finishListening();
            return;
        }
        // A cancelled session ends here without uploading.
        if (cancelled) {
            finishListening();
            return;
        }

        // 上传服务端识别
        App.io(new Runnable() {
            @Override
            public void run() {
                byte[] data = readFile(f);
                f.delete();
                if (data == null || data.length == 0) {
                    postError("录音读取失败");
                    return;
                }
                // res.data is cast to String only after the non-empty check; a backend that is not
                // configured gets its own message, and other failures use errorText.
                AiResult res = AiService.stt(data, "m4a", 16000);
                if (res.ok && !TextUtils.isEmpty((CharSequence) res.data)) {
                    postText((String) res.data, true);
                } else if (res.isAiNotConfigured()) {
                    postError("语音识别服务未配置，无法识别（演示模式）");
                } else {
                    postError(res.errorText());
                }
            }
        });
        // The session resets right away, before the upload finishes, so onFinished reaches the UI
        // before onText or onError; the quiet variant does not call back into
        // stopFallbackRecording.
        finishListeningQuietly();
    }

    /** 复位监听状态并回调 onFinished，但不再停止录音。 */
    private void finishListeningQuietly() {
        listening = false;
        fallbackMode = false;
        if (listener != null) {
            App.ui(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onFinished();
                    }
                }
            });
        }
    }

    private byte[] readFile(File file) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            // Reads at most 2 MiB (2,097,152 bytes) in one read call; a 40,000-byte clip allocates
            // 40,000 bytes, and the result is trimmed to the count actually read.
            int max = (int) Math.min(file.length(), 2 * 1024 * 1024);
            byte[] buf = new byte[max];
            int n = fis.read(buf);
            // Zero bytes or end of stream yields null, which the caller reports as a read failure.
            if (n <= 0) {
                return null;
            }
            byte[] out = new byte[n];
            System.arraycopy(buf, 0, out, 0, n);
            return out;
        } catch (Throwable t) {
            return null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Throwable ignore) {
                }
            }
        }
    }

    // ------------------------------------------------------------------
    // 回调统一投递到主线程
    // ------------------------------------------------------------------

    private void postStarted(final boolean fallback) {
        // After cancellation the started callback is skipped, so the UI does not switch back to
        // listening.
        if (cancelled) {
            return;
        }
        App.ui(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onListeningStarted(fallback);
                }
            }
        });
    }

    private void postText(final String text, final boolean fromStt) {
        App.ui(new Runnable() {
            @Override
            public void run() {
                // cancelled is read when the runnable runs, so a cancel issued between posting and
                // delivery still suppresses the text.
                if (!cancelled && listener != null) {
                    listener.onText(text, fromStt);
                }
            }
        });
    }

    private void postError(final String message) {
        App.ui(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(message);
                }
            }
        });
    }

    /**
     * Set only by release; speak and startListening check it and return.
     */
    private boolean released;

    /** 释放全部底层资源（Activity/Fragment 销毁时调用）。 */
    public void release() {
        released = true;
        // cancelled is set before the stop calls so that callbacks already posted or still
        // arriving drop their results.
        cancelled = true;
        listening = false;
        fallbackMode = false;
        // listening is already false, so the discard path inside emits no onFinished.
        stopFallbackRecording(true);
        try {
            if (recognizer != null) {
                recognizer.destroy();
                recognizer = null;
            }
        } catch (Throwable ignore) {
        }
        try {
            if (tts != null) {
                tts.stop();
                tts.shutdown();
                tts = null;
            }
        } catch (Throwable ignore) {
        }
    }
}
