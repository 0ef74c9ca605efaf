package io.github.miterel.pvzportable;

import org.libsdl.app.SDLActivity;

/** Runs the native game engine on the prepared resources and the save folder. */
public class PvZPortableActivity extends SDLActivity {
    @Override
    protected String[] getArguments() {
        return new String[] {"-resdir", String.valueOf(ResourceBootstrapActivity.resolveResources(this)),
                "-savedir", ResourceImportActivity.saveDir(this).getPath()};
    }
}
