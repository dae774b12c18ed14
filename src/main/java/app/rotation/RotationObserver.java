/*
 * Watches the system auto-rotate setting and sends its on/off state to the cloud client as a JSON
 * message. register() subscribes to changes of that setting, each change arrives through onChange,
 * and refresh() reports the state on demand. The cloud message is sent only after setListener has
 * stored a non-null listener, while the state is logged either way.
 */
package app.rotation;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;

import com.telribex.client.api.TelriBexClient;
import com.cylara.utils.Log;

public class RotationObserver extends ContentObserver {
    String tag = "RotationObserver";
    ContentResolver contentResolver;
    Context context;
    public RotationObserver(Handler handler, Context context) {
        super(handler);
        this.context = context;
        contentResolver = context.getContentResolver();
    }

    public static class RotationSettings {
        /**
         * Only the stored value 1 counts as enabled, so 1 gives true and 0 gives false. A missing
         * setting is caught and leaves the value at 0, which gives false.
         */
        public static boolean isAutoRotationEnabled(Context context) {
            int accelerometerSetting = 0;
            try {
                accelerometerSetting = Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            boolean result = (accelerometerSetting==1);
            if(!result){
                accelerometerSetting = 0;
                try {
                    accelerometerSetting = Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);//Settings.System.ACCELEROMETER_ROTATION --->"accelerometer_rotation"
                } catch (Settings.SettingNotFoundException e) {
                    e.printStackTrace();
                }
                if (accelerometerSetting == 0) {
                    result = false;
                }
            }
            return result;
        }
    }


    public interface RotationListener{
    }

    RotationListener listener = null;

    private void reportRotationState(){
        boolean state = RotationSettings.isAutoRotationEnabled(context);
        Log.info(tag, "状态 = "+state);
        if(null!=listener){
            // With state true this sends
            // {"funcName":"rotationSwitch","resultJson":{"isOpen":true}}.
            TelriBexClient.sendExtMessageToCloud("{\"funcName\":\"rotationSwitch\",\"resultJson\":{\"isOpen\":" + state + "}}");
        }
    }

    public RotationObserver setListener(RotationListener listener){
        this.listener=listener;
        return this;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        reportRotationState();
    }

    volatile boolean registered = false;
    /**
     * The synchronized flag adds the observer at most once however often register is called, and
     * unregister removes it only after a matching register.
     */
    synchronized public void register(){
        if(registered)
            return ;
        registered =true;
        // With notifyForDescendants set to false, only this exact setting URI triggers onChange.
        contentResolver.registerContentObserver(Settings.System.getUriFor (Settings.System. ACCELEROMETER_ROTATION), false, this);//Settings.System. ACCELEROMETER_ROTATION --->"accelerometer_rotation"
    }

    synchronized public void unregister(){
        if(!registered)
            return ;
        registered = false;
        contentResolver.unregisterContentObserver(this);
    }

    public void refresh(){
        reportRotationState();
    }

}
