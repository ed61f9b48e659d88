/*
 * Global tuning values for key-client scanning, BLE commands, bonding and connections; the fields
 * are public and non-final, so any code can change them at run time.
 */
package com.ix.r2.ruby.keyclient;

public class KeyClientSetting {
    /**
     * 扫描周期
     * */
    public static int DISCOVER_PERIOD_MS = 10000;

    /**
     * BLE 命令 超时时间
     * */
    public static int BLE_CMD_TIMEOUT = 10000;

    /**
     * BLE 连接后的服务发现超时时间
     * */
    public static int BLE_SERVICE_DISCOVERY_TIMEOUT = 10000;

    public static int BONDING_RETRY_COUNT = 3;
    public static int BONDING_WAITING_TIMEOUT = 10000;

    /**
     * Names ending in _MS are milliseconds; names ending in _COUNT are plain counts.
     */
    public static int CONNECTING_TIMEOUT_INTERVAL_MS = 5000;
    public static int CONNECTING_RETRY_COUNT = 3;
    public static int CONNECTING_RETRY_DELAY_MS = 3000;
    public static int CONNECTED_CHECK_INTERVAL_MS = 30000;
    public static int CONNECTED_PING_RETRY_COUNT = 2;
}
