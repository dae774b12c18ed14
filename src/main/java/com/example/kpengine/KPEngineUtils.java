package com.example.kpengine;

import android.view.Surface;

public class KPEngineUtils {

    static {
        // The native library is loaded once, when the class is first initialized, so every native
        // method here resolves against it before any call can happen.
        System.loadLibrary("native-lib");
    }

    /**
     * Holds no state; all engine entry points are static natives.
     */
    public KPEngineUtils(){

    }

    /*
        @return    0: 成功，其他：失败
	    @brief     初始化信息
	    @param     mSurface  : 需渲染的surface   texterView.getSurface()
	    @param     bitrate : 需要渲染的帧率
	    @param     cursor  : 是否需要渲染鼠标
	*/
    public static native int Init(Surface mSurface, int bitrate, int cursor);

    /*
        @return 0: 成功，其他：失败
	    @brief  启动播放器
	*/
    public static native int Start();

    /*
        @return 0: 成功，其他：失败
        @brief  输入过来的数据流
        @param[in]  data  数据流
        @param[in]  size  实际输入的数据流的长度
	*/
    public static native int InputData(byte[] data, int size);

    /*
	    @brief  销毁引擎
	*/
    public static native void Destroy();

    /*
	    @param [in]   width    Opengl渲染的view的width值
	    @param [in]   height   Opengl渲染的view的height值
	    @brief  更新Opengl渲染的宽高
	*/
    public static native void SetOpenglWidthAndHeight(int width, int height);

}
