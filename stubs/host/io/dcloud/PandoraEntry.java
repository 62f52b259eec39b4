// Stand-in for the host SDK's entry screen, which is not served by any reachable registry: a plain
// Activity, so that the app's own screen can extend it and open.
package io.dcloud;

import android.app.Activity;

public class PandoraEntry extends Activity {
}
