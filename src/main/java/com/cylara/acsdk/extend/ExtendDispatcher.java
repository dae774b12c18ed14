/*
 * Routes incoming extendData JSON messages to callbacks keyed by their "action" field, and builds
 * outgoing messages posted through IPlayer. Each dispatcher fills its action map at construction.
 * dispatchMessage and dispatchFileMessage parse the text, look up the action and invoke the match.
 * They log any parse or callback exception instead of rethrowing it, and ignore unknown actions.
 * The static helpers share one Handler field that every constructor overwrites, so postSceneStatus
 * uses the most recently constructed dispatcher's handler.
 */
package com.cylara.acsdk.extend;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;

import com.telribex.client.utils.PlayerUtils;
import com.cylara.acsdk.adapter.AcsConfigEx;
import com.cylara.acsdk.adapter.AcsInputEx;
import com.cylara.acsdk.adapter.IPlayer;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.Slot;
import com.cylara.acsdk.media.ValueCallback;
import com.cylara.acsdk.sensorlocation.SensorControl;
import com.cylara.utils.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 将客户 APP 通过 extendData 发送的 JSON 消息进行分发处理.
 */
public final class ExtendDispatcher {
  /**
   * Static and set by each constructor. It stays null until the first dispatcher exists, and until
   * then postSceneStatus does nothing.
   */
  private static Handler handler;
  /**
   * Maps action name to callback. Built-in entries can be replaced or removed through
   * registerHandler.
   */
  private final Map<String, ValueCallback<JSONObject>> handlers = new HashMap<>();

  public ExtendDispatcher(Context context, Handler handler) {
    ExtendDispatcher.handler = handler;
    registerHandlers();
  }

  /**
   * 注册消息处理接口. 这里面有服务器消息(appMessage, platformMessage), 传感器和定位消息等.
   */
  private void registerHandlers() {
    handlers.put("android.intent.action.DYNAMIC_SENSOR_REGISTER", new ValueCallback() {
      @Override
      public void accept(Object obj) throws JSONException {
        JSONObject jsonObject = (JSONObject) obj;
        SensorControl.registerSensor(jsonObject);
      }
    });

    handlers.put("android.intent.action.DYNAMIC_SENSOR_UNREGISTER", new ValueCallback() {
      @Override
      public void accept(Object obj) throws JSONException {
        JSONObject jsonObject = (JSONObject) obj;
        SensorControl.unregisterSensor(jsonObject);
      }
    });

    handlers.put("android.intent.action.LOCATION_EVENT", new ValueCallback() {
      @Override
      public void accept(Object obj) {
        JSONObject jsonObject = (JSONObject) obj;
        Log.info("LocationControl", "=====SensorControl.ACTION_LOCATION_EVENT " + jsonObject.toString());
        SensorControl.handleLocationEvent(jsonObject);
      }
    });

    handlers.put("appMessage", new ValueCallback() {
      @Override
      public void accept(Object val) {
        Log.info("ExtendHandler", val.toString());
      }
    });
    handlers.put("platformMessage", new ValueCallback() {
      @Override
      public void accept(Object val) {
        Log.info("ExtendHandler", val.toString());
      }
    });

    //更新成员权限
    handlers.put("roomUpdateInfo", new ValueCallback() {
      @Override
      public void accept(Object val) throws JSONException {
        JSONObject roomInfo = (JSONObject) val;
        Slot slotInfo = IPlayer.player().slotInfo();
        // A missing "members" array throws JSONException, which dispatchMessage catches and logs.
        JSONArray members = roomInfo.getJSONArray("members");

        JSONObject member;
        for (int i = 0, c = members.length(); i < c; i++) {
          member = members.getJSONObject(i);
          // Only the first member whose uid matches the local slot is examined. The loop stops
          // there whether or not that member carries permissions.
          if (member.getString("uid").equals(slotInfo.uid)) {
            JSONObject permissions;
            if ((permissions = member.optJSONObject("permissions")) != null) {
              // Control 1 grants input and 0 revokes it. A missing or other value leaves
              // controllability unchanged.
              int control = permissions.optInt("control", -1);
              if(control == 1)
                AcsInputEx.setControllable(true);
              else if(control == 0)
                AcsInputEx.setControllable(false);
            }
            break;
          }
        }
      }
    });

    handlers.put("setFrameAspect", json -> {
      // A false result ignores the message. A missing result or value throws, and the dispatcher
      // logs it.
      if (json.getBoolean("result")) {
        int aspect = MediaInfo.parseFrameAspect(json.getString("value"));
        if (aspect > 0) {
          //保存这个比例, 并请求 profile
          PlayerUtils.setFrameAspect(aspect);
          IPlayer.player().reqProfile(2);
        } else {
          // Thrown into dispatchMessage, which catches and logs it, so a non-positive aspect
          // leaves the saved aspect and the profile unchanged.
          throw new RuntimeException("Illegal @frameAspect:" + aspect);
        }
      }
    });

    handlers.put("changeProfileJson", ExtendDispatcher::applyProfileJson);
  }

