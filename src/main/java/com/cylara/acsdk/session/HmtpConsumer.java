/*
 * Consumes the session's room callbacks, remote audio and video samples, extend data,
 * file-transfer results, and the message ids posted to sessionHandler, turning them into track,
 * command and status actions. handleMessage is the hub: callbacks post ids such as 1107, 1115 and
 * 1124 to sessionHandler, and handleMessage switches on them. The auth response (1103) sends the
 * audio and video format requests and schedules location 1129. The format replies (1104, 1105)
 * fill audioInfo and videoInfo, start the play tracks and report the video profile. Every status
 * leaves through notifyStatus as message 1115 to playCallback.onStatus. onClose tears down queued
 * messages and tracks, then posts 1108, which reports code 14 at most once per session.
 */
package com.cylara.acsdk.session;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import com.telribex.client.api.TelriBexClient;
import com.telribex.client.player.TelriBexClientInternal;
import com.telribex.client.player.PlayerInitializer;
import com.huawei.kp.KPCloudTransferDriver;
import com.cylara.acsdk.ProfileConfig;
import com.cylara.acsdk.adapter.AcsConfigEx;
import com.cylara.acsdk.adapter.AcsInputEx;
import com.cylara.acsdk.adapter.AcsPlayer;
import com.cylara.acsdk.adapter.IPlayer;
import com.cylara.acsdk.android.R;
import com.cylara.acsdk.core.AcsCore;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.media.MediaCodecHelper;
import com.cylara.acsdk.sensorlocation.LocationControl;
import com.cylara.utils.AppContextHolder;
import com.cylara.utils.Log;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

// 会话主体，主要是处理云端发过来的消息和音视频数据
final class HmtpConsumer extends TrackCallbackHandler {
    /**
     * Tracks playback progress for this consumer; first frame, I-frames, remote user, reset and
     * termination events are all forwarded to it.
     */
    private final PlaybackController playState = new PlaybackController(this);
    /**
     * Filled from the audio format reply (1104) as type 1 and returned by getMediaInfo(1).
     */
    private final MediaInfo audioInfo = new MediaInfo();
    /**
     * Filled from the video format reply (1105) as type 2; 1106 later overwrites its orientation
     * and qmax, and 1111 copies its codec settings into profile-change requests.
     */
    private final MediaInfo videoInfo = new MediaInfo();
    /**
     * Set only through setProfileSize; the decoder-detection path in onVideoDecoderError reads
     * this width and profileHeight.
     */
    private int profileWidth;
    private int profileHeight;
    /**
     * Reset at each startSession, then marked at join-room start and when each format reply is
     * accepted.
     */
    final StatusCounter sessionTracker = new StatusCounter();
    /**
     * Sees every remote video sample and supplies the effective profile level and group used in
     * video format requests and status 26.
     */
    final StreamQualityMonitor profileController = new StreamQualityMonitor(this);
    private boolean switchStreamAtStartup = false;//开始的时候是否使用音视频数据流，默认为false
    /**
     * Guards message 1108 so code 14 is reported at most once; startSession clears it for the next
     * session.
     */
    private boolean terminateNotified;
    /**
     * Raised by handleAuthResponse and consumed by the first 1129 that follows, so only that first
     * location message can carry a real fix.
     */
    private boolean locationPending;
    boolean audioMuted = false;//为true时丢弃远端音频数据
    /**
     * Its current value is sent as audioKeepFlag in every pause request built by setPaused.
     */
    boolean audioKeeping;

    HmtpConsumer(){
        super("HmtpConsumer");
    }
    public void setProfileSize(int width, int height)
    {
        profileWidth = width;
        profileHeight = height;
        Log.info(TAG, "setProfileWH, prfWidth = " + width + ", prfHeight = " + profileHeight);
    }

    /**
     * 收到房间加入的回调
     * @param roomId
     * @param userID
     * @param elapsed
     */
    @Override
    protected void onJoinRoomSuccess(String roomId, String userID, int elapsed) {
        super.onJoinRoomSuccess(roomId, userID, elapsed);
        // The join-room start is marked after the base handler, then 1107 is posted to the session
        // handler.
        sessionTracker.markJoinRoomStart();
        Message msg = Message.obtain(null, 1107);
        sessionHandler.sendMessage(msg);
    }

