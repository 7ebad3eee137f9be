/*
 * Takes a launching URI whose query holds a return URL, browser hint, post-back URL and session
 * id, and stores them in fields. After a delay, a worker thread posts the session id, device id
 * and model as JSON to the post-back URL. On success it records "Success" in the ACCESS_STATE
 * preferences, writes a timestamp file and reopens the return URL in a browser picked from the
 * hint. On failure it records the exception text and shows the error layouts. onResume reads that
 * stored state to set the status text and the feedback e-mail body.
 */
package com.branonor.sadfp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.security.ProviderInstaller;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

public class FPActivity extends Activity {

	static final String TAG = "SA DFP";

	/**
	 * Shows wait.html while the post is pending; it is hidden when the activity starts without a
	 * data URI.
	 */
	WebView webview;
 
 // Query parameter names expected in the launching URI.
 
 static final String SCHEMEID = "SCHEMEID";
 static final String POSTURL = "POSTURL";
 static final String SESSIONID="SESSIONID";
 static final String RETURNURL = "RETURNURL";
 
 
 /**
  * Filled by handleWithIntent, then read by postJson's worker thread and by clickContinue; all
  * stay empty until a URI with a non-empty return URL arrives.
  */
 String responseUrl = "";
 String responseBrowser = "";
 String responsePostUrl = "";
 String responseSessionKey = "";
 
 /**
  * Holds the text of the last exception caught in postJson or backToBrowser, and is what clickFAQ
  * displays.
  */
 String errMsg = "";
 
 /**
  * Set only by onResume; it is non-empty only when the stored last state is something other than
  * success.
  */
 String emailBody = "";

 
 /**
  * These static views are reassigned on every onCreate; the worker thread touches them only
  * through runOnUiThread.
  */
 static LinearLayout layoutError = null;
 static LinearLayout layoutSpace = null;
 static RelativeLayout layoutFeedback = null;

 
 static TextView textViewState;
 
	/**
	 * Passed as the request code to the Play services error dialog.
	 */
	static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

 
 @Override
 protected void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
  setContentView(R.layout.activity_fp);
  
  try {
   
   // Both failure types are only printed, so the activity carries on whether or not the provider
   // update worked.
   ProviderInstaller.installIfNeeded(this);
  } catch (GooglePlayServicesRepairableException e) {
   
   e.printStackTrace();
  } catch (GooglePlayServicesNotAvailableException e) {
   
   e.printStackTrace();
  }
  

  
  // All three layouts start hidden; only postJson's error path and onResume's failure branch make
  // any of them visible.
  layoutError = findViewById(R.id.layoutError);
  layoutError.setVisibility(View.GONE);
  
  layoutSpace = findViewById(R.id.layoutSpace);
  layoutSpace.setVisibility(View.GONE);
  
  layoutFeedback = findViewById(R.id.layoutFeedback);
  layoutFeedback.setVisibility(View.GONE);

  
  webview = this.findViewById(R.id.webView1);
  webview.loadUrl("file:///android_asset/wait.html");
  
