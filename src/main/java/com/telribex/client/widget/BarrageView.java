/*
 * Shows scrolling barrage messages: each JSON object passed to addBarrage becomes an inflated item
 * that slides from the right edge until it is past the left edge. addBarrage hands a
 * BarrageMessageTask to a static serial executor, which runs tasks one at a time on AsyncTask's
 * pool. Each task only posts its JSON to handler, so addBarrageItem inflates and animates on the
 * handler's thread. onLayout refreshes screenWidth and screenHeight, which set the start x and the
 * range of random y values. clear drops pending messages and nulls handler.
 */
package com.telribex.client.widget;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.telribex.client.utils.AppUtils;
import com.cylara.acsdk.android.R;
import com.cylara.utils.AppContextHolder;
import com.cylara.utils.Log;

import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.concurrent.Executor;

import org.json.JSONObject;

public class BarrageView extends FrameLayout {
    private String tag = BarrageView.class.getSimpleName();

    /**
     * 屏幕宽度
     */
    private int screenWidth = 1080;
    /**
     * 屏幕高度
     */
    private int screenHeight = 1920;
    /**
     * View 的布局
     */
    private ViewGroup.LayoutParams itemLayoutParams;
    /**
     * 属性动画的时长
     */
    private long durationMs = 1000 * 10;

    private LinearInterpolator interpolator;

    /**
     * Runs submitted runnables one after another on AsyncTask.THREAD_POOL_EXECUTOR. execute queues
     * a wrapper and starts it only when nothing is active. Each wrapper starts the next one in its
     * finally block, so a task that throws does not stall the queue. Both methods synchronize on
     * the executor, which guards tasks and active.
     */
    private static class SerialExecutor implements Executor {
        final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
        Runnable active;

        public synchronized void execute(final Runnable r) {
            tasks.offer(new Runnable() {
                public void run() {
                    try {
                        r.run();
                    } finally {
                        scheduleNext();
                    }
                }
            });
            if (active == null) {
                scheduleNext();
            }
        }

        protected synchronized void scheduleNext() {
            if ((active = tasks.poll()) != null) {
                AsyncTask.THREAD_POOL_EXECUTOR.execute(active);
            }
        }
    }

    /**
     * Static, so every BarrageView shares one queue and all their tasks run in submission order.
     */
    public static final Executor SERIAL_EXECUTOR = new SerialExecutor();

    private int lastLine;

    /**
     * Draws random y positions until one lies at least 16dp from the previous row, then stores it
     * and returns it. At 3x density dp_16 is 48, so after a row at 500 a draw of 530 is rejected
     * and 560 is accepted.
     */
    private float getItemRandomY() {
        int dp_16 = AppUtils.dpToPx(getContext(), 16), dp_60 = AppUtils.dpToPx(getContext(), 60);
        int randomNum;
        do {
            // nextInt throws if screenHeight <= 60dp; until the first layout the fallback height
            // is used. With 1920px and 3x density: nextInt(1740) + 48 gives 48..1787.
            randomNum = new SecureRandom().nextInt(screenHeight - dp_60) + dp_16;

        } while (Math.abs(randomNum - lastLine) < dp_16);
        lastLine = randomNum;

        Log.info(tag, "lastLine == " + lastLine);
        return lastLine;
    }

