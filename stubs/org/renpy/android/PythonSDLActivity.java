package org.renpy.android;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the game engine's activity, which is not rebuilt here. It only records the running
 * instance in mActivity, as the engine does, so the protected runtime can start and clear it.
 */
public class PythonSDLActivity extends Activity {
    public static PythonSDLActivity mActivity;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
    }
}
