/*
 * Connects the channel framework's agent calls to the static RensaRixManager API, using the
 * foreground activity from ActivityManager and settings from ConfigHelper. initialize starts the
 * SDK, and the initialized event comes from one of two places: right away when init finishes, or
 * from onRequestPermissionsResult when init stopped to ask for a permission. login turns the SDK's
 * login callback into a framework login event carrying a JSON string. logout and pay forward
 * straight to the SDK, and logout also fires the framework's logout event.
 */
package com.pellalix.youque;

import android.app.Activity;
import android.util.Log;

import com.pellalix.android.ActivityManager;
import com.pellalix.channel.ChannelAgent;
import com.pellalix.channel.ConfigHelper;
import com.rensarix.sdk.RensaRixLoginCallback;
import com.rensarix.sdk.RensaRixManager;

import org.json.JSONObject;

public class MainAgent extends ChannelAgent {
  public String getChannelID () {
    return ConfigHelper.getChannelID ();
  }

  public String getChannelResPath () {
    return "assets/agentAssets";
  }

  public String getInitUrl () {
    return ConfigHelper.getChannelInitUrl ();
  }

  /**
   * RensaRixManager.init may stop early to ask for a permission. onRequestPermissionsResult below
   * passes the answer on so init can run again.
   */
  @Override
  public void initialize () {
    Activity current = ActivityManager.getActivity ();
    String appid = ConfigHelper.getAppID ();

    // The app id is passed both as appid and as apptag, so RensaRixManager.getAppTag returns the
    // app id. A second initialize after a successful init changes nothing.
    RensaRixManager.init (current, appid, ConfigHelper.getAppKey (), appid, false);

    // While the permission is asked, the event waits for onRequestPermissionsResult.
    if (RensaRixManager.isInit ()) triggerInitializedEvent (true);
  }

  @Override
  public void login (String serverID) {
    Activity current = ActivityManager.getActivity ();
    RensaRixManager.login (current, new RensaRixLoginCallback () {
      @Override
      public void run (int code, String msg, Data data) {
        Log.i ("RensaRix", "login userId:" + data.userId + " sessionId:" + data.sessionId);
        try {
          // The login event payload has two keys, for example userId 42 and sessionId s1 give a
          // JSON object with "userId":42 and "sessionId":"s1".
          JSONObject user = new JSONObject ();
          user.put ("userId", data.userId);
          user.put ("sessionId", data.sessionId);
          triggerLoginEvent (user.toString ());
        } catch (Exception ex) {}
      }
    });
  }

  @Override
  public void logout (String serverID) {
    Activity current = ActivityManager.getActivity ();
    RensaRixManager.logout (current);
    // The framework's logout event fires even when RensaRixManager.logout finds no stored user and
    // does nothing.
    triggerLogoutEvent ();
  }

  @Override
  public void pay (String userData, String orderID, String goodsName, double money) {
    Activity current = ActivityManager.getActivity ();
    // RensaRixManager.pay takes its arguments in a different order from this method.
    RensaRixManager.pay (current, money, goodsName, orderID, userData);
  }

  @Override
  public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
    RensaRixManager.onRequestPermissionsResult (requestCode, permissions, grantResults);
    // Request code 0 is the code RensaRixManager.init uses for its permission request. If the user
    // denies it, init does not run again and the event reports false.
    if (requestCode == 0) triggerInitializedEvent (RensaRixManager.isInit ());
  }

  @Override
  public String getAgentID() {
    return "";
  }
}
