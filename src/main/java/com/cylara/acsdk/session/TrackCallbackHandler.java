/*
 * Gates track start, stop and sample callbacks for two slots per direction: a main slot selected
 * by bit 1 of the track id and a sub slot selected by bit 2. Init flags make each slot's init and
 * deinit callbacks fire only on a state change. Samples and record starts reach the callback only
 * for an inited slot. playCallback and recordCallback must be set before the matching methods run.
 */
package com.cylara.acsdk.session;

import com.cylara.acsdk.adapter.AcsPlayer;
import com.cylara.acsdk.adapter.IPlayer;
import com.cylara.acsdk.core.AcsCore;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.utils.Log;

import org.json.JSONObject;

/** 分发 Track 启动和停止的回调。 */
abstract class TrackCallbackHandler extends CloudSession {
  protected boolean mainPlayInited;
  protected boolean subPlayInited;
  private boolean mainRecordInited;
  private boolean subRecordInited;
  protected AcsPlayer.PlayCallback playCallback;
  private AcsPlayer.RecordCallback recordCallback;

  TrackCallbackHandler(String tag) {
    super(tag);
  }

  final void setRecordCallback(AcsPlayer.RecordCallback cb) {
    recordCallback = cb;
  }

  protected boolean startPlayTrack(int trackId, MediaInfo mediaInfo) {
    Log.info(TAG, "trackId = " + trackId + ", playInited = " + mainPlayInited + "," + subPlayInited);
    // A track id with both bits set inits the main slot on the first call and the sub slot on a
    // second call, because the main flag is then already true.
    if (AcsCore.hasBit1Set(trackId) && !mainPlayInited) {
      mainPlayInited = true;
      playCallback.onInmediaInit(trackId, mediaInfo);
      return true;
    }
    if (AcsCore.hasBit2Set(trackId) && !subPlayInited) {
      subPlayInited = true;
      playCallback.onInmediaInit(trackId, mediaInfo);
      return true;
    }
    return false;
  }

  protected void stopPlayTrack(int trackId) {
    Log.info(TAG, "trackId = " + trackId + ", playInited = " + mainPlayInited + "," + subPlayInited);
    // Because of the else-if, an id with both bits deinits only the main slot per call while that
    // slot is inited.
    if (AcsCore.hasBit1Set(trackId) && mainPlayInited) {
      mainPlayInited = false;
      playCallback.onInmediaDeinit(trackId);
    } else if (AcsCore.hasBit2Set(trackId) && subPlayInited) {
      subPlayInited = false;
      playCallback.onInmediaDeinit(trackId);
    }
  }

  protected void dispatchPlaySample(int trackId, StreamSample sample) {
    try {
      // Samples for a slot that is not inited are dropped without notice.
      if (AcsCore.hasBit1Set(trackId) && mainPlayInited) {
        playCallback.onInmediaProcess(trackId, sample);
      } else if (AcsCore.hasBit2Set(trackId) && subPlayInited) {
        playCallback.onInmediaProcess(trackId, sample);
      }
    } catch (Exception e) {
      Log.info(TAG, e.toString());
      e.printStackTrace();
      // A callback failure is logged and passed to perfDrop with this track and the sample's perf
      // instead of propagating.
      IPlayer.player().perfDrop(trackId, sample.perf, 5);
    }
  }

  protected boolean startRecordTrack(int trackId, JSONObject setupInfo) {
    Log.info(TAG, "trackId = " + trackId + ", recordInited = " + mainRecordInited + "," + subRecordInited);
    if (AcsCore.hasBit1Set(trackId) && !mainRecordInited) {
      mainRecordInited = true;
      recordCallback.onOutmediaInit(trackId, setupInfo);
      return true;
    }
    // The same two-slot rule as startPlayTrack applies. False means neither matching slot was
    // free.
    if (AcsCore.hasBit2Set(trackId) && !subRecordInited) {
      subRecordInited = true;
      recordCallback.onOutmediaInit(trackId, setupInfo);
      return true;
    }
    return false;
  }

  protected void stopRecordTrack(int trackId) {
    Log.info(TAG, "trackId = " + trackId + ", recordInited = " + mainRecordInited + "," + subRecordInited);
    if (AcsCore.hasBit1Set(trackId) && mainRecordInited) {
      mainRecordInited = false;
      recordCallback.onOutmediaDeinit(trackId);
    } else if (AcsCore.hasBit2Set(trackId) && subRecordInited) {
      subRecordInited = false;
      recordCallback.onOutmediaDeinit(trackId);
    }
  }

  /**
   * Forwards onOutmediaStart, and only for an inited record slot.
   */
  protected void notifyRecordStart(int trackId) {
    if (AcsCore.hasBit1Set(trackId) && mainRecordInited) {
      recordCallback.onOutmediaStart(trackId);
    } else if (AcsCore.hasBit2Set(trackId) && subRecordInited) {
      recordCallback.onOutmediaStart(trackId);
    }
  }
}
