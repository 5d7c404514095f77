/*
 * Runs Twitter OAuth sign-in and posting through twitter4j and reports outcomes to native code
 * through its native callbacks. OAthAccess or OAthAccessWithTwitMsg stores the consumer
 * credentials and starts OAthAccessTask, which reuses an access token saved in shared preferences
 * or else opens the authorization page in a browser. The browser's return must reach onNewIntent,
 * where activeOAuthTask trades the verifier for an access token and saves it. Once signed in,
 * sendTwitMessage posts through updateTask, and text queued by OAthAccessWithTwitMsg is posted
 * after sign-in. All fields are static and shared by the tasks, so ms_context must be set by an
 * OAuth call before any preference access.
 */
package com.zalvovan.revolutionjp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterKit
{
	public static native void OnRootListenOpenURL(String urlParam);
	public static native void OnTweetResult(boolean result);	
	public static native void OnOAuthResult(boolean result);	

	/**
	 * Non-null means signed in; IsOAthAccess and sendTwitMessage decide on it.
	 */
	private static AccessToken		m_insAccessToken 	= null;
	/**
	 * Set when the authorization page is opened and needed again by activeOAuthTask to exchange
	 * the verifier.
	 */
	private static RequestToken 	m_insRequestToken 	= null;
	private static Context 			ms_context 			= null;
	/**
	 * Created once by Twitter_GetInstance with the consumer credentials current at that moment;
	 * credentials passed later are not applied to it.
	 */
	private static Twitter 			m_insTwitter 		= null;

	//--------------------------------------------------------------------------------------------------------
	//Preferece Key
	private static final String SHARED_PREF_KEY_TWITTER_CONSUMER_KEY 		= "TWITTERKIT_CONSUMER_KEY";
	private static final String SHARED_PREF_KEY_TWITTER_CONSUMER_SECRET		= "TWITTERKIT_CONSUMER_SECRET";
	
	//--------------------------------------------------------------------------------------------------------
	private static String SHARED_PREF_NAME = "TWITTERKIT_SHARED_PREF";

	//--------------------------------------------------------------------------------------------------------
	private static String TWITTER_CONSUMER_KEY 		= "";
	private static String TWITTER_CONSUMER_SECRET 	= "";	
	/**
	 * Sent as the callback when requesting a token; onNewIntent compares only its scheme to
	 * recognise the browser's return.
	 */
	private static Uri TWITTER_CALLBACK_URL 		= Uri.parse("nmrevolutionjp://twitter");	
	
	/**
	 * Query parameter whose presence marks an incoming URI as a launch parameter for native code
	 * rather than an OAuth return.
	 */
	private static String PARAM_TOKEN_ID 	= "pm";
	
	private static Uri 	    ms_callbackURI 							= null;
	/**
	 * Query string of the last URI that carried PARAM_TOKEN_ID; empty when there is none or after
	 * ClearURLParam.
	 */
	private static String 	ms_urlParam								= "";
	/**
	 * Text waiting to be posted; updateTask clears it after each attempt.
	 */
	private static String   ms_twitText								= "";
	private static String	ms_lastExceptText						= null;
	/**
	 * An empty string means success; OAthAccessTask and updateTask reset it before their network
	 * calls.
	 */
	private static String   ms_lastErrorMsg							= "";
	
	/**
	 * True while a sign-in started by an OAuth call still has to report its result.
	 */
	private static boolean  ms_tryOAuth								= false;
	
	public static AsyncTask<?, ?, ?> ms_newIntetTask 	= null;
	public static AsyncTask<?, ?, ?> ms_updateTask 		= null;
	public static AsyncTask<?, ?, ?> ms_oathAccessTask 	= null;
	
	/**
	 * Background sign-in step that either attaches a stored token or fetches a request token and
	 * opens the authorization page.
	 */
	public static class OAthAccessTask extends AsyncTask<String, Void, Void> 
	{
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();	
		}
		
		@Override
		protected Void doInBackground(String... params) 
		{
			Twitter_GetInstance();
			m_insAccessToken = Twitter_LoadAccessToken(0);
			ms_lastErrorMsg = "";
			
			if(m_insTwitter == null)
			{
				Log.d("TwitterKit", "##################### Fail twitter instance.");
				OnOAuthResult(false);
			}
			else
			{
				// A saved token is attached to the client, so no browser round trip is needed and
				// onPostExecute reports success.
				if(m_insAccessToken != null)
				{
					m_insTwitter.setOAuthAccessToken(m_insAccessToken);					
																
					if(m_insAccessToken == null)
					{
						OnOAuthResult(false);
					}
				}
				else
				{							
					try 
					{
						// A network call; if it throws, the message is kept and the page is not
						// opened.
						m_insRequestToken = m_insTwitter.getOAuthRequestToken(TWITTER_CALLBACK_URL.toString());			
					} 
					catch(TwitterException te) 
					{
						ms_lastErrorMsg = te.getMessage();
						te.printStackTrace();
					}
					
					// Continues only when no exception message was recorded above.
					if(ms_lastErrorMsg.equals(""))
					{
						Uri authorizationUri = Uri.parse(m_insRequestToken.getAuthorizationURL());
					    Intent webIntent = new Intent(Intent.ACTION_VIEW, authorizationUri);
					    //loading the the authorizationUri with webIntent
					    webIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					    // Opens the browser from ms_context. The access token is still null, so
					    // onPostExecute reports false here, and activeOAuthTask reports again
					    // while ms_tryOAuth is still set.
					    ms_context.startActivity(webIntent);
					    Log.d("TwitterKit", "Request OAuth URL. : " + m_insRequestToken.getAuthorizationURL());
					}
				}
			}
					
			return null;
		}

		@Override
		protected void onPostExecute(Void result) 
		{
			Log.d("TwitterKit", "###################### OAthAccessTask :: onPostExecute");
			
			// With a token, the pending sign-in is closed and any queued text is posted.
			if(m_insAccessToken == null)
				OnOAuthResult(false);
			else 
			{
				ms_tryOAuth = false;
				OnOAuthResult(true);
				if(!ms_twitText.equals(""))	
					TwitterKit.sendTwitMessage(ms_twitText);
			}						
		}
	}
	
	/**
	 * Posts ms_twitText with the current client. Error text is recorded for every failure: the
	 * server's message for 403, a fixed text for 401, the exception's message otherwise.
	 */
	public static class updateTask extends AsyncTask<String, Void, Void> 
	{
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();			
		}
		
		@Override
		protected Void doInBackground(String... params) 
		{					
			try 
			{				
				Log.d("TwitterKit", "Try tweet from " + ms_twitText);				
				ms_lastErrorMsg = "";
				
				// Posts ms_twitText as it stands when the background thread reaches this call.
				m_insTwitter.updateStatus(ms_twitText);				
			} 
			catch(TwitterException te) 
			{
				if (403 == te.getStatusCode())
				{
					ms_lastExceptText = null;
					ms_lastExceptText = te.getErrorMessage();
					ms_lastErrorMsg = ms_lastExceptText;
				}
				else if (401 == te.getStatusCode())
				{
					ms_lastErrorMsg = "인증 오류입니다!";
				}
				else
				{
					ms_lastErrorMsg = te.getMessage();
				}
				
				te.printStackTrace();
			}
					
			return null;
		}

		@Override
		protected void onPostExecute(Void result) 
		{			
        	// Clearing the queue first stops a later sign-in from posting this text again; success
        	// means no error text was recorded.
        	ms_twitText = "";
        	if("".equals(ms_lastErrorMsg))	OnTweetResult(true);
        	else OnTweetResult(false);
		}
	}
	
	/**
	 * Exchanges the verifier from the callback URI for an access token, saves it, reports the
	 * pending sign-in's result, then posts any queued text.
	 */
	public static class activeOAuthTask extends AsyncTask<String, Void, Void> 
	{
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();			
		}
		
		@Override
		protected Void doInBackground(String... params) 
		{
			// Verification code sent by twitter			
    		String strOAuthVerifier = ms_callbackURI.getQueryParameter("oauth_verifier");
    		
    		// Without a verifier the return is not a completed authorization, and clearing the
    		// flag means onPostExecute reports no result.
    		if(strOAuthVerifier == null)
    		{
    			ms_tryOAuth = false;
    			Log.w("TwitterKit", "Verifier OAuth string is null. Can not store access key.");
    		}    		
    		else
    		{
    			try
    			{    				
    				Log.d("TwitterKit", "Try store access token.");
    				
    				// Combines the request token saved by OAthAccessTask with the verifier from
    				// the URI.
    				m_insAccessToken = m_insTwitter.getOAuthAccessToken(m_insRequestToken, strOAuthVerifier);
    				
    				// verifyCredentials is another network call; its user id is passed on, while
    				// the token and secret are written under fixed keys.
    				Twitter_StoreAccessToken(m_insTwitter.verifyCredentials().getId(), m_insAccessToken);
    			}
    			catch(TwitterException te)
    			{    			
    				ms_lastExceptText = te.getMessage();    				
    				Log.e("TwitterKit", te.getMessage());
    			}    			
    		}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) 
		{
			// The pending sign-in ends here: its result is reported once, so a later return without
			// the callback scheme reports nothing.
			if(ms_tryOAuth)
			{
				ms_tryOAuth = false;
				OnOAuthResult(IsOAthAccess());
			}
			
			// sendTwitMessage posts only when the exchange produced a token; otherwise the text
			// stays queued.
			if(!ms_twitText.equals(""))	
				TwitterKit.sendTwitMessage(ms_twitText);
		}
	}
	
	public static boolean IsValidInstance()
	{
		return (m_insTwitter != null);
	}
	
	public static boolean IsOAthAccess()
	{
		return (m_insAccessToken != null);			
	}
	
	public static void OAthAccess(Context context, String consumeKey, String consumeSecret)
	{
		Log.d("TwitterKit", "##################### OAthAccess   ============================ ");
		
		ms_context = context;
		TWITTER_CONSUMER_KEY 	= consumeKey;
		TWITTER_CONSUMER_SECRET = consumeSecret;
		// Marks a sign-in as pending; the flag decides whether a later return reports
		// OnOAuthResult.
		ms_tryOAuth = true;
				
		ms_oathAccessTask = new OAthAccessTask().execute();		
	}
	
	public static void OAthAccessWithTwitMsg(Context context, String consumeKey, String consumeSecret, String twitMsg)
	{
		Log.d("TwitterKit", "##################### OAthAccessWithTwitMsg ============================ " + twitMsg);
		
		ms_context = context;
		TWITTER_CONSUMER_KEY 	= consumeKey;
		TWITTER_CONSUMER_SECRET = consumeSecret;
		// Queued text is posted once sign-in succeeds, by the onPostExecute of either task.
		ms_twitText 			= twitMsg;
		ms_tryOAuth = true;
				
		ms_oathAccessTask = new OAthAccessTask().execute();		
	}
	
	public static boolean sendTwitMessage(String stringMessage)
	{
		// Without an access token nothing is started and false is returned, leaving ms_twitText
		// unchanged.
		if(IsOAthAccess())
		{
			Log.d("TwitterKit", "Called  sendTwitMessage. : " + stringMessage);
			ms_twitText = stringMessage;		
			ms_updateTask = new updateTask().execute();		
			return true;		
		}
		
		return false;					
	}
	
	public static void ClearURLParam()
    {
        ms_urlParam = "";

    }

	public static void ParsingURLParsing()
	{
		Log.d("TwitterKit", "############################## ParsingURLParsing");
		
		// There is nothing to deliver unless onParserParam stored a query earlier.
		if(ms_urlParam.equals(""))	return;
		
		String tokenString = ms_callbackURI.getQueryParameter(PARAM_TOKEN_ID);
		
		if( tokenString != null)
		{
			ms_urlParam = ms_callbackURI.getQuery();
			OnRootListenOpenURL(ms_urlParam);
		}		
	}
	
	public static boolean onParserParam(Context context, Intent intent, boolean excuteCallback)
	{
		Log.d("TwitterKit", "############################## onParserParam");
		
		// Kept in ms_callbackURI so that onNewIntent and activeOAuthTask read the same URI.
		ms_callbackURI = intent.getData();
		
		if(ms_callbackURI != null)
		{
			String tokenString = ms_callbackURI.getQueryParameter(PARAM_TOKEN_ID);
			
			if(tokenString != null)
			{
				Log.d("TwitterKit", "############################## " + ms_callbackURI.getQuery());
				
				ms_urlParam = ms_callbackURI.getQuery();
				// With excuteCallback false the query is only stored, and ParsingURLParsing can
				// deliver it later.
				if(excuteCallback)	OnRootListenOpenURL(ms_urlParam);
				return true;
			}			
		}
		
		return false;
	}
	
	public static void onNewIntent(Intent intent)
	{
		Log.d("TwitterKit", "############################## onNewIntent");
		
		// An intent carrying the token parameter is fully handled by onParserParam.
		if(onParserParam(ms_context, intent, true)) return;
				
		if(TwitterKit.IsValidInstance())
		{
			Log.d("TwitterKit", "Active OAuth : " + ms_callbackURI);
			// Only a URI with the callback's scheme starts the token exchange; any other return
			// ends a pending sign-in as failed.
			if(ms_callbackURI != null && TWITTER_CALLBACK_URL.getScheme().equals(ms_callbackURI.getScheme()))
			{				
				ms_newIntetTask = new activeOAuthTask().execute();
			}
			else 
			{
				if(ms_tryOAuth)
				{
					ms_tryOAuth = false;
					OnOAuthResult(false);
				}
				
				Log.w("TwitterKit", "Don try store access key. Because not match scheme and this.");
			}
		}
	}
		
	private static void Twitter_GetInstance() 
	{
		// Created lazily, so TWITTER_CONSUMER_KEY and TWITTER_CONSUMER_SECRET must already be set
		// by an OAuth call.
		if(m_insTwitter == null)
		{
			m_insTwitter = new TwitterFactory().getInstance();
			m_insTwitter.setOAuthConsumer(TWITTER_CONSUMER_KEY, TWITTER_CONSUMER_SECRET);			
		}		
	}
		
	private static void Twitter_StoreAccessToken(long a_lUseID, AccessToken a_insAccessToken) 
	{
	    String strToken 		= a_insAccessToken.getToken();
	    String strTokenSecret 	= a_insAccessToken.getTokenSecret();
	        
	    TwitterKit.StoreData(SHARED_PREF_KEY_TWITTER_CONSUMER_KEY, strToken);
	    TwitterKit.StoreData(SHARED_PREF_KEY_TWITTER_CONSUMER_SECRET, strTokenSecret);        
	}
		
	private static AccessToken Twitter_LoadAccessToken(long a_lUseID) 
	{
	    String strToken 		= LoadData(SHARED_PREF_KEY_TWITTER_CONSUMER_KEY);
	    String strTokenSecret 	= LoadData(SHARED_PREF_KEY_TWITTER_CONSUMER_SECRET);
	        		
	    // Both values must be non-empty; LoadData gives an empty string for a missing key, so a
	    // token never stored yields null.
	    if(strToken != null && strTokenSecret != null && !"".equals(strToken) && !"".equals(strTokenSecret))
	    	return new AccessToken(strToken, strTokenSecret);	        
	    else 
	    {
	    	Log.v("TwitterKit", "Twitter_LoadAccessToken() ## There's no saved strToken, strTokenSecret data");
	    	return null;
	    }
	}
	
	private static boolean StoreData(String a_strKey, String a_strData) 
	{
		// commit writes synchronously and returns whether it succeeded; its caller here runs on a
		// background thread.
		SharedPreferences.Editor insSharedPrefEditor = ms_context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE).edit();		
		insSharedPrefEditor.putString(a_strKey, a_strData);
		
		return insSharedPrefEditor.commit();
	}	

	private static String LoadData(String a_strKey) 
	{
		return ms_context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE).getString(a_strKey, "");				
	}	
	
	private static void _RunOnUiThread(Runnable runnable)
	{
		if (ms_context != null)
		{
			// Needs an Activity context because of this cast; when ms_context is null the runnable
			// is dropped.
			Activity activity 	= (Activity)ms_context;
			activity.runOnUiThread(runnable);
		}
	}	
}
