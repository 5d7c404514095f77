/*
 * Finds the views of the dialog's layout by resource name, wires their clicks to a shared WebView,
 * and sets colors, visibility and enabled states from a CommonWebViewConfiguration. The
 * constructor stores the activity, dialog, WebView, full-screen container and configuration, then
 * runs initLayout. initLayout calls a fixed series of init steps, and each step reads those
 * fields. A missing close button or WebView container throws an Error. Any other missing view only
 * logs a warning and leaves its field null, and the getters then return that null to callers that
 * show progress, toggle refresh/stop or set the title.
 */
package com.zalvovan.uiview.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.zalvovan.uiview.CommonWebViewConfiguration;
import com.zalvovan.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds references to the dialog's views so other code can update them after setup through the
 * getters below.
 */
public class CommonWebViewLayout {

	private static final String TAG = CommonWebViewLayout.class.getName();

	/**
	 * Used for every view lookup and for dismissal from the close and "not show today" handlers.
	 */
	private CommonWebViewDialog dialog;
	private Activity activity;
	/**
	 * May be null: every click handler checks it before use, and initWebView skips attaching it.
	 */
	private WebView webView;

	private LinearLayout titlebarLayout;
	private LinearLayout controllerLayout;
	private TextView titleTextView;
	private Button titleBarBackButton;
	private Button closeButton;
	private FrameLayout webViewView;
	/**
	 * Container moved into the dialog's "nm_common_webview_Frame" view by initWebView when both
	 * exist.
	 */
	private FrameLayout fullScreenView;
	private ImageButton backPressedButton;
	private ImageButton forwardButton;
	private ImageButton refreshButton;
	private ImageButton stopButton;
	private ImageButton browserButton;
	private ImageButton shareButton;
	private ProgressBar progressBar;
	private RelativeLayout notShowToday;
	private CheckBox notShowTodayCheckBox;
	private TextView notShowTodayTextView;
	private View errorView;

	/**
	 * Read only during the init steps, so later changes to it do not affect views that are already
	 * set up.
	 */
	private CommonWebViewConfiguration configuration;

	/**
	 * initLayout runs at the end, so every field it reads must already be assigned by this point.
	 */
	public CommonWebViewLayout(Activity activity, CommonWebViewDialog dialog, WebView webView, FrameLayout fullScreenView, CommonWebViewConfiguration configuration) {
		this.activity = activity;
		this.dialog = dialog;
		this.webView = webView;
		this.configuration = configuration;
		this.fullScreenView = fullScreenView;
		initLayout();
	}