    /**
     *  收到云端发来的视频流数据
     * @param userid
     * @param size
     * @param sample
     */
    @Override
    protected void onRemoteVideoStream(String userid, int size, StreamSample sample)
    {
        // The quality monitor is fed before the sample is dispatched, so it counts every frame,
        // including ones the player may later fail on.
        profileController.onSample(sample);
        // Samples are routed by their own trackId, not by the user id passed in.
        dispatchPlaySample(sample.trackId, sample);

        // Subtype 1 is taken as an I-frame. Each one, not only the first, calls notifyPlaying,
        // after the sample has already been dispatched.
        boolean isIFrame = sample.subtype == 1;
        if(isIFrame)
        {
            Log.info(TAG, "-- onRemoteVideoStream -> notifyPlaying(ACSSTA_START_PLAYING) --");
            playState.notifyPlaying();
        }
    }

    @Override
    protected void OnFirstFrame(){
        Log.info(TAG, "[OnFirstFrame] ");
        // The first decoded frame is reported only to playState; nothing is posted to
        // sessionHandler here.
        playState.onFirstFrame();
    }

    @Override
    protected void onVideoDecoderError(int errorCode, String msg) {
        Log.info(TAG, "[onVideoDecoderError] : errorCode = " + errorCode + ", msg = " + msg);
        // Only a decoder configuration failure takes this branch; every other decoder error goes
        // straight to playCallback.onMessage further down.
        if(errorCode == ProfileConfig.KPVideoDecoderErrCode.DECODER_CONFIG_FAILED.getValue()){
            //解码器配置失败时，根据检测标志重新检测解码器
            int width = profileWidth;
            int height = profileHeight;
            int detectDecoderFlag = ProfileConfig.getDetectDecoderFlag();
            // Flag 0 re-runs detection at the stored profile size, then stops and reconnects the
            // client; flags 4 and 5 only store flag 6; any other flag value does nothing for this
            // error.
            if(detectDecoderFlag == 0){
                    Log.info("MediaHelper2", "detectDecoderBy detectDecoderFlag = " + detectDecoderFlag + ", profileLevel = " + ProfileConfig.getProfileLevel());
                    MediaCodecHelper.detectDecoder(width, height);
                    TelriBexClient.stop();
                    Log.info("MediaHelper2", "detectDecoderBy -> reconnect() ");
                    TelriBexClient.reconnect();
            }
            else if(detectDecoderFlag == 4 || detectDecoderFlag == 5){
                //设置为mediacodec无法解码
                Log.info("MediaHelper2", "detectDecoderBy detectDecoderFlag = " + detectDecoderFlag);
                Log.info("MediaHelper2", "detectDecoderBy mediacodec can not support, detectDecoderFlag = " + 6 + ", profileLevel = " + ProfileConfig.getProfileLevel());
                // Storing 6 marks MediaCodec as unable to decode; no reconnect is made on this
                // path.
                ProfileConfig.putDetectDecoderFlag(6);
            }
        }
        else{
            // Unlike statuses, this message is delivered on the calling thread rather than queued
            // through sessionHandler.
            playCallback.onMessage(errorCode, msg);
        }
    }
    /**
     * 收到云端发来的音频数据
     * @param userid
     * @param sample
     */
    @Override
    protected void onRemoteAudioStream(String userid, StreamSample sample)
    {
       // While audioMuted is true, remote audio is dropped; leave, offline, error and close all
       // set it back to false.
       if(!audioMuted)
        dispatchPlaySample(sample.trackId, sample);
    }

    /**
     * 收到云端发来的扩展数据
     * @param userId
     * @param data 扩展数据
     * @param len 扩展数据长度
     */

    @Override
    protected void onRemoteExtendData(String userId, byte[] data, int len)
    {
        super.onRemoteExtendData(userId, data, len);
        // The payload is wrapped as {"action":"cloudapp2sdk","message":<UTF-8 text>}; for bytes
        // spelling abc, args.msg becomes {"action":"cloudapp2sdk","message":"abc"}.
        JSONObject message = new JSONObject();
        try {
            Log.info(TAG,"[onRemoteExtendData] userId："+userId+ " packet:"+ new String(data,"UTF-8"));
            message.put("action", "cloudapp2sdk");
            message.put("message",
                    new String(data,"UTF-8"));
            AcsPlayer.AcsArgs args = new AcsPlayer.AcsArgs();
            args.code = 11;
            args.msg = message.toString();
            Log.info(TAG, "args:" + args.toString());
            // Code 11 with arg1 and arg2 of 0 travels as 1115, so playCallback.onStatus gets it on
            // the handler thread.
            sessionHandler.sendMessage(Message.obtain(null, 1115, 0, 0, args));
        }catch (JSONException jsonException){
            Log.error(TAG,"[onRemoteExtendData] userId："+userId+ " packet:"+ data.toString()+" error:"+jsonException.getMessage());
        }
        catch(UnsupportedEncodingException unsupportedEncodingException){
            Log.error(TAG,"[onRemoteExtendData] userId："+userId+ " packet:"+ data.toString()+" UnsupportedEncodingException:"+unsupportedEncodingException.getMessage());
        }
    }

