/*
 * Keeps the system clipboard's text in step with a remote peer in both directions. When the local
 * clip changes, the text of its first item is split into chunks of up to 800 characters, and each
 * chunk is sent through the listener as a JSON object carrying this action's type, a 1-based part
 * label and the chunk. Incoming chunks arrive through execute, are joined in order and, once
 * complete, become the new clip. lastText is shared by both paths, so a clip set from remote text
 * is not sent back when the change listener fires.
 */
package remote.messaging.clipboard;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import remote.messaging.Action;
import remote.messaging.ExtraMessageHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class ClipboardAction extends Action implements ClipboardManager.OnPrimaryClipChangedListener {

	private final ClipboardManager clipboardManager;//系統剪貼板對象
	private String lastText = null;
	private StringBuilder buffer = new StringBuilder();
	/**
	 * 1-based index of the part execute expects next; buffer holds parts 1 to nextPart-1 joined
	 * together.
	 */
	private int nextPart = 1;

	public ClipboardAction(Context context, ActionListener listener) {
		super(listener);
		this.actionType = "onRemoteClipChanged";
		clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		// Listening starts at construction, not in onStart; onStop removes the listener.
		clipboardManager.addPrimaryClipChangedListener(this);
	}

	@Override
	protected void execute(JSONObject object) {

		String part = object.optString("part");//消息部分
		String message = object.optString("message");//消息主體

		if (clipboardManager == null || TextUtils.isEmpty(part) || TextUtils.isEmpty(message)) {
			Log.e("ClipboardAction", "set remote PrimaryClip error: mClipboard = " + clipboardManager);
			return;
		}

		// A part label reads index/total, for example 2/3; anything else is ignored.
		String[] split = part.split("/");
		if (split.length != 2) {
			return;
		}

		int index;
		int total;
		try {
			index = Integer.parseInt(split[0].trim());
			total = Integer.parseInt(split[1].trim());
		} catch (NumberFormatException e) {
			Log.e("ClipboardAction", "set remote PrimaryClip error: invalid part");
			return;
		}
		if (total < 1 || index < 1 || index > total) {
			Log.e("ClipboardAction", "set remote PrimaryClip error: invalid part");
			return;
		}

		// A part 1 always starts a new sequence and discards any unfinished one.
		if (index == 1) {
			buffer.delete(0, buffer.length());
			nextPart = 1;
		}
		// Out-of-order parts reset assembly: after 1/3, receiving 3/3 instead of 2/3 clears the
		// buffer and drops the message, so only a new part 1 can start again.
		if (index != nextPart) {
			buffer.delete(0, buffer.length());
			nextPart = 1;
			return;
		}
		buffer.append(message);
		nextPart++;

		if (index == total) {
			String text = buffer.toString();//讀取消息主體文字
			buffer.delete(0, buffer.length());
			nextPart = 1;
			if (!text.equals(lastText)) {
				ClipData clip = ClipData.newPlainText(null, text);//創建消息對象
				clipboardManager.setPrimaryClip(clip);//更新系統剪貼板信息（此時，系統剪貼板被不斷觸發）
				lastText = text;//把變量賦值爲當前文本以避免出現循環調用
			}
		}
	}

	@Override
	public void onPrimaryClipChanged() {

		if (clipboardManager == null) {
			return;
		}

		// 當系統剪貼板信息修改時執行：獲取系統剪貼板信息
		ClipData clipData = clipboardManager.getPrimaryClip();
		if (clipData == null || clipData.getItemCount() <= 0) {
			Log.e("ClipboardAction", "onPrimaryClipChanged error: clipData = " + clipData
					+ (clipData != null ? ", item count = 0" : ""));
			return;
		}

		ClipData.Item item = clipData.getItemAt(0);

		CharSequence charSequence = item.getText();
		if (charSequence == null) {
			return;
		}

		String text = charSequence.toString();//獲取文字內容
		if (TextUtils.isEmpty(text) || text.equals(lastText)) {
			// 消息爲空或與上次相同時退出方法
			return;
		}
		// A local copy is now the text both sides hold, so the same remote text arriving later
		// still replaces it.
		lastText = text;

		int MSG_LEN = 800;
		// Ceiling division: 1700 characters give 2 + 1 = 3 parts of 800, 800 and 100 characters,
		// while 1600 give exactly 2.
		int total = (text.length() / MSG_LEN) + (text.length() % MSG_LEN == 0 ? 0 : 1);
		List<String> messages = new ArrayList<String>();

		for (int n = 0; n < total; n++) {

			String data = null;
			int start = n * MSG_LEN;
			int end = (n + 1) * MSG_LEN;
			if (start > text.length()) {
				data = null;
			} else if (end > text.length()) {
				data = text.substring(start);
			} else {
				data = text.substring(start, end);
			}

			messages.add(data);
		}

		int size = messages.size();
		for (int i = 0; i < size; i++) {

			String message = messages.get(i);
			if (TextUtils.isEmpty(message)) {
				continue;
			}

			try {
				JSONObject object = new JSONObject();
				object.put("type", actionType);
				// Parts are labelled from 1, matching what execute expects, for example 1/3 to
				// 3/3.
				object.put("part", (i + 1) + "/" + size);
				object.put("message", message);
				((ExtraMessageHandler) listener).send(object);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onStart() {
		// Sends the current clip once at start, unless it matches lastText.
		onPrimaryClipChanged();
	}

	@Override
	protected void onStop() {
		clipboardManager.removePrimaryClipChangedListener(this);
	}

}
