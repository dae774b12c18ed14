/*
 * Base for message-type handlers: subclasses set actionType as their routing key, implement
 * execute, and may override the empty lifecycle hooks.
 */
package remote.messaging;

import org.json.JSONObject;

public abstract class Action {

	protected String actionType;
	protected ActionListener listener = null;

	protected Action(ActionListener listener) {
		this.listener = listener;
	}

	protected void onStart() {

	}

	protected void onStop() {

	}

	protected abstract void execute(JSONObject object);

	public interface ActionListener {

	}
}
