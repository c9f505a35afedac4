/*
 * Shows the app's modal dialogs for one Activity: a loading overlay with a status line, and info,
 * diary, success, warning, error, new-version and image dialogs. It does not create a new dialog
 * on every call. It keeps a few GenesisDialog fields and reuses them, and each call resets the
 * content view, texts and listeners of its field before showing it. Message dialogs only hide the
 * loading overlay, so a later publishStatus or StatusView call can bring the same overlay back.
 * Numbered entries in GENESIS.SYSTEM_SETTINGS steer behaviour: 907 picks the GIF over the progress
 * bar, 916 turns the notification sound on, and 71 gives the auto-dismiss countdown in seconds.
 * Callers learn the outcome through DialogListenerCallback: onClose when a dialog is dismissed and
 * onError when a failure occurs.
 */
package za.co.melsania.genesissystems.widgets;

import static za.co.melsania.genesissystems.control.Utils.Number_Map_String;
import static za.co.melsania.genesissystems.control.Utils.fromHtml;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.R;
import za.co.melsania.genesissystems.control.SpeechUtil;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.control.db.hubDB;
import za.co.melsania.genesissystems.model.AppNote;
import za.co.melsania.genesissystems.model.SYSDIARY;
import za.co.melsania.genesissystems.widgets.dialogs.GenesisDialog;

/**
 * One instance serves one Activity, and its dialogs attach to contextActivity unless a method
 * takes its own activity or context. Public methods wrap their work in try blocks, so a failure
 * reaches the caller through DialogListenerCallback.onError or a Toast, or is dropped.
 */
public class DialogUtils {

    /**
     * Built once in the constructor with sonification attributes and room for three overlapping
     * sounds. The success, warning and error dialogs load a raw resource into it on every call and
     * play that resource when the dialog shows. It stays null if the builder throws.
     */
    SoundPool soundPool;
    /**
     * Text-to-speech helper for the speak buttons. Every dialog that has a speak button checks
     * IsReady again and calls ini when the helper is not ready, so setup is retried on each call
     * rather than only in the constructor.
     */
    final SpeechUtil SPEECH;
    /**
     * Message line inside StatusDialog. It is looked up again whenever StatusDialog is rebuilt, by
     * loadStatus_Controls or by either publishStatus, and it keeps pointing at the view of the
     * last dialog that was built.
     */
    protected TextView MessageView;
    protected ProgressBar progressBar;
    /**
     * HTML footer appended to every error dialog's displayed text, never to spoken text. It is
     * fixed at construction, so TIME shows when this helper was created, not when the error
     * appeared.
     */
    String msg_extras = "";
    /**
     * GIF view in the loader layout. Only loadStatus_Controls assigns it; an overlay rebuilt by
     * publishStatus does not refresh this field.
     */
    protected GifImageView imgGif;
    /**
     * Loading overlay. Null means not yet built: StatusView(false) and CloseDialogs set it back to
     * null so the next use builds a fresh one, while the message dialogs only hide it and keep the
     * instance.
     */
    protected GenesisDialog StatusDialog = null;
    protected GenesisDialog msgDialog = null;
    protected final Activity contextActivity;
    /**
     * Shared by NewVersionDialog and ImageDialog, so whichever of them runs later replaces the
     * content of the other if it is still showing.
     */
    protected GenesisDialog dialogX;
    /**
     * Shared by every ErrorDialog overload. Because it is separate from dialog_success, an error
     * can appear while a success, warning or info dialog is still open.
     */
    protected GenesisDialog dialog_error;
    /**
     * Shared by InfoDialog, OpenDiary and every SuccessDialog and WarningDialog overload. A new
     * call overwrites the text, icon and listeners of the previous one, even if that one is still
     * on screen.
     */
    protected GenesisDialog dialog_success;

    /**
     * Prepares everything that does not depend on a particular message: the error footer, the
     * speech helper, the loading overlay and the sound pool.
     */
    public DialogUtils(Activity contextActivity) {
        // Example: for user code U1, version 3.2 and device D9 named Tab, the footer lists TIME,
        // USER U1, VERSION 3.2 and DEVICE D9(Tab), each value in bold. The small tag opened here
        // is closed after the DEVICE entry.
        msg_extras = "<br/><br/><small>TIME: <b>" + GENESIS.DTO.format(new Date()) + "</b>";
        // The USER entry is left out entirely when CURRENT_USERCODE is empty, and the footer goes
        // straight from TIME to VERSION.
        if (!GENESIS.CURRENT_USERCODE.isEmpty()) {
            msg_extras += "<br/>USER: <b>" + GENESIS.CURRENT_USERCODE + "</b>";
        }
        msg_extras += "<br/>VERSION: <b>" + GENESIS.APP_VERSION + "</b>";
        // The device name follows the id in brackets with no space between them, and only when the
        // name is non-empty; otherwise only the id appears.
        msg_extras += "<br/>DEVICE: <b>" + GENESIS.DEVICE_ID + (!GENESIS.DEVICE_NAME.isEmpty() ? ("(" + GENESIS.DEVICE_NAME + ")"):("")) + "</b></small><br/>";
        this.contextActivity = contextActivity;
        SPEECH = new SpeechUtil(contextActivity);

        // Starts speech setup as early as possible. Each dialog repeats this check later in case
        // the helper is still not ready.
        if (!SPEECH.IsReady()) {
            SPEECH.ini(contextActivity);
        }

        // Creates the loading overlay but does not show it. From a background thread the creation
        // is posted to the UI thread and finishes after the constructor returns.
        loadStatus_Controls();
        try {
            // Sonification usage and content type describe short interface feedback sounds to the
            // audio system.
            final AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            // At most three sounds from this pool play at the same time.
            soundPool = new SoundPool.Builder().setMaxStreams(3).setAudioAttributes(audioAttributes).build();
        } catch (Exception e) {
            // fillInStackTrace only refreshes the exception's trace and reports nothing, so a
            // failure here leaves soundPool null with no log entry.
            e.fillInStackTrace();
        }
    }

    /**
     * Dismisses the overlay, dialogX and msgDialog, and clears each field so its next use builds a
     * new dialog. dialog_success and dialog_error are not touched and stay on screen if open.
     */
    public void CloseDialogs() {
        // Each dialog gets its own try, so a dismiss that throws does not stop the remaining
        // dialogs from being closed and cleared.
        try {
            if (StatusDialog != null) {
                StatusDialog.dismiss();
                StatusDialog = null;
            }
        } catch (Throwable e) {
            e.fillInStackTrace();
        }
        try {
            if (dialogX != null) {
                dialogX.dismiss();
                dialogX = null;
            }
        } catch (Throwable e) {
            e.fillInStackTrace();
        }
        try {
            if (msgDialog != null) {
                msgDialog.dismiss();
                msgDialog = null;
            }
        } catch (Throwable e) {
            e.fillInStackTrace();
        }
    }

    /**
     * Builds the loading overlay once on the UI thread and wires its close button and GIF
     * animation. It does nothing when StatusDialog already exists, and it never shows the dialog;
     * StatusView and publishStatus do that.
     */
    protected void loadStatus_Controls() {
        try {
            if (contextActivity != null) {
                // runOnUiThread runs the block at once when the caller is already on the UI thread
                // and otherwise posts it. From a background thread, StatusDialog can therefore
                // still be null right after this method returns.
                contextActivity.runOnUiThread(() -> {
                    // The null check sits inside the runnable, so when two posted runs queue up,
                    // the second one sees the dialog the first one built and does not build
                    // another.
                    if (StatusDialog == null) {
                        try {
                            StatusDialog = new GenesisDialog(contextActivity, 17);
                            StatusDialog.setContentView(R.layout.dialog_loader);

                            MessageView = StatusDialog.findViewById(R.id.StatusMessage);
                            imgGif = StatusDialog.findViewById(R.id.imgGif);
                            progressBar = StatusDialog.findViewById(R.id.progressBar);

                            // The GIF is decoded from assets before the setting is read. A missing
                            // loader.gif therefore stops the build even when the progress bar
                            // would be used.
                            GifDrawable gifFromAssets = new GifDrawable(contextActivity.getAssets(), "loader.gif");

                            // Both indicators start hidden and at most one is turned on below, so
                            // the layout's own visibility defaults do not decide what shows.
                            if (imgGif != null) {
                                imgGif.setVisibility(View.GONE);
                            }
                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                            // Setting 907 equal to Y, in any letter case, selects the animated
                            // GIF; any other value selects the plain progress bar.
                            if (Number_Map_String(GENESIS.SYSTEM_SETTINGS, 907).equalsIgnoreCase("Y")) {
                                if (imgGif != null) {
                                    imgGif.setImageDrawable(gifFromAssets);
                                    imgGif.setVisibility(View.VISIBLE);
                                }
                            } else {
                                if (progressBar != null) {
                                    progressBar.setVisibility(View.VISIBLE);
                                }
                            }

                            ImageButton btnClose = StatusDialog.findViewById(R.id.btnClose);
                            // The close button goes through StatusView(false), so the field is
                            // cleared as well as dismissed and the next status message builds a
                            // new overlay.
                            btnClose.setOnClickListener((view) -> {
                                StatusView(false, "");
                            });

                            // The GIF stops when the overlay goes away and restarts in the show
                            // listener, so it animates only while visible. Each step has its own
                            // try so one failure does not skip the other.
                            StatusDialog.setOnDismissListener((dialog) -> {
                                try {
                                    gifFromAssets.stop();
                                } catch (Throwable e) {
                                    e.fillInStackTrace();
                                }
                                try {
                                    if (imgGif != null) {
                                        imgGif.destroyDrawingCache();
                                    }
                                } catch (Throwable e) {
                                    e.fillInStackTrace();
                                }
                            });
                            StatusDialog.setOnShowListener((dialog) -> {
                                try {
                                    gifFromAssets.start();
                                } catch (Throwable e) {
                                    e.fillInStackTrace();
                                }
                            });
                        } catch (IOException e) {
                            // A missing or unreadable GIF becomes an unchecked exception. When the
                            // block ran synchronously, the outer catch absorbs it, and
                            // StatusDialog stays assigned without its close, show and dismiss
                            // handlers.
                            throw new RuntimeException(e);
                        }
                    }
                });
            }
        } catch (Throwable e) {
            e.fillInStackTrace();
        }
    }