    @Override
    protected void onLeaveRoom(int reason) {
        super.onLeaveRoom(reason);
        // Leaving the room calls notifyTerminated on playState, not reset, unlike leaveRoom and
        // onClose.
        playState.notifyTerminated();
        audioMuted = false;
    }

    @Override
    protected void onRemoteUserOnline(String userId) {
        super.onRemoteUserOnline(userId);
        // The user id is handed to playState so playback is tied to the remote user that came
        // online.
        playState.setRemoteUser(userId);
    }

    @Override
    protected void onRemoteUserOffline(String userId, int reason) {
        super.onRemoteUserOffline(userId, reason);
        Log.info(TAG, "[onRemoteUserOffline]" + userId +","+reason);
        // Reason -2 reports status 6 with value 1011 and an empty message, so notifyStatus fills
        // the text from nativeStatusDesc(1011); any other reason reports status 2 with value
        // 110003 and the conn_broken string.
        if (reason == -2) {
           notifyStatus(6, 1011, "");
        } else {
            notifyStatus(2, 110003, AppContextHolder.getContext().getString(R.string.conn_broken));
        }
        audioMuted = false;
    }

    /**
     * 文件同步时会有
     * @param dstRemoteFile 目标文件路径
     * @param jobId 用于唯一标识一个文件同步任务
     * @param customField 业务自定义数据
     * @param transState 传输结果
     */

    @Override
    protected void onLocalFileTransferState(String dstRemoteFile, String jobId, String customField, int transState) {
        super.onLocalFileTransferState(dstRemoteFile, jobId, customField, transState);
        Log.info(TAG, "[onLocalFileTransferState] :dstRemoteFile"+dstRemoteFile+" jobId:"+jobId+" status:"+transState+", customMsg: "+customField);
        try {
            // Only a finished transfer (state 2) with a non-empty customField is examined; other
            // states are only logged.
            if (!TextUtils.isEmpty(customField) && transState==2) {
                JSONObject customMsg = new JSONObject(customField);
                String funcName = customMsg.optString("funcName");
                // Only funcName createShortcut triggers an action; the transferred file's remote
                // path is added as filename before paramsJson is posted, and a missing paramsJson
                // object skips the post.
                if (!TextUtils.isEmpty(funcName) && funcName.equals("createShortcut")) {
                    JSONObject paramsJson = customMsg.optJSONObject("paramsJson");
                    if (paramsJson != null) {
                        paramsJson.put("filename",dstRemoteFile);
                        paramsJson.put("action","createShortcut");
                        TelriBexClientInternal.postActionMessage(paramsJson.toString());
                    }
                }
            }
        }catch(JSONException jsonException){
            jsonException.printStackTrace();
            Log.error(TAG, "[onLocalFileTransferState] :dstRemoteFile"+dstRemoteFile+" jobId:"+jobId+" status:"+transState+" error:"+jsonException.getMessage());
        }
    }

    /**
     * 文件同步返回回调函数
     * @param jobId
     * @param customField
     * @param transState
     */
    @Override
    protected void onSendFileTransferAsyncState(String jobId, String customField, int transState) {
        super.onSendFileTransferAsyncState(jobId, customField, transState);
        Log.info(TAG, "[onSendFileTransferAsyncState] jobId = " + jobId + ", customMsg = " + customField + ", status:" + transState);
        // The inner object is put in as a string, so the message field holds escaped JSON text,
        // e.g.
        // {"action":"cloudapp2sdk","message":"{\"funcName\":\"onSendFileTransferAsyncState\",\"jobId\":\"j1\",...}"}.
        JSONObject jsonObject = new JSONObject();
        JSONObject message = new JSONObject();
        try {
            message.put("action", "cloudapp2sdk");
            jsonObject.put("funcName", "onSendFileTransferAsyncState");
            jsonObject.put("jobId", jobId);
            jsonObject.put("customMsg", customField);
            jsonObject.put("status", transState);
            message.put("message", jsonObject.toString());
            AcsPlayer.AcsArgs args = new AcsPlayer.AcsArgs();
            args.code = 11;
            args.msg = message.toString();
            Log.info(TAG, "args:" + args.toString());
            sessionHandler.sendMessage(Message.obtain(null, 1115, 0, 0, args));
        } catch (JSONException jsonException) {
            Log.error(TAG, "[onSendFileTransferAsyncState] : jobId:" + jobId + " status:" + transState + " error:" + jsonException.getMessage());
        }
    }

