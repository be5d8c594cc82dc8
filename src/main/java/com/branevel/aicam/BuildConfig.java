package com.branevel.aicam;

/**
 * 构建常量。
 */
public final class BuildConfig {
    private BuildConfig() {
    }

    /** 应用包名 */
    public static final String APPLICATION_ID = "com.branevel.aicam";

    /** 服务端基础地址（无尾斜杠） */
    public static final String SERVER_BASE_URL = "https://api.example";

    /** 版本号（显示用） */
    public static final String VERSION_NAME = "1.0.1";
    public static final int VERSION_CODE = 2;

    /** 调试开关 */
    public static final boolean DEBUG = false;
}
