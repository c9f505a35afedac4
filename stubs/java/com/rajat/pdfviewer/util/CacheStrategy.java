/* Stand-in for the Pdf-Viewer library's cache setting (the served 2.1.1 has none): whether
 * rendered pages are kept in memory. */
package com.rajat.pdfviewer.util;

public enum CacheStrategy {
    MINIMIZE_CACHE, MAXIMIZE_PERFORMANCE, DISABLE_CACHE
}