	/**
	 * Public, so it can run again: each run looks up the views anew, replaces their listeners, and
	 * detaches and re-adds the WebView and full-screen view.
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
	 * The close button is mandatory. Throwing Error rather than an Exception means a plain catch
	 * (Exception) around construction will not hide a broken layout.
	 */
	private void initCloseButton() {
		closeButton = (Button)dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_close"));
		if (closeButton == null) {
			throw new Error("nm_common_webview_close is not found. nm_common_webview.xml is modified?");
		}
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "User Click : closeButton");
				dialog.dismiss();
			}

		});
	}

	/**
	 * In dimmed mode without a title bar, the bar gets a gray background, black title text and the
	 * black back-button variant. Otherwise the default id and colors are kept.
	 */
	private void initTitleBar() {
		titlebarLayout = (LinearLayout)dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_titlebar"));
		if (titlebarLayout == null) {
			Log.w(TAG, "nm_common_webview_titlebar is not found. nm_common_webview.xml is modified?");
		} else {
			titleTextView = (TextView)dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_title"));
			if (titleTextView == null) {
				Log.w(TAG, "nm_common_webview_title is not found. nm_common_webview.xml is modified?");
			} else {
				// Only the id chosen here is looked up, so the other back-button variant never
				// gets a listener.
				String backButtonId = null;
				if (configuration.isUseDim() && !configuration.isUseTitleBar()) {
					int colorCode = Color.parseColor("#e5e5e5");

					titlebarLayout.setBackgroundColor(colorCode);
					titleTextView.setTextColor(Color.BLACK);

					backButtonId = "nm_common_webview_titlebar_back_black";
				} else {
					backButtonId = "nm_common_webview_titlebar_back";
				}

				titleBarBackButton = (Button)dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), backButtonId));

				if (titleBarBackButton == null) {
					Log.w(TAG, "nm_common_webview_titlebar_back is not found. nm_common_webview.xml is modified?");
				} else {
					// Going back is ignored when the WebView has no history, so the first page is
					// never left through this button.
					titleBarBackButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (webView != null && webView.canGoBack()) {
								webView.goBack();
							}
						}
					});

					// Visibility is set only when the back button was found. If it is missing, the
					// title bar keeps the visibility given in the layout XML.
					if (configuration.isUseTitleBar()) {
						titlebarLayout.setVisibility(View.VISIBLE);
					} else {
						titlebarLayout.setVisibility(View.GONE);
					}
				}
			}
		}
	}

	/**
	 * Colors the stroke view under the title and, in dimmed mode, the border of the dimmed frame.
	 * A null or empty configured color falls back to "#FFCC00".
	 */
	private void initStroke() {
		String strokeColor = configuration.getStrokeColor();
		if (TextUtils.isEmpty(strokeColor))
			strokeColor = "#FFCC00";

		View stroke = dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_title_stroke_view"));
		if (stroke == null) {
			Log.w(TAG, "nm_common_webview_stroke_view is not found. nm_common_webview.xml is modified?");
		} else {
			// Uses the same dim-without-title-bar condition as initTitleBar, so the stroke turns
			// the same gray as the title bar.
			if (configuration.isUseDim() && !configuration.isUseTitleBar()) {
				try {
					int colorCode = Color.parseColor("#e5e5e5");
					stroke.setBackgroundColor(colorCode);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			} else {
				try {
					int colorCode = Color.parseColor(strokeColor);
					stroke.setBackgroundColor(colorCode);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}

			// Only in dimmed mode: the dimmed frame's border always uses the configured or
			// fallback stroke color, even when the stroke above was painted gray.
			if (configuration.isUseDim()) {
				View dimmedStroke = dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_dimmed_stroke_view"));

				if (dimmedStroke == null) {
					Log.w(TAG, "nm_common_webview_dimmed_stroke_view is not found. nm_common_webview.xml is modified?");
				} else {
					int borderWidth = Utils.dpToPixel(6f, dialog.getContext());
					try {
						int colorCode = Color.parseColor(strokeColor);
						// The view's background must be a GradientDrawable (a shape). setStroke
						// changes only its border width and color, not its fill.
						GradientDrawable background = (GradientDrawable)dimmedStroke.getBackground();
						background.setStroke(borderWidth, colorCode);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
				}
			}
		}		
	}

	/**
	 * The lookups are nested, so a missing button leaves every later button null. The
	 * configuration block at the end runs only when all six buttons were found.
	 */
	private void initController() {
		controllerLayout = (LinearLayout)dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_controller"));
		if (controllerLayout == null) {
			Log.w(TAG, "nm_common_webview_controller is not found. nm_common_webview.xml is modified?");
		} else {
			backPressedButton = (ImageButton)dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_backpressed"));
			if (backPressedButton == null) {
				Log.w(TAG, "nm_common_webview_backpressed is not found. nm_common_webview.xml is modified?");
			} else {
				backPressedButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Log.d(TAG, "User Click : backPressedButton");
						if (webView != null && webView.canGoBack()) {
							webView.goBack();
						}
					}
				});

				forwardButton = (ImageButton)dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_forward"));
				if (forwardButton == null) {
					Log.w(TAG, "nm_common_webview_forward is not found. nm_common_webview.xml is modified?");
				} else {
					forwardButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Log.d(TAG, "User Click : forwardButton");
							if (webView != null && webView.canGoForward()) {
								webView.goForward();
							}
						}
					});

					refreshButton = (ImageButton)dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_refresh"));
					if (refreshButton == null) {
						Log.w(TAG, "nm_common_webview_refresh is not found. nm_common_webview.xml is modified?");
					} else {
						// stopButton is assigned after this listener is set up. The click reads
						// the field at click time, so the refresh-to-stop swap happens only if the
						// stop button exists by then.
						refreshButton.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Log.d(TAG, "User Click : refreshButton");
								if (webView != null) {
									webView.reload();
									if (stopButton != null) {
										// After reload, refresh is hidden and stop shown. The stop
										// handler below reverses this, so only one of the pair is
										// visible after a click.
										refreshButton.setVisibility(View.GONE);
										stopButton.setVisibility(View.VISIBLE);
									}
								}
							}
						});

						stopButton = (ImageButton)dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_stop"));
						if (stopButton == null) {
							Log.w(TAG, "nm_common_webview_stop is not found. nm_common_webview.xml is modified?");
						} else {
							// Unlike refresh, this handler does not check the other button for
							// null. It relies on this block being reached only after refreshButton
							// was found.
							stopButton.setOnClickListener(new OnClickListener() {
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

							browserButton = (ImageButton)dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_browser"));
							if (browserButton == null) {
								Log.w(TAG, "nm_common_webview_browser is not found. nm_common_webview.xml is modified?");
							} else {
								// Opens the WebView's current URL in whatever app handles
								// ACTION_VIEW. An empty or null URL does nothing, and a missing
								// handler is only logged.
								browserButton.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										Log.d(TAG, "User Click : browserButton");
										if (webView != null) {
											String url = webView.getUrl();
											if (!TextUtils.isEmpty(url)) {
												Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
												try {
													activity.startActivity(intent);
												} catch (ActivityNotFoundException e) {
													Log.w(TAG, "no activity for " + url);
												}
											}
										}
									}
								});

								shareButton = (ImageButton)dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_share"));
								if (shareButton == null) {
									Log.w(TAG, "nm_common_webview_share is not found. nm_common_webview.xml is modified?");
								} else {
									// Sends the current URL as plain text through ACTION_SEND. The
									// URL is not checked for emptiness here, unlike the browser
									// button.
									shareButton.setOnClickListener(new OnClickListener() {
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

									// Each controller-bar flag maps only to setEnabled, so a
									// disabled button still appears in the bar.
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

										// Both branches show stop and hide refresh. The flag
										// changes only whether the pair accepts clicks: with
										// refresh off, the stop button is visible but disabled.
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
									} else {
										controllerLayout.setVisibility(View.GONE);
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Starts hidden. Other code reaches it through getProgressBar to show load progress.
	 */
	private void initProgressBar() {
		progressBar = (ProgressBar)dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_progressbar"));
		if (progressBar == null) {
			Log.w(TAG, "nm_common_webview_progressbar is not found. nm_common_webview.xml is modified?");
		} else {
			progressBar.setVisibility(View.GONE);
		}		
	}

	/**
	 * Shows or hides the row from the configuration. The click listener sits on the whole row, not
	 * the checkbox, and is attached only when the checkbox is found.
	 */
	private void initNotShowToday() {
		notShowToday = (RelativeLayout)dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_not_show_today"));
		if (notShowToday == null) {
			Log.w(TAG, "nm_common_webview_not_show_today is not found. nm_common_webview.xml is modified?");
		} else {
			if (configuration.isUseNotShowToday())
				notShowToday.setVisibility(View.VISIBLE);
			else
				notShowToday.setVisibility(View.GONE);

			notShowTodayCheckBox = (CheckBox)dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_checkbox"));
			if (notShowTodayCheckBox == null) {
				Log.w(TAG, "nm_common_webview_checkbox is not found. nm_promotion_v2_view.xml is modified?");
			} else {
				notShowToday.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// A record is saved only while the WebView has a non-empty current URL.
						// The dialog is dismissed either way.
						if (webView != null) {
							String url = webView.getUrl();
							if (!TextUtils.isEmpty(url)) {
								String dateString = "yyyyMMdd";
								// Today's date as eight digits, year then month then day, in the
								// device's default locale, stored under "date".
								SimpleDateFormat sdf = new SimpleDateFormat(dateString, Locale.getDefault());
								Date today = new Date();
								String systemTime = sdf.format(today);
								JSONObject json = new JSONObject();
								try {
									json.put("date", systemTime);
									// The stored URL comes from dialog.getUrl(), not from the
									// WebView's current URL. The WebView URL only decides whether
									// a record is saved at all.
									json.put("url", dialog.getUrl());
								} catch (JSONException e) {
									// If put fails, the exception is printed and the partly filled
									// object is still passed to saveTransaction.
									e.printStackTrace();
								}
								Log.v(TAG, "User clicked checkbox. save info.\n" + json);
								CommonWebViewDataManager.saveTransaction(activity.getApplicationContext(), json);
							}
						}
						dialog.dismiss();
					}
				});

				notShowTodayTextView = (TextView)dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_textview"));
				if (notShowTodayTextView == null) {
					Log.w(TAG, "nm_common_webview_textview is not found. nm_promotion_v2_view.xml is modified?");					
				}
			}
		}
	}

	/**
	 * Tapping the error layout reloads the current page. Code outside this class shows or hides
	 * the view through getErrorView.
	 */
	private void initErrorView() {
		errorView = dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_error_layout"));
		if (errorView == null) {
			Log.w(TAG, "nm_common_webview_error_layout is not found. nm_common_webview.xml is modified?");
		} else {
			errorView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.v(TAG, "errorView click");

					 if (webView != null) {
						 webView.reload();
					 }
				}
			});
		}
	}

	/**
	 * The WebView container is mandatory and its absence throws an Error. The full-screen frame is
	 * optional, and a missing one just skips that step.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		webViewView = (FrameLayout)dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_webview"));
		if (webViewView == null) {
			throw new Error("nm_common_webview_webview is not found. nm_common_webview.xml is modified?");
		}

		if (webView != null) {
			// A View can have only one parent, and addView on an attached view throws
			// IllegalStateException, so the WebView is first removed from its old parent. That
			// parent is cast to FrameLayout.
			if (webView.getParent() != null) {
				FrameLayout parent = (FrameLayout)webView.getParent();
				parent.removeView(webView);
			}

			// Index 0 puts the WebView first among the container's children, so views declared in
			// the container's XML are drawn on top of it.
			webViewView.addView(webView, 0);
		}

		FrameLayout frame  = (FrameLayout)dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_common_webview_Frame"));
		if (fullScreenView != null && frame != null){
			// Same detach-then-add rule as for the WebView. Here the view is appended after the
			// frame's existing children.
			if (fullScreenView.getParent() != null) {
				FrameLayout parent = (FrameLayout)fullScreenView.getParent();
				parent.removeView(fullScreenView);
			}
			frame.addView(fullScreenView);
		}
	}

	/**
	 * These getters return the fields set during initLayout. Any view other than the close button
	 * and the WebView container may be null if the layout lacks it.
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

	public LinearLayout getTitlebarLayout() {
		return titlebarLayout;
	}

	public TextView getTitleTextView() {
		return titleTextView;
	}

	public Button getTitleBarBackButton() {
		return titleBarBackButton;
	}

	public View getErrorView() {
		return errorView;
	}
}
