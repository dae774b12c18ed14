package com.telribex.client.api;

/**
 * Cloud screen aspects for {@link TelriBexClient#setCloudScreenAspect(TelriBexAspect)}. The codes
 * are the frame-aspect codes of AppUtils.getSupportAspect: 1 for 16:9, 2 for 2:1, 3 for 20:9 and
 * 4 for 1.3.
 */
public enum TelriBexAspect {
    ASPECT_16_9(1),
    ASPECT_18_9(2),
    ASPECT_20_9(3),
    ASPECT_4_3(4);

    /**
     * The code handed on by getAspect, fixed per constant at its declaration.
     */
    private final int aspect;

    TelriBexAspect(int aspect) {
        this.aspect = aspect;
    }

    public int getAspect() {
        return aspect;
    }
}
