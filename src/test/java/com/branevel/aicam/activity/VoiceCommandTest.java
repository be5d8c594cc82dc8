/*
 * Builds the camera screen with MainActivityTest's helpers and registers a recognition service in
 * the package manager, so a SpeechRecognizer can be created. Speech is simulated by pressing the
 * voice button, delivering results to the latest shadow recognizer, and releasing. Each test then
 * reads MainActivity's private fields through get, the bubble and mode-title text, and the last
 * sentence TextToSpeech spoke. Tests that need the server parser sign in first, and tearDown stops
 * the Backend after every test.
 */
package com.branevel.aicam.activity;

import static com.branevel.aicam.activity.MainActivityTest.get;
import static com.branevel.aicam.activity.MainActivityTest.settle;
import static com.branevel.aicam.activity.MainActivityTest.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.view.MotionEvent;
import android.widget.TextView;

import com.branevel.aicam.Views;
import com.branevel.aicam.stubs.Backend;
import com.branevel.aicam.voice.VoiceController;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Voice commands on the camera screen: spoken through the press-and-hold button into the system
 * recognizer (Robolectric's SpeechRecognizer shadow), routed by the local rules or the stand-in's
 * parser, answered in the bubble and through TextToSpeech (its shadow, with Chinese available).
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceCommandTest {

    /**
     * The screen under test; screen sets it, and every helper that reads the UI needs it set
     * first.
     */
    private MainActivity a;

    @Before
    public void setUp() throws Exception {
        MainActivityTest.init();
        // Registers a service that handles RecognitionService.SERVICE_INTERFACE, so a recognition
        // service appears to be installed; the component names are arbitrary.
        ComponentName asr = new ComponentName("com.example.asr", "com.example.asr.Asr");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addServiceIfNotPresent(asr);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addIntentFilterForService(asr, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    }

    @After
    public void tearDown() {
        Backend.stop();
    }

    private void screen(boolean cameraOpen) throws Exception {
        // open gives the screen with the camera opened and start gives it without; speaking is
        // applied in both cases before any command is said.
        a = cameraOpen ? MainActivityTest.open() : MainActivityTest.start();
        MainActivityTest.speaking();
    }

    /** Holds the voice button, lets the recognizer hear text, releases the button. */
    private void say(String text) throws Exception {
        // Results are delivered between press and release, to whichever recognizer is the latest
        // after the press.
        press(MotionEvent.ACTION_DOWN);
        Bundle r = new Bundle();
        // A single candidate in RESULTS_RECOGNITION, so this exact text is what gets routed.
        r.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
        recognizer().triggerOnResults(r);
        press(MotionEvent.ACTION_UP);
        // settle lets any server parse and the UI work that follows finish before the test reads
        // the screen.
        settle();
    }

    private void press(int action) throws Exception {
        // Touch at (5,5) with zero event times; the button treats DOWN as a press and UP as a
        // release.
        MainActivityTest.button(a.getWindow().getDecorView(), "语音").dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, 5, 0));
    }

    private ShadowSpeechRecognizer recognizer() {
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    private String bubble() throws Exception {
        return ((TextView) get(a, "bubbleText")).getText().toString();
    }

    private String spoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
    }

    private String title() throws Exception {
        return ((TextView) get(a, "modeTitleView")).getText().toString();
    }

    /** Issue 7: the mode rules come before "录像" and "拍照". */
    @Test
    public void localRulesSwitchToVideoAndBackWithoutRecordingOrShooting() throws Exception {
        // The sentence for switching to video contains the word for recording, yet it only changes
        // the mode title: recordStarting and recording both stay false, and switching back to
        // photo restores the shutter prompt.
        screen(true);
        say("切换到录像");
        assertEquals("录像", title());
        assertFalse((Boolean) get(a, "recordStarting") || (Boolean) get(a, "recording"));
        assertEquals("好的，已切换到录像模式", bubble());
        assertEquals("好的，已切换到录像模式", spoken());
        say("切换到拍照");
        assertEquals("拍照", title());
        assertEquals("好的，已切换到拍照模式", spoken());
        assertEquals("按快门拍照", status(a));
    }

    /** Issue 18: a background named with a beauty word is a background, not a beauty style. */
    @Test
    public void backgroundNamedWithABeautyWordPicksABackground() throws Exception {
        screen(false);
        // The spoken background name, 胶片, is also a beauty word, yet the result is the background
        // mode with the studio background chosen.
        say("背景换成胶片");
        assertEquals("换背景", title());
        assertEquals("好的，已选择影棚背景", bubble());
    }

    /** Issue 18: the recording auto-stop (3.3 s) and the stop timeout (2.2 s) of an ended session spare the next. */
    @Test
    public void timersOfAnEndedSessionLeaveTheNextOneListening() throws Exception {
        screen(false);
        VoiceController v = (VoiceController) get(a, "voice");
        // The idle lengths place each ended session's timer inside a later hold: the auto-stop 3.3
        // s after the first press falls in the 2500 ms wait (1.0 to 3.5 s), and a stop timeout 2.2
        // s after the release near 3.5 s falls in the last 1500 ms wait (4.5 to 6.0 s).
        press(MotionEvent.ACTION_DOWN);
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        press(MotionEvent.ACTION_UP);
        MainActivityTest.idle(1000);
        press(MotionEvent.ACTION_DOWN);
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        MainActivityTest.idle(2500);
        assertTrue(v.isListening());
        press(MotionEvent.ACTION_UP);
        press(MotionEvent.ACTION_DOWN);
        press(MotionEvent.ACTION_UP);
        // An empty results bundle ends the third session with no text at all.
        recognizer().triggerOnResults(new Bundle());
        MainActivityTest.idle(1000);
        press(MotionEvent.ACTION_DOWN);
        MainActivityTest.idle(1500);
        assertTrue(v.isListening());
    }

    @Test
    public void serverParserPicksAPresetAndItsReplyIsShownAndSpoken() throws Exception {
        MainActivityTest.signIn();
        screen(false);
        // The server parser matches the spoken preset name, so the key hanfu and the name as
        // prompt are stored, and the reply is both shown and spoken.
        say("来一套国风汉服");
        assertEquals("换装", title());
        assertEquals("hanfu", get(a, "selectedPresetKey"));
        assertEquals("好的，换成国风汉服", bubble());
        assertEquals("好的，换成国风汉服", spoken());
        assertEquals("国风汉服", get(a, "selectedPrompt"));
        // A preset picked by hand afterwards reaches the editor without the spoken prompt.
        Views.click(MainActivityTest.view(a, "styleBar"), "商务西装");
        // onPhoto is given a test JPEG as the capture; the editor intent must carry the
        // hand-picked key suit and an empty prompt.
        a.onPhoto(MainActivityTest.jpeg(), 0);
        settle();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals("suit", i.getStringExtra(EditorActivity.EXTRA_PRESET_KEY));
        assertEquals("", i.getStringExtra(EditorActivity.EXTRA_PROMPT));
    }

    /** Issue 7: after a beauty command, the server's "shutter" shoots in beauty mode. */
    @Test
    public void serverShutterAfterABeautyCommandKeepsBeautyMode() throws Exception {
        MainActivityTest.signIn();
        screen(true);
        // The beauty mode set by voice outlasts the server's shutter intent for 茄子: the title
        // stays on beauty while the status shows a shot in progress.
        say("美颜");
        assertEquals("美颜", title());
        say("茄子");
        assertEquals("美颜", title());
        assertEquals("拍摄中…", status(a));
        assertEquals("好的，拍照", spoken());
    }
}
