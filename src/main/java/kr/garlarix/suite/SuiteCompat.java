/*
 * Offers static helpers that create platform objects (notification channels, audio focus request
 * builders and media recorders) or pass receiver registration and lock-screen window flags through
 * to the two activity types. Every helper forwards its arguments unchanged, and the three
 * initialise methods have empty bodies.
 */
package kr.garlarix.suite;

import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.MediaRecorder;

import androidx.annotation.NonNull;

import com.obneren.aistalk.IncomingCallActivity;
import com.obneren.aistalk.MainActivity;

public final class SuiteCompat {
  private SuiteCompat() {}

  @NonNull
  public static NotificationChannel newNotificationChannel(
    @NonNull String id, @NonNull CharSequence name, int importance
  ) {
    return new NotificationChannel(id, name, importance);
  }

  /**
   * Returns whatever the activity's registerReceiver returns, which is the current sticky intent
   * matching the filter or null, and passes the flags through untouched.
   */
  public static Intent registerReceiver(
    @NonNull MainActivity activity,
    @NonNull BroadcastReceiver receiver,
    @NonNull IntentFilter filter,
    int flags
  ) {
    return activity.registerReceiver(receiver, filter, flags);
  }

  @NonNull
  public static AudioFocusRequest.Builder newAudioFocusRequestBuilder(int focusGain) {
    return new AudioFocusRequest.Builder(focusGain);
  }

  @NonNull
  public static MediaRecorder newMediaRecorder(@NonNull Context context) {
    return new MediaRecorder(context);
  }

  public static void initialise() {
  }

  public static void initialiseAudio() {
  }

  public static void initialiseRecording() {
  }

  /**
   * There is one overload per activity type for this flag and for the screen-on flag below, and
   * each overload only calls the activity's own setter.
   */
  public static void setShowWhenLocked(@NonNull IncomingCallActivity activity, boolean enabled) {
    activity.setShowWhenLocked(enabled);
  }

  public static void setShowWhenLocked(@NonNull MainActivity activity, boolean enabled) {
    activity.setShowWhenLocked(enabled);
  }

  public static void setTurnScreenOn(@NonNull IncomingCallActivity activity, boolean enabled) {
    activity.setTurnScreenOn(enabled);
  }

  public static void setTurnScreenOn(@NonNull MainActivity activity, boolean enabled) {
    activity.setTurnScreenOn(enabled);
  }
}