  public static void rebootDevice(){
    try {
      // A reboot request that cannot be posted is logged as an error.
      IPlayer.player().postExtendData(new JSONObject("{\"action\":\"reboot\"}"));
    }catch (Exception e){
      Log.error("ExtendHandler", "rebootDevice failed: " + e);
    }
  }

  public static void postSceneStatus(String type, String status){
    Handler handler = ExtendDispatcher.handler;
    if (null != handler) {
      // The message is built and sent on the handler's thread, not on the caller's.
      handler.post(() -> buildSceneMessage(type, status));
    }
  }

  public static void sendFrameAspect(int aspect) {
    try {
      JSONObject message = new JSONObject();
      message.put("action", "setFrameAspect");
      // Aspects below 15 are sent in MediaInfo.formatFrameAspect form, and larger ones as plain
      // decimal, e.g. 16 becomes "16".
      if (aspect < 15) {
        message.put("value", MediaInfo.formatFrameAspect(aspect));
      } else {
        message.put("value", String.valueOf(aspect));
      }

      // Only the HMTP player also receives the raw integer.
      if(IPlayer.getFeature() == IPlayer.HMTP_PLAYER){
        message.put("valueAspect", aspect);
      }

      Log.info("ExtendHandler", "ExtendHandler, setFrameAspect " + message.toString());
      IPlayer.player().postExtendData(message);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private static void buildSceneMessage(String type, String status) {
    try {
      // An empty type or status sends nothing. A null one throws, and the catch below swallows it.
      if(type.isEmpty() || status.isEmpty())
        return;
      JSONObject message = new JSONObject();
      JSONObject info = new JSONObject();
      JSONObject message2 = new JSONObject();

      info.put("type", type);
      info.put("status", status);

      message2.put("funcName", "onSceneData");
      message2.put("info", info);

      // The result nests as
      // {"action":"_sdk2cloudapp","message":{"funcName":"onSceneData","info":{"type":...,"status":...}}}.
      message.put("action", "_sdk2cloudapp");
      message.put("message", message2);
      IPlayer.player().postExtendData(message);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private static void applyProfileJson(JSONObject json) {
    String base64Json = json.optString("profileJson");
    // An absent or empty profileJson passes null to the native reload. Otherwise the Base64 text
    // is decoded and turned into a String with the platform default charset.
    String profileJson = TextUtils.isEmpty(base64Json) ? null : new String(Base64.decode(base64Json, Base64.DEFAULT));
    AcsConfigEx.nativeReloadProfileJson(profileJson);
    IPlayer.player().reqProfile(2);
  }

  /**
   * 按 action 分发 extendData 消息.
   *
   * @param jsonData 扩展消息
   */
  public void dispatchMessage(String jsonData) {
    try {
      JSONObject jsonObject = new JSONObject(jsonData);
      String action = jsonObject.getString("action");

      ValueCallback<JSONObject> callback = handlers.get(action);
      if (callback != null) {
        callback.accept(jsonObject);
      }
    } catch (Exception e) {
      Log.error("ExtendHandler", e.toString());
      e.printStackTrace();
    }
  }

  public void dispatchFileMessage(String fileData) {
    try {
      String[] data = fileData.split(";");
      // Expects "filename;json", e.g. "a.cfg;{\"action\":\"x\"}" gives action x with filename
      // a.cfg. Any other number of parts, including JSON that itself contains a semicolon, is
      // dropped silently.
      if (data != null && data.length == 2) {
        JSONObject jsonObject = new JSONObject(data[1]);
        // Added before the lookup so the callback sees the file name alongside the message fields.
        jsonObject.put("filename", data[0]);

        String action = jsonObject.getString("action");
        ValueCallback<JSONObject> callback = handlers.get(action);
        if (callback != null) {
          callback.accept(jsonObject);
        }
      }
    } catch (Exception e) {
      Log.error("ExtendHandler", e.toString());
      e.printStackTrace();
    }
  }

  /**
   * 注册自定义的回调方法, 用它改变 extendData 消息的解释.
   *
   * @param action   消息中 action 字段的值
   * @param callback 处理回调, 为 null 时移除
   */
  public void registerHandler(String action, ValueCallback<JSONObject> callback) {
    // Null removes the action, built-in handlers included. A non-null callback replaces any
    // existing one.
    if (callback == null) {
      handlers.remove(action);
    } else {
      handlers.put(action, callback);
    }
  }
}
