/*
 * Turns incoming push messages, handed over by the wakeful receiver, into system notifications for
 * match events, friend activity and manual links. onHandleIntent reads the numeric type from the
 * "nt" extra, stops at types the user switched off in preferences, picks a sound for the four
 * match types and hands the extras to sendNotification. sendNotification parses the optional
 * "extraData" JSON, builds the text and the MainActivity tap intent per type, downloads a user
 * avatar where the type shows one, and posts the result under the type number. The wake lock taken
 * by the receiver is released at the end of onHandleIntent, after this work has run on the
 * service's worker thread.
 */
package com.seltania.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.seltania.MyApp;
import com.seltania.NotificationConstants;
import com.seltania.R;
import com.seltania.activity.MainActivity;
import com.seltania.service.DataService;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * IntentService runs onHandleIntent for queued intents one at a time on a worker thread, so the
 * blocking avatar downloads in getImage never run on the main thread.
 */
public class GcmIntentService extends IntentService{
		
	/**
	 * Keys of the push payload extras; note that RECIVER_USER_ID_EXTRA and TARGET_USER_ID_EXTRA
	 * hold the same key string.
	 */
	private static final String COMPETITION_ID_EXTRA = "cid";
	private static final String USER_ACCEPTING_ID_EXTRA = "userAcceptingId";	
	public static final String INTENT_EXTRA_NOTIFICATION_ID = "notificationId";	
	private static final String SEASON_NAME_EXTRA = "sn";	
	private static final String SEASON_DATE_EXTRA = "sd";
	/**
	 * GOAL and RIVAL_GOAL payloads bring the game id under GOAL_GAME_ID_EXTRA, and the tap intent
	 * carries it under this key as well.
	 */
	public static final String GAME_ID_EXTRA = "maid";
	public static final String GOAL_GAME_ID_EXTRA = "mid";
	/**
	 * Broadcast when a friend request arrives while MyApp.user is set, and when one is accepted,
	 * so listeners can reload the friends list.
	 */
	public static final String ACTION_UPDATE_FRIENDS_LIST = "com.seltania.action.UPDATE_FRIENDS_LIST";	
	public static final String OBJ_ID_EXTRA = "objId";
	public static final String DATA_EXTRA = "extraData";
	/**
	 * Holds the notification type as a decimal string; it is parsed in both methods below and also
	 * serves as the id the notification is posted under.
	 */
	public static final String NOTIFICATION_TYPE_EXTRA = "nt";
	public static final String MOMENTUM_ID_EXTRA = "mtid";
	private static final String  RECIVER_USER_ID_EXTRA = "targetUserId";
	private static final String  MESSAGE_EXTRA = "message";
	private static final String  TARGET_USER_ID_EXTRA = "targetUserId";
	private static final String LINK_EXTRA = "link";
	public static final String SLUG_EXTRA = "slug";
		
	 public GcmIntentService() 
	 {
	  // IntentService uses this name for its worker thread.
	  super("GcmIntentService");
	 }
		
