/*
 * Base activity for the app's screens. It hides the soft keyboard when a touch lifts outside the
 * focused text field, and it passes activity results on to every attached support fragment. The
 * Back key goes through a finish that runs once. The most recently created or resumed instance is
 * kept in a static field that getCurrentActivity returns. The request and Volley error callbacks
 * do nothing here, so subclasses override only the ones they need.
 */
package com.sky.forecast.weather.radar.screens;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sky.forecast.weather.radar.internet.RequestCallback;
import com.sky.forecast.weather.radar.internet.RequestType;

public class BaseScreen extends AppCompatActivity implements Response.ErrorListener, RequestCallback {

    /**
     * Set in onCreate and onResume, so it points to the screen that last came to the front;
     * nothing here clears it, so it can still refer to a stopped screen.
     */
    private static BaseScreen currentActivity;

    /**
     * Makes finishOnce call finish only once per stop cycle; onStop sets it back to false.
     */
    private boolean finished = false;

    // Hides the soft keyboard when a touch ends outside the focused text field
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Focus is read before dispatch because the touch itself can move focus to another view.
        View focusedBefore = getCurrentFocus();
        boolean ret = super.dispatchTouchEvent(event);

        // The touch may have cleared the focus; then there is no field left to compare with.
        if (focusedBefore instanceof EditText && getCurrentFocus() != null) {
            View focused = getCurrentFocus();
            int screenCoords[] = new int[2];
            focused.getLocationOnScreen(screenCoords);
            // Turns the raw screen position into the field's parent coordinates. For a field drawn
            // at screen x 100 with left 20, a touch at raw x 150 gives x 70, which is then
            // compared with the field's left and right edges.
            float x = event.getRawX() + focused.getLeft() - screenCoords[0];
            float y = event.getRawY() + focused.getTop() - screenCoords[1];
            if (event.getAction() == MotionEvent.ACTION_UP
                    && (x < focused.getLeft() || x >= focused.getRight() || y < focused.getTop() || y > focused.getBottom())) {

                // Any exception while hiding the keyboard is ignored, so the touch is still
                // handled normally.
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
                } catch (Exception e) {

                }
            }

        }
        return ret;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // null is passed instead of savedInstanceState, so the superclass restores no saved state
        // for this screen.
        super.onCreate(null);
        currentActivity = this;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Each non-null attached fragment gets the result directly; an exception while
            // iterating is ignored and the superclass is still called.
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment != null)
                    fragment.onActivityResult(requestCode, resultCode, data);
            }
        } catch (Exception e) {
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected void onResume() {
        super.onResume();
        currentActivity = this;
    }

    @Override
    protected void onStop() {
        super.onStop();
        finished = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled here and never reaches the superclass handler; the screen closes through
        // finishOnce.
        if (KeyEvent.KEYCODE_BACK != keyCode) {
            return super.onKeyDown(keyCode, event);
        } else {
            finishOnce();
            return false;
        }
    }


    public static BaseScreen getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Repeated Back presses finish the activity at most once until onStop resets the flag;
     * super.finish skips any finish override in a subclass.
     */
    protected synchronized void finishOnce() {
        if (finished) {
            return;
        }
        finished = true;
        super.finish();
    }


    @Override
    public void onError(RequestType requestType, int errorCode, String message) {

    }

    @Override
    public void onSuccess(RequestType requestType, String response, String extra) {

    }

    @Override
    public void onErrorResponse(VolleyError error) {

    }

    /**
     * Lets anonymous listeners in subclasses get the activity as a Context without writing a
     * qualified this.
     */
    public Context getContext(){
        return this;
    }
}
