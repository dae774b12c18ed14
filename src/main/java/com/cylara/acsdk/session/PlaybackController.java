package com.cylara.acsdk.session;

import android.os.Message;
import android.text.TextUtils;

import com.cylara.acsdk.adapter.IPlayer;

@SuppressWarnings("WeakerAccess")
public class PlaybackController {
  private final HmtpConsumer dispatcher;
  private String remoteUserId;

  PlaybackController(HmtpConsumer dispatcher) {
    this.dispatcher = dispatcher;
  }

  public void reset() {
    remoteUserId = null;
  }

  /**
   * Message 1108 carries no arguments and is handled on the session handler's thread.
   */
  protected void notifyTerminated() {
    dispatcher.sessionHandler.sendMessage(Message.obtain(null, 1108));
  }

  /**
   * Only the first non-empty user id is kept. Later calls are ignored until reset clears it, so
   * markJoinRoomEnd fires once per session.
   */
  protected void setRemoteUser(String userId) {
    if (TextUtils.isEmpty(this.remoteUserId)) {
      this.remoteUserId = userId;
      dispatcher.sessionTracker.markJoinRoomEnd();

      // In p2p mode, one 1125 message is sent for each of tracks 1 and 2, with arg2 set to 1.
      if(dispatcher.isP2pMode()){
        dispatcher.sessionHandler.sendMessage(Message.obtain(null, 1125, 1,1));
        dispatcher.sessionHandler.sendMessage(Message.obtain(null, 1125, 2,1));
      }
    }
  }

  void checkPlayTracks() {
    if (!TextUtils.isEmpty(remoteUserId)) {                       // a remote user is online already
      if (dispatcher.sessionTracker.isRspFormatSet() && dispatcher.sessionTracker.isRemoteStarting()) {
        // Precondition: a remote user is online, and the session is both ready and active.
        int playTracks = (int) IPlayer.player().getConfig("playTracks");
      }
    }
  }

  /**
   * Reports code 15 only once, while the session is not yet marked remote-ready.
   */
  void notifyPlaying() {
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
