package com.zalvovan.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zalvovan.AppEvents;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.Util;
import com.zalvovan.facebook.FacebookImpl;
import com.zalvovan.forum.view.ForumWebView;
import com.zalvovan.googleplus.GooglePlusImpl;
import com.zalvovan.log.impl.CommonLogManager;
import com.zalvovan.log.impl.LogSender;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.IChannel;
import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.plugin.IRequest;
import com.zalvovan.plugin.IUIView;
import com.zalvovan.storage.ChannelDataManager;
import com.zalvovan.uiview.CommonWebView;
import com.zalvovan.uiview.Coupon;
import com.zalvovan.uiview.CustomerSupport;
import com.zalvovan.uiview.Exit;
import com.zalvovan.uiview.GameReview;
import com.zalvovan.uiview.Notice;
import com.zalvovan.uiview.Promotion;
import com.zalvovan.uiview.TermsOfService;
import com.zalvovan.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The session behind com.zalvovan.Session: the kits it registered, the values the servers gave it
 * (the URL table, the player and its token) and the hand-over of the activity's lifecycle to the
 * kits.
 */
public class SessionImpl {
    private static final String TAG = SessionImpl.class.getName();

    /** onUpdatedSession actions: the world changed. */
    public static final int UPDATE_WORLD = 1;
    /** The player changed: the device signed in as a channel's player. */
    public static final int UPDATE_PLAYER = 3;
    /** A channel was connected to the player. */
    public static final int CONNECT_CHANNEL = 4;
    /** A channel was disconnected from the player. */
    public static final int DISCONNECT_CHANNEL = 5;

    /** The locations the session gives its view kits (lower, upper). */
    public static final int PROMOTION_LOCATION = 1;
    public static final int CUSTOMER_SUPPORT_LOCATION = 100;
    public static final int NOTICE_LOCATION = 200;
    public static final int TERMS_OF_SERVICE_LOCATION = 300;
    public static final int COUPON_LOCATION = 400;
    public static final int FORUM_LOCATION = 500;
    public static final int GAME_REVIEW_LOCATION = 600;
    public static final int EXIT_LOCATION = 700;
    public static final int COMMON_WEBVIEW_LOCATION = 800;

    private final Map<String, String> urls = new HashMap<String, String>();

    // Each view kit with its locations (lower, upper), in the order they were registered.
    private final Map<IUIView, int[]> uiViews = new LinkedHashMap<IUIView, int[]>();
    private final List<IRequest> requests = new ArrayList<IRequest>();
    private final List<IDeepLink> deepLinks = new ArrayList<IDeepLink>();

    private String gameToken;
    private String playerID;
    private String deviceKey;
    private String trackingID;
    private String countryCode;
    private String joinedCountryCode;
    private String region;
    private String clientIP;
    private String world;

    private Session.ChannelSignInListener channelSignInListener;

    // What waits for the kits to be told onCreatedSession; null once they were told.
    private List<Runnable> waitingForCreated;

    private static class SessionImplHolder {
        static final SessionImpl instance = new SessionImpl();
    }

    public static SessionImpl getInstance() {
        return SessionImplHolder.instance;
    }

    private SessionImpl() {
    }

    static void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Keeps the activity, creates and registers the kits and asks the gate for the zone's URL table,
     * the country code and the client IP; once it answers (or fails) the kits are told the session
     * was created. Without an activity or a game code in the manifest no session is created: it
     * only logs and returns false.
     */
    public boolean createSession(Activity activity) {
        if (activity == null) {
            Log.e(TAG, "activity is null");
            return false;
        }

        ActivityManager.getInstance().setActivity(activity);
        if (TextUtils.isEmpty(ConfigurationImpl.getInstance().getGameCode())) {
            Log.e(TAG, "game code not found. please check your AndroidManifest.xml\n<meta-data\nandroid:name=\""
                    + ConfigurationImpl.GAME_CODE + "\"\nandroid:value=\"<game code>\"/>");
            ActivityManager.getInstance().setActivity(null);
            return false;
        }

        if (trackingID == null) {
            trackingID = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
        }
        registerChannel(FacebookImpl.getInstance());
        registerChannel(GooglePlusImpl.getInstance());
        registerUIView(CustomerSupport.getInstance(), CUSTOMER_SUPPORT_LOCATION, CUSTOMER_SUPPORT_LOCATION + 4);
        registerUIView(ForumWebView.getInstance(), FORUM_LOCATION, FORUM_LOCATION);
        registerUIView(Promotion.getInstance(), PROMOTION_LOCATION, PROMOTION_LOCATION + 2);
        registerUIView(Notice.getInstance(), NOTICE_LOCATION, NOTICE_LOCATION + 1);
        registerUIView(TermsOfService.getInstance(), TERMS_OF_SERVICE_LOCATION, TERMS_OF_SERVICE_LOCATION);
        registerUIView(Coupon.getInstance(), COUPON_LOCATION, COUPON_LOCATION);
        registerUIView(GameReview.getInstance(), GAME_REVIEW_LOCATION, GAME_REVIEW_LOCATION);
        registerUIView(Exit.getInstance(), EXIT_LOCATION, EXIT_LOCATION);
        registerUIView(CommonWebView.getInstance(), COMMON_WEBVIEW_LOCATION, COMMON_WEBVIEW_LOCATION);
        registerRequest(CommonLogManager.getInstance());
        registerDeepLink(ForumWebView.getInstance());

        waitingForCreated = new ArrayList<Runnable>();
        requestGate(new Session.SignInListener() {
            @Override
            public void onSignIn(Result result) {
                tellCreated();
            }
        });
        onNewIntent(activity.getIntent());
        return true;
    }

