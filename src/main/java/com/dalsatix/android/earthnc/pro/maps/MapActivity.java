/*
 * Opens the map screen by placing MapFragment in the window's content view.
 */
package com.dalsatix.android.earthnc.pro.maps;

import android.app.Activity;
import android.os.Bundle;

import com.dalsatix.android.earthnc.pro.maps.fragment.MapFragment;

/**
 * The launcher activity: shows MapFragment.
 */
public class MapActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity gets its fragment back from the saved state, so adding one again
        // would stack a second map.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(android.R.id.content, new MapFragment()).commit();
        }
    }
}
