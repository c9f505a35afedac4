/*
 * Speaks dialog text through Android's TextToSpeech. ini builds the engine, and its init callback
 * sets ready only when the default-locale language is usable. StartSpeak checks that flag before
 * each utterance.
 */
package za.co.melsania.genesissystems.control;

import android.app.Activity;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

/**
 * Text-to-speech for the dialogs: the engine starts on construction (or again through ini) and
 * speaks only once it reported ready.
 */
public class SpeechUtil {
    private TextToSpeech tts;
    private boolean ready = false;

    public SpeechUtil(Activity activity) {
        ini(activity);
    }

    public void ini(Activity activity) {
        try {
            // The old engine is shut down and ready cleared first, so a second ini never speaks
            // through an engine that is not yet initialised.
            if (tts != null) tts.shutdown();
            ready = false;
            tts = new TextToSpeech(activity.getApplicationContext(), status -> {
                if (status == TextToSpeech.SUCCESS) {
                    // The callback runs after the constructor returns, so the tts field it reads
                    // is already assigned.
                    int res = tts.setLanguage(Locale.getDefault());
                    ready = res != TextToSpeech.LANG_MISSING_DATA && res != TextToSpeech.LANG_NOT_SUPPORTED;
                }
            });
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    public boolean IsReady() {
        return tts != null && ready;
    }

    public void StartSpeak(String text) {
        if (IsReady() && text != null && !text.isEmpty()) {
            // QUEUE_FLUSH cuts off anything still being spoken, and the time-based utterance id
            // differs per call.
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "GENESIS-" + System.currentTimeMillis());
        }
    }
}
