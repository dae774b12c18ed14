package com.cylara.acsdk.session;

import android.os.Message;
import android.text.TextUtils;

import com.cylara.acsdk.adapter.IPlayer;

@SuppressWarnings("WeakerAccess")
public class PlaybackController {
  private final HmtpConsumer dispatcher;
  private String url;

  PlaybackController(HmtpConsumer dispatcher) {
    this.dispatcher = dispatcher;
  }

  public void reset() {
    url = null;
  }

  /**
   * Message 1108 carries no arguments and is handled on the ui thread.
   */
  protected void notifyStart() {
    dispatcher.uiHandler.sendMessage(Message.obtain(null, 1108));
  }

  /**
   * Only the first non-empty url is kept. Later calls are ignored until reset clears it, so
   * onUrlReady fires once per session.
   */
  protected void setUrl(String createdUrl) {
    if (TextUtils.isEmpty(this.url)) {
      this.url = createdUrl;
      dispatcher.sessionTracker.markJoinRoomEnd();

      // In p2p mode, one 1125 message is sent for each of tracks 1 and 2, with arg2 set to 1.
      if(dispatcher.isP2pMode()){
        dispatcher.uiHandler.sendMessage(Message.obtain(null, 1125, 1,1));
        dispatcher.uiHandler.sendMessage(Message.obtain(null, 1125, 2,1));
      }
    }
  }

  void checkPlayTracks() {
    if (!TextUtils.isEmpty(url)) {                                // step1: there is a valid @url already
      if (dispatcher.sessionTracker.isRspFormatSet() && dispatcher.sessionTracker.isRemoteStarting()) {
        // Precondition for this read: there is a url, and the session is both ready and active.
        int playTracks = (int) IPlayer.player().getConfig("playTracks");
      }
    }
  }

  /**
   * Only a session that never started is stopped and reported with code 15.
   */
  void handleNotReady() {
    if (!dispatcher.sessionTracker.isRemoteReady()) {
      dispatcher.sessionTracker.markRemoteReady();
      dispatcher.notifyCode(15);
    }
  }

  void onFirstFrame() {
    if(dispatcher != null) {
      dispatcher.notifyStatus(15, 1, "OnFirstFrame");
    }
  }
}