    @Override
    public void startSession(Bundle parms, Handler handler)
    {
        Log.info(TAG, "open");
        // Clearing the once-only terminate guard and the tracker before the base handler starts
        // makes sure a new session can again report code 14 and fresh timings.
        terminateNotified = false;
        sessionTracker.reset();
        switchStreamAtStartup = parms.getBoolean("switchStreamDataAtStartUp", false);
        Log.info(TAG, "open set mSwitchStreamDataAtStartUp: " + switchStreamAtStartup);
        // The bundle key switchStreamDataAtStartUp defaults to false when absent.
        super.startSession(parms, handler);
    }

    /**
     * 回调的错误消息
     * @param error
     * @param subError
     */

    @Override
    protected void onError(int error, String subError) {
        super.onError(error, subError);
        Log.info(TAG, "[onError]" +error + "," + subError);
        // The error is queued as 1124 with arg1 110004, which handleMessage turns into status -999
        // carrying subError as its message.
        sessionHandler.sendMessage(Message.obtain(null, 1124, 110004, 0, subError));
        audioMuted = false;
    }
    /**
     * 离开房间
     */

    @Override
    public void leaveRoom() {
        // Unlike onClose, this leaves queued messages and the play and record tracks in place and
        // does not post 1108.
        super.leaveRoom();
        playState.reset();
        audioMuted = false;
    }


