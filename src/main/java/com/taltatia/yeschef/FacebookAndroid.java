/*
 * Connects native game code to the Facebook SDK: native code calls the static methods here to log
 * in, read the token and user name, post to the feed, send requests and share, and results go back
 * through native methods called while holding the lock from MandreelJNILib.GetSyncObj(). All state
 * is static: the hosting activity, the saved bundle, one UiLifecycleHelper and one FacebookAndroid
 * instance in s_fb that holds the login results. The activity must be set through setActivity or
 * onCreate before Initialize, because the constructor creates the helper only when an activity is
 * present. Initialize must run before Login, Logout and the getters, which all read s_fb. The
 * activity's lifecycle and onActivityResult callbacks are forwarded to the helper, so results from
 * natively presented share dialogs can reach native code.
 */
package com.taltatia.yeschef;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.android.mandreeljni.MandreelJNILib;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.model.OpenGraphAction;
import com.facebook.model.OpenGraphObject;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Every public entry point is static; the single instance only carries the login fields
 * m_finished, m_name, m_accessToken and m_expiresIn.
 */
public class FacebookAndroid {

    /**
     * Used by every session open, dialog builder and runOnUiThread call.
     */
    static private Activity s_activity = null;
    static private FacebookAndroid s_fb = null;
    
    private static UiLifecycleHelper fbUiLifecycleHelper = null;
    /**
     * Last bundle given to onCreate, replayed into a helper that the constructor creates later.
     */
    private static Bundle savedInstanceState;
    
    /**
     * Set by the constructor, or by GetApplicationId from native code while no instance exists.
     */
    static private String applicationId;
    
    public FacebookAndroid(String appId) {
    	applicationId = appId;
    	m_finished = false;
    	m_name = "";
    	m_accessToken = null;
    	m_expiresIn = 0;
    	
    	// Runs the new helper through onCreate with the saved bundle and then onResume, so it
    	// starts resumed without waiting for the next activity callbacks. Any exception is logged
    	// and swallowed; if creation itself fails, fbUiLifecycleHelper stays null, and every
    	// method that forwards to it checks for null first.
    	try {
	    	if(s_activity != null) {
		        fbUiLifecycleHelper = new UiLifecycleHelper(s_activity, new Session.StatusCallback() {
		            @Override
		            public void call(Session session, SessionState state, Exception exception) {
		                // Only logs; login outcomes are handled by the callbacks passed to
		                // openActiveSession.
		                Log.i("com.taltatia.FacebookAndroid", "Session state: " + state);
		            }
		        });
	    	
		        fbUiLifecycleHelper.onCreate(savedInstanceState);
		    	fbUiLifecycleHelper.onResume();
	    	}
        } catch(Exception exc) {
        	// suppress exception
        	Log.e("com.taltatia.FacebookAndroid", "Exc: " + exc);
        }
    }
    
    public static void setActivity(Activity activity) {
    	s_activity = activity;
    }
    
    static public Activity GetActivity() {
    	return s_activity;
    }
             
    public static void Initialize(String appId) {
    	// Only the first call creates the instance, so a later call with another id is ignored and
    	// the first applicationId stays until Destroy.
    	if(s_fb == null) {
    		s_fb = new FacebookAndroid(appId);
    	}
    }
    
    /**
     * Drops the instance and pauses and destroys the lifecycle helper; the next Initialize makes
     * a new one.
     */
    public static void Destroy() {
    	s_fb = null;
    	// The helper is paused before it is destroyed; both steps do nothing when no helper
    	// exists.
    	onPause();
    	onDestroy();
    	fbUiLifecycleHelper = null;
    }

    public static void onCreate(Bundle savedInstanceState, Activity activity) {
        // The bundle and activity are stored even when no helper exists yet, so a later Initialize
        // builds its helper from them.
        FacebookAndroid.savedInstanceState = savedInstanceState;
        s_activity = activity;

        if (fbUiLifecycleHelper != null) {
            fbUiLifecycleHelper.onCreate(savedInstanceState);
        }
    }

