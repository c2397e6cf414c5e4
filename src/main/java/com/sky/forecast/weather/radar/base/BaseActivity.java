/*
 * Abstract activity base that hides the soft keyboard when a touch ends outside the focused text
 * field, passes activity results on to its fragments, and owns two dialogs. onCreate builds the
 * loading dialog and registers with ForecastEventBus and ForecastTracker. onDestroy dismisses and
 * clears both dialogs and then unregisters from both, so each registration has a matching removal.
 */
package com.sky.forecast.weather.radar.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.sky.forecast.weather.radar.forecast.tracking.ForecastEventBus;
import com.sky.forecast.weather.radar.forecast.tracking.ForecastTracker;
import com.sky.forecast.weather.radar.forecast.events.lifecycle.ActivityLifecycleListener;
import com.sky.forecast.weather.radar.forecast.events.update.ForecastUpdateListener;
import com.sky.forecast.weather.radar.units.WeatherUtils;

import java.util.List;

public abstract class BaseActivity extends AppCompatActivity implements BaseView,
        ForecastUpdateListener, ActivityLifecycleListener {
    private ProgressDialog progressDialog;
    private MaterialDialog loadingDialog;

    /**
     * Hide Keyboard when touch out of EditText
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Focus is read before the superclass dispatches the touch, because dispatching can move
        // focus; only a touch that starts while a text field has focus can hide the keyboard.
        View focusedBefore = getCurrentFocus();
        boolean handled = super.dispatchTouchEvent(ev);
        // The touch may have cleared the focus; then there is no field left to compare with.
        if (focusedBefore instanceof EditText && getCurrentFocus() != null) {

            View focused = getCurrentFocus();
            int screenCoords[] = new int[2];
            focused.getLocationOnScreen(screenCoords);
            // Converts the raw screen point into the coordinates of the focused view's parent so
            // it can be compared with getLeft and getRight: a field at left 20 whose screen x is
            // 100, touched at raw x 90, gives 90 + 20 - 100 = 10, which is left of 20 and so
            // outside.
            float x = ev.getRawX() + focused.getLeft() - screenCoords[0];
            float y = ev.getRawY() + focused.getTop() - screenCoords[1];

            // Only the release of a touch is tested, so a drag that ends back inside the field
            // leaves the keyboard open.
            if (ev.getAction() == MotionEvent.ACTION_UP
                    && (x < focused.getLeft() || x >= focused.getRight() || y < focused.getTop() || y > focused.getBottom())) {
                try {
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
                } catch (Exception e) {
                }
            }
        }
        // The superclass result is returned unchanged, so hiding the keyboard never consumes the
        // touch.
        return handled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createLoadingDialog();
        ForecastEventBus.register(this);
        ForecastTracker.register(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Each non-null fragment receives the result before the superclass handles it.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment != null) fragment.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void createLoadingDialog() {
        loadingDialog = WeatherUtils.buildLoadingDialog(this);
    }

    @Override
    public void showLoading() {

    }

    @Override
    public void hideLoading() {

    }

    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            try {
                loadingDialog.dismiss();
            } catch (Exception e) {
            }
        }

    }

    @Override
    protected void onDestroy() {
        // Dialogs are dismissed before their references are dropped, and the activity leaves the
        // event bus and tracker before the superclass tears down.
        dismissProgressDialog();
        dismissLoadingDialog();
        if (loadingDialog != null) {
            loadingDialog = null;
        }

        if (progressDialog != null) {
            progressDialog = null;
        }
        ForecastEventBus.unregister(this);
        ForecastTracker.unregister(this);
        super.onDestroy();
    }

    /**
     * BaseLayout calls this when it is built with this activity as its context; it does nothing
     * unless a subclass overrides it.
     */
    public void attachWidget() {
        //nothing to do
    }

    public Context getActivityContext() {
        return this;
    }
}
