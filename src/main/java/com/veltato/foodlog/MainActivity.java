package com.veltato.foodlog;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The launcher activity: the app's home screen.
 */
public class MainActivity extends AppCompatActivity {

  /**
   * Receives the welcome dialog's events (EventSignaller registers events 1 and 2 with it).
   */
  public interface WelcomeDlgListener {
    void onDontShowAgainClicked(Boolean dontShowAgain);

    void onWelcomeDismissed();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
  }
}
