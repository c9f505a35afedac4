/*
 * Drives two till peripherals: a printer helper, used here only to open the cash drawer, and a
 * secondary customer display. The constructor sets up both and registers a display callback. That
 * callback runs on the UI thread and clears pending refresh messages when a non-empty result
 * arrives for the command recorded in cmdflag. The show methods push content from a background
 * thread, record a command code and post a refresh message. showScan also starts a handler loop
 * that keeps calling readData until a matching result removes it. Exceptions are caught and not
 * reported anywhere.
 */
package za.co.melsania.standalonestock.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Layout;
import android.text.TextUtils;
import android.util.Log;

import com.android.sublcdlibrary.SubLcdHelper;
import com.elotouch.AP80.sdkhelper.AP80PrintHelper;
import com.serenegiant.utils.UIThreadHelper;

public class ThirdPartyUtil  {
    Context context;
    private static final int MSG_REFRESH_SHOWRESULT = 0x11;
    private static final int MSG_REFRESH_NO_SHOWRESULT = 0x12;
    private static final int MSG_REFRESH_UPGRADING_SYSTEM = 0x13;
    private AP80PrintHelper ap80;
    public SubLcdHelper subLCD;
    private boolean isShowResult = false;
    /**
     * Command code of the last display request; the callback drops any result whose cmd differs
     * from it.
     */
    private int cmdflag;
    public ThirdPartyUtil(Context mContext) {
        context = mContext;
        try {
            ap80 = AP80PrintHelper.getInstance();
            ap80.initPrint(context);
        } catch (Exception e) {
            e.fillInStackTrace();
        }

        try {
            subLCD = SubLcdHelper.getInstance();
            subLCD.init(context);
            // Results are handed to the UI thread. mHandler is already assigned here, because
            // field initializers run before the constructor body.
            subLCD.SetCalBack((result, cmd) -> UIThreadHelper.runOnUiThread(() -> {
                // cmd 0 can only match while cmdflag still holds its default 0, that is, before
                // any show method has run.
                if (!TextUtils.isEmpty(result) && cmd == cmdflag) {
                    if (cmd == 0 && result.equals(" data is incorrect")) {
                        mHandler.removeMessages(MSG_REFRESH_SHOWRESULT);
                        mHandler.removeMessages(MSG_REFRESH_NO_SHOWRESULT);
                        Log.i("Midtest.SubLcdUtils", "datatrigger result=" + result);
                        Log.i("Midtest.SubLcdUtils", "datatrigger cmd=" + cmd);
                    } else if ((cmd == 0) && (result.equals("updatalogo") || result.equals("updatafilenameok") || result.equals("updatauImage") || result.equals("updataok"))) {
                        Log.i("Midtest.SubLcdUtils", "neglect");
                    } else if ((cmd == 0) && (result.equals("Same_version"))) {
                        mHandler.removeMessages(MSG_REFRESH_SHOWRESULT);
                        mHandler.removeMessages(MSG_REFRESH_NO_SHOWRESULT);
                        Log.i("Midtest.SubLcdUtils", "datatrigger result=" + result);
                        Log.i("Midtest.SubLcdUtils", "datatrigger cmd=" + cmd);
                    } else {
                        // Any other matching result ends the polling loop and cancels the pending
                        // refresh by removing both message types.
                        mHandler.removeMessages(MSG_REFRESH_SHOWRESULT);
                        mHandler.removeMessages(MSG_REFRESH_NO_SHOWRESULT);
                        Log.i("Midtest.SubLcdUtils", "datatrigger result=" + result);
                        Log.i("Midtest.SubLcdUtils", "datatrigger cmd=" + cmd);
                    }
                }

            }));

        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    //region Sublcd 副显示
    /**
     * 副屏 显示文字
     */
    public void showLCDText(String text) {
        // AsyncTask.execute runs the send on AsyncTask's shared serial executor, off the caller's
        // thread.
        AsyncTask.execute(() -> {
            try {
                subLCD.sendText(text, Layout.Alignment.ALIGN_CENTER, 40);
                cmdflag = 33;
                mHandler.sendEmptyMessageDelayed(MSG_REFRESH_NO_SHOWRESULT, 300);
            } catch (Exception e) {
                e.fillInStackTrace();
            }
        });
    }

    public void showLCDBitmap(Bitmap bitmap) {
        try {
            // A null bitmap is skipped without setting cmdflag or posting a message.
            AsyncTask.execute(() -> {
                if (bitmap != null) {
                    try {
                        subLCD.sendBitmap(bitmap);
                        cmdflag = 33;
                        mHandler.sendEmptyMessageDelayed(MSG_REFRESH_NO_SHOWRESULT, 300);
                    } catch (Exception e) {
                        e.fillInStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    public void showLCDQRcode(String text) {
        AsyncTask.execute(() -> {
            try {
                subLCD.contentToConvertQRCode(text);
                cmdflag = 33;
                mHandler.sendEmptyMessageDelayed(MSG_REFRESH_NO_SHOWRESULT, 300);
            } catch (Exception e) {
                e.fillInStackTrace();
            }
        });
    }

    public void showScan() {
        AsyncTask.execute(() -> {
            try {
                subLCD.sendScan();
                // Scanning uses its own code and begins polling at once, not after 300 ms.
                cmdflag = 49;
                mHandler.sendEmptyMessageDelayed(MSG_REFRESH_SHOWRESULT, 0);
            } catch (Exception e) {
                e.fillInStackTrace();
            }
        });
    }


    public void Release() {
        try {
            // Only the display is released; the printer helper is left as it is.
            if (subLCD != null)
                subLCD.release();
        } catch (Throwable e) {
            e.fillInStackTrace();
        }
    }

//endregion

    //region 币箱

    /**
     * 打开 钱箱
     */
    public void openCashBox(){
        try
        {
            // If printer setup failed in the constructor, the resulting exception is caught here
            // like any other.
            ap80.openCashBox();
        }
        catch (Exception e)
        {
            e.fillInStackTrace();
        }
    }

    private void showLoading() {

    }

    /**
     * Bound to the Looper of the thread that constructs this class, so construction must happen on
     * a thread that has one, such as the main thread.
     */
    private final Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    // Reads the display once, then re-posts itself with no delay, so reads repeat
                    // until the callback removes the message. Removing first keeps at most one
                    // copy queued.
                    case MSG_REFRESH_SHOWRESULT:
                        isShowResult = true;
                        subLCD.readData();
                        mHandler.removeMessages(MSG_REFRESH_SHOWRESULT);
                        mHandler.sendEmptyMessageDelayed(MSG_REFRESH_SHOWRESULT, 0);
                        break;
                    case MSG_REFRESH_UPGRADING_SYSTEM:
                        showLoading();
                        mHandler.sendEmptyMessage(MSG_REFRESH_SHOWRESULT);
                        break;
                }
            } catch (Throwable e) {
                e.fillInStackTrace();
            }

            // Returning false lets the Handler's own handleMessage run as well.
            return false;
        }
    });
}
