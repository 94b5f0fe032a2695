/*
 * Extends ComponentActivity with one empty, package-private hook that subclasses in this package
 * can override.
 */
package com.meldatia.game.pictris;

import androidx.activity.ComponentActivity;

/**
 * The activity base of the game: AndroidX's activity results, and a hook that runs once the ads
 * and billing setup has been started.
 */
public abstract class BaseActivity extends ComponentActivity {

    void onAdsSetupComplete() {
    }
}
