/*
 * UI helpers that show Crouton messages on an activity and start activities with a fade in and
 * fade out transition.
 */
package com.lanvavik.android.tools;

import android.app.Activity;
import android.content.Intent;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

public class UiUtils {
	public static void showCrouton(Activity activity, CharSequence message,Style style) {
		// A null activity shows nothing, and any exception from Crouton is printed and swallowed.
		if(activity != null){
		 try{
	      Crouton crouton = Crouton.makeText(activity, message, style);
	      crouton.show();
		 }catch(Exception e){
			 e.printStackTrace();
		 }
		}
	}
	
	public static void showCrouton(Activity activity,int resourceId, Style style){
	  if(activity != null){
      try{
        Crouton crouton = Crouton.makeText(activity, resourceId, style);
        crouton.show();
       }catch(Exception e){
       e.printStackTrace();
      }
    }
	}


	public static void startActivity(Activity fromActivity,Intent intent) {
		fromActivity.startActivity(intent);
		// overridePendingTransition applies to the transition just started, so it must come right
		// after startActivity.
		fromActivity.overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
	}
	
	public static void startActivityForResult(Activity fromActivity,Intent destIntent,int code) {

		fromActivity.startActivityForResult(destIntent,code);
		fromActivity.overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
	}
}