    public static void ShareOpenGraphDialogFinished(boolean cancelled) {
    	// All calls into native code run under this shared lock, so they do not overlap with other
    	// native entry points that use the same object.
    	synchronized (MandreelJNILib.GetSyncObj()) {
    		ShareOpenGraphDialogFinishedNative(cancelled);
    	}
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (fbUiLifecycleHelper != null) {
            // Results of native share dialogs arrive here. An error reports cancelled; a
            // completion whose gesture is "cancel" reports cancelled, and any other gesture,
            // including null, reports success.
            fbUiLifecycleHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
                @Override
                public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
                    Log.e("Activity", String.format("Error: %s", error.toString()));
                    
                    ShareOpenGraphDialogFinished(true);
                }
                
                @Override
                public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
                    // When the native dialog did not complete, nothing is reported to native code.
                    if (FacebookDialog.getNativeDialogDidComplete(data)) {
                        String gesture = FacebookDialog.getNativeDialogCompletionGesture(data);
                        if ((gesture != null) && gesture.equals("cancel")) {
                            Log.i("Activity", "SuccessA!");
                            
                            ShareOpenGraphDialogFinished(true);
                        }
                        else {
                            Log.i("Activity", "SuccessB!");
                        
                            ShareOpenGraphDialogFinished(false);
                        }
                    }
                }
            });
        }
    }

    public static void onResume() {
        if (fbUiLifecycleHelper != null) {
            fbUiLifecycleHelper.onResume();
        }
    }

    public static void onPause() {
        if (fbUiLifecycleHelper != null) {
            fbUiLifecycleHelper.onPause();
        }
    }

    public static void onSaveInstanceState(Bundle outState) {
        if (fbUiLifecycleHelper != null) {
            fbUiLifecycleHelper.onSaveInstanceState(outState);
        }
    }

    public static void onDestroy() {
        if (fbUiLifecycleHelper != null) {
            fbUiLifecycleHelper.onDestroy();
        }
    }

    /**
     * Implemented in native code. Apart from GetApplicationIdNative, these are reached through the
     * locking wrappers below, or with the lock taken inline in the login-failure paths of FeedPost
     * and RequestDialog.
     */
    private native static String GetApplicationIdNative();
    private native static void TokenUpdatedNative();
    private native static void LoginFinishedNative(String error);
    private native static void RequestDialogFinishedNative(boolean cancelled, int num_friends);
    private native static void ShareOpenGraphDialogFinishedNative(boolean cancelled);
    private native void FeedPostResultNative();
    
    /**
     * False from Login until the user-name lookup or a failed login ends; native code polls it
     * through IsFinished.
     */
    private boolean m_finished;
    private String m_name;
    /**
     * Null means no token, both after construction and after Logout. Login sets it to the empty
     * string while pending, so HasToken returns true before the real token arrives.
     */
    private String m_accessToken;
    /**
     * Seconds left before the token expires, measured when the session last opened.
     */
    private int m_expiresIn;
    
    /**
     * Asynchronous request for the current user. m_finished becomes true even when the user is
     * null, and in that case m_name keeps its old value.
     */
    private void GetUserDetails() {
        Session session = Session.getActiveSession();
        
        Request.executeMeRequestAsync(session, new Request.GraphUserCallback () {
            @Override
            public void onCompleted(GraphUser user, Response response) {
                if (user != null) {
                	FacebookAndroid.this.m_name = user.getName();
                }
                
                FacebookAndroid.this.m_finished = true;
            }
        });
    }
   
    /**
     * Clears the session and the token; m_name and m_expiresIn keep their last values.
     */
    public static void Logout() {
         if (Session.getActiveSession() != null) {
        	 Session.getActiveSession().closeAndClearTokenInformation();
        }
 
        Session.setActiveSession(null);
        s_fb.m_accessToken = null;
    }
    
    /**
     * Opens a session with login UI. The callback can run for several session states: only
     * non-OPENING and non-CLOSED states report to native code, through LoginFinished or
     * TokenUpdated.
     */
    public static void Login() {
    	s_fb.m_finished = false;
    	s_fb.m_accessToken = "";
    	
    	Session.openActiveSession(s_activity, true, new Session.StatusCallback() {
                // callback when session changes state
                @Override
                public void call(Session session, SessionState state, Exception exception) {

                	// The intermediate OPENING state and plain CLOSED report nothing to native
                	// code.
                	if(state == SessionState.OPENING || state == SessionState.CLOSED)
                		return;
                	
        	    	String errorStr = null;
                	// A cancel reports "user cancelled"; any other exception reports its own text.
                	if(exception instanceof FacebookOperationCanceledException) {
                		errorStr = "user cancelled";
                	}
                	else if(exception != null) {
                		errorStr = exception.toString();
                	}

                	if(session != null) {
	                	if (session.isOpened()) {
	                		s_fb.m_accessToken = session.getAccessToken();
	                		// The expiration time minus the current time, in milliseconds, divided
	                		// by 1000; for example an expiration 7,200,000 ms from now gives 7200.
	                		s_fb.m_expiresIn = (int)((session.getExpirationDate().getTime() - (new Date()).getTime()) / 1000);
	                		
	                		// For an open session, m_finished stays false until the user request
	                		// completes, so after LoginFinished native code should wait for
	                		// IsFinished before reading the name.
	                		s_fb.GetUserDetails();
	                	}
	                	else {
	                		s_fb.m_finished = true;
	                	}
	                	
	                	// A refreshed token reports TokenUpdated instead of LoginFinished.
	                	if(state == SessionState.OPENED_TOKEN_UPDATED)
	                		FacebookAndroid.TokenUpdated();
	                	else
	                		FacebookAndroid.LoginFinished(errorStr);
                	}
                	else if(state == SessionState.CLOSED_LOGIN_FAILED) {
	                	s_fb.m_finished = true;
	                	FacebookAndroid.LoginFinished(errorStr);
                	}
	            }
	        }); 
    }

    /**
     * Like the getters below, this reads s_fb, so Initialize must have run first.
     */
    public static String GetName() {
    	return s_fb.m_name;
    }

    public static boolean HasToken() {
    	return s_fb.m_accessToken != null;
    }
    
    public static String GetToken() {
        return s_fb.m_accessToken;
    }    

    public static boolean IsFinished() {
    	return s_fb.m_finished;
    }

    public static int GetExpiresIn() {
    	return s_fb.m_expiresIn;
    }

    public static void TokenUpdated() {
    	synchronized (MandreelJNILib.GetSyncObj()) {
    		TokenUpdatedNative();
    	}
    }
    
    public static void LoginFinished(String error) {
    	synchronized (MandreelJNILib.GetSyncObj()) {
    		LoginFinishedNative(error);
    	}
    }

    public static void RequestDialogFinished(boolean cancelled, int num_friends) {
    	synchronized (MandreelJNILib.GetSyncObj()) {
    		RequestDialogFinishedNative(cancelled, num_friends);
    	}
    }

    /**
     * Before Initialize, the id is fetched from native code under the lock; once an instance
     * exists, the stored id is returned.
     */
    public static String GetApplicationId() {
        if (s_fb == null) {
            synchronized (MandreelJNILib.GetSyncObj()) {
                applicationId = GetApplicationIdNative();
            }
        }
        
        return applicationId;
    }

    /**
     * If no open session exists, one is opened with login UI first, and the feed dialog is shown
     * on the UI thread once it opens. CLOSED or CLOSED_LOGIN_FAILED reports FeedPostResultNative
     * without showing the dialog, and other states do nothing.
     */
    public static void FeedPost(final String message,
                                final String link,
                                final String picture,
                                final String name,
                                final String caption,
                                final String description) {
        // Open a session first if none is open
    	if (Session.getActiveSession() == null || !Session.getActiveSession().isOpened()) {    		
	    	Session.openActiveSession(s_activity, true, new Session.StatusCallback() {
	            @Override
	            public void call(final Session session, SessionState state, Exception exception) {
	            	if(session.isOpened()) {
                		// Stores the token and lifetime the same way Login does, but does not
                		// request the user name or change m_finished.
                		s_fb.m_accessToken = session.getAccessToken();
                		s_fb.m_expiresIn = (int)((session.getExpirationDate().getTime() - (new Date()).getTime()) / 1000);
                		
                		s_activity.runOnUiThread(new Runnable() {
                			@Override
                			public void run() {
                                FeedPostShow(message, link, picture, name, caption, description);
                			}
	            	   });
	            	}
	            	else if(state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED) {
	            		synchronized (MandreelJNILib.GetSyncObj()) {
	            			Log.i("taltatia.mortar", "Facebook login failed. Session is " + state.toString() + ". Exception is " + exception);
	            			// The same native call ends a successful post, so native code cannot
	            			// tell a login failure from a finished dialog.
	            			s_fb.FeedPostResultNative();
	            		}
	            	}
	            }
	    	});
    	}
        else {
        	s_activity.runOnUiThread(new Runnable() {
        		@Override
        		public void run() {
                    FeedPostShow(message, link, picture, name, caption, description);
        		}	            	   
        	});
        }
    }

    /**
     * user_generated is stored as the string "true", not a boolean, and is omitted when false.
     */
    public static GraphObject getImageObject(String path, boolean userGenerated) {
        GraphObject imageObject = GraphObject.Factory.create();
        imageObject.setProperty("url", path);
        if (userGenerated) {
            imageObject.setProperty("user_generated", "true");
        }
        
        return imageObject;
    }
    /**
     * Wraps the single image's inner JSON in a one-element list.
     */
    public static List<JSONObject> getImageListForAction(String path, boolean userGenerated) {
        return Arrays.asList(getImageObject(path, userGenerated).getInnerJSONObject());
    }

    /**
     * Null is ignored and an IOException from close is swallowed.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ioe) {
                // ignore
            }
        }
    }
    public static final String PREFIX = "stream2file";
    public static final String SUFFIX = ".tmp";

    // Copies an iStream to a tmpFile, and returns the tmpFile
    public static File stream2file(FileInputStream in) throws IOException {
        // The file is deleted when the VM exits. Only the output stream is closed here; the caller
        // owns the input stream.
        final File tempFile = File.createTempFile(PREFIX, SUFFIX);
        tempFile.deleteOnExit();
        FileOutputStream out = new FileOutputStream(tempFile);
        
        try {
            byte[] buffer = new byte[1024];
            int len;
            // The loop stops when read returns 0 or -1.
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);                
            }
        } finally {
            closeQuietly(out);
        }
        return tempFile;
    }
    
    /**
     * Uses the native share dialog when the installed app supports it, and tracks the pending call
     * so the result arrives through onActivityResult. Otherwise it shows a web feed dialog on the
     * UI thread whose completion reports cancelled on any error. The native path runs on the
     * calling thread.
     */
    public static void SharePost(final String link,
            final String name,
            final String caption,
            final String picture,
            final String description) {

        if (FacebookDialog.canPresentShareDialog(s_activity.getApplicationContext(), 
                FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
            FacebookDialog.ShareDialogBuilder builder = new FacebookDialog.ShareDialogBuilder(s_activity);
            builder.setLink(link);
            builder.setName(name);
            builder.setCaption(caption);
            builder.setPicture(picture);
            builder.setDescription(description);
        
            FacebookDialog shareDialog = builder.build();
            FacebookDialog.PendingCall pendingCall = shareDialog.present();
            if (fbUiLifecycleHelper != null) {
                fbUiLifecycleHelper.trackPendingDialogCall(pendingCall);
            }
        }
        else {        
            s_activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Bundle params = new Bundle();
                    params.putString("name", name);
                    params.putString("caption", caption);
                    params.putString("description", description);
                    params.putString("link", link);
                    params.putString("picture", picture);
    
                    WebDialog feedDialog = (
                        new WebDialog.FeedDialogBuilder(s_activity,
                            Session.getActiveSession(),
                            params))
                        .setOnCompleteListener(new WebDialog.OnCompleteListener() {
        
                            @Override
                            public void onComplete(Bundle values, FacebookException error) {
                                if (error == null) {
                                    ShareOpenGraphDialogFinished(false);
                                } else {
                                    ShareOpenGraphDialogFinished(true);
                                }
                            }
        
                        })
                        .build();
                    feedDialog.show();
                }
            });
        }
    }
    
    /**
     * Requested by requestNewPermissions and checked for in newPermissionsCallback.
     */
    private static final String ADDITIONAL_PERMISSIONS = "publish_actions";

    /**
     * Does nothing without an open session; the outcome is only logged by
     * newPermissionsCallback.
     */
    public static void requestNewPermissions() {
        if (Session.getActiveSession() != null && Session.getActiveSession().isOpened()) {
            Session.NewPermissionsRequest newPermissionsRequest = 
                    new Session.NewPermissionsRequest(s_activity, ADDITIONAL_PERMISSIONS)
                        .setDefaultAudience(SessionDefaultAudience.FRIENDS)
                        .setCallback(newPermissionsCallback);
            Session.getActiveSession().requestNewPublishPermissions(newPermissionsRequest);
        }
    }

    /**
     * On the native path, builds an Open Graph object and an action that holds it under the
     * objectType key, with both type names prefixed by the app namespace, and attaches the image
     * file if it can be read. The web fallback posts a feed story with a fixed caption and picture
     * instead, and ignores the image argument.
     */
    public static void ShareOpenGraph(final String title,
            final String objectType,
            final String actionType,
            final String url,
            final String description,
            final String image) {
        if (FacebookDialog.canPresentShareDialog(s_activity.getApplicationContext(), 
                FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
           
            OpenGraphObject my_object = OpenGraphObject.Factory.createForPost("citrusjoy:"+objectType);
            my_object.setProperty("title", title);
            my_object.setProperty("description", description);
            my_object.setProperty("url",url);
            
            // create an action using the OG object
            OpenGraphAction action = GraphObject.Factory.create(OpenGraphAction.class);
            action.setProperty(objectType, my_object);
           
            FacebookDialog.OpenGraphActionDialogBuilder builder =
                new FacebookDialog.OpenGraphActionDialogBuilder(s_activity, action, "citrusjoy:"+actionType, objectType);
            
            // attach the file
            FileInputStream in = null;
            try {
                in = s_activity.getApplication().openFileInput(image);
                File myFile = stream2file(in);
                builder.setImageAttachmentFilesForObject(objectType, Arrays.asList(myFile));
            } catch(IOException f) {
            } finally {
                closeQuietly(in);
            }
            
            FacebookDialog shareDialog = builder.build();
            FacebookDialog.PendingCall pendingCall = shareDialog.present();
            if (fbUiLifecycleHelper != null) {
                fbUiLifecycleHelper.trackPendingDialogCall(pendingCall);
            }
        }
        else {

            s_activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Bundle params = new Bundle();
                    params.putString("name", title);
                    params.putString("caption", "Yes Chef!");
                    params.putString("description", description);
                    params.putString("link", url);
                    params.putString("picture", "http://www.games.example/puzzlechefres/YesChefIcon.png");
    
                    // Invoke the dialog
                    WebDialog feedDialog = (
                            new WebDialog.FeedDialogBuilder(s_activity,
                                Session.getActiveSession(),
                                params))
                            .setOnCompleteListener(new WebDialog.OnCompleteListener() {
            
                                @Override
                                public void onComplete(Bundle values, FacebookException error) {
                                    if (error == null) {
                                        ShareOpenGraphDialogFinished(false);
                                    } else {
                                        ShareOpenGraphDialogFinished(true);
                                    }
                                }
            
                            })
                            .build();
                        feedDialog.show();
                }
            });
        }
    }
    
    /**
     * Follows the same pattern as FeedPost: a session is opened if needed, then the requests
     * dialog is shown on the UI thread. The callback runs on each state change, and only the
     * opened and closed states act.
     */
    public static void RequestDialog(final String message, final String playerStr, final String suggestionsStr, final String dataStr) {
        // Open a session first if none is open
    	if (Session.getActiveSession() == null || !Session.getActiveSession().isOpened()) {    		
	    	// A login failure reports cancelled with zero friends.
	    	Session.openActiveSession(s_activity, true, new Session.StatusCallback() {
	            @Override
	            public void call(Session session, SessionState state, Exception exception) {
	            	if(session.isOpened()) {
                		s_fb.m_accessToken = session.getAccessToken();
                		s_fb.m_expiresIn = (int)((session.getExpirationDate().getTime() - (new Date()).getTime()) / 1000);

                		s_activity.runOnUiThread(new Runnable() {
                			@Override
                			public void run() {
                                RequestDialogShow(message, playerStr, suggestionsStr, dataStr);
                			}
	            	   });
	            	}
	            	else if(state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED) {
	            		synchronized (MandreelJNILib.GetSyncObj()) {
	            			Log.i("taltatia.mortar", "Facebook login failed. Session is " + state.toString() + ". Exception is " + exception);
	            			RequestDialogFinishedNative(true, 0);
	            		}
	            	}
	            }
	    	});
    	}
        else {
        	s_activity.runOnUiThread(new Runnable() {
        		@Override
        		public void run() {
                    RequestDialogShow(message, playerStr, suggestionsStr, dataStr);
        		}	            	   
        	});
        }
    }

    /**
     * Empty strings leave out the optional to, suggestions and data parameters, so the dialog
     * falls back to its own choice of recipients.
     */
    private static void RequestDialogShow(final String message, final String playerStr, final String suggestionsStr, final String dataStr) {
		Bundle params = new Bundle();
		params.putString("message", message);
		if(!"".equals(playerStr))
			params.putString("to", playerStr);
		if(!"".equals(suggestionsStr)) {
			params.putString("suggestions", suggestionsStr);
		}
		if(!"".equals(dataStr)) {
			params.putString("data", dataStr);
		}

		WebDialog dialog = (new WebDialog.RequestsDialogBuilder(s_activity,
		        Session.getActiveSession(),
		        	params))
	            .setOnCompleteListener(new WebDialog.OnCompleteListener() {

			@Override
	            public void onComplete(Bundle values, FacebookException error) {
	            	// Any error reports cancelled with zero friends.
	            	if(error != null) {
	            		FacebookAndroid.RequestDialogFinished(true, 0);
	            	}
	            	else {
	            		// count the invited friends returned as to[0], to[1], ...
	            		int i=0;
	            		String key;
	            		while(true) {
	            			key = "to["+i+"]";
	            			String to = values.getString(key);
	            			if(to != null)
	            				i++;
	            			else
		            			break;
	            		}
	                		
	            		FacebookAndroid.RequestDialogFinished(false, i);
	            	}
	            }
	
	        })
	        .build();
		
		// The full-screen flag is set on the dialog's window before show.
		Window dialog_window = dialog.getWindow();
		dialog_window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);       
		dialog.show();    	
	}
    
    /**
     * Unlike SharePost, this uses the generic "feed" dialog and also passes message. Every
     * completion reports FeedPostResultNative; errors are only logged.
     */
    private static void FeedPostShow(final String message,
            final String link,
            final String picture,
            final String name,
            final String caption,
            final String description) {
		
        Bundle params = new Bundle();
        params.putString("name", name);
        params.putString("caption", caption);
        params.putString("description", description);
        params.putString("picture", picture);
        params.putString("link", link);
        params.putString("message", message);
        
        WebDialog publishDialog = (
            new WebDialog.Builder(s_activity,
                    Session.getActiveSession(),
                    "feed",
                    params))
                .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                    @Override
                    public void onComplete(Bundle values, FacebookException error) {
                    	if(error != null) {
                    		Log.e("taltatia.mortar", error.toString());
                    	}

                    	// always finish
                		synchronized (MandreelJNILib.GetSyncObj()) {
                			s_fb.FeedPostResultNative();
                		}
                    		
                    }
                })
            .build();
        
		Window dialog_window = publishDialog.getWindow();
		dialog_window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);       
        publishDialog.show();
    }
    
    /**
     * Only logs whether publish_actions was granted; nothing reaches native code.
     */
    private static Session.StatusCallback newPermissionsCallback = new Session.StatusCallback() {

		@Override
		public void call(Session session, SessionState state, Exception exception) {
            // Success needs no exception, an open session and the permission present in the
            // granted list.
            if (exception == null &&
            	session.isOpened() &&
            	session.getPermissions().contains(ADDITIONAL_PERMISSIONS)) {
            	
            	Log.i("com.taltatia.FacebookAndroid", "got publish actions");
            }
            else {
            	Log.i("com.taltatia.FacebookAndroid", "didn't get publish actions");
            }			
		}
    };
    
}
