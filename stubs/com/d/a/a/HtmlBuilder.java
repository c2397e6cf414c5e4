// Stand-in for the small HTML builder in com.d.a.a that NewsDialog and NewsDialogScreen use (not served):
// font() opens a font tag, color(int) gives it a colour, text(String) adds escaped text, close() closes
// the tag opened last, toString() returns the HTML.
package com.d.a.a;

import android.text.TextUtils;

import java.util.ArrayDeque;
import java.util.Deque;

public class HtmlBuilder {
    private final StringBuilder html = new StringBuilder();
    private final Deque<String> openTags = new ArrayDeque<>();
    /** True while the last opening tag still takes attributes, i.e. its '>' is not written yet. */
    private boolean tagPending = false;

    public HtmlBuilder font() {
        endOpeningTag();
        html.append("<font");
        openTags.push("font");
        tagPending = true;
        return this;
    }

    public HtmlBuilder color(int color) {
        html.append(" color=\"").append(String.format("#%06X", 0xFFFFFF & color)).append('"');
        return this;
    }

    public HtmlBuilder text(String text) {
        endOpeningTag();
        html.append(TextUtils.htmlEncode(text));
        return this;
    }

    /**
     * With no tag open, there is nothing to close.
     */
    public HtmlBuilder close() {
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
