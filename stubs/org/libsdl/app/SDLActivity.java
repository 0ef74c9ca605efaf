/*
 * Stand-in for SDL's Android activity and the native game engine behind it, which are not part of
 * this project. It loads no native library; it shows the arguments it would hand the engine's main.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class SDLActivity extends Activity {
    protected String[] getArguments() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("SDL_main " + String.join(" ", getArguments()));
        setContentView(text);
    }
}
