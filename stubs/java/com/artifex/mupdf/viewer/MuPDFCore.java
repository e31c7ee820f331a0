// Stand-in for the MuPDF viewer (com.artifex.mupdf.viewer), a native renderer not served here
// (and Android's PdfRenderer throws under Robolectric): opens a PDF file and counts its pages.
package com.artifex.mupdf.viewer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MuPDFCore {

    /**
     * Counts by text match, unlike MuPDF, which reads the page tree; pages in compressed object
     * streams go uncounted.
     */
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page\\b");

    private final int mPageCount;

    /** Throws for a file that can't be read, is not a PDF, or has no page. */
    public MuPDFCore(String path) throws IOException {
        String text = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF-")) {
            throw new IOException("not a PDF: " + path);
        }
        int pages = 0;
        Matcher m = PAGE.matcher(text);
        while (m.find()) {
            pages++;
        }
        if (pages == 0) {
            throw new IOException("no page in " + path);
        }
        mPageCount = pages;
    }

    public int countPages() {
        return mPageCount;
    }
}
