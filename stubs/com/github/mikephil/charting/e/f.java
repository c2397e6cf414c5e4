// Stand-in for a type of the obfuscated MPAndroidChart build (not served) that exists only so that
// src/main/java/com/github/mikephil/charting/g/b/d.java compiles; nothing uses its members.
package com.github.mikephil.charting.e;

public interface f {
}
