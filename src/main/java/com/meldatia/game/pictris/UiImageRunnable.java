/*
 * Carries an ImageUrlChecker result to the UI thread, where it passes the checked URL to the
 * activity's loadUrlImage.
 */
package com.meldatia.game.pictris;

class UiImageRunnable implements Runnable {
    final ImageUrlChecker checker;

    UiImageRunnable(ImageUrlChecker checker) {
        this.checker = checker;
    }

    @Override
    public void run() {
        checker.activity.loadUrlImage(checker.url);
    }
}
