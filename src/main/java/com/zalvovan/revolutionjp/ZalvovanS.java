/*
 * Bridges a native game engine to an Android platform SDK. Native code calls the public static
 * methods here; most of them post work to the UI thread of the stored Activity, call Session,
 * UIView, CommonWebView, Push or Google Play Games, and report outcomes back through the static
 * native callbacks. CreateSession has to run first. It stores the Activity that every UI-thread
 * hop relies on, and only when session creation succeeds does it fill ms_session and install the
 * sign-in, reward and deep-link listeners; until then most calls do nothing or return empty
 * strings. Integer channel and location codes from native code are turned into SDK strings and
 * constants by the _Get* helpers, and each view callback carries a UI_VIEW_TYPE code so the native
 * side can tell which screen reported. The connect options from the latest connect attempt are
 * kept in a shared static list that SelectChannelConnectOption later searches.
 */
package com.zalvovan.revolutionjp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.epicgames.ue4.GameActivity;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.zalvovan.AppEvents;
import com.zalvovan.AppEvents.DeepLinkListener;
import com.zalvovan.AppEvents.RewardListener;
import com.zalvovan.GooglePlus;
import com.zalvovan.Push;
import com.zalvovan.Push.AllowPushNotification;
import com.zalvovan.Push.GetAllowPushNotificationListener;
import com.zalvovan.Push.GetWorldsAllowPushNotificationListener;
import com.zalvovan.Push.SetAllowPushNotificationListener;
import com.zalvovan.Push.SetWorldsAllowPushNotificationListener;
import com.zalvovan.Push.WorldAllowPushNotification;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.Session.ChannelConnectOption;
import com.zalvovan.Session.ChannelSignInListener;
import com.zalvovan.Session.ConnectToChannelListener;
import com.zalvovan.Session.DisconnectFromChannelListener;
import com.zalvovan.Session.SignInListener;
import com.zalvovan.UIView;
import com.zalvovan.Util;
import com.zalvovan.cache.LogExtensionCache;
import com.zalvovan.cache.NetworkExtensionCache;
import com.zalvovan.core.ChannelManager;
import com.zalvovan.uiview.CommonWebView;
import com.zalvovan.uiview.CommonWebViewConfiguration;
import com.zalvovan.uiview.Coupon;
import com.zalvovan.uiview.CustomerSupport;
import com.zalvovan.uiview.Exit;
import com.zalvovan.uiview.GameReview;
import com.zalvovan.uiview.Notice;
import com.zalvovan.uiview.TermsOfService;
import com.zalvovan.uiview.VirtualAdvertising;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Every member is static, so one Activity, one Session and one option list are shared by all
 * callers; the shown code never creates an instance.
 */
public class ZalvovanS {
	
	// Common
	private static String			TAG 			= "NEO-ZALVOVAN-S";
	/**
	 * Set only by CreateSession, through a cast that throws ClassCastException unless the Context
	 * passed is an Activity. It is used for runOnUiThread, the advertising-id lookup, shared
	 * preferences, the package version lookup and startActivityForResult.
	 */
	private static Activity			ms_context		= null; 
	/**
	 * Stays null until Session.createSession succeeds inside CreateSession; the lifecycle
	 * forwards, getters and log helpers check it before use.
	 */
	private static Session			ms_session		= null;
	/**
	 * Null until the first connect reply arrives. Each connect reply overwrites it, failures
	 * included, and SelectChannelConnectOption searches whatever list was stored last.
	 */
	private static List<ChannelConnectOption> ms_channelConnectOptionList = null;
	
	// View Type
	public static int				UI_VIEW_TYPE_TERMS_OF_SERVICE	= 0;
	public static int				UI_VIEW_TYPE_PROMOTION			= 1;
	public static int				UI_VIEW_TYPE_NOTICE				= 2;
	public static int				UI_VIEW_TYPE_GAME_REVIEW		= 3; 
	public static int				UI_VIEW_TYPE_CAFE				= 4;
	public static int				UI_VIEW_TYPE_COUPON				= 5;
	public static int				UI_VIEW_TYPE_FREE_CHARGE		= 6;
	public static int				UI_VIEW_TYPE_CUSTOMER_SUPPORT_PAGE	= 7;
	/**
	 * Tags every callback from ShowWithLocation, whatever raw location was shown.
	 */
	public static int				UI_VIEW_TYPE_WEB_VIEW			= 8;
	public static int				UI_VIEW_TYPE_GAME_GUIDE			= 9;
	public static int				UI_VIEW_TYPE_ETC_WEB_VIEW		= 10;
	
	// Connect Result
	public static int				CHANNEL_CONNECT_RESULT_SUCCESS		= 0;
	public static int				CHANNEL_CONNECT_RESULT_FAILURE		= 1;
	/**
	 * The used-channel-id and new-channel-id codes are chosen in _ConnectToChannel by comparing
	 * the Result code with ChannelManager constants; any other unsuccessful result is reported as
	 * FAILURE.
	 */
	public static int				CHANNEL_CONNECT_RESULT_USED_CHANNEL_ID		= 2;
	public static int				CHANNEL_CONNECT_RESULT_NEW_CHANNEL_ID		= 3;
	
	/**
	 * Public and not final. Changing it changes the code OnActivityResult compares against, but
	 * not the literal request code that ShowAchievementViewForGameCenter uses.
	 */
	public static int				REQUEST_SHOW_LEADERBOARD		= 10001;
	
	// Data
	private static	String			ms_platformADID					= null;
	/**
	 * ms_platformADID above is written on a background thread by getADID and read by GetCommonLog.
	 * It stays null until that lookup finishes and becomes an empty string when the lookup fails.
	 * ms_trackingID caches the value that getTrackingID loads or creates.
	 */
	private static	String			ms_trackingID					= null;

	// RunOnUIThread
	private static void _RunOnUiThread(Runnable runnable){
		// Before CreateSession has stored an Activity, the runnable is dropped with no log and no
		// callback, so every UI-bound call made that early is lost.
		if(ms_context != null){
			ms_context.runOnUiThread(runnable);
		}
	}
	
	// Session
	public static native void OnSessionCreated();
	
	// Call Back for UIView
	public static native void OnShowViewRewarded(int uiViewType);
	public static native void OnShowViewOpened(int uiViewType);
	public static native void OnShowViewFailed(int uiViewType);
	public static native void OnShowViewClosed(int uiViewType);