	 @Override
	 protected void onHandleIntent(Intent intent) 	 
	 {
	  // The receiver copies the push extras into this intent, and the code below reads them
	  // without a null test, so it relies on extras being present.
	  Bundle extras = intent.getExtras();
		// Stays 0 for every type without a sound case below, which later turns off both the custom
		// sound and the vibration.
		int soundId = 0;
				  
		   GoogleCloudMessaging.getInstance(this);
		         
		     int notificationId = 0;
		     //Check that we have the notification type id in the request
			if( (intent.getExtras().getString(NOTIFICATION_TYPE_EXTRA) ) != null)
		     {
		    	 // A type string that is not a plain integer makes parseInt throw
		    	 // NumberFormatException.
		    	 notificationId = Integer.parseInt(intent.getExtras().getString(NOTIFICATION_TYPE_EXTRA));
		     
		    	 // Types switched off in preferences end here with no notification; the wake lock
		    	 // is still released below.
		    	 if(!extras.isEmpty() && isNotificationEnabled(notificationId))
		    	 
		    	 {
		    		  // Only the four match types get a raw sound resource, and start and end
		    		  // share the whistle; the empty default leaves soundId at 0.
		    		  switch(notificationId)
		    		  {
		    			  case NotificationConstants.MATCH_START:
		    				  soundId = R.raw.silbato;
		    				  break;
		    			  case NotificationConstants.GOAL:
		    				  soundId = R.raw.goal;
		    				  break;
		    			  case NotificationConstants.MATCH_END:
		    				  soundId = R.raw.silbato;	// End match 
		    				  break;
		    			  case NotificationConstants.RIVAL_GOAL:
		    				  soundId = R.raw.rival_goal;
		    				  break;
		    			  default:
		    		  }	    	 
		    			sendNotification(extras,soundId);
		    	 }	    		  
		     }
		     // Release the wake lock provided by the WakefulBroadcastReceiver.
		     GcmBroadcastReceiver.completeWakefulIntent(intent);		         
	 	 	         
		 }
		 @SuppressWarnings("deprecation")
		private void sendNotification(Bundle data,int sound) 
		 {	
			 
			// Default text kept for types with no case in the switch below, and for a MANUAL
			// notification that has no extraData.
			String message = data.getString("message");
			// Same "nt" key as NOTIFICATION_TYPE_EXTRA, parsed again because only the bundle is
			// passed in.
			int notificationId = Integer.parseInt(data.getString("nt"));
			JSONObject jsonExtraData = null;
			 
			 // A malformed or null "extraData" is caught here and leaves jsonExtraData null, in
			 // which case only a MANUAL notification is posted further down.
			 try {
				if ( data.containsKey("extraData")) 
				 {			
					JSONTokener jsonTokens = new JSONTokener(data.getString("extraData"));
					jsonExtraData = (JSONObject) jsonTokens.nextValue();					
				 }
			} catch (JSONException e) {			
				e.printStackTrace();
			}
			 catch(NullPointerException e)
			 {
				 e.printStackTrace();
			 }	

		    NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		    
		   // All incoming extras go on to MainActivity; CLEAR_TASK together with NEW_TASK starts
		   // it in a fresh task in place of any existing one.
		   Intent intent = new Intent(this, MainActivity.class)		   
		           .putExtras(data)
		           .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
		           .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
		           .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		   
		   // When extraData is present, the type 13 case below overwrites this "url" with the
		   // normalised value of extraData's "url", or of this link when extraData has none.
		   if(notificationId == NotificationConstants.MANUAL) // Special notification receive URL that must be open in the notification click
		   {
			   String redirectURL = data.getString(LINK_EXTRA);
			   intent.putExtra("url", redirectURL);
			   
		   }
		   		  
		   // The request code is the current time cast to int, so taps on separate notifications
		   // normally get separate PendingIntents, each with the extras of its own message.
		   PendingIntent contentIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(),
		           intent, PendingIntent.FLAG_CANCEL_CURRENT);		   
		
