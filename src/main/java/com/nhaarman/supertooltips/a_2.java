/*
 * Holds fixed int constants named after tooltip pieces, in two nested classes. As static final
 * literals they are inlined where they are read, so a changed value reaches callers only after
 * those callers are rebuilt.
 */
package com.nhaarman.supertooltips;

public final class a_2 {


    public static final class a_3 {
        public static final int tooltip_bottomframe = 2131296777;
        public static final int tooltip_contentholder = 2131296778;
        public static final int tooltip_contenttv = 2131296779;
        public static final int tooltip_pointer_down = 2131296780;
        public static final int tooltip_pointer_up = 2131296781;
        public static final int tooltip_shadow = 2131296782;
        public static final int tooltip_topframe = 2131296783;
    }

    public static final class b_2 {
        public static final int tooltip = 2131427470;
    }
}