    /**
     * Tells the kits onCreatedSession once per created session, then runs what waited for it.
     */
    private void tellCreated() {
        List<Runnable> waiting = waitingForCreated;
        if (waiting == null) {
            return;
        }
        waitingForCreated = null;
        for (IUIView uiView : getUIViews()) {
            uiView.onCreatedSession();
        }
        for (IRequest request : getRequests()) {
            request.onCreatedSession();
        }
        for (Runnable runnable : waiting) {
            runnable.run();
        }
    }

    /**
     * Runs runnable on the UI thread once the kits were told onCreatedSession (at once when no
     * session waits for the gate).
     */
    public void runWhenCreated(Runnable runnable) {
        if (waitingForCreated != null) {
            waitingForCreated.add(runnable);
        } else {
            runOnMainThread(runnable);
        }
    }

    // Kits

    /**
     * The channel prints its SDK version; a configuration it finds wrong is logged, and the channel
     * is registered all the same, so its own calls report the problem.
     */
    public void registerChannel(IChannel channel) {
        channel.print();
        if (!channel.checkConfiguration()) {
            Log.w(TAG, channel.getName() + ": configuration is not valid");
        }
        channel.initialize();
        ChannelManager.getInstance().register(channel);
    }

    public void registerUIView(IUIView uiView, int lower, int upper) {
        uiView.setLocation(lower, upper);
        uiViews.put(uiView, new int[] {lower, upper});
    }

    public void registerRequest(IRequest request) {
        if (!requests.contains(request)) {
            requests.add(request);
        }
    }

    public void registerDeepLink(IDeepLink deepLink) {
        if (!deepLinks.contains(deepLink)) {
            deepLinks.add(deepLink);
        }
    }

    public List<IChannel> getChannels() {
        return new ArrayList<IChannel>(ChannelManager.getInstance().getChannels());
    }

    public List<IUIView> getUIViews() {
        return new ArrayList<IUIView>(uiViews.keySet());
    }

    /**
     * The view kit whose locations hold location, or null.
     */
    public IUIView getUIView(int location) {
        for (Map.Entry<IUIView, int[]> uiView : uiViews.entrySet()) {
            int[] range = uiView.getValue();
            if (range[0] <= location && location <= range[1]) {
                return uiView.getKey();
            }
        }
        return null;
    }

    public List<IRequest> getRequests() {
        return new ArrayList<IRequest>(requests);
    }

    public List<IDeepLink> getDeepLinks() {
        return new ArrayList<IDeepLink>(deepLinks);
    }

    // Sign in

    /** Manifest meta-data: the address of the gate that gives the zone's URL table. */
    public static final String GATE_HOST = "com.zalvovan.gate.host";

    static final int SERVER_ERROR = 65538;
    static final int CHANNEL_NOT_AVAILABLE = 196611;
    static final int JSON_ERROR = 196613;

    /**
     * Fetches the zone's URL table from the gate (the logs made before then go out), then signs
     * this device in at the auth server and keeps the player, its game token and what the server
     * reports of the device (the kits are then told onInitializedSession, which reads the player,
     * and onSignedSession). The listener is answered on the UI thread: a failure Result when there
     * is no session, the gate or the auth server cannot be reached (65539), refuses (65538) or
     * answers what cannot be read (196613).
     */
    public void signIn(final Session.SignInListener signInListener) {
        Log.APICalled("signIn", "zone : " + ConfigurationImpl.getInstance().getZone());
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context == null) {
            answerSignIn(signInListener, notReady("signIn"));
            return;
        }