		   // Title and icon are fixed; ticker, text and big-text style are set only just before
		   // posting, once message has its final value.
		   NotificationCompat.Builder mBuilder =
		           new NotificationCompat.Builder(this)
		   		  .setSmallIcon(R.drawable.ic_launcher)				
		   		  .setAutoCancel(true)
		          .setContentTitle(getString(R.string.app_name))
		          .setContentIntent(contentIntent)	
		          .setWhen(System.currentTimeMillis());
		       		                		 
		 
		   // The switch reads nested objects without null checks, so each type expects its payload
		   // parts: match with localTeam and visitorTeam for start, end, streaming and match
		   // comments, team for goals, user for friend types, secondUser for the two-user types
		   // and matchEvent for event videos.
		   if(jsonExtraData != null)
		   {
			  String imageUrl = null;
			  JSONObject localTeam = null;
			  JSONObject visitorTeam = null;
			  
			  // The avatar path is appended to a fixed host; a user without "avatar" gets "" from
			  // optString, so the URL is the bare host.
			  JSONObject user = jsonExtraData.optJSONObject("user");
			  if(user != null)
				 imageUrl = "http://www.footapp.example" + user.optString("avatar");
			  
			  			  
			  JSONObject team = jsonExtraData.optJSONObject("team");
	
			  JSONObject match = jsonExtraData.optJSONObject("match");
			  JSONObject matchEvent = jsonExtraData.optJSONObject("matchEvent");
			  
		      if(match != null)
			  {
		    	  localTeam = match.optJSONObject("localTeam");
		    	  visitorTeam = match.optJSONObject("visitorTeam");		    	 
			  }
		      
		    // A PendingIntent keeps the intent as it was when created, so each case that adds
		    // extras to intent must build a new one and set it as the content intent, or the tap
		    // would miss those extras.
		    PendingIntent pending;
		    
			  // Cases set message and, for some types, the large icon and tap intent; a type
			  // without a case keeps the "message" extra as its text.
			  switch(notificationId)
		      {
		      case NotificationConstants.MATCH_START:  
		    	  message = getString(R.string.match_start)+":"+localTeam.optString("name")+" VS "+visitorTeam.optString("name");
		    	  break;
		      case NotificationConstants.GOAL:
		    	   message = getString(R.string.match_goal).replace("[equipo]", team.optString("name"));
		    	   // Copies the value stored under GOAL_GAME_ID_EXTRA into GAME_ID_EXTRA before
		    	   // the content intent is rebuilt.
		    	   intent.putExtra(GAME_ID_EXTRA, intent.getStringExtra(GOAL_GAME_ID_EXTRA));
		    	   pending = PendingIntent.getActivity(this, (int) System.currentTimeMillis(),
		    			   intent, PendingIntent.FLAG_CANCEL_CURRENT);
		    	   mBuilder.setContentIntent(pending);
		    	   break;
		      case NotificationConstants.MATCH_END:
		    	   message = getString(R.string.match_end)+":"+localTeam.optString("name")+" VS "+visitorTeam.optString("name");
		    	   break;
		      case NotificationConstants.CONTACT_REGISTERED:
		    	 
		    	  
		    	  // The image is fetched synchronously here; if getImage fails it returns null and
		    	  // the notification shows no large icon.
		    	  Bitmap bitmap = getImage(imageUrl);			    	 	   
		    	  
		          mBuilder.setLargeIcon(bitmap);
		          
		    	  // The "[usuario]" placeholder becomes first and last name joined by one space; a
		    	  // missing part comes back as "" from optString and leaves a stray space.
		    	  message = getString(R.string.user_joined_seltania).replace("[usuario]", user.optString("firstName") + " " + user.optString("lastName"));
		    	  
		    	  break;
		      case NotificationConstants.FRIEND_COMMENTED_MY_WALL:
		    	  bitmap = getImage(imageUrl);			    	 	   
		    	  
		          mBuilder.setLargeIcon(bitmap);
		          		       	  
		          message = getString(R.string.user_commented_on_your_wall).replace("[usuario]", user.optString("firstName") + " " + user.optString("lastName"));		          
		          break;		          
		      case NotificationConstants.FRIEND_COMMENTED_OWN_WALL:		  
		    	  bitmap = getImage(imageUrl);			    	 
		    	  
		          mBuilder.setLargeIcon(bitmap);
		          
		          message = getString(R.string.user_commented_own_wall).replace("[usuario]", user.optString("firstName") + " " + user.optString("lastName"));
		          break;		          
		      case NotificationConstants.FRIEND_COMMENT_MATCH:			    	  
		    	  intent.putExtra("showComment", true);
		    	  pending = PendingIntent.getActivity(this, (int) System.currentTimeMillis(),
		    	  			   intent, PendingIntent.FLAG_CANCEL_CURRENT);
		    	  mBuilder.setContentIntent(pending);
		    	  		    	  		    	  
		    	  bitmap = getImage(imageUrl);			    	 
		    	  
		          mBuilder.setLargeIcon(bitmap);
		    	  		    	    	  		    	  
		    	  message = getString(R.string.user_commented_on_match)
		    			  .replace("[usuario]", user.optString("firstName") + " " + user.optString("lastName"))
		    			  .replace("[local]", localTeam.optString("name"))
		    			  .replace("[visitor]", visitorTeam.optString("name")); 
		    	
		    	  break;
		      case NotificationConstants.FRIEND_COMMENTED_ANOTHER_FRIENDS_WALL:
		    	  // The joke case below reuses secondUser and bitmap, declared under earlier labels. Both
		    	  // are assigned before use in every case that reads them.
		    	  JSONObject secondUser = jsonExtraData.optJSONObject("secondUser");
		    	  
		    	  bitmap = getImage(imageUrl);
		    	  mBuilder.setLargeIcon(bitmap);
		    	  
		    	  message = getString(R.string.user_commented_on_user_wall)
		    	  			.replace("[usuario1]", user.optString("firstName") + " " + user.optString("lastName"))
		    	  			.replace("[usuario2]", secondUser.optString("firstName") + " " + secondUser.optString("lastName"));
		    	  
		    	  break;
		     
		      case NotificationConstants.FRIEND_SENT_ME_A_JOKE:
		    		secondUser = jsonExtraData.optJSONObject("secondUser");
		    	  
		    	  bitmap = getImage(imageUrl);
		    	  // Icono GRANDE
		    	  mBuilder.setLargeIcon(bitmap);
		    	  
		    	  message = getString(R.string.user_shared_joke_from_user)
		    			  	.replace("[usuario1]", user.optString("firstName") + " " + user.optString("lastName"))
		    			  	.replace("[usuario2]", secondUser.optString("firstName") + " " + secondUser.optString("lastName"));
		    	  break;
		    	  
		      case NotificationConstants.FRIEND_REQUEST_RECEIVED:
		    	  
		    	  bitmap = getImage(imageUrl);			    	 
		    	  
		          mBuilder.setLargeIcon(bitmap);
		      		    	
		    	  message = getString(R.string.user_wants_to_be_your_friend).replace("[usuario]", user.optString("firstName") + " " + user.optString("lastName"));		    	  
		    	
		    	// Handle friend requests
					Intent serviceIntent;
					// Accept and reject buttons are added only when MyApp.user is set; otherwise
					// the notification has text but no buttons and no friends-list broadcast.
					if (MyApp.user != null) {						
						serviceIntent = new Intent(this,
								DataService.class)
								.setAction("com.seltania.action.HANDLE_FRIENDSHIP_REQUEST")
								.putExtra("org.eu.ledo.android.extra.ID", user.optString("id"))
								.putExtra("org.eu.ledo.android.extra.NOTIFY", "1")									
								.putExtra(INTENT_EXTRA_NOTIFICATION_ID, notificationId);
						
						// Request codes 0 and 1 keep accept and reject as two distinct
						// PendingIntents, since intents that differ only in extras would match the
						// same one; FLAG_UPDATE_CURRENT writes this request's sender id into them.
						// Accept sends NOTIFY "1", reject sends "0".
						PendingIntent pendingIntent = PendingIntent.getService(this, 
								0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
						mBuilder.addAction(R.drawable.ic_action_accept, getString(R.string.accept), pendingIntent);
						
						serviceIntent = new Intent(this,
								DataService.class)
								.setAction("com.seltania.action.HANDLE_FRIENDSHIP_REQUEST")
								.putExtra("org.eu.ledo.android.extra.ID", user.optString("id"))
								.putExtra("org.eu.ledo.android.extra.NOTIFY", "0")								
								.putExtra(INTENT_EXTRA_NOTIFICATION_ID, notificationId);
						pendingIntent = PendingIntent.getService(this, 
								1, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
						mBuilder.addAction(R.drawable.ic_action_cancel,getString(R.string.reject), pendingIntent);
						
						// Update friends list after friendship changes
				          sendBroadcast(new Intent().setAction(ACTION_UPDATE_FRIENDS_LIST));
					}
		    	  
		    	  break;
		      case NotificationConstants.FRIEND_REQUEST_ACCEPTED:		    	
		    	  bitmap = getImage(imageUrl);			    	 
	    	   	    mBuilder.setLargeIcon(bitmap);
		    	  
	    	  	   
		    	  message = getString(R.string.user_is_now_your_friend).replace("[usuario]", user.optString("firstName") + " " + user.optString("lastName"));
		    	  
		    	  // Update friends list after friendship changes
		           sendBroadcast(new Intent().setAction(ACTION_UPDATE_FRIENDS_LIST));
		    	  
		    	  break;
		     
		      case NotificationConstants.MANUAL:		    	  
		    	  String url = jsonExtraData.optString("url", data.getString(LINK_EXTRA, ""));
		    	  
		    	  // If an url is send with no protocol, add http at the beggining
		    	  if( (!url.startsWith("http://")) && (!url.startsWith("https://")) )
		    	  {
		    		  url = "http://" + url;
		    	  }
		    	  
		    	  intent.putExtra("url", url);
		    	  pending = PendingIntent.getActivity(this, (int) System.currentTimeMillis(),
		    			   intent, PendingIntent.FLAG_CANCEL_CURRENT);
		    	  mBuilder.setContentIntent(pending);
		    	  break;
		    
		      case NotificationConstants.RIVAL_GOAL:		    	
		    	   // Same text template and game id copy as GOAL; only the sound chosen in
		    	   // onHandleIntent differs.
		    	   message = getString(R.string.match_goal).replace("[equipo]", team.optString("name"));
		    	   intent.putExtra(GAME_ID_EXTRA, intent.getStringExtra(GOAL_GAME_ID_EXTRA));
		    	   pending = PendingIntent.getActivity(this, (int) System.currentTimeMillis(),
		    			   intent, PendingIntent.FLAG_CANCEL_CURRENT);
		    	   mBuilder.setContentIntent(pending);
		    	   break;
		    	   
		      case NotificationConstants.MATCH_STREAMING:		    	 
		    	    // Streaming and event-video taps both carry showVideos=true, which is why the
		    	    // content intent is rebuilt here.
		    	    message = getString(R.string.watch_match_live).replace("[equipo1]", localTeam.optString("name")).replace("[equipo2]", visitorTeam.optString("name"));
		    	  	
		    	   intent.putExtra("showVideos", true);
		    	   pending = PendingIntent.getActivity(this, (int) System.currentTimeMillis(),
		    			   intent, PendingIntent.FLAG_CANCEL_CURRENT);
		    	   mBuilder.setContentIntent(pending);
	    	   	   
		    	   break;
		    	   
		      case NotificationConstants.MATCH_EVENT_VIDEO:
		    	 		    	   
		    	   
		    	  	// Example: type "YC", player "P" and minute "12" give the yellow_card text
		    	  	// with [player] as P and [minute] as 12, then a space and the watch_it_online
		    	  	// text; an unknown type gives "" so only " " plus that text remains.
		    	  	message = getNotificationMessage(matchEvent.optString("type"))
		    			  			.replace("[player]", matchEvent.optString("player"))
		    			  			.replace("[minute]", matchEvent.optString("minute"))
		    			  			+ " " + getString(R.string.watch_it_online) ;
		    	
		    	  	intent.putExtra("showVideos", true);
		    	   	pending = PendingIntent.getActivity(this, (int) System.currentTimeMillis(),
		    			   intent, PendingIntent.FLAG_CANCEL_CURRENT);
		    	   	mBuilder.setContentIntent(pending);
		    	  break;
		      }
			  
			
			  // Applies to every type with extraData, including types without a case; message "M"
			  // with ads "A" becomes "M A".
			  if( jsonExtraData.has("ads") )
				{
					// Append advertise text at the end of the message
					message += " " + jsonExtraData.optString("ads");					
				}
			  
		   }
		   
		   // Without extraData only MANUAL is posted, with the raw "message" extra and the
		   // unnormalised link stored earlier; every other type is dropped here.
		   if((jsonExtraData != null) || (notificationId == NotificationConstants.MANUAL) ) // Check that we have extra data or it is a page_notification type
		   {
			   mBuilder
			   		 .setTicker(message) 
				     .setContentText(message)
				     .setStyle(new NotificationCompat.BigTextStyle()
				     .bigText(message));				 
			   		     		   		     
		      Notification notification = mBuilder.build();
		      // Assigning the field replaces whatever flags build() set with exactly auto-cancel
		      // and show-lights.
		      notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
		      
		      // sound is positive only for the four match types; both preferences count as true
		      // when unset.
		      if(sound>0)
		      {
		    	  //Play custom notification sound
		    	  if(MyApp.sharedPrefs.getBoolean("notifications_sound_enabled", true))
		    	  	notification.sound = Uri.parse("android.resource://" + 
		    			  													getPackageName() + "/" +sound);     
		       
		      		// Vibrate only if there is a sound to play
		      		if(MyApp.sharedPrefs.getBoolean("notifications_vibrate_enabled", true))
		      			notification.vibrate= new long[] { 100, 200, 100, 500};
		      }
		      
		      // Posting under the type number replaces a still-shown notification of the same
		      // type, so a second goal replaces the first.
		      mNotificationManager.notify(notificationId, notification);
		    }
		 }
		 
		 /**
		  * Types not listed, such as MANUAL, CONTACT_REGISTERED, MATCH_STREAMING and
		  * MATCH_EVENT_VIDEO, stay enabled; the listed match types are always on; the rest read a
		  * preference that defaults to true.
		  */
		 private boolean isNotificationEnabled(int notificationType) {
			Boolean isEnabled = true;
			
			switch(notificationType)
			{
			case NotificationConstants.MATCH_START:
			case NotificationConstants.RIVAL_GOAL:
			case NotificationConstants.MATCH_END:
			case NotificationConstants.END_DATE:
			case NotificationConstants.GOAL:			
				isEnabled = true;
				break;
			case NotificationConstants.FRIEND_COMMENTED_OWN_WALL:
			case NotificationConstants.FRIEND_COMMENTED_ANOTHER_FRIENDS_WALL:
				isEnabled = MyApp.sharedPrefs.getBoolean("notifications_friends_wall", true);
				break;
			case NotificationConstants.FRIEND_COMMENTED_MY_WALL:
				isEnabled = MyApp.sharedPrefs.getBoolean("notifications_own_wall", true);
				break;
			case NotificationConstants.FRIEND_REQUEST_ACCEPTED:
			case NotificationConstants.FRIEND_REQUEST_RECEIVED:
				isEnabled = MyApp.sharedPrefs.getBoolean("notifications_friend_requests", true);
				break;
			case NotificationConstants.FRIEND_SENT_ME_A_JOKE:
				isEnabled = MyApp.sharedPrefs.getBoolean("notifications_received_jokes", true);
				break;
			case NotificationConstants.FRIEND_COMMENT_MATCH:
				isEnabled = MyApp.sharedPrefs.getBoolean("notifications_friends_comments_on_matches", true);
				break;
			}
		
			return isEnabled;
		}
		
		/**
		 * Runs on the worker thread and blocks until the download ends; any exception from a bad
		 * URL or the network is logged and yields null, and undecodable data also yields null from
		 * decodeStream.
		 */
		private Bitmap getImage(String imageUrl)
		{
			Bitmap bitmap = null;
			
			try {
			  URL url = new URL(imageUrl);
			  InputStream in;
			  
			   in = url.openStream();
			   bitmap = BitmapFactory.decodeStream(in);
			   in.close();
				
			  } catch (Exception e) {
				Log.e("Error", e.getMessage());				
			  } 
		  
			return bitmap;			 
			
		}
		
		/**
		 * Maps an event code to a message template: "G", "PG" and "PSG" share the goal text; any
		 * other code, including the "" that optString returns for a missing type, yields "".
		 */
		private String getNotificationMessage(String eventType)
		{
			String message = "";
			
			if(eventType.equals("G") || eventType.equals("PG") || eventType.equals("PSG"))
			{
				message = getString(R.string.player_goal);
			}
			else if (eventType.equals("OG"))
			{
				message = getString(R.string.own_goal);
			}
			else if (eventType.equals("YC"))
			{
				message = getString(R.string.yellow_card);
			}
			else if (eventType.equals("Y2C"))
			{
				message = getString(R.string.second_yellow_card);
			}
			else if (eventType.equals("RC"))
			{
				message = getString(R.string.red_card);
			}
			
			return message;
				
		}
	 }