    public BarrageView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the view, and addBarrageItem runs on that thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            JSONObject data = (JSONObject) msg.obj;
            if (data != null) {
                addBarrageItem(BarrageView.this, data);
            }
        }
    };

    private class BarrageMessageTask implements Runnable {
        private JSONObject data;
        public BarrageMessageTask(JSONObject data) {
            this.data = data;
        }
        @Override
        public void run() {
            // the handler is released by clear()
            Handler target = handler;
            if (target == null) {
                return;
            }
            Message message = target.obtainMessage();
            message.obj = this.data;
            message.sendToTarget();
        }
    }

    /**
     * Absent keys make optString return empty text, so the matching view keeps what the layout
     * inflated. The animator and the item are handed to BarrageRemoveListener.
     */
    static void addBarrageItem(final BarrageView barrageView, JSONObject data) {

            View itemView = LayoutInflater.from(barrageView.getContext()).inflate(R.layout.barrage_item_layout, null);
            if (barrageView.itemLayoutParams == null) {
                barrageView.itemLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            itemView.setLayoutParams(barrageView.itemLayoutParams);

            itemView.setY(barrageView.getItemRandomY());
            // The item has not been laid out yet, so setX stores screenWidth as translationX, and
            // the animation below starts from there.
            itemView.setX(barrageView.screenWidth);

            TextView tv = itemView.findViewById(R.id.tv_barrage_item);
            ImageView iv = itemView.findViewById(R.id.iv_barrage_icon);
            TextView name = itemView.findViewById(R.id.iv_barrage_name);

            String senderName =  data.optString("name");
            String headerImage =  data.optString("headerImage");
            String message =  data.optString("text");

            // The default avatar is set first so that it stays if the image call below is skipped
            // or fails.
            iv.setImageResource(AppUtils.getDefaultAvatarResId(barrageView.getContext()));

            if(!TextUtils.isEmpty(senderName)) {
                name.setText(senderName + "：");
            }

            if(!TextUtils.isEmpty(headerImage) && !"null".equals(headerImage)) {
                try {
                    // The image loader is looked up by reflection in the host application's
                    // package; if that class or method is absent, the exception is printed and the
                    // default avatar remains.
                    Class<?> clazz = Class.forName(AppContextHolder.getContext().getPackageName() + ".utils.glide.GlideUtil");
                    Method method = clazz.getMethod("showCircleImage", Object.class, ImageView.class);
                    method.invoke(null, headerImage, iv);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if(!TextUtils.isEmpty(message)) {
                tv.setText(message);
            }

        barrageView.addView(itemView);


        String text = tv.getText().toString();
        ViewGroup.LayoutParams layoutParams = tv.getLayoutParams();
        // The text view is sized to the measured width of its text so that the item width below
        // can fall back to it.
        layoutParams.width = (int) tv.getPaint().measureText(text);
        tv.setLayoutParams(layoutParams);
        if (barrageView.interpolator == null) {
            barrageView.interpolator = new LinearInterpolator();
        }


        //更新itemView布局params
        int width=itemView.getWidth();
        // Right after addView the item has no layout and getWidth returns 0, so the item is
        // measured with unspecified specs; if that also gives 0, the text width is used.
        if(width==0){
            itemView.measure(0, 0);
            width=itemView.getMeasuredWidth();
        }
        if(width==0){
            width=layoutParams.width;
        }
        layoutParams=itemView.getLayoutParams();
        layoutParams.width=width;
        itemView.setLayoutParams(layoutParams);

        // Given one value, ObjectAnimator starts from the current translationX, so the item ends
        // fully off the left edge. With a width of 1080 and an item 300 wide, it travels 1380px in
        // 10000ms under a linear interpolator.
        ObjectAnimator animator = ObjectAnimator.ofFloat(itemView, "translationX",  - width);
        animator.setDuration(barrageView.durationMs);
        animator.setInterpolator(barrageView.interpolator);
        animator.addListener(new BarrageRemoveListener(barrageView, animator, itemView));
        animator.start();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Posted so getWidth/getHeight are read after layout completes; 1080x1920 is used before
        // that and when the view still reports zero size.
        post(new Runnable() {
            @Override
            public void run() {
                screenWidth = getWidth();
                screenHeight = getHeight();
                if(screenWidth == 0){
                    screenWidth = 1080;
                }
                if(screenHeight == 0){
                    screenHeight = 1920;
                }
            }
        });
    }

    public void addBarrage(JSONObject data) {
        SERIAL_EXECUTOR.execute(new BarrageMessageTask(data));
    }

    /**
     * Nothing recreates the handler, so tasks still queued on the executor return without posting,
     * and later addBarrage calls show nothing.
     */
    public void clear() {
        this.removeAllViews();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }
}