        requestGate(new Session.SignInListener() {
            @Override
            public void onSignIn(Result result) {
                if (!result.isSuccess()) {
                    answerSignIn(signInListener, result);
                    return;
                }
                tellCreated();
                signInToAuth("/signin", new HashMap<String, Object>(), new Session.SignInListener() {
                    @Override
                    public void onSignIn(Result result) {
                        signInListener.onSignIn(result);
                        if (result.isSuccess()) {
                            autoSignInChannels();
                        }
                    }
                });
            }
        });
    }

    /**
     * Asks the gate for the zone's URL table and keeps it with the country code and client IP the
     * gate sees (the logs made before then go out). The listener hears, on the UI thread, success or
     * why it failed: 65539 unreachable, 65538 refused, 196613 unreadable.
     */
    private void requestGate(final Session.SignInListener gateListener) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("zone", ConfigurationImpl.getInstance().getZone());
        params.put("language", com.zalvovan.Configuration.getLanguage().getValue());
        new HttpAsyncTask(Utils.getMetaDataString(context, GATE_HOST) + "/gate", "GET").execute(params,
                new HttpAsyncTask.HttpAsyncTaskListener() {
                    @Override
                    public void onReceive(Result result, String resultData) {
                        if (!result.isSuccess()) {
                            gateListener.onSignIn(result);
                            return;
                        }
                        try {
                            JSONObject json = new JSONObject(resultData);
                            if (json.optInt("code", -1) != 0) {
                                gateListener.onSignIn(new Result(SERVER_ERROR, json.optString("message", "gate refused")));
                                return;
                            }
                            JSONObject table = json.getJSONObject("urls");
                            urls.clear();
                            for (Iterator<String> keys = table.keys(); keys.hasNext(); ) {
                                String key = keys.next();
                                urls.put(key, table.getString(key));
                            }
                            countryCode = json.optString("countryCode");
                            clientIP = json.optString("clientIP");
                        } catch (JSONException e) {
                            gateListener.onSignIn(new Result(JSON_ERROR, String.valueOf(e.getMessage())));
                            return;
                        }

                        LogSender.sendPending();
                        gateListener.onSignIn(new Result(Result.SUCCESS, "Success"));
                    }
                });
    }

    /**
     * Signs this device in at the auth server (path under authUrl, with params added to the
     * sign-in's own) and keeps the player and game token it answers.
     */
    private void signInToAuth(String path, Map<String, Object> params, final Session.SignInListener signInListener) {
        final String signInDeviceKey = Util.getNMDeviceKey();
        params.put("deviceKey", signInDeviceKey);
        params.put("gameCode", ConfigurationImpl.getInstance().getGameCode());
        params.put("zone", ConfigurationImpl.getInstance().getZone());
        params.put("market", com.zalvovan.Configuration.getMarket());
        params.put("sdkVersion", com.zalvovan.Configuration.getSDKVersion());
        params.put("language", com.zalvovan.Configuration.getLanguage().getValue());
        new HttpAsyncTask(getUrl("authUrl") + path, "POST").execute(params,
                new HttpAsyncTask.HttpAsyncTaskListener() {
                    @Override
                    public void onReceive(Result result, String resultData) {
                        if (!result.isSuccess()) {
                            answerSignIn(signInListener, result);
                            return;
                        }
                        try {
                            JSONObject json = new JSONObject(resultData);
                            if (json.optInt("code", -1) != 0) {
                                answerSignIn(signInListener, new Result(SERVER_ERROR, json.optString("message", "sign in refused")));
                                return;
                            }
                            gameToken = json.getString("gameToken");
                            playerID = json.getString("playerId");
                            countryCode = json.optString("countryCode");
                            joinedCountryCode = json.optString("joinedCountryCode");
                            region = json.optString("region");
                            clientIP = json.optString("clientIP");
                            deviceKey = signInDeviceKey;
                        } catch (JSONException e) {
                            answerSignIn(signInListener, new Result(JSON_ERROR, String.valueOf(e.getMessage())));
                            return;
                        }

                        for (IUIView uiView : getUIViews()) {
                            uiView.onInitializedSession();
                        }
                        for (IRequest request : getRequests()) {
                            request.onInitializedSession();
                        }
                        for (IUIView uiView : getUIViews()) {
                            uiView.onSignedSession();
                        }
                        for (IRequest request : getRequests()) {
                            request.onSignedSession();
                        }
                        answerSignIn(signInListener, new Result(Result.SUCCESS, "Success"));
                    }
                });
    }

    private static void answerSignIn(final Session.SignInListener signInListener, final Result result) {
        Log.APICallback("signIn", result.toString());
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                signInListener.onSignIn(result);
            }
        });
    }

    // Channels: the kits ChannelManager keeps by name; see ChannelManager for the connect rules.

    private static Result notReady(String api) {
        String message = api + " is not ready";
        Log.e(TAG, message);
        return new Result(Result.NOT_READY, message);
    }

    /**
     * Runs the channel kit's signIn; the kit hands its channel id to
     * ChannelManager.requestPlayerInfoByChannelID, which answers. Before sign-in the listener gets
     * 196609, for a channel no kit has 196611.
     */
    public void connectToChannel(String channel, final Session.ConnectToChannelListener connectToChannelListener) {
        Log.APICalled("connectToChannel", "channel : " + channel);
        IChannel kit = ChannelManager.getInstance().getChannel(channel);
        if (kit == null) {
            ChannelManager.answer(connectToChannelListener, new Result(CHANNEL_NOT_AVAILABLE, channel + " is not available"));
        } else if (TextUtils.isEmpty(gameToken)) {
            ChannelManager.answer(connectToChannelListener, notReady("connectToChannel " + channel));
        } else {
            kit.signIn(new Session.ConnectToChannelListener() {
                @Override
                public void onConnect(Result result, List<Session.ChannelConnectOption> channelConnectOptionList) {
                    if (result.isSuccess()) {
                        updateSession(CONNECT_CHANNEL);
                    }
                    connectToChannelListener.onConnect(result, channelConnectOptionList);
                }
            });
        }
    }

    /**
     * Runs the channel kit's signOut, which forgets the channel id it stored.
     */
    public void disconnectFromChannel(String channel, final Session.DisconnectFromChannelListener disconnectFromChannelListener) {
        Log.APICalled("disconnectFromChannel", "channel : " + channel);
        IChannel kit = ChannelManager.getInstance().getChannel(channel);
        if (kit == null) {
            final Result result = new Result(CHANNEL_NOT_AVAILABLE, channel + " is not available");
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    disconnectFromChannelListener.onDisconnect(result);
                }
            });
            return;
        }
        kit.signOut(new Session.DisconnectFromChannelListener() {
            @Override
            public void onDisconnect(Result result) {
                if (result.isSuccess()) {
                    updateSession(DISCONNECT_CHANNEL);
                }
                disconnectFromChannelListener.onDisconnect(result);
            }
        });
    }

    /**
     * A selected option that succeeded changed the player (LOAD_CHANNEL_PLAYER), connected the
     * channel (CONNECT_CURRENT_PLAYER) or left it disconnected (CANCEL); the kits are told which.
     */
    public void selectChannelConnectOption(final Session.ChannelConnectOption channelConnectOption,
                                           final Session.SelectChannelConnectOptionListener selectChannelConnectOptionListener) {
        Log.APICalled("selectChannelConnectOption", (channelConnectOption == null) ? "null" : channelConnectOption.toString());
        ChannelManager.getInstance().selectChannelConnectOption(channelConnectOption, new Session.SelectChannelConnectOptionListener() {
            @Override
            public void onSelect(Result result) {
                if (result.isSuccess()) {
                    Session.ChannelConnectOptionType type = channelConnectOption.getType();
                    updateSession((type == Session.ChannelConnectOptionType.LOAD_CHANNEL_PLAYER) ? UPDATE_PLAYER
                            : (type == Session.ChannelConnectOptionType.CANCEL) ? DISCONNECT_CHANNEL : CONNECT_CHANNEL);
                }
                selectChannelConnectOptionListener.onSelect(result);
            }
        });
    }

    /**
     * LOAD_CHANNEL_PLAYER: this device signs in as the player the channel id is linked to, proving
     * the id with the token the kit stored.
     */
    void signInAsChannelPlayer(IChannel channel, String channelID, Session.SignInListener signInListener) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("playerId", playerID);
        params.put("gameToken", gameToken);
        params.put("channelCode", channel.getCode());
        params.put("channelId", channelID);
        params.put("channelToken", ChannelDataManager.getChannelToken(context, channel.getName()));
        signInToAuth("/channel/signin", params, signInListener);
    }

    /**
     * After sign-in each kit that stored a channel id signs in to its channel again; the channel
     * sign-in listener hears each.
     */
    private void autoSignInChannels() {
        for (IChannel channel : getChannels()) {
            if (TextUtils.isEmpty(ChannelManager.getInstance().getChannelID(channel.getName()))) {
                continue;
            }
            channel.autoSignIn(new Session.ChannelSignInListener() {
                @Override
                public void onChannelSignIn(Result result, String channel) {
                    Log.APICallback("onChannelSignIn", channel + " " + result);
                    if (channelSignInListener != null) {
                        channelSignInListener.onChannelSignIn(result, channel);
                    }
                }
            });
        }
    }

    public void setChannelSignInListener(Session.ChannelSignInListener channelSignInListener) {
        this.channelSignInListener = channelSignInListener;
    }

    // Lifecycle: handed to every registered kit.

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (IChannel channel : getChannels()) {
            channel.onActivityResult(requestCode, resultCode, data);
        }
        for (IUIView uiView : getUIViews()) {
            uiView.onActivityResult(requestCode, resultCode, data);
        }
        for (IRequest request : getRequests()) {
            request.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * An intent that carries a link hands it to AppEvents and the deep link kits.
     */
    public void onNewIntent(Intent intent) {
        Uri uri = (intent == null) ? null : intent.getData();
        if (uri == null) {
            return;
        }
        AppEvents.onDeepLink(uri);
        for (IDeepLink deepLink : getDeepLinks()) {
            deepLink.onDeepLink(uri);
        }
    }

    public void onResume() {
        for (IChannel channel : getChannels()) {
            channel.onResume();
        }
        for (IUIView uiView : getUIViews()) {
            uiView.onResume();
        }
        for (IRequest request : getRequests()) {
            request.onResume();
        }
    }

    public void onPause() {
        for (IChannel channel : getChannels()) {
            channel.onPause();
        }
        for (IUIView uiView : getUIViews()) {
            uiView.onPause();
        }
        for (IRequest request : getRequests()) {
            request.onPause();
        }
    }

    public void onStop() {
        for (IChannel channel : getChannels()) {
            channel.onStop();
        }
        for (IUIView uiView : getUIViews()) {
            uiView.onStop();
        }
        for (IRequest request : getRequests()) {
            request.onStop();
        }
    }

    public void onDestroy() {
        for (IChannel channel : getChannels()) {
            channel.onDestroy();
        }
        for (IUIView uiView : getUIViews()) {
            uiView.onDestroy();
        }
        for (IRequest request : getRequests()) {
            request.onDestroy();
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        for (IChannel channel : getChannels()) {
            channel.onConfigurationChanged(newConfig);
        }
        for (IUIView uiView : getUIViews()) {
            uiView.onConfigurationChanged(newConfig);
        }
        for (IRequest request : getRequests()) {
            request.onConfigurationChanged(newConfig);
        }
    }

    // Values

    /**
     * The address under key in the URL table the gate gives; null when it has none.
     */
    public String getUrl(String key) {
        return urls.get(key);
    }

    public String getGameToken() {
        return gameToken;
    }

    public String getPlayerID() {
        return playerID;
    }

    public String getDeviceKey() {
        return deviceKey;
    }

    public String getTrackingID() {
        return trackingID;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getJoinedCountryCode() {
        return joinedCountryCode;
    }

    public String getRegion() {
        return region;
    }

    public String getClientIP() {
        return clientIP;
    }

    /**
     * The auth server reports no city: null.
     */
    public String getCity() {
        return null;
    }

    public String getWorld() {
        return world;
    }

    /**
     * Keeps the world and tells the kits (the common log refreshes its I_World).
     */
    public void setWorld(String world) {
        this.world = world;
        updateSession(UPDATE_WORLD);
    }

    /**
     * Tells the kits what changed in the session (the common log refreshes the fields it reads for
     * the action).
     */
    private void updateSession(int action) {
        for (IUIView uiView : getUIViews()) {
            uiView.onUpdatedSession(action);
        }
        for (IRequest request : getRequests()) {
            request.onUpdatedSession(action);
        }
    }

    /**
     * The session's values the web pages read as cookies; values not known yet are left out.
     */
    public Map<String, String> getCommonCookies() {
        Map<String, String> cookies = new HashMap<String, String>();
        putCookie(cookies, "gameCode", ConfigurationImpl.getInstance().getGameCode());
        putCookie(cookies, "playerId", playerID);
        putCookie(cookies, "gameToken", gameToken);
        putCookie(cookies, "deviceKey", deviceKey);
        return cookies;
    }

    private static void putCookie(Map<String, String> cookies, String name, String value) {
        if (!TextUtils.isEmpty(value)) {
            cookies.put(name, value);
        }
    }
}
