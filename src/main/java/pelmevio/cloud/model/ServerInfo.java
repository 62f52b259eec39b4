/*
 * Bean for the JSON the page passes to sendServerInfo; every field is a string and stays null
 * until set.
 */
package pelmevio.cloud.model;

/**
 * What the page sends with sendServerInfo: who logs in to the notice server, and how.
 */
public class ServerInfo {
    /**
     * Logins are matched by this id: in PelmevioPluginTest a second sendServerInfo with the same
     * id logs in only once, and another device logging in under it forces this app offline.
     */
    private String serverId;
    private String tag;
    private String companyId;
    private String mobileBrand;
    private String osVersion;
    private String userAgent;
    private String token;
    /**
     * Picks the language of the running notice: in PelmevioPluginTest, en gives running, while
     * zh_CHS and an empty locale give the Chinese text.
     */
    private String locale;

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public String getMobileBrand() {
        return mobileBrand;
    }

    public void setMobileBrand(String mobileBrand) {
        this.mobileBrand = mobileBrand;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }
}
