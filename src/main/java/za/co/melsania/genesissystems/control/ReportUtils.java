package za.co.melsania.genesissystems.control;

import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import za.co.melsania.genesissystems.GENESIS;

public class ReportUtils {


    /**
     * Always writes to the same name in TEMP_DIR, so each call replaces the previous PDF and every
     * returned File shares one path.
     */
    public static File createPdfFromHtml_file(String htmlContent) {
        // Create a new PdfDocument instance
        PdfDocument document = createPdfFromHtml(htmlContent);

        // Define the file path to write the PDF to
        File file = new File(GENESIS.TEMP_DIR, "gen_pdf.pdf");

        // Remove any previous file, then write the PdfDocument to it using try-with-resources
        try {
            if(file.exists())
            {
                file.delete();
            }
        }
        catch (Exception e)
        {
            e.fillInStackTrace();
        }
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            document.writeTo(outputStream);
        } catch (IOException e) {
            e.fillInStackTrace();
        } finally {
            // Closing in finally frees the document even when writing fails; it cannot be written
            // again afterwards.
            document.close();
        }

        return file;
    }

    public static OutputStream createPdfFromHtml_stream(String htmlContent) {
        // Create a new PdfDocument instance
        PdfDocument document = createPdfFromHtml(htmlContent);

        OutputStream outputStream=new ByteArrayOutputStream();

        try  {
            document.writeTo(outputStream);
        } catch (Exception e) {
            e.fillInStackTrace();
        } finally {
            document.close();
        }

        return outputStream;
    }

    /**
     * Returns the document still open; the caller owns it and must close it after writing. The
     * page is 595 x 842 points, A4 at 72 points per inch: 210 mm / 25.4 * 72 is about 595, and 297
     * mm gives about 842.
     */
    public static PdfDocument createPdfFromHtml(String htmlContent) {
        // Create a new PdfDocument instance
        PdfDocument document = new PdfDocument();

        // Define page information for an A4 page
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(595, 842, 1).create();

        // Start a new page
        PdfDocument.Page page = document.startPage(pageInfo);


        // Draw the rendered HTML on the page using a Canvas object
        Canvas canvas = page.getCanvas();
        TextPaint paint = new TextPaint();
        paint.setTextSize(12);
        // Wrapped to the page width less 10-point margins; what runs past the page's foot is cut off.
        CharSequence text = Utils.fromHtml(htmlContent);
        canvas.translate(10, 10);
        StaticLayout.Builder.obtain(text, 0, text.length(), paint, 575).build().draw(canvas);

        // Finish the page
        document.finishPage(page);
        return document;
    }
}
