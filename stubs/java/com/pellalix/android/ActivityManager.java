// Stand-in for the channel framework that loads MainAgent (a host program, not rebuilt here):
// it only keeps the game's current activity, which the host sets.
package com.pellalix.android;

import android.app.Activity;

public class ActivityManager {
  private static Activity s_activity = null;

  public static Activity getActivity () {
    return s_activity;
  }

  public static void setActivity (Activity activity) {
    s_activity = activity;
  }
}
