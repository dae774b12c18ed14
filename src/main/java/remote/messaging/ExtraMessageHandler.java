package remote.messaging;

import android.content.Context;
import android.text.TextUtils;

import com.telribex.client.player.PlayerService;
import com.cylara.utils.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import remote.messaging.clipboard.ClipboardAction;

public class ExtraMessageHandler implements Action.ActionListener {
	
	private MessageSink sink = null;
	private final Map<String, Action> actions = new HashMap<String, Action>();

	public ExtraMessageHandler(Context context, MessageSink sink) {
		this.sink = sink;
		registerActions(context);
	}

	/**
	 * 注冊剪貼板消息動作
	 * @param context：通過 context 獲取 系統剪貼板服務
	 * */
	private void registerActions(Context context) {
		// Registration runs once; the map is keyed by actionType, so a second action with the same
		// type would replace the first.
		if (actions.isEmpty()) {
			Action action = new ClipboardAction(context, this);
			Log.info("ExtraMessageHandler", "=== registerAction :");
			actions.put(action.actionType, action);
		} 
	}

	/**
	* 取消註冊所有消息動作
	* */
	public void unregisterActions() {
		Log.info("ExtraMessageHandler", "=== unRegisterActions :");
		for (Action action : actions.values()) {
			action.onStop();
		}
		actions.clear();
		sink = null;
	}

	/**
	 * 分發 action 消息：消息路由
	 * @param object: JSON 數據
	 * */
	public void dispatch(JSONObject object) {
		if (object == null) {
			return;
		}
		// optString yields an empty string when "type" is missing, so such messages are dropped
		// here.
		String type = object.optString("type");
		if (TextUtils.isEmpty(type)) {
			return;
		}
		// Unknown types, or any type after unregisterActions, are silently ignored.
		Action action = actions.get(type);
		if (action != null) {
			Log.info("ExtraMessageHandler", "=== execute :");
			action.execute(object);
		}
	}

	/**
	 * 給所有的消息類型發送消息，做初始化執行
	 * */
	public void start() {
		Log.info("ExtraMessageHandler", "=== onStart :");
		// Each action's onStart runs in map order, which HashMap does not guarantee.
		for (Action action : actions.values()) {
			action.onStart();
		}
	}

	/**
	 *  發送消息
	 *  @param object：消息數據，包含 type（消息類型）、part（消息部分）、message（具體消息）
	 * */
	public void send(JSONObject object) {
		// Messages are dropped when no sink was given or the actions were unregistered; a non-null
		// sink must be a PlayerService or the cast throws.
		MessageSink messageSink = sink;
		if (messageSink != null) {
			((PlayerService) messageSink).sendExtraMessage(object);
		}
	}

	public interface MessageSink {

	}

}
