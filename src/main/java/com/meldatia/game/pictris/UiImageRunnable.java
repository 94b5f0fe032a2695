package com.meldatia.game.pictris;

class UiImageRunnable implements Runnable {
    final ImageUrlChecker checker;

    UiImageRunnable(ImageUrlChecker link) {
        checker = link;
    }

    @Override
    public void run() {
        checker.activity.loadUrlImage(checker.url);
    }
}
