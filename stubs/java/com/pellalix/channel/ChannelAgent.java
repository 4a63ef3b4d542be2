// Stand-in for the channel framework that loads MainAgent (a host program, not rebuilt here):
// the agent's abstract base. The events are only logged (tag ChannelAgent) so that a run can read them.
package com.pellalix.channel;

import android.util.Log;

public abstract class ChannelAgent {
  public abstract String getChannelID ();

  public abstract String getChannelResPath ();

  public abstract String getInitUrl ();

  public abstract void initialize ();

  public abstract void login (String serverID);

  public abstract void logout (String serverID);

  public abstract void pay (String userData, String orderID, String goodsName, double money);

  public abstract void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults);

  public abstract String getAgentID ();

  protected void triggerInitializedEvent (boolean success) {
    Log.i ("ChannelAgent", "initialized:" + success);
  }

  protected void triggerLoginEvent (String user) {
    Log.i ("ChannelAgent", "login:" + user);
  }

  protected void triggerLogoutEvent () {
    Log.i ("ChannelAgent", "logout");
  }
}