  try
  {
   Intent myIntent = getIntent();
   
   if (myIntent != null)
   {
    Uri data = myIntent.getData();
    
    if (data == null)
    {
   
       // Without a data URI nothing is posted and the activity stays open with an empty screen.
       webview.setVisibility(View.GONE);
    }
    else
    {
    
     webview.setVisibility(View.VISIBLE);
     
     handleWithIntent(myIntent);
    }
   }
   else
   {
    webview.setVisibility(View.GONE);
   } 
   
  }
  catch (ClientProtocolException e) {
   
   e.printStackTrace();
  } catch (IOException e) {
    
   e.printStackTrace();
  } 

 }
 
 //
 // Check the device to ensure it has the Google Play Services APK.
 //
 private boolean checkPlayServices() {
	 int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
	 	// Any result other than SUCCESS returns false; a dialog appears only for user-recoverable
	 	// errors, otherwise a warning is logged.
	 	if (resultCode != ConnectionResult.SUCCESS) {
	 	   if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
	 	      GooglePlayServicesUtil.getErrorDialog(resultCode, this,
	 	   PLAY_SERVICES_RESOLUTION_REQUEST).show();
	 	   } else {
	 		   Log.w(TAG, getLocalClassName() + "Google Play Service on this device is not supported." );
	 	   }
	 	 return false;
	 	}
	 	 
	 	return true;
	 }
 
 @Override
 protected void onResume() {
  
	 super.onResume();
  
	 String lastError = retrieveLastState();
	 
	 textViewState = findViewById(R.id.txtLastState);
	 layoutFeedback = findViewById(R.id.layoutFeedback);
	 
	 // retrieveLastState returns "" when nothing was ever recorded. "success" in any case counts
	 // as success, and any other text, such as a stored exception string, is treated as failure.
	 if (!lastError.equals("")) 
	 {
		 if (lastError.toUpperCase().compareTo("SUCCESS") == 0)
		 {
		  	textViewState.setText("Success");
			textViewState.setTextColor(getResources().getColor(R.color.green_gradient_start)); 
			
			layoutFeedback.setVisibility(View.GONE);
			
			emailBody = "";
		 }
		 else
		 {
		  	textViewState.setText("Unsuccessful");
			textViewState.setTextColor(getResources().getColor(R.color.lightgray));
			
			layoutFeedback.setVisibility(View.VISIBLE);
			
			emailBody = "SecureAuth Device Recognition could not verify the device.\nError message:" + lastError;
		 }
	 } 
	 else {
	
		 textViewState.setText("Never Accessed");
		 textViewState.setTextColor(getResources().getColor(R.color.lightgray));
		 
		 layoutFeedback.setVisibility(View.GONE);
		 
		 emailBody = "";
	  
	 }
 }
 
 
 @Override
 protected void onNewIntent(Intent intent)
 {
  try
  {
   // A URI delivered to an already running instance goes through the same path as onCreate and
   // overwrites the response fields.
   handleWithIntent(intent);
  } 
  catch (ClientProtocolException e) 
   {
	   e.printStackTrace();
   } 
  catch (IOException e) {
   e.printStackTrace();
  } 
 }


 
 private void handleWithIntent(Intent intent) throws ClientProtocolException, IOException
 {
  Uri data = intent.getData();
  
  if (data == null)
  {
      // With no data URI there is nothing to post, so the activity closes.
      finish();
  }
  else
  {
   // Get Android Id here.
   
   getAndroidId();
  
   // Names are matched case-insensitively by upper-casing, so "returnUrl" and "RETURNURL" both
   // match. The name is kept in its original case so getQueryParameter can fetch the value. If a
   // name appears twice in different cases, the last one iterated wins.
   Set<String> parametersSet = data.getQueryParameterNames();
   
   data.getAuthority();
   
   data.getQuery();
   
   data.getHost(); 
   
   String urlParameter = "";
   String browserParameter = "";
   String posturlParameter = "";
   String sessionParameter = "";
   
   for (String pName: parametersSet)
   {
    if (pName.toUpperCase().equals(RETURNURL))
    {
     urlParameter = pName;	
    }
    else if (pName.toUpperCase().equals(SCHEMEID))
    {
     browserParameter = pName;
    }
    else if (pName.toUpperCase().equals(POSTURL))
    {
     posturlParameter = pName;	
    }
    else if (pName.toUpperCase().equals(SESSIONID))
    {
     sessionParameter = pName;	
    }
   }
   
   if (urlParameter != "") 
   {
    String returnurl = data.getQueryParameter(urlParameter);
    String retBrowser = data.getQueryParameter(browserParameter);
    String postbackurl = data.getQueryParameter(posturlParameter);
    String retSessionKey = data.getQueryParameter(sessionParameter);
    
    // A present but empty return URL posts nothing and leaves the wait page showing.
    if (returnurl != null && returnurl.length() != 0)
   
    {
     responseUrl = returnurl;
     responseBrowser = retBrowser;
     responsePostUrl = postbackurl;
     responseSessionKey = retSessionKey;
     
     // Post the device data after a short delay.
     Handler handler = new Handler();
     // The Handler belongs to the main thread, so this runs there after 3000 ms; postJson then
     // moves the network work onto its own thread.
     handler.postDelayed(new Runnable() {
      public void run() 
      {
       postJson(responseUrl, responseBrowser);
      }
     }, 3000);
    }
    
   }
   else
   {
    finish();
   }
      
  }
 }
  
 
 private void postJson(final String url, final String browser)
 {
  // Network calls run on a separate thread because Android rejects them on the main thread.
  Thread t = new Thread() {


   public void run() {
    Looper.prepare(); 

    DefaultHttpClient client = new DefaultHttpClient();

    // Connection attempts give up after 10000 ms and fall into the catch below.
    HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
    HttpResponse response;
    JSONObject json = new JSONObject();

    try {
     // Only a host listed in trusted_post_hosts may receive this device's identity.
     String postHost = Uri.parse(responsePostUrl.toLowerCase()).getHost();
     if (!Arrays.asList(getResources().getStringArray(R.array.trusted_post_hosts)).contains(postHost)) {
      throw new SecurityException("Untrusted post host: " + postHost);
     }
     HttpPost post = new HttpPost(responsePostUrl);

     // Required
     post.setHeader("Accept", "application/json");
     post.setHeader("Content-Type", "application/json");

     // 1. sessionKey
     json.accumulate("sessionId", responseSessionKey);
     // 2. deviceId from your application
     json.accumulate("deviceId", getAndroidId());
     // 3. deviceName from your application
     json.accumulate("deviceName", getModelVersion());
     // 4. deviceComment from your application
     json.accumulate("deviceComment", "");

     
     
     post.setEntity(new StringEntity(json.toString()));

     response = client.execute(post);

     if (response == null) {
      throw new RuntimeException("No response returned from server!",
        new Exception("Server reponse is null."));
     }
     // Any status of 400 or above counts as failure; lower codes, redirects included, count as
     // success.
     if (response.getStatusLine().getStatusCode() >= 400) {
      throw new RuntimeException("Server returned " + response.getStatusLine());
     }

     // The timestamp and the "Success" state are written only after a successful response, and
     // before leaving for the browser.
     saveTimeStamp();
     recordLastState("Success");
  
     backToBrowser(url, browser);

    } catch (Exception e) {
     e.printStackTrace();

     // Every exception, including the SecurityException above, is stored as the last state, so the
     // next onResume shows "Unsuccessful". The view changes are posted to the main thread.
     errMsg = e.toString();
     recordLastState(errMsg);
     
     Log.e(TAG, "Error from server-->" + e.toString());
     
     FPActivity.this.runOnUiThread(new Runnable() {
      public void run() 
      {
       
       webview.setVisibility(View.GONE);
       layoutSpace.setVisibility(View.VISIBLE);
       layoutError.setVisibility(View.VISIBLE);
       
       
      }});

    }

    
    // Reached on both the success and the failure path.
    client.getConnectionManager().shutdown();

   }
  };

  t.start();
 }

 
 private void backToBrowser(String url, String browser)
 {
  try
  {
   // Resolving a plain http VIEW intent yields the default browser's package, which is kept when
   // the hint is null. If nothing resolves, the null access throws and the catch below handles it.
   Intent browserIntent = new Intent( Intent.ACTION_VIEW, Uri.parse("http://") );  
   ResolveInfo resolveInfo = getPackageManager().resolveActivity( browserIntent, PackageManager.MATCH_DEFAULT_ONLY );    
   String packageName = resolveInfo.activityInfo.packageName;
   
   if (browser != null)
   {
    // The hint matches by case-insensitive substring. Any non-null hint that matches none of these
    // names gets the same package as "CHROME", as "SAFARI" does.
    if (browser.toUpperCase().contains("CHROME"))
    {
     packageName = "com.android.chrome";	
    }
    else if (browser.toUpperCase().contains("FIREFOX"))
       {
     packageName =  "org.mozilla.firefox";	
       }
    else if (browser.toUpperCase().contains("SAFARI"))
    {
     packageName =  "com.android.chrome";	
    }
    else if (browser.toUpperCase().contains("OPERA"))
    {
     packageName = "com.opera.browser";	
    }
    else if (browser.toUpperCase().contains("NATIVE"))
    {
     packageName = "com.android.browser";	
    }
    else
    {
     packageName = "com.android.chrome";	
    }
   }
   
   // On API 21 and up the task is also removed; finish runs on every version.
   if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
   {
    finishAndRemoveTask();
   }
    
   finish();
  
   // This returns null when the chosen package is not installed; a plain intent carrying only the
   // URL is then started instead.
   Intent newIntent = getPackageManager().getLaunchIntentForPackage(packageName);
  
   if(newIntent != null) {
    newIntent.setAction(Intent.ACTION_VIEW);  
    newIntent.setData(Uri.parse(url));
    newIntent.putExtra("com.android.browser.application_id", packageName);
   }
   else
   {
    newIntent = new Intent();
    newIntent.setData(Uri.parse(url));
   }
  
   startActivity(newIntent); 
  }
  catch (Exception e)
  {
   e.printStackTrace();
  
   // A failure to launch is recorded like a post failure, so the next onResume reports it.
   errMsg = e.toString();
   recordLastState(errMsg);
   finish();
  }
 }

  public String getAndroidId()
  {
   // Used as deviceId in the JSON body; the call in handleWithIntent discards its result.
   return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
  }
  
  public String getSerial()
  {
   return Build.SERIAL;
  
  }
  

 public String getModelVersion()
 {
  String modelName = Build.MODEL;
  
  String osVersion = Build.VERSION.RELEASE;
  
  // E.g. model "ModelX" with release "13" gives "ModelX,Android 13".
  return modelName + ",Android " + osVersion;
 }



 public void clickContinue(View v)
 {
	// Reopens the stored return URL with the stored hint. backToBrowser already finishes the
	// activity, so this finish repeats it.
	backToBrowser(responseUrl, responseBrowser);
	finish();
 }
 

 public void clickFAQ(View v)
 {
	 // Shows errMsg, which is empty if no exception has been caught in this instance; OK only
	 // closes the dialog.
	 new AlertDialog.Builder(this)
     .setTitle("SecureAuth")
     .setMessage("SecureAuth IdP could not verify device fingerprint.\nContact help desk to troubleshooting with the following error message:" +  
    		 errMsg)
     .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
 
         public void onClick(DialogInterface dialog, int whichButton) {
 	               	
         }
     })
     .setIcon(android.R.drawable.ic_dialog_alert)
     .show();	
 }
 

 
 public void clickFeedback(View v)
 {
	 Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
	 	// ACTION_SENDTO with a "mailto:" URI matches only e-mail apps; if none resolves, the click
	 	// does nothing.
	 	emailIntent.setData(Uri.parse("mailto:"));
	 	
	 	String[] aEmailList = {""};
	 	emailIntent.putExtra(Intent.EXTRA_EMAIL, aEmailList);
	 	emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Error Report - SecureAuth Device Recognition - Android");
	 	emailIntent.putExtra(Intent.EXTRA_TEXT   , emailBody);
	 	
	 	if (emailIntent.resolveActivity(getPackageManager()) != null) 
	 	{
	 	    startActivity(emailIntent);
	 	}
	 	
 }
 
 
 public void clearSharepreference()
 {

	SharedPreferences prefs = getSharedPreferences("ACCESS_STATE", MODE_PRIVATE);
	// Removes LAST_ACCESS_STATE along with everything else in ACCESS_STATE, so onResume then shows
	// "Never Accessed".
	prefs.edit().clear().commit();
	
 }
 

 public void recordLastState(String exceptionMsg)
 {
  SharedPreferences prefs = getSharedPreferences("ACCESS_STATE", MODE_PRIVATE);


  SharedPreferences.Editor editor = prefs.edit();

  editor.putString("LAST_ACCESS_STATE", exceptionMsg);

  // commit writes synchronously, so the state is on disk before postJson moves on to the browser
  // or the error view.
  editor.commit();
 }


 public String retrieveLastState()
 {
  String returnValue = ""; // defaultValue
  
  SharedPreferences prefs = getSharedPreferences("ACCESS_STATE", MODE_PRIVATE);

  if (prefs == null)
  {
   return returnValue;
  }
  
  // Returns "" when the key was never written; onResume reads that as "Never Accessed".
  return prefs.getString("LAST_ACCESS_STATE", returnValue);
 }
 
 public void saveTimeStamp()
 {
 
	  String filename = "timeStamp";
	  String currentDateTimeString = DateFormat.getDateTimeInstance()
					       .format(new Date());
	  try {
	   // Each call overwrites the "timeStamp" file with the current locale-formatted date and
	   // time; write errors are only printed.
	   FileOutputStream outputStream = openFileOutput(filename, MODE_PRIVATE);
	   outputStream.write(currentDateTimeString.getBytes());
	   outputStream.close();

	  } catch (Exception e) {
	   e.printStackTrace();
	  }
 
 }

}
