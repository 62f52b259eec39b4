// Stand-in for the host SDK's plugin interface, which is not served by any reachable registry: the
// host calls a plugin through it when a page calls the plugin's actions.
package io.dcloud.common.DHInterface;

public interface IFeature {
    void init(AbsMgr absMgr, String s);

    String execute(IWebview iWebview, String action, String[] args);

    void dispose(String s);
}
