/*
 * Builds the dialog's browser controls around a WebView supplied by the caller. The constructor
 * stores the activity, dialog, WebView, full-screen frame and configuration, then runs initLayout,
 * which looks up each widget in the dialog's layout by resource name, shows or hides sections as
 * the configuration says, and attaches click listeners. The WebView and the full-screen frame are
 * detached from any earlier parent and re-added inside this dialog. Only the close button and the
 * WebView container are required: a missing one throws Error, while any other missing view logs a
 * warning and ends that step early, leaving later fields of that step null.
 */
package com.zalvovan.forum.view.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.forum.view.ForumWebViewConfiguration;
import com.zalvovan.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ForumWebViewLayout {

    private static final String TAG = ForumWebViewLayout.class.getName();

    private Activity activity;
    private ForumWebViewDialog dialog;
    private ForumWebViewConfiguration configuration;

    private LinearLayout controllerLayout;
    private ImageButton backPressedButton;
    private ImageButton forwardButton;
    private ImageButton refreshButton;
    private ImageButton stopButton;
    private ImageButton browserButton;
    private ImageButton shareButton;
    private LinearLayout titlebarLayout;
    private Button closeButton;
    private TextView titleTextView;
    private ProgressBar progressBar;
    private RelativeLayout notShowToday;
    private CheckBox notShowTodayCheckBox;
    private TextView notShowTodayTextView;
    private WebView webView;
    private FrameLayout webViewView;
    private FrameLayout fullScreenView;
    private View errorView;

    /**
     * initLayout runs last, so every field it reads must already be set. The dialog must already
     * hold its content view, because every lookup goes through dialog.findViewById; otherwise the
     * close button lookup returns null and construction ends with an Error.
     */
    public ForumWebViewLayout(Activity activity, ForumWebViewDialog dialog, WebView webView, FrameLayout view, ForumWebViewConfiguration configuration) {
        this.activity = activity;
        this.dialog = dialog;
        this.webView = webView;
        this.configuration = configuration;
        this.fullScreenView = view;

        initLayout();
    }

    /**
     * Public, so a second call repeats every lookup and sets each listener again. Since
     * setOnClickListener keeps one listener per view, earlier listeners are replaced rather than
     * stacked. initWebView detaches and re-adds the WebView and full-screen frame each time.
     */
    public void initLayout() {

        initCloseButton();
        initTitleBar();
        initStroke();
        initErrorView();
        initWebView();
        initController();
        initProgressBar();
        initNotShowToday();
    }


    /**
     * Unlike the other steps, a missing close button is fatal: it throws Error instead of logging,
     * so the layout cannot exist without a way to dismiss the dialog. A click does nothing but
     * dismiss.
     */
    private void initCloseButton() {
        closeButton = dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_forum_webview_close"));
        if (closeButton == null) {
            throw new Error("nm_forum_webview_close is not found. nm_forum_webview.xml is modified?");
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User Click : closeButton");
                dialog.dismiss();
            }
        });
    }

    /**
     * If either title view is missing, the method returns before applying visibility. When only
     * the title text is missing, the bar stays in whatever state the layout file gives it, and
     * titleTextView stays null.
     */
    private void initTitleBar() {
        titlebarLayout = dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_forum_webview_titlebar"));
        if (titlebarLayout == null) {
            Log.w(TAG, "nm_forum_webview_titlebar is not found. nm_forum_webview.xml is modified?");
            return;
        }

        titleTextView = dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_forum_webview_title"));
        if (titleTextView == null) {
            Log.w(TAG, "nm_forum_webview_title is not found. nm_forum_webview.xml is modified?");
            return;
        }

        if (configuration.isUseTitleBar()) {
            titlebarLayout.setVisibility(View.VISIBLE);
        } else {
            titlebarLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The colour falls back to #FFCC00 when the configured string is null or empty. A string that
     * Color.parseColor cannot read, such as "red1", throws IllegalArgumentException. That
     * exception is caught and printed, and the view keeps its layout colour. A missing title
     * stroke view returns from the whole method, so the dimmed stroke is then never applied
     * either.
     */
    private void initStroke() {
        String colorStr = configuration.getStrokeColor();
        if (TextUtils.isEmpty(colorStr)) {
            colorStr = "#FFCC00";
        }
        if(configuration.isUseTitleBar()) {
            View titleStrokeView = dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_forum_webview_title_stroke_view"));
            if (titleStrokeView == null) {
                Log.w(TAG, "nm_forum_webview_stroke_view is not found. nm_forum_webview.xml is modified?");
                return;
            }
            try {
                int color = Color.parseColor(colorStr);
                titleStrokeView.setBackgroundColor(color);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        // This applies only when dimming is on. It recolours the border of the dimmed background
        // rather than filling it, so the dim area keeps its own fill.
        if (configuration.isUseDim()) {
            View dimmedStrokeView = dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_forum_webview_dimmed_stroke_view"));
            if (dimmedStrokeView == null) {
                Log.w(TAG, "nm_forum_webview_dimmed_stroke_view is not found. nm_forum_webview.xml is modified?");
                return;
            }
            int stroke = Utils.dpToPixel(6.0F, dialog.getContext());
            try {
                int color = Color.parseColor(colorStr);
                // This requires the view's background to be a GradientDrawable. setStroke changes
                // only that drawable's border width and colour.
                GradientDrawable drawable = (GradientDrawable) dimmedStrokeView.getBackground();
                drawable.setStroke(stroke, color);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Six buttons are looked up in a fixed order: back, forward, refresh, stop, browser, share. A
     * missing button returns at once, so every button after it stays null and the visibility and
     * enabled settings at the end are never applied.
     */
    private void initController() {
        controllerLayout = dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_forum_webview_controller"));
        if (controllerLayout == null) {
            Log.w(TAG, "nm_forum_webview_controller is not found. nm_forum_webview.xml is modified?");
            return;
        }

        backPressedButton = dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_forum_webview_backpressed"));
        if (backPressedButton == null) {
            Log.w(TAG, "nm_forum_webview_backpressed is not found. nm_forum_webview.xml is modified?");
            return;
        }

        // The canGoBack check makes a tap on an empty history do nothing instead of calling
        // goBack.
        backPressedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User Click : backPressedButton");
                if (webView != null) {
                    if (webView.canGoBack()) webView.goBack();
                }
            }
        });

        forwardButton = dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_forum_webview_forward"));
        if (forwardButton == null) {
            Log.w(TAG, "nm_forum_webview_forward is not found. nm_forum_webview.xml is modified?");
            return;
        }

        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User Click : forwardButton");
                if (webView != null) {
                    if (webView.canGoForward()) webView.goForward();
                }
            }
        });

        refreshButton = dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_forum_webview_refresh"));
        if (refreshButton == null) {
            Log.w(TAG, "nm_forum_webview_refresh is not found. nm_forum_webview.xml is modified?");
            return;
        }

        // stopButton is read when the button is clicked, not when the listener is set, because it
        // is assigned further down in this method. After reloading, the stop button replaces the
        // refresh button.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User Click : refreshButton");
                if (webView != null) {
                    webView.reload();
                    refreshButton.setVisibility(View.GONE);
                    stopButton.setVisibility(View.VISIBLE);
                }
            }
        });

        stopButton = dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_forum_webview_stop"));
        if (stopButton == null) {
            Log.w(TAG, "nm_forum_webview_stop is not found. nm_forum_webview.xml is modified?");
            return;
        }

        // This mirrors refresh: it halts loading and shows refresh again, so after either click
        // exactly one of the pair is visible.
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User Click : stopButton");
                if (webView != null) {
                    webView.stopLoading();
                    stopButton.setVisibility(View.GONE);
                    refreshButton.setVisibility(View.VISIBLE);
                }
            }
        });

        browserButton = dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_forum_webview_browser"));
        if (browserButton == null) {
            Log.w(TAG, "nm_forum_webview_browser is not found. nm_forum_webview.xml is modified?");
            return;
        }

        // Hands the current page URL to an ACTION_VIEW intent so another app can open it. Nothing
        // happens while the WebView reports no URL.
        browserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User Click : browserButton");
                if (webView != null) {
                    String url = webView.getUrl();
                    if (!TextUtils.isEmpty(url)) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        activity.startActivity(intent);
                    }
                }
            }
        });

        shareButton = dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_forum_webview_share"));
        if (shareButton == null) {
            Log.w(TAG, "nm_forum_webview_share is not found. nm_forum_webview.xml is modified?");
            return;
        }

        // Sends the current URL as plain text through an ACTION_SEND intent. Unlike the browser
        // button, it does not check the URL for emptiness before sending.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User Click : shareButton");
                if (webView != null) {
                    String url = webView.getUrl();
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_TEXT, url);
                    intent.setType("text/plain");
                    activity.startActivity(intent);
                }
            }
        });

        // The enabled flags come from the controller-bar sub-configuration. Both branches of the
        // refresh setting show stop and hide refresh, so the bar always starts in its loading
        // state. The setting decides only whether the pair can be clicked.
        if (configuration.isUseControllerBar()) {
            controllerLayout.setVisibility(View.VISIBLE);
            if (configuration.getControllerBarConfiguration().isUseBack())
                backPressedButton.setEnabled(true);
            else
                backPressedButton.setEnabled(false);
            if (configuration.getControllerBarConfiguration().isUseForward())
                forwardButton.setEnabled(true);
            else
                forwardButton.setEnabled(false);

            if (configuration.getControllerBarConfiguration().isUseRefresh()) {
                stopButton.setVisibility(View.VISIBLE);
                refreshButton.setVisibility(View.GONE);

                stopButton.setEnabled(true);
                refreshButton.setEnabled(true);
            } else {
                stopButton.setVisibility(View.VISIBLE);
                refreshButton.setVisibility(View.GONE);

                stopButton.setEnabled(false);
                refreshButton.setEnabled(false);
            }

            if (configuration.getControllerBarConfiguration().isUseBrowser())
                browserButton.setEnabled(true);
            else
                browserButton.setEnabled(false);

            if (configuration.getControllerBarConfiguration().isUseShare())
                shareButton.setEnabled(true);
            else
                shareButton.setEnabled(false);
        } else controllerLayout.setVisibility(View.GONE);
    }

    /**
     * The progress bar starts hidden; this method only keeps the reference for getProgressBar.
     */
    private void initProgressBar() {
        progressBar = dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_forum_webview_progressbar"));
        if (progressBar == null) {
            Log.w(TAG, "nm_forum_webview_progressbar is not found. nm_forum_webview.xml is modified?");
            return;
        }
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Visibility is applied before the checkbox lookup, so it takes effect even when later views
     * are missing. The checkbox and text view are only looked up and checked for presence, while
     * the click listener is attached to the whole row.
     */
    private void initNotShowToday() {

        notShowToday = dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_forum_webview_not_show_today"));
        if (notShowToday == null) {
            Log.w(TAG, "nm_forum_webview_not_show_today is not found. nm_forum_webview.xml is modified?");
            return;
        }

        if (configuration.isUseNotShowToday()) {
            notShowToday.setVisibility(View.VISIBLE);
        } else {
            notShowToday.setVisibility(View.GONE);
        }

        notShowTodayCheckBox = dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_forum_webview_checkbox"));
        if (notShowTodayCheckBox == null) {
            Log.w(TAG, "nm_forum_webview_checkbox is not found. nm_promotion_v2_view.xml is modified?");
            return;
        }

        // If the WebView has a non-empty current URL, the click saves today's date in yyyyMMdd
        // form together with dialog.getUrl(), not the WebView's URL. A JSONException is only
        // printed, so a partly filled object can still be saved. The dialog is dismissed whether
        // or not anything was saved.
        notShowToday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView != null) {
                    String url = webView.getUrl();
                    if (!TextUtils.isEmpty(url)) {
                        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                        Date date = new Date();
                        String day = format.format(date);

                        JSONObject object = new JSONObject();
                        try {
                            object.put("date", day);
                            object.put("url", dialog.getUrl());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        Log.v(TAG, "User clicked checkbox. save info.\n" + object);
                        ForumWebViewDataManager.saveTransaction(activity.getApplicationContext(), object);
                    }
                }
                dialog.dismiss();
            }
        });

        notShowTodayTextView = (TextView) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_forum_webview_textview"));
        if (notShowTodayTextView == null) {
            Log.w(TAG, "nm_forum_webview_textview is not found. nm_promotion_v2_view.xml is modified?");
            return;
        }
    }

    /**
     * A tap anywhere on the error layout reloads the WebView. This method neither shows nor hides
     * the error view; it only keeps it for getErrorView.
     */
    private void initErrorView() {
        errorView = dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_forum_webview_error_layout"));
        if (errorView == null) {
            Log.w(TAG, "nm_forum_webview_error_layout is not found. nm_forum_webview.xml is modified?");
            return;
        }

        errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "errorView click");
                if (webView != null) {
                    webView.reload();
                }
            }
        });
    }

    /**
     * The WebView container is required, like the close button.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {

        webViewView = dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_forum_webview_webview"));
        if (webViewView == null) {
            throw new Error("nm_forum_webview_webview is not found. nm_forum_webview.xml is modified?");
        }

        // A View may have only one parent, and addView throws IllegalStateException otherwise, so
        // the WebView is first removed from its old FrameLayout parent. Index 0 places it beneath
        // the container's other children, such as overlays.
        if (webView != null) {
            if(webView.getParent() != null) {
                FrameLayout layout = (FrameLayout) webView.getParent();
                layout.removeView(webView);
            }
            webViewView.addView(webView, 0);
        }
        // fullScreenView is moved in the same way into the nm_forum_webview_Frame frame. It is
        // appended last, so it draws above that frame's existing children.
        FrameLayout layout = (FrameLayout) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_forum_webview_Frame"));
        if (fullScreenView != null) {
            if(fullScreenView.getParent() != null) {
                FrameLayout frame = (FrameLayout) fullScreenView.getParent();
                frame.removeView(fullScreenView);
            }
            layout.addView(fullScreenView);
        }
    }

    /**
     * Each getter returns the stored reference as is. Any view whose lookup failed, or was skipped
     * by an early return, comes back null, as can the WebView and full-screen frame passed to the
     * constructor.
     */
    public WebView getWebView() {
        return webView;
    }

    public FrameLayout getWebViewFrameLayout() {
        return webViewView;
    }

    public FrameLayout getFullScreenView() {
        return fullScreenView;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public LinearLayout getControllerLayout() {
        return controllerLayout;
    }

    public ImageButton getBackPressedButton() {
        return backPressedButton;
    }

    public ImageButton getForwardButton() {
        return forwardButton;
    }

    public ImageButton getRefreshButton() {
        return refreshButton;
    }

    public ImageButton getStopButton() {
        return stopButton;
    }

    public Button getCloseButton() {
        return closeButton;
    }

    public TextView getTitleTextView() {
        return titleTextView;
    }

    public View getErrorView() {
        return errorView;
    }

}