    @Override
    public boolean handleMessage(Message msg) {
        // The method returns true for every id, including unknown ones, so every message counts as
        // handled.
        int id = msg.what;
        switch(id){
            case 1101 :
                onClose();
                break;

            case 1103 :
                // The auth response both loads configuration and starts the format exchange; see
                // handleAuthResponse.
                handleAuthResponse((JSONObject)msg.obj);
                break;
            //获取音频信息
            case 1104 :
                try {
                    JSONObject audioFmtMsg = (JSONObject) msg.obj;
                    JSONObject audioFmtData = audioFmtMsg.getJSONObject("data");
                    int mError = audioFmtData.getInt("error");
                    // Any error other than 1000 is reported as a plain code and breaks out of the
                    // switch, so no audio track is started and startStreaming is not sent.
                    if(mError != 1000)
                    {
                        notifyCode(mError);
                        break;
                    }

                    audioInfo.readFromJson(1, audioFmtData);
                    sessionTracker.markRspFormat();

                    // Audio playback starts before startStreaming is sent, so the track exists
                    // when samples arrive.
                    startPlayTrack(1, audioInfo);

                    JSONObject startStreaming = null;
                    try {
                        startStreaming = RequestBuilder.buildAction("startStreaming");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    sendCommand(startStreaming);
                    // Called after startStreaming so playState can check the tracks that have been
                    // started.
                    playState.checkPlayTracks();
                }
                catch (Exception e) {
                    Log.error(TAG, e.toString());
                    e.printStackTrace();
                }
                break;
            //获取视频信息
            case 1105:
            {
                // Same error rule as 1104: a code other than 1000 is reported and nothing else
                // runs.
                JSONObject videoFmtMsg = (JSONObject)msg.obj;
                try{
                    JSONObject videoFmtData = videoFmtMsg.getJSONObject("data");
                    int mError = videoFmtData.getInt("error");
                    if(mError != 1000)
                    {
                        notifyCode(mError);
                        break;
                    }

                    videoInfo.readFromJson(2, videoFmtData);
                    sessionTracker.markRspFormatReady();
                        // The video track and its HEVC setting are set up only when the base
                        // handler's sub-player is not already initialised; codec 32 turns useHEVC
                        // on.
                        if(!super.subPlayInited)
                        {
                            IPlayer.player().setConfig("useHEVC", videoInfo.codec == 32);
                            startPlayTrack(2, videoInfo);
                        }
                    // Message 1008 goes to the player handler whether or not the track was started
                    // here.
                    playerHandler.sendEmptyMessage(1008);

                    JSONObject mParams = new JSONObject();
                    JSONObject playParams = new JSONObject();

                    // The profile string is comma-joined in this order; codec 32, 1920x1080, 60
                    // fps, profile 1, bitrate 8000 give 32,1920,1080,60,1,8000, reported as
                    // {"player":{"profile":{"video":...}}} with status 2001.
                    playParams.put("video", videoInfo.codec + "," + videoInfo.width + "," + videoInfo.height + "," + videoInfo.fps + "," + videoInfo.profile + "," + videoInfo.bitrate);
                    mParams.put("player", new JSONObject().put("profile",playParams));

                    Log.info(TAG, "onRspVideoFormatvideo", videoInfo.codec + "," + videoInfo.width + "," + videoInfo.height + "," + videoInfo.fps + "," + videoInfo.profile + "," + videoInfo.bitrate);
                    notifyStatus(2001, 0,  mParams.toString());
                }
                catch (Exception e) {
                    Log.error(TAG, e.toString());
                    e.printStackTrace();
                }
            }
            break;

            case 1106 :
            {
                JSONObject displayFormatMsg = (JSONObject)msg.obj;
                try {
                    // The data is parsed as a type-2 MediaInfo only to take its orientation; the
                    // rest of the current videoInfo is kept.
                    MediaInfo displayFormat = new MediaInfo().readFromJson(
                            2, displayFormatMsg.getJSONObject("data")
                    );
                    videoInfo.orientation = displayFormat.orientation;
                    // qmax is forced to -1 here, and later profile changes (1111) copy this value
                    // into their requests.
                    videoInfo.qmax = -1;
                    int peerRotation = displayFormatMsg.getJSONObject("data").getInt("rotation");
                    // Only a positive rotation is passed to the player; 0 or negative leaves the
                    // player's peer rotation unchanged.
                    if (peerRotation > 0)
                        IPlayer.player().setConfig("peerDisplayRotation", peerRotation);
                    Log.info("AcsPlayerDaemon", "onReqDisplayForamt orientation = " + videoInfo.orientation + ", rotation = " + peerRotation);
                    // Code 10 is reported even when no rotation was applied.
                    notifyCode(10);
                }
                catch (Exception e) {
                    Log.error(TAG, e.toString());
                    e.printStackTrace();
                }
            }
            break;
            case 1108:

                // A second 1108 in the same session, for example from both onClose and 1112,
                // reports nothing.
                if(!terminateNotified) {
                    terminateNotified = true;
                    notifyCode(14);
                }
                break;

            // Code 5 is reported first, then the remote video stream is started with an empty user
            // id.
            case 1109:
                notifyCode(5);
                Log.info(TAG, " _startStreaming -> startRemoteVideoStream ");
                startRemoteVideoStream("");
                break;

            case 1110:
                notifyCode(-994);
                break;
                //视频质量改变时回调
            case 1111:
            {
                // The sender supplies the new format; codec, profile, I-frame interval, preset and
                // qmax are overwritten from the current videoInfo so only its other fields change.
                MediaInfo mediaInfo = (MediaInfo)msg.obj;
                Log.info(TAG, "handleChangeProfile, profileLevel = " + profileController.getEffectiveProfileLevel());
                mediaInfo.codec = videoInfo.codec;
                mediaInfo.profile = videoInfo.profile;
                mediaInfo.iframeInterval = videoInfo.iframeInterval;
                mediaInfo.preset = videoInfo.preset;
                mediaInfo.qmax = videoInfo.qmax;
                sendCommand(RequestBuilder.buildVideoFormat(mediaInfo, -1, profileController.getEffectiveProfileLevel(), -1));
                // The status text is v,<group>,<level>; group 0 at level 2 gives v,0,2.
                notifyStatus(26, 0,
                        "v,"+profileController.getProfileGroup()+","+profileController.getEffectiveProfileLevel());
            }
            break;

            case 1112:
                JSONObject extraMsg = (JSONObject)msg.obj;
                try {
                    JSONObject extraData = extraMsg.getJSONObject("data");
                    notifyStatus(6, extraData.getInt("code"), extraData.optString("message"));
                    // After reporting status 6 with the cloud's code and message, an offline
                    // session also gets 1108 queued so code 14 follows once.
                    if(!isOnline() && sessionHandler!=null) sessionHandler.sendEmptyMessage(1108);
                }
                catch (Exception e) {
                    Log.error(TAG, e.toString());
                    e.printStackTrace();
                }
                break;

            case 1113:
                // arg1 becomes the status value; an empty or null text falls back to the
                // rtsa_error string.
                int errCode = msg.arg1;
                String errMsg = (String)msg.obj;
                if(TextUtils.isEmpty(errMsg))
                    errMsg = AppContextHolder.getContext().getString(R.string.rtsa_error);
                notifyStatus(-989, errCode, errMsg);
                break;
            //转发给播放回调
            case 1115:
                // This is the final hop for every status built by notifyStatus and the callbacks
                // above.
                playCallback.onStatus(msg.arg1, msg.arg2, (AcsPlayer.AcsArgs)msg.obj);
                break;
            //开始推送音频
            case 1116:
                // The local audio stream starts before record track 1 is set up from the JSON in
                // msg.obj; 1118 stops them in the same order.
                startLocalAudioStream();
                startRecordTrack(1, (JSONObject)msg.obj);
                break;
                //音频推送完毕
            case 1117:
                notifyRecordStart(1);
                break;
                //停止推送音频
            case 1118:
                stopLocalAudioStream();
                stopRecordTrack(1);
                break;
                //开始推送视频
            case 1119:
                // Same pattern as 1116 for video: local stream first, then record track 2 from
                // msg.obj.
                startLocalVideoStream();
                startRecordTrack(2, (JSONObject)msg.obj);
                break;
                //视频推送完毕
            case 1120:
                notifyRecordStart(2);
                break;
                //停止推送视频
            case 1121:
                stopLocalVideoStream();
                stopRecordTrack(2);
                break;

            case 1122:
                notifyCode(18);
                break;

            case 1124:
                notifyStatus(-999, msg.arg1, (String)msg.obj);
                break;
            case 1127:
                //发送扩展数据
                Log.info(TAG,"doHmtpSendExtendData:"+msg);
                // A null object is skipped; otherwise its toString text is sent as extend data to
                // an empty user id.
                if(msg.obj != null)
                {
                    Object extraDataJson = msg.obj;
                    // getBytes without a charset uses the platform default encoding.
                    byte[] appExtraData = extraDataJson.toString().getBytes();
                    sendExtendData("", appExtraData, appExtraData.length);
                }
                break;
            case 1128:
            {
                //数据同步
                Log.info(TAG,"doHmtpSendFile:"+msg);
                try {
                    JSONObject fileItem  = (JSONObject)msg.obj;
                    // src, dst and jobId must all be present; if any is missing the request is
                    // dropped without a log.
                    if (fileItem.opt("src") != null && fileItem.opt("dst") != null&& fileItem.opt("jobId") != null) {
                        String src = fileItem.get("src").toString();
                        String dst = fileItem.get("dst").toString();
                        String jobId = fileItem.get("jobId").toString();
                        sendFile(src, dst, jobId);
                    }
                }catch (JSONException e){
                    Log.info(TAG,"doHmtpSendFile: JSONException "+ e.getMessage());
                }
            }
            break;
            //前端定位
            case 1129:
            {
                // Example: the first 1129 after auth sends the last known fix, or an empty
                // location if there is none; any further 1129 sends an empty location.
                if (locationPending) {
                    locationPending = false;
                    Location location = LocationControl.getLastKnownLocation();
                    if (location != null) {
                        AcsInputEx.sendGpsInfo(location);
                        break;
                    }
                    AcsInputEx.sendEmptyLocation();
                    break;
                }
                AcsInputEx.sendEmptyLocation();
            }
            break;
            case 1130: {
                //异步文件同步
                Log.info(TAG, "doHmtpSendFile:" + msg);
                try {
                    JSONObject fileItem = (JSONObject) msg.obj;
                    // customMsg is not in the presence check; if it is missing, get throws
                    // JSONException, which is logged and no transfer is started.
                    if (fileItem.opt("src") != null && fileItem.opt("dst") != null && fileItem.opt("jobId") != null) {
                        String src = fileItem.get("src").toString();
                        String dst = fileItem.get("dst").toString();
                        String jobId = fileItem.get("jobId").toString();
                        String customMsg = fileItem.get("customMsg").toString();
                        sendFileAsync(src, dst, jobId, customMsg);
                    }
                } catch (JSONException e) {
                    Log.info(TAG, "doHmtpSendFile: JSONException " + e.getMessage());
                }
            }
            break;
            case 1131:
            case 1140:
                // 1131 and 1140 forward the data object as text with code 11 straight to
                // playCallback, since this already runs on the handler thread; if data is missing,
                // msg stays unset but the status is still delivered.
                AcsPlayer.AcsArgs acsArgs = new AcsPlayer.AcsArgs();
                acsArgs.code = 11;
                try {
                    acsArgs.msg = ((JSONObject) msg.obj).getJSONObject("data").toString();
                }catch (JSONException jsonException){
                    jsonException.printStackTrace();

                }
                playCallback.onStatus(0, 0, acsArgs);
                break;
            // 1132 and 1134 (below) map to codes 1006 and 1003 with descriptions from
            // nativeStatusDesc.
            case 1132:
                Log.info(TAG, "MSGID_NOTIFY_VERIFYED_TOKEN");
                notifyCode(1006);
                break;
            case 1133:
                JSONObject kickoutData = (JSONObject)msg.obj;
                Log.info(TAG, "MSGID_NOTIFY_KICKOUT_ACOUNT:"+msg.obj.toString());
                // A kickout is reported as status 6 with value 1013 and the message from the data
                // object.
                notifyStatus(6, 1013, (kickoutData.optJSONObject("data")).optString("message"));
                break;
            case 1135:
                notifyStatus(2, msg.arg1, (String)msg.obj);
                break;
            case 1136:
                Log.info(TAG, "MSGID_EXTRA_MESSAGE:"+msg.obj.toString());
                notifyStatus(11, 0, msg.obj.toString());
                break;
            case 1137:
                //exit确认退出
                Log.info(TAG, "MSGID_EXIT_CONFIRM:"+msg.toString());
                notifyStatus(2008, 0, msg.obj.toString());
                break;
            case 1141:
                notifyStatus(-1000, 100001, AppContextHolder.getContext().getString(R.string.invalid_params));
                break;
            case 1138:
                Log.info(TAG, "MSGID_FROM_USAGESTATS:"+ msg.obj.toString());
                try {
                    AcsPlayer.AcsArgs argsUseageState = new AcsPlayer.AcsArgs();
                    argsUseageState.code = 11;
                    argsUseageState.msg = msg.obj.toString();
                    Log.info(TAG, "args:" + argsUseageState.toString());
                    // Usage stats are re-queued as 1115 with code 11 so they reach playCallback
                    // like the other cloud messages.
                    sessionHandler.sendMessage(Message.obtain(null, 1115, 0, 0, argsUseageState));
                }catch (Exception e){
                    Log.info(TAG, "MSGID_EXTRA_MESSAGE:"+e.getMessage());
                }
                break;
            case 1134:
                notifyCode(1003);
                break;
            default:
                break;
        }
        return true;
    }

    void terminate()
    {
        Log.info(TAG, "terminate() enter");
        // onClose uses sessionHandler without a null check, so close only runs when it was set.
        if(sessionHandler != null){
            onClose();
        }

        Log.info(TAG, "terminate() leave");
    }

    void notifyStatus(int status, int value, String message)
    {
        // Builds the argument object every listener receives; code is the status, value its
        // detail.
        AcsPlayer.AcsArgs args = new AcsPlayer.AcsArgs();
        args.code = status;
        args.value = value;
        // With no message, the text comes from nativeStatusDesc of the value when it is positive,
        // else of the status: notifyCode(14) looks up 14, notifyStatus(6, 1011, "") looks up 1011.
        if(TextUtils.isEmpty(message))
            args.msg = AcsCore.nativeStatusDesc(value > 0 ? value : status);
        else
            args.msg = message;
        // Every status goes through sessionHandler as 1115 and reaches playCallback.onStatus in
        // handleMessage, so listeners see it on the handler's thread.
        sessionHandler.sendMessage(Message.obtain(null, 1115, 0, 0, args));
    }

    void notifyCode(int status)
    {
        // Passing value 0 and a null message makes the description come from the status code
        // itself.
        notifyStatus(status, 0, null);
    }

    void requestProfile(int flag) {
        // Only flag 2 does anything: the monitor is reset, then a video format from ConfigStore is
        // sent at the new effective level with -1 network type.
        if(flag == 2) {
            profileController.resetState();
            MediaInfo vFormat = ConfigStore.buildMediaInfo(2);
            Log.info(TAG, "reqProfile, profileLevel = " + profileController.getEffectiveProfileLevel());
            sendCommand(RequestBuilder.buildVideoFormat(vFormat, -1, profileController.getEffectiveProfileLevel(), -1));
        }
    }

    public void setPaused(boolean paused)
    {
        JSONObject pauseStreaming = null;
        boolean audioKeepFlag = this.audioKeeping;

        try{
            pauseStreaming = RequestBuilder.buildAction("pauseStreaming");
            Log.info("FilterManager", "reqPauseStreaming paused = " + paused + ", audioKeepFlag = " + audioKeepFlag);
            // The request data is {"paused":<paused>,"audioKeepFlag":<audioKeeping>}; if building
            // fails, null is handed to sendCommand.
            pauseStreaming.put("data", new JSONObject().put("paused", paused).put("audioKeepFlag", audioKeepFlag));
        } catch (Exception e){
            e.printStackTrace();
            pauseStreaming = null;
        }
        sendCommand(pauseStreaming);
        // The monitor is told of the pause even if the request could not be built.
        profileController.setPaused(paused);
    }

    //返回音频(1)或视频的媒体信息
    MediaInfo getMediaInfo(int streamType)
    {
        // Any type other than 1 returns the video info.
        return streamType == 1 ? audioInfo : videoInfo;
    }
    void setProfileGroup(int groupID) {
        Log.info(TAG, "setProfileGroup, group = " + groupID);
        profileController.setProfileGroup(groupID);
    }

    /**
     * 收到关闭相关消息的回调
     */
    void onClose()
    {
        Log.info(TAG, "-----onClose start-----");
        // The base leaveRoom is called directly, with the same playState reset and unmute done
        // here as in this class's own leaveRoom.
        super.leaveRoom();
        playState.reset();
        audioMuted = false;

        // Pending auth, format, error, location, profile-change and 1125/1126 messages are dropped
        // so none of them act on a closed session.
        sessionHandler.removeMessages(1124);
        sessionHandler.removeMessages(1103);
        sessionHandler.removeMessages(1104);
        sessionHandler.removeMessages(1105);
        sessionHandler.removeMessages(1125);
        sessionHandler.removeMessages(1126);
        sessionHandler.removeMessages(1129);
        sessionHandler.removeMessages(1111);

        // Both play tracks and both record tracks are stopped, whether or not they were started.
        stopPlayTrack(1);
        stopPlayTrack(2);
        stopRecordTrack(1);
        stopRecordTrack(2);

            // Posted last so code 14 is reported after teardown, once per session thanks to
            // terminateNotified.
            sessionHandler.sendEmptyMessage(1108);
        Log.info(TAG, "-----onClose end-----");
    }

    void handleAuthResponse(JSONObject message)
    {
        try {
            JSONObject msgData = message.getJSONObject("data");
            ConfigStore.setValue("newCloudVersion", msgData.optString("version"));
            JSONObject rtsaObj = msgData.optJSONObject("rtsa");
            if(rtsaObj != null){
                ConfigStore.setValue("p2pMode", rtsaObj.optBoolean("p2pMode"));
            }
            // profileJson may be a Base64 string, a JSON object, or absent; absent leaves
            // configProfile null for the native reload.
            Object profileJson = msgData.opt("profileJson");
            String configProfile = null;

            // The decoded text is parsed and re-serialised, so text that is not valid JSON throws
            // here and the native reload is skipped.
            if(profileJson instanceof String){
                configProfile = new String(Base64.decode((String)profileJson, Base64.DEFAULT));
                configProfile = new JSONObject(configProfile).toString();
            }else{
                // Any other value type fails this cast; the exception is caught below like a parse
                // error.
                JSONObject profileJObj = (JSONObject)profileJson;
                configProfile = profileJObj != null ? profileJObj.toString() : null;
            }

            AcsConfigEx.nativeReloadProfileJson(configProfile);
        }

        catch (Exception e) {
            Log.error(TAG, e.toString());
            e.printStackTrace();
        }

        // Parse failures above are only logged, so the format requests below are always sent.
        MediaInfo vFormat = ConfigStore.buildMediaInfo(2);
        Log.info(TAG, "----onRspAuth, profileLevel = " + profileController.getEffectiveProfileLevel()+"-----");
        JSONObject command = null;
        Log.info(TAG,"FragmentContent onRspAuth mswitchStreamDataAtStartUp:" + switchStreamAtStartup);
        MediaInfo aFormat = ConfigStore.buildMediaInfo(1);

        try {
            // The audio format request goes out first, built from ConfigStore's type-1 MediaInfo.
            command = RequestBuilder.buildAction("audioFormat");
            command.put("data", aFormat.writeToJson(1, new JSONObject()));
        }catch (Exception e){
            e.printStackTrace();
            command = null;
        }
        sendCommand(command);

        // Wi-Fi连接时为1，否则为2
        int profileLevel = profileController.getEffectiveProfileLevel();
        // A missing ConnectivityManager or no active network counts as the non-Wi-Fi value 2.
        ConnectivityManager connectivityManager = (ConnectivityManager) AppContextHolder.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        int networkType = activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
        // The video format request carries the effective profile level and the network type chosen
        // above.
        sendCommand(RequestBuilder.buildVideoFormat(vFormat, -1, profileLevel, networkType));
        // Raised before 1129 is scheduled so that the delayed message sends the real last known
        // location.
        locationPending = true;
        JSONObject pngPathCommand = null;
        try {
            pngPathCommand = RequestBuilder.buildAction("pngFilePath");
            // The data field holds PlayerInitializer's png path as sent; a failure here sends null
            // instead.
            pngPathCommand.put("data",PlayerInitializer.pngFilePath);
        }catch (Exception e){
            e.printStackTrace();
            pngPathCommand = null;
        }
        // After this command, 1129 is queued with a 3000 ms delay; onClose removes it if the
        // session closes first.
        sendCommand(pngPathCommand);
        //前端定位
        sessionHandler.sendEmptyMessageDelayed(1129, 3000);
    }
}
