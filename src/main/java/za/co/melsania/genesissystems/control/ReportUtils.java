package za.co.melsania.genesissystems.control;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;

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


        // Draw the content as plain text on the page using a Canvas object
        Canvas canvas = page.getCanvas();
        Paint paint = new Paint();
        paint.setTextSize(12);
        // The string is drawn verbatim on one baseline at x 10, y 25. drawText neither wraps nor
        // interprets markup, so tags appear as text and anything past the page width is cut off.
        canvas.drawText(htmlContent, 10, 25, paint);

        // Finish the page
        document.finishPage(page);
        return document;
    }
}
