/*
 * Connects RadarScreen's view fields and click handlers to its inflated layout. The constructor
 * looks up each id in the source view, assigns the matching field, and for five clickable views
 * installs a debouncing listener that forwards to a screen method, keeping those views so unbind
 * can detach their listeners. Both iv_drop_menu and iv_close_radar forward to
 * onShowMenuRadarOverlayType, which toggles the menu either way. unbind nulls every field and
 * listener and may succeed only once; a second call throws IllegalStateException.
 */
package com.sky.forecast.weather.radar.screens.radar;

import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.urapps.weather.forecast.apps.free.R;

public class RadarScreen_ViewBinding implements Unbinder {
    /**
     * Non-null while bound; unbind sets it to null, marking the bindings as cleared.
     */
    private RadarScreen target;

    /**
     * References kept only so unbind can remove the click listeners installed on these views.
     */
    private View viewBtnBackRadar;
    private View viewIvCloseRadar;
    private View viewIvDropMenu;
    private View viewBtnRadarReload;
    private View viewBtnRadarGift;

    public RadarScreen_ViewBinding(final RadarScreen target, View source) {
        this.target = target;

        View view;
        // A required lookup fails with the quoted description when the layout has no view with
        // this id.
        view = Utils.findRequiredView(source, R.id.btn_back_radar, "field 'btnBackRadar' and method 'onBack'");
        // The cast checks that the found view is a LinearLayout before it is assigned to the
        // field.
        target.btnBackRadar = Utils.castView(view, R.id.btn_back_radar, "field 'btnBackRadar'", LinearLayout.class);
        viewBtnBackRadar = view;
        // The debouncing listener merges rapid repeated taps into one call, so onBack is not run
        // twice for a double tap.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onBack();
            }
        });
        // Views without a click handler are found and type-checked in one step, with no reference
        // kept.
        target.tvAddressRadar = Utils.findRequiredViewAsType(source, R.id.tv_address_radar, "field 'tvAddressRadar'", TextView.class);
        target.tvTypeRadar = Utils.findRequiredViewAsType(source, R.id.tv_type_radar, "field 'tvTypeRadar'", TextView.class);
        view = Utils.findRequiredView(source, R.id.iv_drop_menu, "field 'ivDropMenu' and method 'onShowMenuRadarOverlayType'");
        target.ivDropMenu = Utils.castView(view, R.id.iv_drop_menu, "field 'ivDropMenu'", ImageView.class);
        viewIvDropMenu = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onShowMenuRadarOverlayType();
            }
        });
        // Same handler as the drop-menu icon; since the handler toggles, whichever icon is visible
        // opens or closes the menu.
        view = Utils.findRequiredView(source, R.id.iv_close_radar, "field 'ivCloseRadar' and method 'onShowMenuRadarOverlayType'");
        target.ivCloseRadar = Utils.castView(view, R.id.iv_close_radar, "field 'ivCloseRadar'", ImageView.class);
        viewIvCloseRadar = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onShowMenuRadarOverlayType();
            }
        });
        target.btnDropMenuRadar = Utils.findRequiredViewAsType(source, R.id.btn_drop_menu_radar, "field 'btnDropMenuRadar'", LinearLayout.class);
        target.viewTitleRadar = Utils.findRequiredViewAsType(source, R.id.view_title_radar, "field 'viewTitleRadar'", LinearLayout.class);
        target.webViewRadar = Utils.findRequiredViewAsType(source, R.id.web_view_radar, "field 'webViewRadar'", WebView.class);
        target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
        target.tvProgress = Utils.findRequiredViewAsType(source, R.id.tv_progress, "field 'tvProgress'", TextView.class);
        target.rlProgress = Utils.findRequiredViewAsType(source, R.id.rl_progress, "field 'rlProgress'", RelativeLayout.class);
        // The reload button calls onReload, which re-centres the page rather than reloading it.
        view = Utils.findRequiredView(source, R.id.btn_radar_reload, "field 'btnRadarReload' and method 'onReload'");
        target.btnRadarReload = Utils.castView(view, R.id.btn_radar_reload, "field 'btnRadarReload'", ImageView.class);
        viewBtnRadarReload = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onReload();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_radar_gift, "field 'btnRadarGift' and method 'onShowGift'");
        target.btnRadarGift = Utils.castView(view, R.id.btn_radar_gift, "field 'btnRadarGift'", ImageView.class);
        viewBtnRadarGift = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onShowGift();
            }
        });
        target.frDropMenuRadar = Utils.findRequiredViewAsType(source, R.id.fr_drop_menu_radar, "field 'frDropMenuRadar'", FrameLayout.class);
        target.rlContentRadar = Utils.findRequiredViewAsType(source, R.id.rl_content_radar, "field 'rlContentRadar'", RelativeLayout.class);
        target.llAdsRadar = Utils.findRequiredViewAsType(source, R.id.ll_ads_radar, "field 'llAdsRadar'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        // Copying target and clearing the field before anything else makes a second unbind fail
        // immediately.
        RadarScreen target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        // After this, RadarScreen code that reads these fields sees null; progressTimeout's
        // webViewRadar check is one place that allows for it.
        target.btnBackRadar = null;
        target.tvAddressRadar = null;
        target.tvTypeRadar = null;
        target.ivDropMenu = null;
        target.ivCloseRadar = null;
        target.btnDropMenuRadar = null;
        target.viewTitleRadar = null;
        target.webViewRadar = null;
        target.progressBar = null;
        target.tvProgress = null;
        target.rlProgress = null;
        target.btnRadarReload = null;
        target.btnRadarGift = null;
        target.frDropMenuRadar = null;
        target.rlContentRadar = null;
        target.llAdsRadar = null;

        // Each listener is removed before its view reference is dropped, so the views no longer
        // call into the screen.
        viewBtnBackRadar.setOnClickListener(null);
        viewBtnBackRadar = null;
        viewIvDropMenu.setOnClickListener(null);
        viewIvDropMenu = null;
        viewIvCloseRadar.setOnClickListener(null);
        viewIvCloseRadar = null;
        viewBtnRadarReload.setOnClickListener(null);
        viewBtnRadarReload = null;
        viewBtnRadarGift.setOnClickListener(null);
        viewBtnRadarGift = null;
    }
}
