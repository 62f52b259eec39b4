/*
 * Opens the app through the platform's entry activity, then tints the system navigation bar a
 * light grey once normal creation has run.
 */
package pelmevio.cloud.activity;

import android.graphics.Color;
import android.os.Bundle;

import io.dcloud.PandoraEntry;

public class PelmevioActivity extends PandoraEntry {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setNavigationBarColor(Color.rgb(242, 243, 248));

    }
}
