/*
 * Stand-in for SDL2's Java activity, which no registry serves. The real class loads SDL's native
 * libraries and the game's native code, which cannot run here; this one is a plain Activity, so
 * MainActivity's lifecycle runs under Robolectric through Activity's own methods.
 */
package org.libsdl.app;

import android.app.Activity;

public class SDLActivity extends Activity {
}