    /**
     * Shows or hides the loading overlay with a message, and can be called from any thread. Hiding
     * also drops the dialog, so the next call rebuilds it.
     */
    public void StatusView(final boolean Display, final String StatusMessage) {
        try {

            // Everything runs on the UI thread. Inside this block the nested runOnUiThread in
            // loadStatus_Controls runs synchronously, so the overlay and MessageView exist before
            // setText.
            contextActivity.runOnUiThread(() -> {
                try {
                    loadStatus_Controls();

                    //if using markup language
                    MessageView.setText(fromHtml(StatusMessage));

                    if (StatusDialog != null) {
                        if (Display) {
                            StatusDialog.show();
                        } else {
                            // Dismissal triggers the GIF stop in the dismiss listener. Clearing
                            // the field afterwards means a hidden overlay is never shown again,
                            // only rebuilt.
                            StatusDialog.dismiss();
                            StatusDialog = null;
                        }
                    }

                } catch (Throwable e) {
                    e.fillInStackTrace();
                }
            });
        } catch (Throwable e) {
            e.fillInStackTrace();
        }
    }

    /**
     * Shows an HTML title and text with the authorisation icon and one [Ok] button on
     * dialog_success, with no sound and no countdown. client.onClose runs however the dialog is
     * closed.
     */
    public void InfoDialog(String title, String text, DialogListenerCallback client) {
        try {
            if (contextActivity != null) {

                if (!SPEECH.IsReady()) {
                    SPEECH.ini(contextActivity);
                }

                // The overlay is only hidden and the instance is kept, so publishStatus can show
                // the same overlay again after this dialog closes.
                if (StatusDialog != null) {
                    if (StatusDialog.isShowing()) {
                        StatusDialog.dismiss();
                    }
                }

                // The dialog object is created once and then reused. setContentView replaces the
                // whole view tree on every call, so every view lookup below must come after it.
                if (dialog_success == null) {
                    dialog_success = new GenesisDialog(contextActivity, 17);
                }
                dialog_success.setContentView(R.layout.dialog_icon_button1);

                TextView msg_title = dialog_success.findViewById(R.id.title);
                TextView msg_text = dialog_success.findViewById(R.id.message);
                ImageView msg_titleImgView = dialog_success.findViewById(R.id.imgMain);

                ImageButton btnClose = dialog_success.findViewById(R.id.btnClose);
                Button btn = dialog_success.findViewById(R.id.btnYes);
                ImageButton speak = dialog_success.findViewById(R.id.btnSpeak);

                // The close icon and [Ok] both just dismiss. The dismiss listener set below is the
                // single place where onClose is reported.
                btnClose.setOnClickListener(v -> {
                    dialog_success.dismiss();
                });

                btn.setText("[Ok]");
                msg_titleImgView.setImageDrawable(Utils.getDrawable(contextActivity, R.drawable.authorisation));

                btn.setOnClickListener(v -> {
                    dialog_success.dismiss();
                });

                msg_text.setText(fromHtml(text));
                msg_title.setText(fromHtml(title));

                // Passes the raw text argument, markup included, to StartSpeak rather than the
                // rendered text shown on screen.
                speak.setOnClickListener(v -> {
                    SPEECH.StartSpeak(text);
                });

                // Replaces any dismiss listener left by the previous user of dialog_success, so
                // only this caller's onClose fires. An exception thrown by the callback is
                // swallowed.
                dialog_success.setOnDismissListener(dialog -> {
                    try {
                        client.onClose();
                    } catch (Exception e) {
                        e.fillInStackTrace();
                    }
                });

                // Clears any show listener a success or warning call left on the shared dialog.
                // Otherwise an info dialog would replay that call's sound and countdown.
                dialog_success.setOnShowListener(null);

                // Nothing is shown for a finishing Activity. In that case onClose never fires,
                // because the dialog never opens and so is never dismissed.
                if (!contextActivity.isFinishing()) {
                    if (dialog_success != null) {
                        dialog_success.show();
                    }
                }
            }
        } catch (Throwable e) {
            // Any failure while building, such as a view missing from the layout, goes to
            // client.onError instead of onClose.
            client.onError(e);
        }
    }

