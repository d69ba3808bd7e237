/*
 * Holds the identity and environment values a user supplies for reporting: app ids, UIN, version,
 * debug flag and network type. The constructor replaces a null network type with NetType.other.
 * appid and aid have no setters and keep their constructed values, while the other four fields can
 * be changed later.
 */
package com.tencent.aegis.core;

/**
 * 用户设置的UIN以及网络标识
 */

public final class AegisUserConfig {
    private String appid;
    private String aid;
    private String uin;
    private String version;
    private boolean isDebug;
    private NetType netType;

    public AegisUserConfig(String appid, String aid, String uin, String version, boolean isDebug, NetType netType) {
        this.appid = appid;
        this.aid = aid;
        this.uin = uin;
        this.version = version;
        this.isDebug = isDebug;
        // Only the constructor applies this default; setNetType stores whatever it is given, null
        // included.
        if (netType == null) {
            netType = NetType.other;
        }
        this.netType = netType;
    }

    public String getAid() { 
        return aid;
    }

    public String getAppid() {
        return appid;
    }

    public NetType getNetType() {
        return netType;
    }

    public String getUin() {
        return uin;
    }

    public String getVersion() {
        return version;
    }

    public boolean isDebug() {
        return isDebug;
    }

    public void setDebug(boolean isDebug) {
        this.isDebug = isDebug;
    }

    public void setNetType(NetType netType) {
        this.netType = netType;
    }

    public void setUin(String uin) {
        this.uin = uin;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return "AegisUserConfig(appid=" + appid + ", aid=" + aid + ", uin=" + uin + ", version=" + version + ", isDebug=" + isDebug + ", netType=" + netType + ')';
    }
}
