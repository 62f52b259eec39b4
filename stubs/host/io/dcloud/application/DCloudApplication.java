// Stand-in for the host SDK's application class, which is not served by any reachable registry: a
// plain Application that the app's own application extends.
package io.dcloud.application;

import android.app.Application;

public class DCloudApplication extends Application {
}
