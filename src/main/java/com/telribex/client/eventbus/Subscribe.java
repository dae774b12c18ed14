/*
 * Runtime-retained annotation, readable through reflection, whose threadMode defaults to
 * PostThread.
 */
package com.telribex.client.eventbus;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Subscribe {
    ThreadMode threadMode() default ThreadMode.PostThread;
}
