/* Stand-in for the Pdf-Viewer library's request headers of a PDF download. */
package com.rajat.pdfviewer;

import java.util.HashMap;
import java.util.Map;

public class HeaderData {
    public final Map<String, String> headers = new HashMap<>();
}
