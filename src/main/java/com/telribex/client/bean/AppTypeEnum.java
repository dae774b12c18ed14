/*
 * Three app categories, where BOTH covers system and third-party apps together.
 */
package com.telribex.client.bean;

public enum AppTypeEnum {

    /**
     * 系统App
     */
    SYSTEM_APP,

    /**
     * 三方App
     */
    THIRD_APP,

    /**
     * 所有App
     */
    BOTH
}
