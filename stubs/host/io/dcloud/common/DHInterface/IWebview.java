// Stand-in for the host SDK's web view handle, which is not served by any reachable registry; the
// host hands it to a plugin's execute.
package io.dcloud.common.DHInterface;

public interface IWebview {
}
