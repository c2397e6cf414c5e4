/*
 * Declares a generic contract, with no code of its own, over entries of a type T bounded by i. It
 * has calls that return one T or a List of T from float or int arguments, and calls that map a T
 * back to an int. It also has getters for a Typeface, a DashPathEffect, a List of Integer and
 * several float and boolean settings.
 */
package com.github.mikephil.charting.g.b;

import android.graphics.DashPathEffect;
import android.graphics.Typeface;

import com.github.mikephil.charting.d.i;

import java.util.List;

public interface d<T extends i> {
    float A();

    float B();

    T a(float p0, float p1, com.github.mikephil.charting.d.h.a_2 p2);

    void a(float p0, float p1);

    void a(com.github.mikephil.charting.e.f p0);

    void a(boolean p0);

    int b(int p0);

    T b(float p0, float p1);

    List<T> b(float p0);

    List<Integer> c();

    int d();

    int d(T p0);

    void d(int p0);

    int e(int p0);

    T f(int p0);

    String f();

    boolean g();

    com.github.mikephil.charting.e.f h();

    boolean i();

    float j();

    Typeface k();

    float l();

    com.github.mikephil.charting.c.e.b_2 m();

    float n();

    float o();

    DashPathEffect p();

    boolean q();

    boolean r();

    com.github.mikephil.charting.j.e s();

    boolean t();

    com.github.mikephil.charting.c.i.a_2 u();

    void v();

    int w();

    float y();

    float z();
}
