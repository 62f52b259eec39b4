// Stand-in for the host SDK's feature manager, which is not served by any reachable registry; the
// host hands it to a plugin's init.
package io.dcloud.common.DHInterface;

public abstract class AbsMgr {
}
