// Stand-in for com.d.a.a.a_2, the small HTML builder NewsDialog and NewsDialogScreen use (not served):
// a() opens a font tag, a(int) gives it a colour, b(String) adds escaped text, b() closes the tag
// opened last, toString() returns the HTML.
package com.d.a.a;

import android.text.TextUtils;

import java.util.ArrayDeque;
import java.util.Deque;

public class a_2 {
    private final StringBuilder html = new StringBuilder();
    private final Deque<String> openTags = new ArrayDeque<>();
    /** True while the last opening tag still takes attributes, i.e. its '>' is not written yet. */
    private boolean tagPending = false;

    public a_2 a() {
        endOpeningTag();
        html.append("<font");
        openTags.push("font");
        tagPending = true;
        return this;
    }

    public a_2 a(int color) {
        html.append(" color=\"").append(String.format("#%06X", 0xFFFFFF & color)).append('"');
        return this;
    }

    public a_2 b(String text) {
        endOpeningTag();
        html.append(TextUtils.htmlEncode(text));
        return this;
    }

    /**
     * With no tag open, there is nothing to close.
     */
    public a_2 b() {
        endOpeningTag();
        if (!openTags.isEmpty()) {
            html.append("</").append(openTags.pop()).append('>');
        }
        return this;
    }

    private void endOpeningTag() {
        if (tagPending) {
            html.append('>');
            tagPending = false;
        }
    }

    @Override
    public String toString() {
        return tagPending ? html + ">" : html.toString();
    }
}