	// Sign In
	public static native void OnSignInSuccess(String token, Map<String, Object> commonLog);
	public static native void OnSignInFailure();
	
	// Channel
	public static native void OnConnectToChannel(int channel, int result, List<ChannelConnectOption> optionList);
	/**
	 * _DisconnectFromChannel sends this whatever the Result says; the int comes from
	 * _GetIntChannel applied to the channel string.
	 */
	public static native void OnDisconnectFromChannelSuccess(int channel);
	public static native void OnSelectChannelConnectOption(boolean result);	
	
	/**
	 * OnRewarded is raised by the AppEvents reward listener, and OnDeepLink receives the full URI
	 * string from the deep-link listener; both listeners are installed in CreateSession.
	 */
	public static native void OnRewarded();
	public static native void OnDeepLink(String deepLink);

	/**
	 * The push flags reach native code as booleans, true meaning ON. The worlds variant is called
	 * once for each world in the SDK's reply.
	 */
	public static native void OnGetAllowPushNotification(boolean result, boolean notice, boolean game, boolean nightNotice);
	public static native void OnGetWorldsAllowPushNotification(boolean result, String worldID, boolean notice, boolean game, boolean nightNotice);
	public static native void OnSetAllowPushNotification(boolean result);
	public static native void OnSetWorldsAllowPushNotification(boolean result);
	
	// UIView
	public static native void OnShowUIViewRewarded(int uiViewType);
	/**
	 * Unlike OnShowView*, these receive the raw location passed to ShowUIView rather than a
	 * UI_VIEW_TYPE code.
	 */
	public static native void OnShowUIViewOpened(int uiViewType);
	public static native void OnShowUIViewFailed(int uiViewType);
	public static native void OnShowUIViewClosed(int uiViewType);
	
	//Local Push
	public static native void OnSetLocalPushNotification(int localPushType, int localPushID);
	
	// Exit
	public static native void OnGameClosed(boolean result);	
	
	// Channel
	public static String _GetNativeChannel(int channel){
		// Maps native channel ints to SDK channel names. For example, 2 becomes "GooglePlus"; 0,
		// negative numbers and anything above 3 all fall back to "EveryZalvovan".
		String nativeChannel = "EveryZalvovan";
		switch(channel){
			case 1:
				nativeChannel = "Facebook";
				break;
			case 2:
				nativeChannel = "GooglePlus";
				break;
			case 3:
				nativeChannel = "EveryZalvovan";
				break;
			default:
				nativeChannel = "EveryZalvovan";
				break;
		}
		return nativeChannel;
	}
	
	/**
	 * Inverse of _GetNativeChannel. Unknown names become 3, so an int outside 1..3 comes back as 3
	 * after a round trip (7 gives "EveryZalvovan", which gives 3). A null argument throws
	 * NullPointerException from equals.
	 */
	public static int _GetIntChannel(String channel){
		int intChannel = 3;
		if(channel.equals("Facebook")){
			intChannel = 1;
		}else if(channel.equals("GooglePlus")){
			intChannel = 2;
		}else if(channel.equals("EveryZalvovan")){
			intChannel = 3;
		}
		
		return intChannel;
	}
	
	// UIView
	private static int _GetNativeLocation(int location){
		// Translates native location codes into UIView locations. 100 passes through unchanged,
		// 201 to 203 become 1 to 3, 301 and 302 become Notice constants, and 401 to 405 become
		// CustomerSupport constants. Any other code, such as 999, yields 0.
		int nativeLocation = 0;
		switch(location){
			case 100:
				nativeLocation = 100;
				break;
			case 201:
				nativeLocation = 1;
				break;
			case 202:
				nativeLocation = 2;
				break;
			case 203:
				nativeLocation = 3;
				break;
			case 301:
				nativeLocation = Notice.INTRO;
				break;
			case 302:
				nativeLocation = Notice.INGAME;
				break;
			case 401:
				nativeLocation = CustomerSupport.HOME;
				break;
			case 402:
				nativeLocation = CustomerSupport.FAQ;
				break;
			case 403:
				nativeLocation = CustomerSupport.INQUIRY;
				break;
			case 404:
				nativeLocation = CustomerSupport.GUIDE;
				break;
			case 405:
				nativeLocation = CustomerSupport.INQUIRY_HISTORY;
				break;
		}		
		return nativeLocation;
	}
	
	// ADID
	private static void getADID(){
		// Runs on AsyncTask's background executor because AdvertisingIdClient.getAdvertisingIdInfo
		// throws IllegalStateException on the main thread. CreateSession therefore returns before
		// the id is known.
		AsyncTask.execute(new Runnable(){
			@Override
			public void run() {
				try{
					AdvertisingIdClient.Info info = null;
					info = AdvertisingIdClient.getAdvertisingIdInfo(ms_context);
					if(info != null){
						// A null id is stored as an empty string, so after a successful lookup the
						// field is never null.
						ms_platformADID = (info.getId() == null) ? new String() : info.getId();
						return;
					}
				}catch(IOException e){
		         	e.printStackTrace();
		        }catch(IllegalStateException e){
		            e.printStackTrace();
		        }catch(GooglePlayServicesNotAvailableException e){
		        	e.printStackTrace();
				}catch(GooglePlayServicesRepairableException e){
					e.printStackTrace();
				}
				// Reached after any of the caught exceptions or when info is null, so a failed
				// lookup leaves an empty string rather than null.
				ms_platformADID = new String();
			}
		});
	}
	
	
	// Check TermsOfServiceView
	private static void _CheckTermsOfServiceView(){
	
		// Each listener event is logged and forwarded with view type 0, so the native side gets
		// the whole open, reward, fail and close sequence of the terms screen.
		UIView.show(TermsOfService.TERMS_OF_SERVICE, new UIView.UIViewListener() {
			
			@Override
			public void onRewarded() {
				Log.e(TAG,"showTermsOfServiceView onRewarded");
				OnShowViewRewarded(UI_VIEW_TYPE_TERMS_OF_SERVICE);
			}
			
			@Override
			public void onOpened() {
				Log.e(TAG,"showTermsOfServiceView onOpened");
				OnShowViewOpened(UI_VIEW_TYPE_TERMS_OF_SERVICE);
			}
			
			@Override
			public void onFailed() {
				Log.e(TAG,"showTermsOfServiceView onFailed");
				OnShowViewFailed(UI_VIEW_TYPE_TERMS_OF_SERVICE);
			}
			
			@Override
			public void onClosed() {
				Log.e(TAG,"showTermsOfServiceView onClosed");
				OnShowViewClosed(UI_VIEW_TYPE_TERMS_OF_SERVICE);
			}
		});
	}
	
