/*
 * Renders a list of bookmarks as an HTML fragment with one linked paragraph per bookmark,
 * HTML-escaping each url and title before it is inserted.
 */
package com.cyvirix.easydownloader.utils;

import android.text.TextUtils;

import com.cyvirix.easydownloader.common.BookmarkObject;

import java.util.List;

public class BrowseUtils {

    public static String formatBookmarksAsHTML(List<BookmarkObject> bookmarks) {
        // A null or empty list yields a fixed help paragraph instead of an empty fragment.
        if (bookmarks == null || bookmarks.size() == 0) {
            return "<p>Select <strong>Add Bookmark</strong> from the menu to save your favorite pages for later use.</p>";
        }

        StringBuilder sb = new StringBuilder();

        for (BookmarkObject bm : bookmarks) {
            sb.append("<p>");
            sb.append("<a href='");
            // A null url or title reaches the builder as null, since escapeHtml passes null
            // through, and StringBuilder.append writes it as the text null.
            sb.append(escapeHtml(bm.getUrl()));
            sb.append("'>");
            sb.append("<i class='fa fa-link'></i> ");
            sb.append(escapeHtml(bm.getTitle()));
            sb.append("</a>");
            sb.append("</p>");
        }

        return sb.toString();
    }

    // Keeps page-supplied titles and urls from injecting markup into the bookmark page.
    private static String escapeHtml(String s) {
        return s == null ? null : TextUtils.htmlEncode(s);
    }

}