    /**
     * Shows one diary entry as an HTML summary in the same dialog_success used for info messages.
     * Nothing happens when diary is null.
     */
    public void OpenDiary(SYSDIARY diary, DialogListenerCallback client) {
        try {

            if (contextActivity != null && diary != null) {

                // Each labelled field is added only when non-empty, followed by the notepad text
                // in a paragraph. Example: with only ACCOUNT set to AC1 and NOTEPAD set to call
                // back, the text is Account: <b>AC1</b><br/><p>call back</p><br/>.
                StringBuilder text = new StringBuilder();
                if (!diary.DUEDATE.isEmpty()) {
                    text.append("Due Date: <b>").append(diary.DUEDATE).append("</b><br/>");
                }
                if (!diary.ACCOUNT.isEmpty()) {
                    text.append("Account: <b>").append(diary.ACCOUNT).append("</b><br/>");
                }
                if (!diary.MODCODE.isEmpty()) {
                    text.append("Module Code: <b>").append(diary.MODCODE).append("</b><br/>");
                }
                if (!diary.USERCODE.isEmpty()) {
                    text.append("Usercode: <b>").append(diary.USERCODE).append("</b><br/>");
                }
                if (!diary.CREATEUSER.isEmpty()) {
                    text.append("Created by: <b>").append(diary.CREATEUSER).append("</b><br/>");
                }
                // NOTEPAD is appended without a check, so an empty note still produces an empty
                // paragraph under the fields.
                text.append("<p>").append(diary.NOTEPAD).append("</p>");
                text.append("<br/>");

                if (!SPEECH.IsReady()) {
                    SPEECH.ini(contextActivity);
                }

                if (StatusDialog != null) {
                    if (StatusDialog.isShowing()) {
                        StatusDialog.dismiss();
                    }
                }

                if (dialog_success == null) {
                    dialog_success = new GenesisDialog(contextActivity, 17);
                }
                dialog_success.setContentView(R.layout.dialog_icon_button1);

                TextView msg_title = dialog_success.findViewById(R.id.title);
                TextView msg_text = dialog_success.findViewById(R.id.message);
                ImageView msg_titleImgView = dialog_success.findViewById(R.id.imgMain);

                ImageButton btnClose = dialog_success.findViewById(R.id.btnClose);
                Button btn = dialog_success.findViewById(R.id.btnYes);
                ImageButton speak = dialog_success.findViewById(R.id.btnSpeak);

                btnClose.setOnClickListener(v -> {
                    dialog_success.dismiss();
                });

                btn.setText("[Ok]");
                msg_titleImgView.setImageDrawable(Utils.getDrawable(contextActivity, R.drawable.authorisation));

                btn.setOnClickListener(v -> {
                    dialog_success.dismiss();
                });

                msg_text.setText(fromHtml(text.toString()));
                // The diary's TITLE becomes the dialog heading, rendered as HTML.
                msg_title.setText(fromHtml(diary.TITLE));

                // Cleared so that no sound or countdown listener from an earlier success or
                // warning call fires for the diary view.
                dialog_success.setOnShowListener(null);

                speak.setOnClickListener(v -> {
                    // Passes the assembled HTML string, with its labels and markup, to the speech
                    // helper.
                    SPEECH.StartSpeak(text.toString());
                });

                dialog_success.setOnDismissListener(dialog -> {
                    try {
                        client.onClose();
                    } catch (Exception e) {
                        e.fillInStackTrace();
                    }
                });

                if (!contextActivity.isFinishing()) {
                    if (dialog_success != null) {
                        dialog_success.show();
                    }
                }
            }
        } catch (Throwable e) {
            // Failures here go to a long Toast showing the exception message. This method never
            // calls client.onError.
            Toast.makeText(contextActivity, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows a success message under the app name with the good-quality icon and an optional sound.
     * When auto_dismiss is true and setting 71 is positive, a countdown closes the dialog after
     * that many seconds.
     */
    public void SuccessDialog(boolean auto_dismiss, String text, DialogListenerCallback client) {
        try {
            if (contextActivity != null) {

                if (!SPEECH.IsReady()) {
                    SPEECH.ini(contextActivity);
                }

                if (StatusDialog != null) {
                    if (StatusDialog.isShowing()) {
                        StatusDialog.dismiss();
                    }
                }

                if (dialog_success == null) {
                    dialog_success = new GenesisDialog(contextActivity, 17);
                }
                dialog_success.setContentView(R.layout.dialog_icon_button1);

                TextView msg_title = dialog_success.findViewById(R.id.title);
                TextView msg_text = dialog_success.findViewById(R.id.message);
                ImageView msg_titleImgView = dialog_success.findViewById(R.id.imgMain);

                ImageButton btnClose = dialog_success.findViewById(R.id.btnClose);
                Button btn = dialog_success.findViewById(R.id.btnYes);
                ImageButton speak = dialog_success.findViewById(R.id.btnSpeak);

                btnClose.setOnClickListener(v -> {
                    dialog_success.dismiss();
                });

                btn.setText("[Ok]");
                msg_titleImgView.setImageDrawable(Utils.getDrawable(contextActivity, R.drawable.good_quality_100px));

                btn.setOnClickListener(v -> {
                    dialog_success.dismiss();
                });

                msg_text.setText(Utils.fromHtml(text));
                msg_title.setText(Utils.fromHtml(contextActivity.getResources().getString(R.string.app_name)));

                speak.setOnClickListener(v -> {
                    SPEECH.StartSpeak(text);
                });

                dialog_success.setOnDismissListener(dialog -> {
                    try {
                        client.onClose();
                    } catch (Exception e) {
                        e.fillInStackTrace();
                    }
                });

                //Sound notification
                final int old_sound_id = soundPool.load(contextActivity, R.raw.success_notification, 1);
                // Setting 71 is parsed as whole seconds for the auto-dismiss countdown; zero or a
                // negative value turns the countdown off. The value is read during setup, together
                // with the success sound loaded on the line above, not when the dialog shows.
                final long old_timeout = Utils.String2Int(Number_Map_String(GENESIS.SYSTEM_SETTINGS, 71));

                // The sound and the timer start only once the window is visible, and setting 916
                // is read at that moment. SoundPool.load works asynchronously, so if the clip is
                // not decoded yet, play returns 0 and only the log line records it.
                dialog_success.setOnShowListener(dialog -> {

                    try {
                        //notification sound
                        if (Number_Map_String(GENESIS.SYSTEM_SETTINGS, 916).equalsIgnoreCase("Y")) {
                            // Plays at full left and right volume with priority 0, no loop and
                            // normal rate. A return of 0 or less means no stream started.
                            if (soundPool.play(old_sound_id, 1, 1, 0, 0, 1) <= 0) {
                                Log.e("GENESIS-SYSTEMS", "Sound NOT Played");
                            }
                        }

                    } catch (Exception e) {
                        e.fillInStackTrace();
                    }

                    // Both conditions are needed. A setting of zero, or auto_dismiss false, leaves
                    // the dialog open until the user closes it.
                    if (old_timeout > 0 && auto_dismiss) {
                        try {
                            // Counts old_timeout seconds in one-second steps; old_timeout is a
                            // long, so the product is a long. Example: a setting of 5 gives a 5000
                            // ms timer, and a tick at 3999 ms shows 3 seconds because the division
                            // rounds down.
                            final CountDownTimer countDownTimer = new CountDownTimer(old_timeout * 1000, 1000) {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                    try {

                                        // The timer stops once the Activity is finishing or the
                                        // dialog is cleared or hidden. The current tick still
                                        // rewrites the text before it ends.
                                        if (contextActivity.isFinishing() || dialog_success == null || !dialog_success.isShowing()) {
                                            this.cancel();
                                        }

                                        long secondsRemaining = millisUntilFinished / 1000;

                                        // The countdown is appended to the original text on every
                                        // tick, not to the current view text, so the suffixes
                                        // never pile up.
                                        msg_text.setText(fromHtml(text + "<br/><br/><small><i><b>" + secondsRemaining + " seconds</b> remaining</i></small>"));
                                    } catch (Exception e) {
                                        e.fillInStackTrace();
                                    }
                                }

                                @Override
                                public void onFinish() {
                                    try {
                                        // isAttachedToWindow is false once a later call has
                                        // replaced the dialog's content. A timer from an older
                                        // message therefore does not close the newer one that
                                        // reused dialog_success.
                                        if (dialog_success != null && msg_text.isAttachedToWindow()) {
                                            dialog_success.dismiss();
                                        }
                                    } catch (Exception e) {
                                        e.fillInStackTrace();
                                    }
                                }
                            };
                            countDownTimer.start();
                        } catch (Exception e) {
                            e.fillInStackTrace();
                        }
                    }
                });

                if (!contextActivity.isFinishing()) {
                    if (dialog_success != null) {
                        dialog_success.show();
                    }
                }
            }

        } catch (Throwable e) {
            // Setup failures reach client.onError. Failures inside the listeners and timer are
            // swallowed where they happen.
            client.onError(e);
        }
    }

    /**
     * Behaves like the auto_dismiss overload with auto_dismiss always true: the countdown runs
     * whenever setting 71 is positive.
     */
    public void SuccessDialog(String text, DialogListenerCallback client) {
        try {
            if (contextActivity != null) {

                if (!SPEECH.IsReady()) {
                    SPEECH.ini(contextActivity);
                }

                if (StatusDialog != null) {
                    if (StatusDialog.isShowing()) {
                        StatusDialog.dismiss();
                    }
                }

                if (dialog_success == null) {
                    dialog_success = new GenesisDialog(contextActivity, 17);
                }
                dialog_success.setContentView(R.layout.dialog_icon_button1);

                TextView msg_title = dialog_success.findViewById(R.id.title);
                TextView msg_text = dialog_success.findViewById(R.id.message);
                ImageView msg_titleImgView = dialog_success.findViewById(R.id.imgMain);

                ImageButton btnClose = dialog_success.findViewById(R.id.btnClose);
                Button btn = dialog_success.findViewById(R.id.btnYes);
                ImageButton speak = dialog_success.findViewById(R.id.btnSpeak);

                btnClose.setOnClickListener(v -> {
                    dialog_success.dismiss();
                });

                btn.setText("[Ok]");
                msg_titleImgView.setImageDrawable(Utils.getDrawable(contextActivity, R.drawable.good_quality_100px));

                btn.setOnClickListener(v -> {
                    dialog_success.dismiss();
                });

                msg_text.setText(Utils.fromHtml(text));
                msg_title.setText(Utils.fromHtml(contextActivity.getResources().getString(R.string.app_name)));

                speak.setOnClickListener(v -> {
                    SPEECH.StartSpeak(text);
                });

                dialog_success.setOnDismissListener(dialog -> {
                    try {
                        client.onClose();
                    } catch (Exception e) {
                        e.fillInStackTrace();
                    }
                });

                //Sound notification
                final int old_sound_id = soundPool.load(contextActivity, R.raw.success_notification, 1);
                final long old_timeout = Utils.String2Int(Number_Map_String(GENESIS.SYSTEM_SETTINGS, 71));

                dialog_success.setOnShowListener(dialog -> {

                    try {
                        //notification sound
                        if (Number_Map_String(GENESIS.SYSTEM_SETTINGS, 916).equalsIgnoreCase("Y")) {
                            if (soundPool.play(old_sound_id, 1, 1, 0, 0, 1) <= 0) {
                                Log.e("GENESIS-SYSTEMS", "Sound NOT Played");
                            }
                        }

                    } catch (Exception e) {
                        e.fillInStackTrace();
                    }

                    // This overload has no auto_dismiss flag, so only setting 71 decides whether
                    // the message closes itself.
                    if (old_timeout > 0) {
                        try {
                            final CountDownTimer countDownTimer = new CountDownTimer(old_timeout * 1000, 1000) {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                    try {

                                        if (contextActivity.isFinishing() || dialog_success == null || !dialog_success.isShowing()) {
                                            this.cancel();
                                        }

                                        long secondsRemaining = millisUntilFinished / 1000;
                                        // Rebuilt from the original text each second, with the
                                        // same rounded-down seconds as the other countdowns.
                                        msg_text.setText(Utils.fromHtml(text + "<br/><br/><small><i><b>" + secondsRemaining + " seconds</b> remaining</i></small>"));
                                    } catch (Exception e) {
                                        e.fillInStackTrace();
                                    }
                                }

                                @Override
                                public void onFinish() {
                                    try {
                                        // As in the other success dialogs, an older timer whose
                                        // view was replaced leaves the newer message open.
                                        if (dialog_success != null && msg_text.isAttachedToWindow()) {
                                            dialog_success.dismiss();
                                        }
                                    } catch (Exception e) {
                                        e.fillInStackTrace();
                                    }
                                }
                            };
                            countDownTimer.start();
                        } catch (Exception e) {
                            e.fillInStackTrace();
                        }
                    }
                });

                if (!contextActivity.isFinishing()) {
                    if (dialog_success != null) {
                        dialog_success.show();
                    }
                }
            }

        } catch (Throwable e) {
            client.onError(e);
        }
    }

    /**
     * Like the first SuccessDialog, but the speak button reads a separate speak string, so the
     * spoken wording can differ from the HTML shown.
     */
    public void SuccessDialog(boolean auto_dismiss, String text, String speak, DialogListenerCallback client) {
        try {
            if (contextActivity != null) {

                if (!SPEECH.IsReady()) {
                    SPEECH.ini(contextActivity);
                }

                if (StatusDialog != null) {
                    if (StatusDialog.isShowing()) {
                        StatusDialog.dismiss();
                    }
                }

                if (dialog_success == null) {
                    dialog_success = new GenesisDialog(contextActivity, 17);
                }
                dialog_success.setContentView(R.layout.dialog_icon_button1);

                TextView msg_title = dialog_success.findViewById(R.id.title);
                TextView msg_text = dialog_success.findViewById(R.id.message);
                ImageView msg_titleImgView = dialog_success.findViewById(R.id.imgMain);

                ImageButton btnClose = dialog_success.findViewById(R.id.btnClose);
                Button btn = dialog_success.findViewById(R.id.btnYes);
                ImageButton btnSpeak = dialog_success.findViewById(R.id.btnSpeak);

                btnClose.setOnClickListener(v -> {
                    dialog_success.dismiss();
                });

                btn.setText("[Ok]");
                msg_titleImgView.setImageDrawable(Utils.getDrawable(contextActivity, R.drawable.good_quality_100px));

                btn.setOnClickListener(v -> {
                    dialog_success.dismiss();
                });

                msg_text.setText(Utils.fromHtml(text));
                msg_title.setText(Utils.fromHtml(contextActivity.getResources().getString(R.string.app_name)));

                // Only the speak argument is passed to StartSpeak. The displayed text, with any
                // markup, is never read aloud by this overload.
                btnSpeak.setOnClickListener(v -> {
                    SPEECH.StartSpeak(speak);
                });

                dialog_success.setOnDismissListener(dialog -> {
                    try {
                        client.onClose();
                    } catch (Exception e) {
                        e.fillInStackTrace();
                    }
                });

                //Sound notification
                final int old_sound_id = soundPool.load(contextActivity, R.raw.success_notification, 1);
                // The countdown length comes from setting 71 as in the other overloads;
                // auto_dismiss decides whether it is used.
                final long old_timeout = Utils.String2Int(Number_Map_String(GENESIS.SYSTEM_SETTINGS, 71));

                dialog_success.setOnShowListener(dialog -> {

                    try {
                        //notification sound
                        if (Number_Map_String(GENESIS.SYSTEM_SETTINGS, 916).equalsIgnoreCase("Y")) {
                            if (soundPool.play(old_sound_id, 1, 1, 0, 0, 1) <= 0) {
                                Log.e("GENESIS-SYSTEMS", "Sound NOT Played");
                            }
                        }

                    } catch (Exception e) {
                        e.fillInStackTrace();
                    }

                    if (old_timeout > 0 && auto_dismiss) {
                        try {
                            final CountDownTimer countDownTimer = new CountDownTimer(old_timeout * 1000, 1000) {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                    try {

                                        if (contextActivity.isFinishing() || dialog_success == null || !dialog_success.isShowing()) {
                                            this.cancel();
                                        }

                                        long secondsRemaining = millisUntilFinished / 1000;

                                        msg_text.setText(Utils.fromHtml(text + "<br/><br/><small><i><b>" + secondsRemaining + " seconds</b> remaining</i></small>"));
                                    } catch (Exception e) {
                                        e.fillInStackTrace();
                                    }
                                }

                                @Override
                                public void onFinish() {
                                    try {
                                        if (dialog_success != null && msg_text.isAttachedToWindow()) {
                                            dialog_success.dismiss();
                                        }
                                    } catch (Exception e) {
                                        e.fillInStackTrace();
                                    }
                                }
                            };
                            countDownTimer.start();
                        } catch (Exception e) {
                            e.fillInStackTrace();
                        }
                    }
                });

                if (!contextActivity.isFinishing()) {
                    if (dialog_success != null) {
                        dialog_success.show();
                    }
                }
            }

        } catch (Throwable e) {
            client.onError(e);
        }
    }

