// Stand-in for the channel framework that loads MainAgent (a host program, not rebuilt here):
// reads the app's settings from the manifest's meta-data.
package com.pellalix.channel;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.pellalix.android.ActivityManager;

public class ConfigHelper {
  public static String getAppID () {
    return get ("CHANNEL_APP_ID");
  }

  public static String getAppKey () {
    return get ("CHANNEL_APP_KEY");
  }

  public static String getChannelID () {
    return get ("CHANNEL_ID");
  }

  public static String getChannelInitUrl () {
    return get ("CHANNEL_INIT_URL");
  }

  private static String get (String name) {
    try {
      Activity activity = ActivityManager.getActivity ();
      Object value = activity.getPackageManager ().getApplicationInfo (activity.getPackageName (),
          PackageManager.GET_META_DATA).metaData.get (name);
      return value == null ? "" : String.valueOf (value);
    } catch (PackageManager.NameNotFoundException ex) {
      return "";
    }
  }
}
