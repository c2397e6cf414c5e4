/*
 * Holds one view from attachView until detachView; getView returns null outside that span.
 */
package com.sky.forecast.weather.radar.base;

public abstract class BasePresenter<V extends MvpView> {

    private V view;

    public void attachView(V mvpView) {
        view = mvpView;
    }

    public void detachView() {
        view = null;
    }

    public V getView() {
        return view;
    }
}