    /**
     * Warning version of SuccessDialog, with the same dialog_success instance and countdown rules
     * but the warning icon and the error1 sound. Because it shares dialog_success, a warning
     * replaces any open success or info message.
     */
    public void WarningDialog(boolean auto_dismiss, String text, DialogListenerCallback client) {
        try {
            if (contextActivity != null) {

                if (!SPEECH.IsReady()) {
                    SPEECH.ini(contextActivity);
                }

                if (StatusDialog != null) {
                    if (StatusDialog.isShowing()) {
                        StatusDialog.dismiss();
                    }
                }

                if (dialog_success == null) {
                    dialog_success = new GenesisDialog(contextActivity, 17);
                }
                dialog_success.setContentView(R.layout.dialog_icon_button1);

                TextView msg_title = dialog_success.findViewById(R.id.title);
                TextView msg_text = dialog_success.findViewById(R.id.message);
                ImageView msg_titleImgView = dialog_success.findViewById(R.id.imgMain);

                ImageButton btnClose = dialog_success.findViewById(R.id.btnClose);
                Button btn = dialog_success.findViewById(R.id.btnYes);
                ImageButton speak = dialog_success.findViewById(R.id.btnSpeak);

                btnClose.setOnClickListener(v -> {
                    dialog_success.dismiss();
                });

                btn.setText("[Ok]");
                msg_titleImgView.setImageDrawable(Utils.getDrawable(contextActivity, R.drawable.warning));

                btn.setOnClickListener(v -> {
                    dialog_success.dismiss();
                });

                msg_text.setText(Utils.fromHtml(text));
                msg_title.setText(Utils.fromHtml(contextActivity.getResources().getString(R.string.app_name)));

                speak.setOnClickListener(v -> {
                    SPEECH.StartSpeak(text);
                });

                dialog_success.setOnDismissListener(dialog -> {
                    try {
                        client.onClose();
                    } catch (Exception e) {
                        e.fillInStackTrace();
                    }
                });

                //Sound notification
                final int old_sound_id = soundPool.load(contextActivity, R.raw.error1, 1);
                // The clip loaded just above is the same error1 sound the error dialogs play.
                final long old_timeout = Utils.String2Int(Number_Map_String(GENESIS.SYSTEM_SETTINGS, 71));

                dialog_success.setOnShowListener(dialog -> {

                    try {
                        //notification sound
                        if (Number_Map_String(GENESIS.SYSTEM_SETTINGS, 916).equalsIgnoreCase("Y")) {
                            if (soundPool.play(old_sound_id, 1, 1, 0, 0, 1) <= 0) {
                                Log.e("GENESIS-SYSTEMS", "Sound NOT Played");
                            }
                        }

                    } catch (Exception e) {
                        e.fillInStackTrace();
                    }

                    // The countdown needs both a positive setting 71 and auto_dismiss true.
                    if (old_timeout > 0 && auto_dismiss) {
                        try {
                            final CountDownTimer countDownTimer = new CountDownTimer(old_timeout * 1000, 1000) {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                    try {
                                        if (contextActivity.isFinishing() || dialog_success == null || !dialog_success.isShowing()) {
                                            this.cancel();
                                        }
                                        long secondsRemaining = millisUntilFinished / 1000;
                                        msg_text.setText(Utils.fromHtml(text + "<br/><br/><small><i><b>" + secondsRemaining + " seconds</b> remaining</i></small>"));
                                    } catch (Exception e) {
                                        e.fillInStackTrace();
                                    }
                                }

                                @Override
                                public void onFinish() {
                                    try {
                                        if (dialog_success != null && msg_text.isAttachedToWindow()) {
                                            dialog_success.dismiss();
                                        }
                                    } catch (Exception e) {
                                        e.fillInStackTrace();
                                    }
                                }
                            };
                            countDownTimer.start();
                        } catch (Exception e) {
                            e.fillInStackTrace();
                        }
                    }
                });

                if (!contextActivity.isFinishing()) {
                    if (dialog_success != null) {
                        dialog_success.show();
                    }
                }
            }

        } catch (Throwable e) {
            client.onError(e);
        }
    }

    /**
     * Same as the three-argument WarningDialog, except that the heading shows the caller's title,
     * rendered as HTML, instead of the app name.
     */
    public void WarningDialog(boolean auto_dismiss, String title, String text, DialogListenerCallback client) {
        try {
            if (contextActivity != null) {

                if (!SPEECH.IsReady()) {
                    SPEECH.ini(contextActivity);
                }

                if (StatusDialog != null) {
                    if (StatusDialog.isShowing()) {
                        StatusDialog.dismiss();
                    }
                }

                if (dialog_success == null) {
                    dialog_success = new GenesisDialog(contextActivity, 17);
                }
                dialog_success.setContentView(R.layout.dialog_icon_button1);

                TextView msg_title = dialog_success.findViewById(R.id.title);
                TextView msg_text = dialog_success.findViewById(R.id.message);
                ImageView msg_titleImgView = dialog_success.findViewById(R.id.imgMain);

                ImageButton btnClose = dialog_success.findViewById(R.id.btnClose);
                Button btn = dialog_success.findViewById(R.id.btnYes);
                ImageButton speak = dialog_success.findViewById(R.id.btnSpeak);

                btnClose.setOnClickListener(v -> {
                    dialog_success.dismiss();
                });

                btn.setText("[Ok]");
                msg_titleImgView.setImageDrawable(Utils.getDrawable(contextActivity, R.drawable.warning));

                btn.setOnClickListener(v -> {
                    dialog_success.dismiss();
                });

                msg_text.setText(Utils.fromHtml(text));
                // The title comes from the caller here; the other warning overload always uses the
                // app name.
                msg_title.setText(Utils.fromHtml(title));

                speak.setOnClickListener(v -> {
                    // Only the message text is spoken; the title is not read out.
                    SPEECH.StartSpeak(text);
                });

                dialog_success.setOnDismissListener(dialog -> {
                    try {
                        client.onClose();
                    } catch (Exception e) {
                        e.fillInStackTrace();
                    }
                });

                //Sound notification
                final int old_sound_id = soundPool.load(contextActivity, R.raw.error1, 1);
                final long old_timeout = Utils.String2Int(Number_Map_String(GENESIS.SYSTEM_SETTINGS, 71));

                dialog_success.setOnShowListener(dialog -> {

                    try {
                        //notification sound
                        if (Number_Map_String(GENESIS.SYSTEM_SETTINGS, 916).equalsIgnoreCase("Y")) {
                            if (soundPool.play(old_sound_id, 1, 1, 0, 0, 1) <= 0) {
                                Log.e("GENESIS-SYSTEMS", "Sound NOT Played");
                            }
                        }

                    } catch (Exception e) {
                        e.fillInStackTrace();
                    }

                    if (old_timeout > 0 && auto_dismiss) {
                        try {
                            final CountDownTimer countDownTimer = new CountDownTimer(old_timeout * 1000, 1000) {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                    try {
                                        if (contextActivity.isFinishing() || dialog_success == null || !dialog_success.isShowing()) {
                                            this.cancel();
                                        }
                                        long secondsRemaining = millisUntilFinished / 1000;
                                        msg_text.setText(Utils.fromHtml(text + "<br/><br/><small><i><b>" + secondsRemaining + " seconds</b> remaining</i></small>"));
                                    } catch (Exception e) {
                                        e.fillInStackTrace();
                                    }
                                }

                                @Override
                                public void onFinish() {
                                    try {
                                        if (dialog_success != null && msg_text.isAttachedToWindow()) {
                                            dialog_success.dismiss();
                                        }
                                    } catch (Exception e) {
                                        e.fillInStackTrace();
                                    }
                                }
                            };
                            countDownTimer.start();
                        } catch (Exception e) {
                            e.fillInStackTrace();
                        }
                    }
                });

                if (!contextActivity.isFinishing()) {
                    if (dialog_success != null) {
                        dialog_success.show();
                    }
                }
            }

        } catch (Throwable e) {
            client.onError(e);
        }
    }

    /**
     * Success message with no callback. The countdown runs whenever setting 71 is positive, and
     * every failure is dropped by the final catch.
     */
    public void SuccessDialog(String text) {
        try {
            if (contextActivity != null) {

                if (!SPEECH.IsReady()) {
                    SPEECH.ini(contextActivity);
                }

                if (StatusDialog != null) {
                    if (StatusDialog.isShowing()) {
                        StatusDialog.dismiss();
                    }
                }

                if (dialog_success == null) {
                    dialog_success = new GenesisDialog(contextActivity, 17);
                }
                dialog_success.setContentView(R.layout.dialog_icon_button1);

                TextView msg_title = dialog_success.findViewById(R.id.title);
                TextView msg_text = dialog_success.findViewById(R.id.message);
                ImageView msg_titleImgView = dialog_success.findViewById(R.id.imgMain);

                ImageButton btnClose = dialog_success.findViewById(R.id.btnClose);
                Button btn = dialog_success.findViewById(R.id.btnYes);
                ImageButton speak = dialog_success.findViewById(R.id.btnSpeak);

                btnClose.setOnClickListener(v -> {
                    dialog_success.dismiss();
                });

                btn.setText("[Ok]");
                msg_titleImgView.setImageDrawable(Utils.getDrawable(contextActivity, R.drawable.good_quality_100px));

                btn.setOnClickListener(v -> {
                    dialog_success.dismiss();
                });

                msg_text.setText(Utils.fromHtml(text));
                msg_title.setText(Utils.fromHtml(contextActivity.getResources().getString(R.string.app_name)));

                speak.setOnClickListener(v -> {
                    SPEECH.StartSpeak(text);
                });

                // An empty dismiss listener is still installed, so the previous caller's onClose
                // left on the shared dialog does not run when this message closes.
                dialog_success.setOnDismissListener(dialog -> {
                });

                //Sound notification
                final int old_sound_id = soundPool.load(contextActivity, R.raw.success_notification, 1);
                final long old_timeout = Utils.String2Int(Number_Map_String(GENESIS.SYSTEM_SETTINGS, 71));

                dialog_success.setOnShowListener(dialog -> {

                    try {
                        //notification sound
                        if (Number_Map_String(GENESIS.SYSTEM_SETTINGS, 916).equalsIgnoreCase("Y")) {
                            if (soundPool.play(old_sound_id, 1, 1, 0, 0, 1) <= 0) {
                                Log.e("GENESIS-SYSTEMS", "Sound NOT Played");
                            }
                        }

                    } catch (Exception e) {
                        e.fillInStackTrace();
                    }

                    // With no auto_dismiss flag, only a positive setting 71 starts the countdown.
                    if (old_timeout > 0) {
                        try {
                            final CountDownTimer countDownTimer = new CountDownTimer(old_timeout * 1000, 1000) {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                    try {

                                        if (contextActivity.isFinishing() || dialog_success == null || !dialog_success.isShowing()) {
                                            this.cancel();
                                        }

                                        long secondsRemaining = millisUntilFinished / 1000;
                                        msg_text.setText(Utils.fromHtml(text + "<br/><br/><small><i><b>" + secondsRemaining + " seconds</b> remaining</i></small>"));
                                    } catch (Exception e) {
                                        e.fillInStackTrace();
                                    }
                                }

                                @Override
                                public void onFinish() {
                                    try {
                                        if (dialog_success != null && msg_text.isAttachedToWindow()) {
                                            dialog_success.dismiss();
                                        }
                                    } catch (Exception e) {
                                        e.fillInStackTrace();
                                    }
                                }
                            };
                            countDownTimer.start();
                        } catch (Exception e) {
                            e.fillInStackTrace();
                        }
                    }
                });

                if (!contextActivity.isFinishing()) {
                    if (dialog_success != null) {
                        dialog_success.show();
                    }
                }
            }

        } catch (Throwable e) {

        }
    }

    /**
     * Offers an app update on dialogX with up to three actions. Google opens the store URL through
     * the launcher, Manual calls GENESIS.DownloadApp with the download URL, and What's New saves
     * each note and lists the notes. The message body is the app_version string. With a null
     * activity the method returns without any callback.
     */
    public void NewVersionDialog(MyAppActivity activity, hubDB db, String app_version, List<AppNote> notes, String app_google_playstore_url, String app_download_url, ActivityResultLauncher<Intent> appStoreActivityLauncher, DialogListenerCallback client) {
        if (activity != null) {
            try {

                // Notes are joined as HTML paragraphs, with one leading <br/> added only before
                // the first. Example: notes A and B give <br/><p>A</p><p>B</p>, and an empty list
                // leaves the text empty.
                StringBuilder text = new StringBuilder();
                for (AppNote note : notes) {
                    if (text.toString().isEmpty()) {
                        text.append("<br/>");
                    }
                    text.append("<p>").append(note.NOTES).append("</p>");
                }

                // dialogX is shared with ImageDialog, and the two-button layout replaces whatever
                // that method last showed.
                if (dialogX == null) {
                    dialogX = new GenesisDialog(activity, 17);
                }
                dialogX.setContentView(R.layout.dialog_icon_button2);

                TextView msg_title = dialogX.findViewById(R.id.title);
                TextView msg_text = dialogX.findViewById(R.id.message);
                ImageView msg_titleImgView = dialogX.findViewById(R.id.imgMain);

                ImageButton btnClose = dialogX.findViewById(R.id.btnClose);
                Button btn1 = dialogX.findViewById(R.id.btn1);
                Button btn2 = dialogX.findViewById(R.id.btn2);
                Button btnInfo = dialogX.findViewById(R.id.btnInfo);

                btnClose.setOnClickListener(v -> {
                    dialogX.dismiss();
                });

                btn1.setText("Google");
                btn2.setText("Manual");
                btnInfo.setText("What's New?");

                // What's New is shown only when there is at least one note to display.
                if (!text.toString().isEmpty()) {
                    btnInfo.setVisibility(View.VISIBLE);
                } else {
                    btnInfo.setVisibility(View.GONE);
                }

                // The icons and the app name below come from contextActivity, while the dialog
                // itself and its finishing check use the activity argument.
                btn1.setCompoundDrawablesWithIntrinsicBounds(null, Utils.getDrawable(contextActivity, R.drawable.google_play_style_svgrepo_com), null, null);
                btn2.setCompoundDrawablesWithIntrinsicBounds(null, Utils.getDrawable(contextActivity, R.drawable.download_accent), null, null);
                msg_titleImgView.setImageDrawable(Utils.getDrawable(contextActivity, R.drawable.doc_versions_accent));

                btn2.setVisibility(View.VISIBLE);

                // Without a store URL the Google button is hidden, leaving Manual as the only
                // update button.
                if (app_google_playstore_url.isEmpty()) {
                    btn1.setVisibility(View.GONE);
                } else {
                    btn1.setVisibility(View.VISIBLE);
                }

                btn1.setOnClickListener(v -> {
                    // Dismissing first fires client.onClose through the dismiss listener before
                    // the Intent launches. If the launch fails, the same client then also receives
                    // onError.
                    dialogX.dismiss();
                    try {
                        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(app_google_playstore_url));
                        appStoreActivityLauncher.launch(webIntent);
                    } catch (Exception e) {
                        client.onError(e);
                    }
                });

                btn2.setOnClickListener(v -> {
                    try {
                        // Same order as the Google button: the dialog closes, and onClose fires,
                        // before the download starts.
                        dialogX.dismiss();
                        GENESIS.DownloadApp(activity, app_download_url, appStoreActivityLauncher);
                    } catch (Exception e) {
                        client.onError(e);
                    }
                });

                btnInfo.setOnClickListener(v -> {
                    try {
                        // Each note gets STATUS 9 and is saved through db.updateAppNote before the
                        // list opens. A database failure stops the loop partway and is passed to
                        // client.onError.
                        for (AppNote note : notes) {
                            note.STATUS = "9";
                            db.updateAppNote(note, true);
                        }
                        // The notes open through InfoDialog on dialog_success, on top of the
                        // update dialog, which stays open. Its own close and error callbacks do
                        // nothing.
                        InfoDialog("What's New", text.toString(), new DialogListenerCallback() {
                            @Override
                            public void onClose() {
                            }

                            @Override
                            public void onError(Throwable e) {

                            }
                        });
                    } catch (Exception e) {
                        client.onError(e);
                    }
                });

                // The message area shows app_version, rendered as HTML, not the notes.
                msg_text.setText(fromHtml(app_version));
                msg_title.setText(fromHtml(contextActivity.getResources().getString(R.string.app_name)));

                dialogX.setOnDismissListener(dialog -> {
                    client.onClose();
                });

                if (!activity.isFinishing()) {
                    if (dialogX != null) {
                        dialogX.show();
                    }
                }
            } catch (Throwable e) {
                // Failures while building go to onError. Failures inside the button handlers are
                // reported by those handlers themselves.
                client.onError(e);
            }
        }
    }

    /**
     * Shows an error on dialog_error with the error icon and the error1 sound. The displayed text
     * gets the msg_extras footer. A countdown closes the dialog when auto_dismiss is true and
     * setting 71 is positive.
     */
    public void ErrorDialog(boolean auto_dismiss, String text, DialogListenerCallback client) {
        try {
            if (contextActivity != null) {

                if (!SPEECH.IsReady()) {
                    SPEECH.ini(contextActivity);
                }

                if (StatusDialog != null) {
                    if (StatusDialog.isShowing()) {
                        StatusDialog.dismiss();
                    }
                }

                // dialog_error is created once and reused by every ErrorDialog overload, so a new
                // error replaces the content of one that is still showing.
                if (dialog_error == null) {
                    dialog_error = new GenesisDialog(contextActivity, 17);
                }
                dialog_error.setContentView(R.layout.dialog_icon_button1);

                TextView msg_title = dialog_error.findViewById(R.id.title);
                TextView msg_text = dialog_error.findViewById(R.id.message);
                ImageView msg_titleImgView = dialog_error.findViewById(R.id.imgMain);

                ImageButton btnClose = dialog_error.findViewById(R.id.btnClose);
                Button btn = dialog_error.findViewById(R.id.btnYes);
                ImageButton speak = dialog_error.findViewById(R.id.btnSpeak);

                btnClose.setOnClickListener(v -> {
                    dialog_error.dismiss();
                });

                btn.setText("[Ok]");
                msg_titleImgView.setImageDrawable(Utils.getDrawable(contextActivity, R.drawable.error_100px));

                btn.setOnClickListener(v -> {
                    dialog_error.dismiss();
                });

                // The footer is added to the displayed text only; the speak button below reads
                // text without it.
                msg_text.setText(fromHtml(text + msg_extras));
                msg_title.setText(fromHtml(contextActivity.getResources().getString(R.string.app_name)));

                speak.setOnClickListener(v -> {
                    SPEECH.StartSpeak(text);
                });

                dialog_error.setOnDismissListener(dialog -> {
                    try {
                        client.onClose();
                    } catch (Exception e) {
                        e.fillInStackTrace();
                    }
                });

                //Sound notification
                final int old_sound_id = soundPool.load(contextActivity, R.raw.error1, 1);
                final long old_timeout = Utils.String2Int(Number_Map_String(GENESIS.SYSTEM_SETTINGS, 71));

                dialog_error.setOnShowListener(dialog -> {

                    try {
                        //notification sound
                        if (Number_Map_String(GENESIS.SYSTEM_SETTINGS, 916).equalsIgnoreCase("Y")) {
                            if (soundPool.play(old_sound_id, 1, 1, 0, 0, 1) <= 0) {
                                Log.e("GENESIS-SYSTEMS", "Sound NOT Played");
                            }
                        }

                    } catch (Exception e) {
                        e.fillInStackTrace();
                    }

                    // The countdown rules match the success dialogs: it needs a positive setting
                    // 71 and auto_dismiss true.
                    if (old_timeout > 0 && auto_dismiss) {
                        try {
                            final CountDownTimer countDownTimer = new CountDownTimer(old_timeout * 1000, 1000) {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                    try {
                                        if (contextActivity.isFinishing() || dialog_error == null || !dialog_error.isShowing()) {
                                            this.cancel();
                                        }

                                        long secondsRemaining = millisUntilFinished / 1000;

                                        // Each tick rebuilds text, footer and remaining seconds in
                                        // that order, so the footer stays above the countdown
                                        // line.
                                        msg_text.setText(fromHtml(text + msg_extras + "<br/><br/><small><i><b>" + secondsRemaining + " seconds</b> remaining</i></small>"));
                                    } catch (Exception e) {
                                        e.fillInStackTrace();
                                    }
                                }

                                @Override
                                public void onFinish() {
                                    try {
                                        // A timer from an earlier error whose view was replaced
                                        // finds msg_text detached and leaves the newer error open.
                                        if (dialog_error != null && msg_text.isAttachedToWindow()) {
                                            dialog_error.dismiss();
                                        }
                                    } catch (Exception e) {
                                        e.fillInStackTrace();
                                    }
                                }
                            };
                            countDownTimer.start();
                        } catch (Exception e) {
                            e.fillInStackTrace();
                        }
                    }
                });

                if (!contextActivity.isFinishing()) {
                    if (dialog_error != null) {
                        dialog_error.show();
                    }
                }
            }

        } catch (Throwable e) {
            client.onError(e);
        }
    }

    /**
     * Error version without auto_dismiss: a positive setting 71 always starts the countdown, and
     * results go to the client.
     */
    public void ErrorDialog(String text, DialogListenerCallback client) {
        try {
            if (contextActivity != null) {

                if (!SPEECH.IsReady()) {
                    SPEECH.ini(contextActivity);
                }

                if (StatusDialog != null) {
                    if (StatusDialog.isShowing()) {
                        StatusDialog.dismiss();
                    }
                }

                if (dialog_error == null) {
                    dialog_error = new GenesisDialog(contextActivity, 17);
                }
                dialog_error.setContentView(R.layout.dialog_icon_button1);

                TextView msg_title = dialog_error.findViewById(R.id.title);
                TextView msg_text = dialog_error.findViewById(R.id.message);
                ImageView msg_titleImgView = dialog_error.findViewById(R.id.imgMain);

                ImageButton btnClose = dialog_error.findViewById(R.id.btnClose);
                Button btn = dialog_error.findViewById(R.id.btnYes);
                ImageButton speak = dialog_error.findViewById(R.id.btnSpeak);

                btnClose.setOnClickListener(v -> {
                    dialog_error.dismiss();
                });

                btn.setText("[Ok]");
                msg_titleImgView.setImageDrawable(Utils.getDrawable(contextActivity, R.drawable.error_100px));

                btn.setOnClickListener(v -> {
                    dialog_error.dismiss();
                });

                msg_text.setText(fromHtml(text + msg_extras));
                msg_title.setText(fromHtml(contextActivity.getResources().getString(R.string.app_name)));

                speak.setOnClickListener(v -> {
                    SPEECH.StartSpeak(text);
                });

                dialog_error.setOnDismissListener(dialog -> {
                    try {
                        client.onClose();
                    } catch (Exception e) {
                        e.fillInStackTrace();
                    }
                });

                //Sound notification
                final int old_sound_id = soundPool.load(contextActivity, R.raw.error1, 1);
                final long old_timeout = Utils.String2Int(Number_Map_String(GENESIS.SYSTEM_SETTINGS, 71));

                dialog_error.setOnShowListener(dialog -> {

                    try {
                        //notification sound
                        if (Number_Map_String(GENESIS.SYSTEM_SETTINGS, 916).equalsIgnoreCase("Y")) {
                            if (soundPool.play(old_sound_id, 1, 1, 0, 0, 1) <= 0) {
                                Log.e("GENESIS-SYSTEMS", "Sound NOT Played");
                            }
                        }

                    } catch (Exception e) {
                        e.fillInStackTrace();
                    }

                    // Only setting 71 decides here; this overload has no flag to keep the error
                    // open.
                    if (old_timeout > 0) {
                        try {
                            final CountDownTimer countDownTimer = new CountDownTimer(old_timeout * 1000, 1000) {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                    try {
                                        if (contextActivity.isFinishing() || dialog_error == null || !dialog_error.isShowing()) {
                                            this.cancel();
                                        }

                                        long secondsRemaining = millisUntilFinished / 1000;

                                        msg_text.setText(fromHtml(text + msg_extras + "<br/><br/><small><i><b>" + secondsRemaining + " seconds</b> remaining</i></small>"));
                                    } catch (Exception e) {
                                        e.fillInStackTrace();
                                    }
                                }

                                @Override
                                public void onFinish() {
                                    try {
                                        if (dialog_error != null && msg_text.isAttachedToWindow()) {
                                            dialog_error.dismiss();
                                        }
                                    } catch (Exception e) {
                                        e.fillInStackTrace();
                                    }
                                }
                            };
                            countDownTimer.start();
                        } catch (Exception e) {
                            e.fillInStackTrace();
                        }
                    }
                });

                if (!contextActivity.isFinishing()) {
                    if (dialog_error != null) {
                        dialog_error.show();
                    }
                }
            }

        } catch (Throwable e) {
            client.onError(e);
        }
    }

    /**
     * Like the first ErrorDialog, but the speak button reads the separate speak string instead of
     * text.
     */
    public void ErrorDialog(boolean auto_dismiss, String text, String speak, DialogListenerCallback client) {
        try {
            if (contextActivity != null) {

                if (!SPEECH.IsReady()) {
                    SPEECH.ini(contextActivity);
                }

                if (StatusDialog != null) {
                    if (StatusDialog.isShowing()) {
                        StatusDialog.dismiss();
                    }
                }

                if (dialog_error == null) {
                    dialog_error = new GenesisDialog(contextActivity, 17);
                }
                dialog_error.setContentView(R.layout.dialog_icon_button1);

                TextView msg_title = dialog_error.findViewById(R.id.title);
                TextView msg_text = dialog_error.findViewById(R.id.message);
                ImageView msg_titleImgView = dialog_error.findViewById(R.id.imgMain);

                ImageButton btnClose = dialog_error.findViewById(R.id.btnClose);
                Button btn = dialog_error.findViewById(R.id.btnYes);
                ImageButton btnSpeak = dialog_error.findViewById(R.id.btnSpeak);

                btnClose.setOnClickListener(v -> {
                    dialog_error.dismiss();
                });

                btn.setText("[Ok]");
                msg_titleImgView.setImageDrawable(Utils.getDrawable(contextActivity, R.drawable.error_100px));

                btn.setOnClickListener(v -> {
                    dialog_error.dismiss();
                });

                msg_text.setText(fromHtml(text + msg_extras));
                msg_title.setText(fromHtml(contextActivity.getResources().getString(R.string.app_name)));

                btnSpeak.setOnClickListener(v -> {
                    // Only the speak argument is read aloud; neither the displayed text nor the
                    // footer is spoken.
                    SPEECH.StartSpeak(speak);
                });

                dialog_error.setOnDismissListener(dialog -> {
                    try {
                        client.onClose();
                    } catch (Exception e) {
                        e.fillInStackTrace();
                    }
                });

                //Sound notification
                final int old_sound_id = soundPool.load(contextActivity, R.raw.error1, 1);
                final long old_timeout = Utils.String2Int(Number_Map_String(GENESIS.SYSTEM_SETTINGS, 71));

                dialog_error.setOnShowListener(dialog -> {

                    try {
                        //notification sound
                        if (Number_Map_String(GENESIS.SYSTEM_SETTINGS, 916).equalsIgnoreCase("Y")) {
                            if (soundPool.play(old_sound_id, 1, 1, 0, 0, 1) <= 0) {
                                Log.e("GENESIS-SYSTEMS", "Sound NOT Played");
                            }
                        }

                    } catch (Exception e) {
                        e.fillInStackTrace();
                    }

                    if (old_timeout > 0 && auto_dismiss) {
                        try {
                            final CountDownTimer countDownTimer = new CountDownTimer(old_timeout * 1000, 1000) {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                    try {

                                        if (contextActivity.isFinishing() || dialog_error == null || !dialog_error.isShowing()) {
                                            this.cancel();
                                        }

                                        long secondsRemaining = millisUntilFinished / 1000;

                                        msg_text.setText(fromHtml(text + msg_extras + "<br/><br/><small><i><b>" + secondsRemaining + " seconds</b> remaining</i></small>"));
                                    } catch (Exception e) {
                                        e.fillInStackTrace();
                                    }
                                }

                                @Override
                                public void onFinish() {
                                    try {
                                        if (dialog_error != null && msg_text.isAttachedToWindow()) {
                                            dialog_error.dismiss();
                                        }
                                    } catch (Exception e) {
                                        e.fillInStackTrace();
                                    }
                                }
                            };
                            countDownTimer.start();
                        } catch (Exception e) {
                            e.fillInStackTrace();
                        }
                    }
                });

                if (!contextActivity.isFinishing()) {
                    if (dialog_error != null) {
                        dialog_error.show();
                    }
                }
            }

        } catch (Throwable e) {
            client.onError(e);
        }
    }

    /**
     * Error dialog without a callback. The dismiss listener is emptied, the countdown runs
     * whenever setting 71 is positive, and all failures end in the final catch.
     */
    public void ErrorDialog(String text) {
        try {
            if (contextActivity != null) {

                if (!SPEECH.IsReady()) {
                    SPEECH.ini(contextActivity);
                }

                if (StatusDialog != null) {
                    if (StatusDialog.isShowing()) {
                        StatusDialog.dismiss();
                    }
                }

                if (dialog_error == null) {
                    dialog_error = new GenesisDialog(contextActivity, 17);
                }
                dialog_error.setContentView(R.layout.dialog_icon_button1);

                TextView msg_title = dialog_error.findViewById(R.id.title);
                TextView msg_text = dialog_error.findViewById(R.id.message);
                ImageView msg_titleImgView = dialog_error.findViewById(R.id.imgMain);

                ImageButton btnClose = dialog_error.findViewById(R.id.btnClose);
                Button btn = dialog_error.findViewById(R.id.btnYes);
                ImageButton speak = dialog_error.findViewById(R.id.btnSpeak);

                btnClose.setOnClickListener(v -> {
                    dialog_error.dismiss();
                });

                btn.setText("[Ok]");
                msg_titleImgView.setImageDrawable(Utils.getDrawable(contextActivity, R.drawable.error_100px));

                btn.setOnClickListener(v -> {
                    dialog_error.dismiss();
                });

                msg_text.setText(fromHtml(text + msg_extras));
                msg_title.setText(fromHtml(contextActivity.getResources().getString(R.string.app_name)));

                speak.setOnClickListener(v -> {
                    SPEECH.StartSpeak(text);
                });

                // Emptying the listener keeps an earlier caller's onClose from firing when this
                // error closes.
                dialog_error.setOnDismissListener(dialog -> {
                });

                //Sound notification
                final int old_sound_id = soundPool.load(contextActivity, R.raw.error1, 1);
                final long old_timeout = Utils.String2Int(Number_Map_String(GENESIS.SYSTEM_SETTINGS, 71));

                dialog_error.setOnShowListener(dialog -> {

                    try {
                        //notification sound
                        if (Number_Map_String(GENESIS.SYSTEM_SETTINGS, 916).equalsIgnoreCase("Y")) {
                            if (soundPool.play(old_sound_id, 1, 1, 0, 0, 1) <= 0) {
                                Log.e("GENESIS-SYSTEMS", "Sound NOT Played");
                            }
                        }

                    } catch (Exception e) {
                        e.fillInStackTrace();
                    }

                    if (old_timeout > 0) {
                        try {
                            final CountDownTimer countDownTimer = new CountDownTimer(old_timeout * 1000, 1000) {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                    try {
                                        if (contextActivity.isFinishing() || dialog_error == null || !dialog_error.isShowing()) {
                                            this.cancel();
                                        }

                                        long secondsRemaining = millisUntilFinished / 1000;

                                        msg_text.setText(fromHtml(text + msg_extras + "<br/><br/><small><i><b>" + secondsRemaining + " seconds</b> remaining</i></small>"));
                                    } catch (Exception e) {
                                        e.fillInStackTrace();
                                    }
                                }

                                @Override
                                public void onFinish() {
                                    try {
                                        if (dialog_error != null && msg_text.isAttachedToWindow()) {
                                            dialog_error.dismiss();
                                        }
                                    } catch (Exception e) {
                                        e.fillInStackTrace();
                                    }
                                }
                            };
                            countDownTimer.start();
                        } catch (Exception e) {
                            e.fillInStackTrace();
                        }
                    }
                });

                if (!contextActivity.isFinishing()) {
                    if (dialog_error != null) {
                        dialog_error.show();
                    }
                }
            } else {
                Toast.makeText(null, text, Toast.LENGTH_LONG).show();
            }

        } catch (Throwable e) {
            e.fillInStackTrace();
        }
    }

    /**
     * Error dialog without a callback, like ErrorDialog(text), but with separate spoken wording.
     */
    public void ErrorDialog(String text, String speak) {
        try {
            if (contextActivity != null) {

                if (!SPEECH.IsReady()) {
                    SPEECH.ini(contextActivity);
                }

                if (StatusDialog != null) {
                    if (StatusDialog.isShowing()) {
                        StatusDialog.dismiss();
                    }
                }

                if (dialog_error == null) {
                    dialog_error = new GenesisDialog(contextActivity, 17);
                }
                dialog_error.setContentView(R.layout.dialog_icon_button1);

                TextView msg_title = dialog_error.findViewById(R.id.title);
                TextView msg_text = dialog_error.findViewById(R.id.message);
                ImageView msg_titleImgView = dialog_error.findViewById(R.id.imgMain);

                ImageButton btnClose = dialog_error.findViewById(R.id.btnClose);
                Button btn = dialog_error.findViewById(R.id.btnYes);
                ImageButton speakAction = dialog_error.findViewById(R.id.btnSpeak);

                btnClose.setOnClickListener(v -> {
                    dialog_error.dismiss();
                });

                btn.setText("[Ok]");
                msg_titleImgView.setImageDrawable(Utils.getDrawable(contextActivity, R.drawable.error_100px));

                btn.setOnClickListener(v -> {
                    dialog_error.dismiss();
                });

                msg_text.setText(fromHtml(text + msg_extras));
                msg_title.setText(fromHtml(contextActivity.getResources().getString(R.string.app_name)));

                speakAction.setOnClickListener(v -> {
                    // Speaks the speak argument; the displayed text and footer are not read.
                    SPEECH.StartSpeak(speak);
                });

                // Empty for the same reason as in ErrorDialog(text): an earlier caller's onClose
                // must not fire for this error.
                dialog_error.setOnDismissListener(dialog -> {
                });

                //Sound notification
                final int old_sound_id = soundPool.load(contextActivity, R.raw.error1, 1);
                final long old_timeout = Utils.String2Int(Number_Map_String(GENESIS.SYSTEM_SETTINGS, 71));

                dialog_error.setOnShowListener(dialog -> {

                    try {
                        //notification sound
                        if (Number_Map_String(GENESIS.SYSTEM_SETTINGS, 916).equalsIgnoreCase("Y")) {
                            if (soundPool.play(old_sound_id, 1, 1, 0, 0, 1) <= 0) {
                                Log.e("GENESIS-SYSTEMS", "Sound NOT Played");
                            }
                        }

                    } catch (Exception e) {
                        e.fillInStackTrace();
                    }

                    if (old_timeout > 0) {
                        try {
                            final CountDownTimer countDownTimer = new CountDownTimer(old_timeout * 1000, 1000) {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                    try {
                                        if (contextActivity.isFinishing() || dialog_error == null || !dialog_error.isShowing()) {
                                            this.cancel();
                                        }

                                        long secondsRemaining = millisUntilFinished / 1000;

                                        msg_text.setText(fromHtml(text + msg_extras + "<br/><br/><small><i><b>" + secondsRemaining + " seconds</b> remaining</i></small>"));
                                    } catch (Exception e) {
                                        e.fillInStackTrace();
                                    }
                                }

                                @Override
                                public void onFinish() {
                                    try {
                                        if (dialog_error != null && msg_text.isAttachedToWindow()) {
                                            dialog_error.dismiss();
                                        }
                                    } catch (Exception e) {
                                        e.fillInStackTrace();
                                    }
                                }
                            };
                            countDownTimer.start();
                        } catch (Exception e) {
                            e.fillInStackTrace();
                        }
                    }
                });

                if (!contextActivity.isFinishing()) {
                    if (dialog_error != null) {
                        dialog_error.show();
                    }
                }
            } else {
                Toast.makeText(null, text, Toast.LENGTH_LONG).show();
            }

        } catch (Throwable e) {
            e.fillInStackTrace();
        }
    }

    /**
     * Error dialog built from a Context supplied by the caller. Only the dialog's creation, when
     * dialog_error is still null, and the icon use that context. Speech, sound, the app name and
     * the timer's finishing check still use contextActivity.
     */
    public void ErrorDialog(Context context, String text) {
        try {
            if (context != null) {

                if (!SPEECH.IsReady()) {
                    SPEECH.ini(contextActivity);
                }

                if (StatusDialog != null) {
                    if (StatusDialog.isShowing()) {
                        StatusDialog.dismiss();
                    }
                }

                if (dialog_error == null) {
                    // If dialog_error already exists, it keeps the context it was first built
                    // with, and context is not used here.
                    dialog_error = new GenesisDialog(context, 17);
                }
                dialog_error.setContentView(R.layout.dialog_icon_button1);

                TextView msg_title = dialog_error.findViewById(R.id.title);
                TextView msg_text = dialog_error.findViewById(R.id.message);
                ImageView msg_titleImgView = dialog_error.findViewById(R.id.imgMain);

                ImageButton btnClose = dialog_error.findViewById(R.id.btnClose);
                Button btn = dialog_error.findViewById(R.id.btnYes);
                ImageButton speak = dialog_error.findViewById(R.id.btnSpeak);

                btnClose.setOnClickListener(v -> {
                    dialog_error.dismiss();
                });

                btn.setText("[Ok]");
                msg_titleImgView.setImageDrawable(Utils.getDrawable(context, R.drawable.error_100px));

                btn.setOnClickListener(v -> {
                    dialog_error.dismiss();
                });

                msg_text.setText(fromHtml(text + msg_extras));
                msg_title.setText(fromHtml(contextActivity.getResources().getString(R.string.app_name)));

                speak.setOnClickListener(v -> {
                    SPEECH.StartSpeak(text);
                });

                dialog_error.setOnDismissListener(dialog -> {
                });

                //Sound notification
                final int old_sound_id = soundPool.load(contextActivity, R.raw.error1, 1);
                final long old_timeout = Utils.String2Int(Number_Map_String(GENESIS.SYSTEM_SETTINGS, 71));

                dialog_error.setOnShowListener(dialog -> {

                    try {
                        //notification sound
                        if (Number_Map_String(GENESIS.SYSTEM_SETTINGS, 916).equalsIgnoreCase("Y")) {
                            if (soundPool.play(old_sound_id, 1, 1, 0, 0, 1) <= 0) {
                                Log.e("GENESIS-SYSTEMS", "Sound NOT Played");
                            }
                        }

                    } catch (Exception e) {
                        e.fillInStackTrace();
                    }

                    if (old_timeout > 0) {
                        try {
                            final CountDownTimer countDownTimer = new CountDownTimer(old_timeout * 1000, 1000) {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                    try {
                                        if (contextActivity.isFinishing() || dialog_error == null || !dialog_error.isShowing()) {
                                            this.cancel();
                                        }

                                        long secondsRemaining = millisUntilFinished / 1000;

                                        msg_text.setText(fromHtml(text + msg_extras + "<br/><br/><small><i><b>" + secondsRemaining + " seconds</b> remaining</i></small>"));
                                    } catch (Exception e) {
                                        e.fillInStackTrace();
                                    }
                                }

                                @Override
                                public void onFinish() {
                                    try {
                                        if (dialog_error != null && msg_text.isAttachedToWindow()) {
                                            dialog_error.dismiss();
                                        }
                                    } catch (Exception e) {
                                        e.fillInStackTrace();
                                    }
                                }
                            };
                            countDownTimer.start();
                        } catch (Exception e) {
                            e.fillInStackTrace();
                        }
                    }
                });
                // The dialog is shown whenever context is non-null; this overload does not check
                // whether contextActivity is finishing.
                dialog_error.show();
            }

        } catch (Throwable e) {
            e.fillInStackTrace();
        }
    }

    /**
     * Shows a bitmap with a title on dialogX using the image layout. It has no sound, speech,
     * countdown or callback.
     */
    public void ImageDialog(String title, Bitmap image) {
        try {
            if (contextActivity != null) {

                if (StatusDialog != null) {
                    if (StatusDialog.isShowing()) {
                        StatusDialog.dismiss();
                    }
                }

                if (dialogX == null) {
                    dialogX = new GenesisDialog(contextActivity, 17);
                }
                // Replaces the content of dialogX, so an open NewVersionDialog turns into this
                // image view.
                dialogX.setContentView(R.layout.dialog_img);

                TextView msg_title = dialogX.findViewById(R.id.title);
                ImageView msg_text = dialogX.findViewById(R.id.imgPreview);

                ImageButton btnClose = dialogX.findViewById(R.id.btnClose);

                btnClose.setOnClickListener(v -> {
                    dialogX.dismiss();
                });

                // The bitmap is shown as given; a null bitmap leaves the preview empty.
                msg_text.setImageBitmap(image);

                // An empty title shows the app name instead. The emptiness check runs on the raw
                // string before HTML rendering.
                msg_title.setText(fromHtml(title.isEmpty() ? contextActivity.getResources().getString(R.string.app_name) : title));

                if (!contextActivity.isFinishing()) {
                    if (dialogX != null) {
                        dialogX.show();
                    }
                }
            }

        } catch (Throwable e) {
            e.fillInStackTrace();
        }
    }

    /**
     * Shows the loading overlay, building it if needed, and sets its message. Unlike StatusView
     * and the timed overload, it runs on the calling thread instead of moving to the UI thread
     * first.
     */
    public void publishStatus(final String status) {
        try {

            if (contextActivity != null) {
                // An overlay built here does not go through loadStatus_Controls, so it gets no GIF
                // or progress bar setup and no animation handlers; the loader layout's own
                // defaults apply.
                if (this.StatusDialog == null) {
                    try {
                        this.StatusDialog = new GenesisDialog(contextActivity, 17);
                        this.StatusDialog.setContentView(R.layout.dialog_loader);

                        this.MessageView = this.StatusDialog.findViewById(R.id.StatusMessage);

                        ImageButton btnClose = this.StatusDialog.findViewById(R.id.btnClose);
                        btnClose.setOnClickListener((view) -> {
                            // The close button hides and clears the overlay through StatusView,
                            // which moves to the UI thread itself.
                            StatusView(false, "");
                        });

                        StatusDialog.setOnDismissListener((dialog) -> {

                        });
                        // A newly built overlay is not shown once the Activity has been destroyed.
                        if (!contextActivity.isDestroyed()) {
                            this.StatusDialog.show();
                        }
                    } catch (Exception e) {
                        e.fillInStackTrace();
                    }
                } else {
                    // An existing overlay is shown again if it is hidden, for example after a
                    // message dialog hid it.
                    if (!Objects.requireNonNull(contextActivity).isDestroyed()) {
                        if (this.StatusDialog.isShowing() == false) {
                            this.StatusDialog.show();
                        }
                    }
                }
            }

            // For a destroyed Activity, a showing overlay is dismissed, but the field keeps the
            // instance.
            if (Objects.requireNonNull(contextActivity).isDestroyed()) {
                if (this.StatusDialog != null) {
                    if (this.StatusDialog.isShowing()) {
                        this.StatusDialog.dismiss();
                    }
                }
            }

            // The text is set after the show, so it changes in place on an overlay that is already
            // visible.
            this.MessageView.setText(fromHtml(status));
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    /**
     * Same as publishStatus(status), but posted to the main looper so any thread can call it, and
     * with an optional countdown line under the message. The countdown only updates the text; it
     * never closes the overlay.
     */
    public void publishStatus(final String text, final int timeoutSecs) {
        try {
            // post always queues the work, so the overlay changes only after this method returns,
            // even when it is called on the UI thread.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                try {

                    if (contextActivity != null) {
                        if (this.StatusDialog == null) {
                            try {
                                this.StatusDialog = new GenesisDialog(contextActivity, 17);
                                this.StatusDialog.setContentView(R.layout.dialog_loader);

                                this.MessageView = this.StatusDialog.findViewById(R.id.StatusMessage);

                                ImageButton btnClose = this.StatusDialog.findViewById(R.id.btnClose);
                                btnClose.setOnClickListener((view) -> {
                                    StatusView(false, "");
                                });

                                StatusDialog.setOnDismissListener((dialog) -> {

                                });
                                if (!contextActivity.isDestroyed()) {
                                    this.StatusDialog.show();
                                }
                            } catch (Exception e) {
                                e.fillInStackTrace();
                            }
                        } else {
                            if (!Objects.requireNonNull(contextActivity).isDestroyed()) {
                                if (this.StatusDialog.isShowing() == false) {
                                    this.StatusDialog.show();
                                }
                            }
                        }
                    }

                    if (Objects.requireNonNull(contextActivity).isDestroyed()) {
                        if (this.StatusDialog != null) {
                            if (this.StatusDialog.isShowing()) {
                                this.StatusDialog.dismiss();
                            }
                        }
                    }

                    this.MessageView.setText(fromHtml(text));

                    // A timeoutSecs of zero or less shows the message without a countdown.
                    if (timeoutSecs > 0) {
                        try {
                            // The 1000L makes the product a long, while an int product would
                            // overflow above about 2147483 seconds. Example: 30 gives a 30000 ms
                            // timer ticking every second.
                            final CountDownTimer countDownTimer = new CountDownTimer(timeoutSecs * 1000L, 1000) {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                    try {

                                        // The timer stops once the Activity finishes or the
                                        // overlay is hidden or cleared, but the current tick still
                                        // updates MessageView.
                                        if (contextActivity.isFinishing() || StatusDialog == null || !StatusDialog.isShowing()) {
                                            this.cancel();
                                        }

                                        long seconds = millisUntilFinished / 1000;
                                        // When a tick arrives with less than one whole second
                                        // left, the plain message returns without the countdown
                                        // suffix.
                                        if (seconds > 0) {
                                            MessageView.setText(fromHtml(text + "<br/><br/><small><i><b>" + seconds + " seconds</b> remaining</i></small>"));
                                        } else {
                                            MessageView.setText(fromHtml(text));
                                        }
                                    } catch (Exception e) {
                                        e.fillInStackTrace();
                                    }
                                }

                                // onFinish does nothing, so the overlay stays up with its last
                                // text until StatusView(false), CloseDialogs or its close button
                                // hides it.
                                @Override
                                public void onFinish() {

                                }
                            };
                            countDownTimer.start();
                        } catch (Exception e) {
                            e.fillInStackTrace();
                        }
                    }

                } catch (Throwable e) {
                    e.fillInStackTrace();
                }
            });
        } catch (Throwable e) {
            e.fillInStackTrace();
        }
    }

    /**
     * Result channel for the dialogs. onClose is called from a dialog's dismiss listener, and
     * onError receives the exception when building a dialog or running one of its actions fails.
     */
    public interface DialogListenerCallback {
        void onClose();

        void onError(Throwable e);
    }
}