	// Connect To Channel
	private static void _ConnectToChannel(String channel){
		// The channel string is captured by the listener and turned back into an int with
		// _GetIntChannel, so the native side sees the same code it passed to ConnectToChannel only
		// when that code was 1, 2 or 3.
		ConnectToChannelListener channelLoginListener = new ConnectToChannelListener(){
			
			public void onConnect(Result result, List<ChannelConnectOption> channelConnectOptionList) {
				
				// Stored before any native callback, so code that reacts to OnConnectToChannel can
				// call SelectChannelConnectOption right away and find this reply's options.
				ms_channelConnectOptionList = channelConnectOptionList;
				if (result.isSuccess()) {
					OnConnectToChannel(_GetIntChannel(channel), CHANNEL_CONNECT_RESULT_SUCCESS, channelConnectOptionList);
				} else {
					// The new-id and used-id codes are checked before the generic failure branch;
					// any other failed Result is reported as FAILURE with whatever option list
					// came back.
					if(ChannelManager.NEW_CHANNEL_ID == result.getCode()){
						
						OnConnectToChannel(_GetIntChannel(channel), CHANNEL_CONNECT_RESULT_NEW_CHANNEL_ID, channelConnectOptionList);
					}else if(ChannelManager.USED_CHANNEL_ID == result.getCode()){
						OnConnectToChannel(_GetIntChannel(channel), CHANNEL_CONNECT_RESULT_USED_CHANNEL_ID, channelConnectOptionList);
					}else{
						if(result.getDomain().equals("GOOGLEPLUS_DOMAIN")){
						}
						OnConnectToChannel(_GetIntChannel(channel), CHANNEL_CONNECT_RESULT_FAILURE, channelConnectOptionList);
					}
				}
			}
        };
        // Uses Session.getInstance rather than ms_session, so this path does not depend on the
        // static field having been set.
        Session session = Session.getInstance();
        session.connectToChannel(channel, channelLoginListener);
	}
	
	// Disconnect From Channel
	private static void _DisconnectFromChannel(String channel){
		// The Result is not inspected, so the native side is told the disconnect succeeded even
		// when the SDK reports otherwise.
		DisconnectFromChannelListener disconnectFromChannelListener = new DisconnectFromChannelListener(){
	        public void onDisconnect(Result result) {
	        	OnDisconnectFromChannelSuccess(_GetIntChannel(channel));
	        }
	    };
	    
	    Session session = Session.getInstance();
	    session.disconnectFromChannel(channel, disconnectFromChannelListener);		
	}
	
	// Sign In
	private static void _SignIn(){
		SignInListener signInListener = new SignInListener() {
			
			@Override
			public void onSignIn(Result result) {
				if(result.isSuccess()){					
					// Reads the token through ms_session, which CreateSession has set when the
					// session exists, and attaches a freshly built GetCommonLog map.
					OnSignInSuccess(ms_session.getGameToken(),GetCommonLog());
				}else{
					OnSignInFailure();
				}
			}
		};
		
		Session session = Session.getInstance();
		session.signIn(signInListener);
	}
	
	// Set Channel Sign In Listener
	private static void _SetChannelSignInListener(){
    	 
		// Channel sign-ins reported by the SDK reuse OnConnectToChannel with an empty option list,
		// so native code sees them like explicit connects. ms_channelConnectOptionList is left
		// unchanged here.
		ms_session.setChannelSignInListener(new ChannelSignInListener() {
             
			@Override
			public void onChannelSignIn(Result result, String channel) {
				if( result.isSuccess() ) {
					Log.e(TAG, "onChannelSignIn succeed " + channel );
					OnConnectToChannel(_GetIntChannel(channel), CHANNEL_CONNECT_RESULT_SUCCESS, new ArrayList<ChannelConnectOption>());
				} else {
					Log.e(TAG, "onChannelSignIn fail " + channel +", "+result);
					OnConnectToChannel(_GetIntChannel(channel), CHANNEL_CONNECT_RESULT_FAILURE, new ArrayList<ChannelConnectOption>());
				}
			}
		});
	}
	
	/**
	 * Public, but the shown code calls it only from CreateSession after the session exists;
	 * calling it again installs a new listener.
	 */
	public static void _SetRewardListener(){
		AppEvents.setRewardListener(new RewardListener(){
            @Override
            public void onRewarded() {
            	Log.e(TAG, "## AppEvents.RewardListener.onRewarded");
            	OnRewarded();
            }
        });
	}
	
	public static void _SetDeepLinkListener(){
		Log.e(TAG, "## ZalvovanS._SetDeepLinkListener");
		AppEvents.setDeepLinkListener(new DeepLinkListener(){
			@Override
			public void onDeepLink(Uri uri){
				// The whole URI, including scheme and query, is handed over as a string; parsing
				// is left to the native side.
				Log.e(TAG, "## AppEvents.DeepLinkListener.onDeepLink : " + uri.toString());
				OnDeepLink(uri.toString());
			}
		});
    }
	
