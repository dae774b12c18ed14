package com.cylara.acsdk.session;

import android.os.CountDownTimer;

import com.cylara.utils.Log;

/**
 * Sends owner.authRequest on every tick except the first, where it only clears
 * owner.firstTickPending. The posts run on owner.sessionHandler, not on the timer's own thread.
 */
class ExpiredTimer extends CountDownTimer {
  private final CloudSession owner;

  ExpiredTimer(CloudSession owner, long millisInFuture, long countDownInterval) {
    super(millisInFuture, countDownInterval);
    this.owner = owner;
  }

  @Override
  public void onTick(long millisUntilFinished) {
    // The first tick only consumes the flag, so no request goes out at the moment the timer
    // starts.
    if (owner.firstTickPending) {
      owner.firstTickPending = false;
      Log.info(owner.TAG, "ExpiredTimer: onTick first  ");
    } else {
      owner.sessionHandler.post(
          () -> {
            Log.info(owner.TAG, "ExpiredTimer: onTick  ");
            owner.sendCommand(owner.authRequest);
          });
    }
  }

  @Override
  public void onFinish() {
    Log.info(owner.TAG, "ExpiredTimer: onFinish  ");
    // Calling cancel from onFinish stops this timer instance. Start a new instance to begin again.
    cancel();
  }
}
