// Example host: a stand-in for the game that drives MainAgent, as the channel framework would.
// It plays the game's part and no more: Login, Pay and Logout buttons.
package com.example.game;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.pellalix.android.ActivityManager;
import com.pellalix.youque.MainAgent;

public class GameActivity extends Activity {
  public MainAgent agent;

  @Override
  protected void onCreate (Bundle savedInstanceState) {
    super.onCreate (savedInstanceState);
    ActivityManager.setActivity (this);
    LinearLayout layout = new LinearLayout (this);
    layout.setOrientation (LinearLayout.VERTICAL);
    addButton (layout, "Login", v -> agent.login (""));
    addButton (layout, "Pay", v -> agent.pay ("", "order" + System.currentTimeMillis (), "60元宝", 6.0));
    addButton (layout, "Logout", v -> agent.logout (""));
    setContentView (layout);
    agent = new MainAgent ();
    agent.initialize ();
  }

  private void addButton (LinearLayout layout, String text, View.OnClickListener listener) {
    Button button = new Button (this);
    button.setText (text);
    button.setOnClickListener (listener);
    layout.addView (button);
  }

  @Override
  public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
    agent.onRequestPermissionsResult (requestCode, permissions, grantResults);
  }
}
