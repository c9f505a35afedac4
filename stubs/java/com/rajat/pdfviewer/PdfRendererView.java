/* Stand-in for the Pdf-Viewer library's PdfRendererView (the served 2.1.1 lacks the cache
 * strategy calls the app makes): a plain view that renders each page of a PDF file, URI or
 * downloaded URL with android.graphics.pdf.PdfRenderer into a scrolling column of images and
 * reports its progress through StatusCallBack. */
package com.rajat.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleCoroutineScope;

import com.rajat.pdfviewer.util.CacheStrategy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class PdfRendererView extends FrameLayout {

    public interface StatusCallBack {
        void onPdfLoadStart();

        void onPdfLoadProgress(int progress, long downloadedBytes, Long totalBytes);

        void onPdfLoadSuccess(String absolutePath);

        void onError(Throwable error);

        void onPageChanged(int currentPage, int totalPage);

        void onPdfRenderStart();

        void onPdfRenderSuccess();
    }

    private final LinearLayout pages;
    private final Handler main = new Handler(Looper.getMainLooper());
    private StatusCallBack listener;
    private PdfRenderer renderer;

    public PdfRendererView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ScrollView scroll = new ScrollView(context);
        pages = new LinearLayout(context);
        pages.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(pages);
        addView(scroll);
    }

    public void setStatusListener(StatusCallBack callBack) {
        listener = callBack;
    }

    public void initWithFile(File file, CacheStrategy cacheStrategy) {
        try {
            render(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
            if (listener != null) listener.onPdfLoadSuccess(file.getAbsolutePath());
        } catch (Exception e) {
            if (listener != null) listener.onError(e);
        }
    }

    public void initWithUri(Uri uri) {
        try {
            render(getContext().getContentResolver().openFileDescriptor(uri, "r"));
        } catch (Exception e) {
            if (listener != null) listener.onError(e);
        }
    }

    public void initWithUrl(String url, HeaderData headers, LifecycleCoroutineScope scope, Lifecycle lifecycle, CacheStrategy cacheStrategy) {
        if (listener != null) listener.onPdfLoadStart();
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                for (Map.Entry<String, String> header : headers.headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                long total = connection.getContentLengthLong();
                File file = new File(getContext().getCacheDir(), "downloaded_pdf.pdf");
                try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                        done += n;
                        final long read = done;
                        main.post(() -> {
                            if (listener != null) listener.onPdfLoadProgress(total > 0 ? (int) (read * 100 / total) : 0, read, total);
                        });
                    }
                }
                main.post(() -> initWithFile(file, cacheStrategy));
            } catch (Exception e) {
                main.post(() -> {
                    if (listener != null) listener.onError(e);
                });
            }
        }).start();
    }

    private void render(ParcelFileDescriptor fd) throws java.io.IOException {
        if (listener != null) listener.onPdfRenderStart();
        closePdfRender();
        renderer = new PdfRenderer(fd);
        // This stub renders every page into a full-size bitmap up front and stacks them in a
        // ScrollView, unlike the library, whose view renders pages on demand in a RecyclerView as
        // they scroll into sight.
        for (int i = 0; i < renderer.getPageCount(); i++) {
            PdfRenderer.Page page = renderer.openPage(i);
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, page.getWidth()), Math.max(1, page.getHeight()), Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            page.close();
            ImageView image = new ImageView(getContext());
            image.setAdjustViewBounds(true);
            image.setImageBitmap(bitmap);
            pages.addView(image);
        }
        if (listener != null) {
            listener.onPageChanged(1, renderer.getPageCount());
            listener.onPdfRenderSuccess();
        }
    }

    public void closePdfRender() {
        if (renderer != null) {
            renderer.close();
            renderer = null;
        }
        pages.removeAllViews();
    }
}