	// Event
	public static void OnActivityResult(int requestCode, int resultCode, Intent data){
		// Uses Session.getInstance instead of ms_session, so results are forwarded whenever the
		// SDK has an instance.
		Session session = Session.getInstance();
		Log.e(TAG, "ZalvovanS.OnActivityResult : " + session );
		if (session != null) {
			// This request code is shared with the achievements screen, so returning from either
			// one with result code 10001 also disconnects GooglePlus. The disconnect's listener
			// reports the success to the native side.
			if( REQUEST_SHOW_LEADERBOARD == requestCode && 10001 == resultCode ){
 				_DisconnectFromChannel("GooglePlus"); 				
 			}
			// Forwarded for every request code, after any GooglePlus disconnect has been started,
			// so the SDK still sees results that belong to it.
			session.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * TwitterKit receives the intent even when no session exists; only the session forward is
	 * guarded.
	 */
	public static void OnNewIntent(Intent intent){
		if(ms_session !=null){
			ms_session.onNewIntent(intent);
		}
		TwitterKit.onNewIntent(intent);
	}
	
	/**
	 * This and the following lifecycle forwards do nothing until CreateSession has stored a
	 * session, so events raised earlier are not replayed later.
	 */
	public static void OnResume(){
		if(ms_session != null){
			ms_session.onResume();
		}
	}
	
	public static void OnPause(){
		if(ms_session != null){
			ms_session.onPause();
		}
	}
	
	public static void OnStop(){
		if(ms_session != null){
			ms_session.onStop();
		}
	}
	
	public static void OnDestroy(){
		if(ms_session != null){
			ms_session.onDestroy();
		}
	}	
	
	public static void OnConfigurationChanged(Configuration newConfig){
		if(ms_session != null){
			ms_session.onConfigurationChanged(newConfig);
		}
	}
	
	// Set 
	public static void SetZone(String zone){
		// SetZone and SetUseLog call Configuration directly, with no UI-thread hop and no session
		// check, so they take effect even before CreateSession.
		com.zalvovan.Configuration.setZone(zone);
	}
	public static void SetUseLog( boolean use){
		com.zalvovan.Configuration.setUseLog(use);
	}
	
	public static void CreateSession(final Context context){
		// Stored before the hop because _RunOnUiThread reads ms_context; if this were set later,
		// the session-creation runnable would be dropped.
		ms_context = (Activity) context;
		_RunOnUiThread(new Runnable(){
            public void run(){
            		// Session creation and setup run on the UI thread. OnSessionCreated fires
            		// last, after the listeners are installed, so native code never hears of the
            		// session before channel sign-in, reward and deep-link events can reach it.
            		if(Session.createSession(ms_context)){
            			ms_session = Session.getInstance();
            			getADID();
            			_SetChannelSignInListener();
            			_SetRewardListener();
            			_SetDeepLinkListener();
            			OnSessionCreated();
            		}else{
            			Log.e(TAG,"ZalvovanS.CreateSession, Failed to create session.");
            		}
            }            
        });
	}
	
	
	/**
	 * The result arrives later through OnSignInSuccess or OnSignInFailure, not as a return value.
	 */
	public static void SignIn(){
		_RunOnUiThread(new Runnable(){
            public void run(){
            	_SignIn();
            }            
        });
		
	}
	
	public static void ConnectToChannel(final int channel){
		_RunOnUiThread(new Runnable(){
            public void run(){
            	// The int-to-name conversion happens on the UI thread; an unknown int connects to
            	// "EveryZalvovan".
            	_ConnectToChannel(_GetNativeChannel(channel));            	
            }            
        });
	}
	
	public static void DisconnectFromChannel(final int channel){
		_RunOnUiThread(new Runnable(){
            public void run(){
            	_DisconnectFromChannel(_GetNativeChannel(channel));
            }            
        });		
	}
	
	/**
	 * Needs a prior connect reply, since it walks ms_channelConnectOptionList. The first option
	 * whose type value equals channelOption is selected and the loop stops; if no option matches,
	 * OnSelectChannelConnectOption is never called.
	 */
	public static void SelectChannelConnectOption(final int channelOption){
		_RunOnUiThread(new Runnable(){
            public void run(){
            	
            	int size = ms_channelConnectOptionList.size(); 
            	for (int i = 0; i < size; i++) {
            		final ChannelConnectOption channelConnectOption = ms_channelConnectOptionList.get(i);
            		int selectedChannelOption = channelConnectOption.getType().getValue(); 
        			if(selectedChannelOption == channelOption){
        				
        				Session session = Session.getInstance();
                        session.selectChannelConnectOption(channelConnectOption, new Session.SelectChannelConnectOptionListener() {
                            @Override
                            public void onSelect(Result result) {
                            	OnSelectChannelConnectOption(result.isSuccess());
                            }
                        });
        				
        				break;
        				
        			}
            	}
            }            
        });
	}
	
	public static void ShowTermsOfServiceView(){
		_RunOnUiThread(new Runnable(){
            public void run(){
            	_CheckTermsOfServiceView();
            }            
        });
	}

	/**
	 * The location goes through _GetNativeLocation, so callers pass codes such as 301 or 302.
	 * Every callback is tagged NOTICE, whichever location was actually shown.
	 */
	public static void ShowNoticeView(final int location){
		_RunOnUiThread(new Runnable(){
            public void run(){
            	UIView.show(_GetNativeLocation(location), new UIView.UIViewListener() {
    			
					@Override
					public void onRewarded() {
						OnShowViewRewarded(UI_VIEW_TYPE_NOTICE);
					}
					
					@Override
					public void onOpened() {
						OnShowViewOpened(UI_VIEW_TYPE_NOTICE);				
					}
					
					@Override
					public void onFailed() {
						OnShowViewFailed(UI_VIEW_TYPE_NOTICE);							
					}
					
					@Override
					public void onClosed() {
						OnShowViewClosed(UI_VIEW_TYPE_NOTICE);
					}
				});
            }            
        });
	}
	
	/**
	 * Same pattern as ShowNoticeView, but tagged PROMOTION. Codes 100 and 201 to 203 are the ones
	 * _GetNativeLocation maps to non-zero values outside the Notice and CustomerSupport ranges.
	 */
	public static void ShowPromotionView(final int location){
		_RunOnUiThread(new Runnable(){
            public void run(){
            	UIView.show(_GetNativeLocation(location), new UIView.UIViewListener() {
    			
					@Override
					public void onRewarded() {
						OnShowViewRewarded(UI_VIEW_TYPE_PROMOTION);						
					}
					
					@Override
					public void onOpened() {
						OnShowViewOpened(UI_VIEW_TYPE_PROMOTION);
					}
					
					@Override
					public void onFailed() {
						OnShowViewFailed(UI_VIEW_TYPE_PROMOTION);
					}
					
					@Override
					public void onClosed() {
						OnShowViewClosed(UI_VIEW_TYPE_PROMOTION);
					}
				});
            }            
        });
		
	}

	/**
	 * The location reaches UIView unmapped, so callers must pass SDK location values rather than
	 * the 1xx to 4xx codes that _GetNativeLocation expects.
	 */
	public static void ShowWithLocation(final int location){
		_RunOnUiThread(new Runnable(){
            public void run(){
            	UIView.show(location, new UIView.UIViewListener() {
   			
					@Override
					public void onRewarded() {
						OnShowViewRewarded(UI_VIEW_TYPE_WEB_VIEW);
					}
					
					@Override
					public void onOpened() {
						OnShowViewOpened(UI_VIEW_TYPE_WEB_VIEW);
					}
					
					@Override
					public void onFailed() {
						OnShowViewFailed(UI_VIEW_TYPE_WEB_VIEW);						
					}
					
					@Override
					public void onClosed() {
						OnShowViewClosed(UI_VIEW_TYPE_WEB_VIEW);
					}
				});
            }            
        });
	}

	public static void OpenETCWebPage(final String url){		
		_RunOnUiThread(new Runnable(){
            public void run(){
            	
            	// A dimmed background, no title bar, rotation off and a black stroke;
            	// ShowGameGuideView builds the same configuration except that dimming is off.
            	CommonWebViewConfiguration configuration = new CommonWebViewConfiguration.Builder().setUseTitleBar(false).setUseDim(true).setUseRotation(false).setStrokeColor("#000000").build();
            	
            	CommonWebView.show(url, configuration, new UIView.UIViewListener() {
    			
					@Override
					public void onRewarded() {
						OnShowViewRewarded(UI_VIEW_TYPE_ETC_WEB_VIEW);
					}
					
					@Override
					public void onOpened() {
						OnShowViewOpened(UI_VIEW_TYPE_ETC_WEB_VIEW);
					}
					
					@Override
					public void onFailed() {
						OnShowViewFailed(UI_VIEW_TYPE_ETC_WEB_VIEW);						
					}
					
					@Override
					public void onClosed() {
						OnShowViewClosed(UI_VIEW_TYPE_ETC_WEB_VIEW);
						// Set navigation, fullscreen and immersive flags, keeping those already set
    					int uiOptions = GameActivity.Get().getWindow().getDecorView().getSystemUiVisibility();
    					uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    					uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
    					uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY; 
    					GameActivity.Get().getWindow().getDecorView().setSystemUiVisibility(uiOptions);					
					}
				});
            	
            }            
        });
		
	}
	
	public static void ShowCouponView(){
		_RunOnUiThread(new Runnable(){
            public void run(){
            	// Coupon.COUPON is passed as the location directly, without _GetNativeLocation.
            	UIView.show(Coupon.COUPON, new UIView.UIViewListener() {
            		
					@Override
					public void onRewarded() {
						OnShowViewRewarded(UI_VIEW_TYPE_COUPON);
					}
					
					@Override
					public void onOpened() {
						OnShowViewOpened(UI_VIEW_TYPE_COUPON);
					}
					
					@Override
					public void onFailed() {
						OnShowViewFailed(UI_VIEW_TYPE_COUPON);						
					}
					
					@Override
					public void onClosed() {
						OnShowViewClosed(UI_VIEW_TYPE_COUPON);
					}
				});
            }            
        });
	}
	public static void ShowCafeView(String cafeId){
	}
	
	/**
	 * The page code goes through _GetNativeLocation, so 401 to 405 select the CustomerSupport
	 * pages; any other code becomes location 0 but is still reported as CUSTOMER_SUPPORT_PAGE.
	 */
	public static void ShowCustomerSupportView(final int page){
		_RunOnUiThread(new Runnable(){
            public void run(){
            	UIView.show(_GetNativeLocation(page), new UIView.UIViewListener() {
         			
					@Override
					public void onRewarded() {
						OnShowViewRewarded(UI_VIEW_TYPE_CUSTOMER_SUPPORT_PAGE);
					}
					
					@Override
					public void onOpened() {
						OnShowViewOpened(UI_VIEW_TYPE_CUSTOMER_SUPPORT_PAGE);
					}
					
					@Override
					public void onFailed() {
						OnShowViewFailed(UI_VIEW_TYPE_CUSTOMER_SUPPORT_PAGE);						
					}
					
					@Override
					public void onClosed() {
						OnShowViewClosed(UI_VIEW_TYPE_CUSTOMER_SUPPORT_PAGE);
					}
				});
            }            
        });

	}
	
	public static void ShowGameReviewView(){
		_RunOnUiThread(new Runnable(){
            public void run(){
            	UIView.show(GameReview.GAME_REVIEW, new UIView.UIViewListener() {
           			
					@Override
					public void onRewarded() {
						OnShowViewRewarded(UI_VIEW_TYPE_GAME_REVIEW);
					}
					
					@Override
					public void onOpened() {
						OnShowViewOpened(UI_VIEW_TYPE_GAME_REVIEW);
					}
					
					@Override
					public void onFailed() {
						OnShowViewFailed(UI_VIEW_TYPE_GAME_REVIEW);						
					}
					
					@Override
					public void onClosed() {
						OnShowViewClosed(UI_VIEW_TYPE_GAME_REVIEW);
					}
				});
            }            
        });		
	}
	
	/**
	 * Differs from OpenETCWebPage only in the dim setting and in the GAME_GUIDE tag on callbacks.
	 */
	public static void ShowGameGuideView(final String url){
		_RunOnUiThread(new Runnable(){
            public void run(){
            	
            	CommonWebViewConfiguration configuration = new CommonWebViewConfiguration.Builder().setUseTitleBar(false).setUseDim(false).setUseRotation(false).setStrokeColor("#000000").build();            	
            	
            	CommonWebView.show(url, configuration, new UIView.UIViewListener() {
            	
					@Override
					public void onRewarded() {
						OnShowViewRewarded(UI_VIEW_TYPE_GAME_GUIDE);
					}
					
					@Override
					public void onOpened() {
						OnShowViewOpened(UI_VIEW_TYPE_GAME_GUIDE);
					}
					
					@Override
					public void onFailed() {
						OnShowViewFailed(UI_VIEW_TYPE_GAME_GUIDE);						
					}
					
					@Override
					public void onClosed() {
						OnShowViewClosed(UI_VIEW_TYPE_GAME_GUIDE);
						// Set navigation, fullscreen and immersive flags, keeping those already set
    					int uiOptions = GameActivity.Get().getWindow().getDecorView().getSystemUiVisibility();
    					uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    					uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
    					uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY; 
    					GameActivity.Get().getWindow().getDecorView().setSystemUiVisibility(uiOptions);
					}
				});
            }            
        });		
	}
	
	public static void ShowExitView(){
		_RunOnUiThread(new Runnable(){
            public void run(){
				// Only failure and close reach native code: closing reports true and failing
				// reports false. Rewarded and opened events are only logged.
				UIView.show(Exit.EXIT, new UIView.UIViewListener(){
					@Override
					public void onRewarded() {
						Log.e(TAG, "ZalvovanS.ShowExitView.onRewarded");
					}
					@Override
					public void onOpened() {
						Log.e(TAG, "ZalvovanS.ShowExitView.onOpened");
					}
					@Override
					public void onFailed() {
						Log.e(TAG, "ZalvovanS.ShowExitView.onFailed");
						OnGameClosed(false);
					}
					@Override
					public void onClosed() {
						Log.e(TAG, "ZalvovanS.ShowExitView.onClosed");
						OnGameClosed(true);
					}
				});
            }            
        });		
	}
	
	public static void ShowQuickMenuView(){
	}
	
	public static void HideQuickMenuView(){
	}	
	
	
	public static void SetAllowPushNotification(boolean notice, boolean game, boolean midnight){
		// The booleans become ON or OFF enums before the hop, and are final so the anonymous
		// runnable can capture them.
		final AllowPushNotification isAllowNotice = (notice) ? AllowPushNotification.ON : AllowPushNotification.OFF;
		final AllowPushNotification isAllowGame = (game) ? AllowPushNotification.ON : AllowPushNotification.OFF;
		final AllowPushNotification isAllowMidnight = (midnight) ? AllowPushNotification.ON : AllowPushNotification.OFF;
		
		_RunOnUiThread(new Runnable(){
            public void run(){
            	Push.setAllowPushNotification(isAllowNotice, isAllowGame, isAllowMidnight, new SetAllowPushNotificationListener(){
            		@Override
            		public void onSet(Result result){
            			OnSetAllowPushNotification(result.isSuccess());
            		}
            	});
            }
        });
	}

	public static void GetAllowPushNotification(){
		_RunOnUiThread(new Runnable(){
            public void run(){
            	Push.getAllowPushNotification(new GetAllowPushNotificationListener(){
            		@Override
            		public void onGet(Result result,
									  AllowPushNotification isAllowNotice,
									  AllowPushNotification isAllowGame,
									  AllowPushNotification isAllowMidnight) {
            			// Each enum goes back to a boolean by comparing with ON, so any value
            			// other than ON reports false.
            			OnGetAllowPushNotification(
            				result.isSuccess(),
            				isAllowNotice.equals(Push.AllowPushNotification.ON),
            				isAllowGame.equals(Push.AllowPushNotification.ON),
            				isAllowMidnight.equals(Push.AllowPushNotification.ON));
            		}
            	});
            }
        });
	}
	
	public static void GetWorldsAllowPushNotification(){
		_RunOnUiThread(new Runnable(){
            public void run(){
            	Push.getWorldsAllowPushNotification(new GetWorldsAllowPushNotificationListener(){
            		@Override
            		public void onGet(final Result result, List<WorldAllowPushNotification> worldAllowPushNotificationList){
            			
            			// One native call for each world, all sharing the same success flag. An
            			// empty list produces no callback at all, so native code cannot tell it
            			// apart from a call that never returned.
            			for( WorldAllowPushNotification worldAllowPushNotification : worldAllowPushNotificationList ){
            				String worldID = worldAllowPushNotification.getWorldID();
            				
            				AllowPushNotification isAllowNotice = worldAllowPushNotification.getNotice();
            				AllowPushNotification isAllowGame = worldAllowPushNotification.getGame();
            				AllowPushNotification isAllowMidnight = worldAllowPushNotification.getNightNotice();
            				
            				OnGetWorldsAllowPushNotification(result.isSuccess(), worldID, 
                					isAllowNotice.equals(Push.AllowPushNotification.ON),
                					isAllowGame.equals(Push.AllowPushNotification.ON),
                					isAllowMidnight.equals(Push.AllowPushNotification.ON));
            			}
            		}
            	});
            }            
        });
	}
	
	public static void SetWorldsAllowPushNotification(String worldID, boolean notice, boolean game, boolean midnight){
		
		
		final AllowPushNotification isAllowNotice = (notice) ? AllowPushNotification.ON : AllowPushNotification.OFF;
		final AllowPushNotification isAllowGame = (game) ? AllowPushNotification.ON : AllowPushNotification.OFF;
		final AllowPushNotification isAllowMidnight = (midnight) ? AllowPushNotification.ON : AllowPushNotification.OFF;
		
		// The single world's setting is wrapped in a one-element list because the SDK call takes a
		// list; the final copy lets the runnable capture it.
		List<WorldAllowPushNotification> worldAllowPushNotificationList = new ArrayList<WorldAllowPushNotification>();
		WorldAllowPushNotification worldAllowPushNotification = new WorldAllowPushNotification(worldID, isAllowNotice, isAllowGame, isAllowMidnight);
		worldAllowPushNotificationList.add(worldAllowPushNotification);
		
		final List<WorldAllowPushNotification> settingAllowPushNotificationList = worldAllowPushNotificationList;
		_RunOnUiThread(new Runnable(){
            public void run(){
            	Push.setWorldsAllowPushNotification(settingAllowPushNotificationList, new SetWorldsAllowPushNotificationListener(){
            		@Override
            		public void onSet(Result result){
            			OnSetWorldsAllowPushNotification(result.isSuccess());
            		}
            	});
            }
        });
	}
	
	

	/**
	 * No session check, so this can be called before CreateSession.
	 */
	public static String GetNMDeviceKey() {
		return Util.getNMDeviceKey();
	}

	/**
	 * These getters return a new empty string rather than null when no session exists, so native
	 * code never receives a null from them.
	 */
	public static String	GetGameToken(){
		return (ms_session == null) ? new String() : ms_session.getGameToken();
	}
	public static String	GetPlayerId(){
		return (ms_session == null) ? new String() : ms_session.getPlayerID();
	}
	public static String	GetChannelId(int channel){
		// The channel int is converted with _GetNativeChannel, so an unknown int asks for the
		// "EveryZalvovan" channel id.
		return (ms_session == null) ? new String() : ms_session.getChannelID(_GetNativeChannel(channel));
	}
	public static String	GetLanguage(){
		// Reads Configuration directly, with no session check.
		com.zalvovan.Configuration.Language language = com.zalvovan.Configuration.getLanguage();
		return language.getValue();
	}
	public static String	GetCountryCode(){
		return (ms_session == null) ? new String() : ms_session.getCountryCode();	
	}	
	public static String	GetJoinedCountryCode(){
		return (ms_session == null) ? new String() : ms_session.getJoinedCountryCode();
	}
	
	// Set
	public static void SetWorldId(String worldId) {
		// Ignored before a session exists. The stored world is what GetCommonLog reports under
		// I_World.
		if (ms_session != null) {
			ms_session.setWorld(worldId);
		}
	}

	public static void SetCharacterId (String characterId) {
		// The same id goes into both the network and the log extension caches under different
		// keys, with no session check.
		NetworkExtensionCache.getInstance().put("NMCharacterID", characterId);
		LogExtensionCache.getInstance().put("I_NMCharacterID", characterId);
	}
	
	private static String capitalize(String s) {
	    // Null or empty input yields an empty string. Only the first character changes: "acme"
	    // gives "Acme", and "ACME" is returned as is.
	    if (s == null || s.length() == 0) {
	        return "";
	    }
	    char first = s.charAt(0);
	    if (Character.isUpperCase(first)) {
	        return s;
	    } else {
	        return Character.toUpperCase(first) + s.substring(1);
	    }
	}
	
	private static String getDeviceModelName() {
		String manufacturer = Build.MANUFACTURER;
	    String model = Build.MODEL;
	    
	    // The prefix check is case-sensitive. With manufacturer "acme" and model "X1" the result
	    // is "Acme X1"; with model "acme X1" it is "Acme X1" without repeating the manufacturer.
	    if (model.startsWith(manufacturer)) {
	        return capitalize(model);
	    } else {
	        return capitalize(manufacturer) + " " + model;
	    }
	}
	
	/**
	 * Builds a comma-separated channel code list: "5" when a GooglePlus id exists, "1" when a
	 * Facebook id exists, so both together give "5,1", and "100" when neither does. These codes
	 * differ from the ints used by _GetIntChannel. It dereferences ms_session, and GetCommonLog
	 * calls it only after its null check.
	 */
	private static String getChannelTypeData() {
		StringBuffer sb = new StringBuffer();
		
		boolean isGuest = true;
		
		if(!TextUtils.isEmpty(ms_session.getChannelID("GooglePlus"))) {
			isGuest = false;
			sb.append("5");
		}
		if(!TextUtils.isEmpty(ms_session.getChannelID("Facebook"))) {
			isGuest = false;
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append("1");
		}
		if (isGuest) {
			sb.append("100");
		}
		return sb.toString();
	}
	
	// get tracking id
	public static String getTrackingID() {
	    // A cached value wins. Otherwise the id is read from private preferences, and if it is
	    // missing or empty a new UUID is made with hyphens removed (36 characters become 32) and
	    // uppercased under a fixed locale. commit writes it synchronously, so later launches reuse
	    // the same id until app data is cleared. This needs ms_context to be set.
	    if (ms_trackingID != null) return ms_trackingID;
	    
	    final SharedPreferences prefs = ms_context.getSharedPreferences("LINEAGE2_PREF", Context.MODE_PRIVATE);
	    ms_trackingID = prefs.getString("TID", null);
	    
	    if (TextUtils.isEmpty(ms_trackingID)) {
	        ms_trackingID = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
	        prefs.edit().putString("TID", ms_trackingID).commit();
	    }
	    return ms_trackingID;
	}
	
	private static String getAppVersion(){
		String version = "";
		if(ms_context != null){
			try {
				// Any failure to find the package leaves the empty string, as does a missing
				// ms_context.
				PackageInfo packageInfo = ms_context.getApplicationContext().getPackageManager().getPackageInfo(ms_context.getApplicationContext().getPackageName(), 0);
				version = packageInfo.versionName;			
				
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				return version;
			}
		}	
		
		return version;
	}
	
	// Common Log
	public static Map<String, Object>	GetCommonLog(){
		// Returns an empty map when no session exists; otherwise each call builds a new map.
		// Building it may write preferences the first time, through getTrackingID.
		Map<String, Object> commonLog = new HashMap<String, Object>();
		if(ms_session != null){
			commonLog.put("I_PID", ms_session.getPlayerID()); 
			commonLog.put("I_CountryCD", ms_session.getCountryCode());
			commonLog.put("I_LanguageCD", Locale.getDefault().toString());
			commonLog.put("I_OS", "1");
			commonLog.put("I_DeviceOSVersion", android.os.Build.VERSION.RELEASE);
			commonLog.put("I_DeviceModel", getDeviceModelName());		
			commonLog.put("I_TimeZone", Util.getTimeZone());
			commonLog.put("I_SDKVersion", com.zalvovan.Configuration.getSDKVersion());
			commonLog.put("I_ChannelType", getChannelTypeData());
			commonLog.put("I_TID", getTrackingID());			
			commonLog.put("I_JoinedCountryCode", ms_session.getJoinedCountryCode());
			commonLog.put("I_Region", ms_session.getRegion());
			commonLog.put("I_UDID", Util.getNMDeviceKey());
			commonLog.put("I_ConnectIP", ms_session.getIPAddress());
			// May still be null here if the background lookup started by getADID has not finished
			// yet.
			commonLog.put("I_PlatformADID", ms_platformADID); // platformADID
			// An unset world is sent as an empty string rather than null.
			commonLog.put("I_World", (ms_session.getWorld() == null) ? new String() : ms_session.getWorld());
			commonLog.put("I_GameVersion", getAppVersion());
			commonLog.put("I_Market", "google");
		}
		return commonLog;
	}
	
	// Log
	public static void SendGameLog(int logId, int logDetailId, String pcSeq, HashMap params){
		// Dropped silently when no session exists; params are passed through as given.
		if(ms_session != null){
			com.zalvovan.Log.sendGameLog(logId, logDetailId, pcSeq, params);
		}
	}
	
	
	// UIView
	public static void	ShowUIView(final int location){
		_RunOnUiThread(new Runnable(){
            public void run(){
            	// The raw location is used both to show the view and to tag every callback, so
            	// native code matches replies by location.
            	UIView.show(location, new UIView.UIViewListener(){
					@Override
					public void onRewarded() {
						OnShowUIViewRewarded(location);
					}
					@Override
					public void onOpened() {
						OnShowUIViewOpened(location);
					}
					@Override
					public void onFailed() {
						OnShowUIViewFailed(location);
					}
					@Override
					public void onClosed() {
						OnShowUIViewClosed(location);
					}
            	});
            }
        });
	}

	// LocalPush
	public static void SetLocalPushNotification(int localPushType, int sec, String message){
		// The type never reaches Push. It is only echoed back with the id that Push returns, so
		// native code can pair the two and later pass that id to CancelLocalPushNotification. The
		// extras map is always empty.
		final int type = localPushType;
		final int time = sec;
		final String msg = message;
		final Map<String, Object> extras = new HashMap<String, Object>();
		
		_RunOnUiThread(new Runnable(){
            public void run(){
            	int localPushID = Push.setLocalNotification(time, msg, 1, "zalvovan.mp3", extras);
            	OnSetLocalPushNotification(type, localPushID);
            }
        });
	}
	
	public static void CancelLocalPushNotification(int localPushID){
		final int pushID = localPushID;
		_RunOnUiThread(new Runnable(){
            public void run(){
            	// The outcome is only logged; native code gets no callback for a cancel.
            	boolean result = Push.cancelLocalNotification(pushID);
            	
            	if(true == result){     	
            		Log.e(TAG,"ZalvovanS.CancelLocalPushNotification, Failed to Cancel LocalPush : " + pushID);
            	}else{
            		Log.e(TAG,"ZalvovanS.CancelLocalPushNotification, Success to Cancel LocalPush : " + pushID);
            	}
            }
        });
	}
	
	//VirtualAdvertising
	public static void DismissVirtualAdvertising(){
		// Both advertising calls only hop to the UI thread and report nothing back.
		_RunOnUiThread(new Runnable(){
            public void run(){
            	VirtualAdvertising.dismiss();
            }
        });
	}
	
	public static void SetEnabledVirtualAdvertising(boolean enabled){
		final boolean isEnabled = enabled;
		_RunOnUiThread(new Runnable(){
            public void run(){
            	VirtualAdvertising.setEnabled(isEnabled);
            }
        });
	}
	
	
	//GoogleGameService
	public static void SubmitScoreForGameCenter(String leaderboardId, long score){
		// Runs on the calling thread without a UI hop. When the client is missing or disconnected
		// the call is only logged; no callback reports either outcome.
		GoogleApiClient apiClient = GooglePlus.getGoogleAPIClient();
		
		if(apiClient == null){     	
    		Log.e(TAG,"ZalvovanS.SubmitScoreForGameCenter, Failed to get GoogleAPIClient");
    	}else if( !apiClient.isConnected() ){
    		Log.e(TAG,"ZalvovanS.SubmitScoreForGameCenter, GoogleAPIClient is not connected.");
    	}else{
    		Games.Leaderboards.submitScore(apiClient, leaderboardId, score);
    	}
	}
	
	public static void UnlockAchievementForGameCenter(String achievementId){
		// Same guard as SubmitScoreForGameCenter; an unlock without a connected client is only
		// logged.
		GoogleApiClient apiClient = GooglePlus.getGoogleAPIClient();
		
		if(apiClient == null){     	
    		Log.e(TAG,"ZalvovanS.UnlockAchievementForGameCenter, Failed to get GoogleAPIClient");
    	}else if( !apiClient.isConnected() ){
    		Log.e(TAG,"ZalvovanS.UnlockAchievementForGameCenter, GoogleAPIClient is not connected.");
    	}else{
    		Games.Achievements.unlock(apiClient, achievementId);
    	}
	}
	
	public static void ShowLeaderboardViewForGameCenter(){
		// Without a connected client this starts a GooglePlus connect (channel 2) instead of
		// opening the screen. The outcome arrives through OnConnectToChannel, and the leaderboard
		// is not opened afterwards, so native code must call again.
		final GoogleApiClient googleApiClient = GooglePlus.getGoogleAPIClient();
		if(googleApiClient == null){     	
    		Log.e(TAG,"ZalvovanS.ShowLeaderboardViewForGameCenter, Failed to get GoogleAPIClient");
    		ConnectToChannel(2);
    	}else if( !googleApiClient.isConnected() ){
    		Log.e(TAG,"ZalvovanS.ShowLeaderboardViewForGameCenter, GoogleAPIClient is not connected.");
    		ConnectToChannel(2);
    	}else{
    		_RunOnUiThread(new Runnable(){
                public void run(){
                	Intent leaderBoardIntent = Games.Leaderboards.getAllLeaderboardsIntent(googleApiClient);
                	ms_context.startActivityForResult(leaderBoardIntent, REQUEST_SHOW_LEADERBOARD);
                }
            });
    	}
	}
	
	/**
	 * Follows the same connect-or-show pattern as ShowLeaderboardViewForGameCenter, and its result
	 * comes back through OnActivityResult.
	 */
	public static void ShowAchievementViewForGameCenter(){
		final GoogleApiClient googleApiClient = GooglePlus.getGoogleAPIClient();
		if(googleApiClient == null){     	
    		Log.e(TAG,"ZalvovanS.ShowAchievementViewForGameCenter, Failed to get GoogleAPIClient");
    		ConnectToChannel(2);
    	}else if( !googleApiClient.isConnected() ){
    		Log.e(TAG,"ZalvovanS.ShowAchievementViewForGameCenter, GoogleAPIClient is not connected.");
    		ConnectToChannel(2);
    	}else{
    		_RunOnUiThread(new Runnable(){
                public void run(){
                	Intent achievementsIntent = Games.Achievements.getAchievementsIntent(googleApiClient);
                	int REQUEST_SHOW_ACHIEVEMENTS = 10001;
                	ms_context.startActivityForResult(achievementsIntent, REQUEST_SHOW_ACHIEVEMENTS);
                }
            });
    	}
	}
}
