package com.zallevan.client.api;

/**
 * Deployment environment. Each constant carries the string value that is sent or matched
 * elsewhere.
 */
public enum CloudAppEnv {
    /** 测试环境- test */
    TEST("test"),
    /** 私有化环境- local */
    LOCAL("local"),
    /** 生产(正式)环境- pro */
    PRO("pro"),
    /** 生产(正式)环境- pro_cluster */
    PRO_CLUSTER("pro_cluster"),
    /** 福建环境- fujian */
    FUJIAN("fujian"),
    /** 集成环境- sit */
    SIT("sit"),
    /** 演示环境- show */
    SHOW("show");

    /**
     * Set once by the constructor and never changed afterwards.
     */
    private String value;

    CloudAppEnv(String value){
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
