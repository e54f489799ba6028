package com.renverix.india.romantic.songs;

import android.app.Application;

/**
 * Stand-in for the push service's Application base class. The push service can't be had here,
 * so this is a plain Application; AndromoApplication overrides attachBaseContext and onCreate.
 */
public class AirBopApplication extends Application {
}
