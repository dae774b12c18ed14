/*
 * Runnable that TouchProgressBar.setProgress posts while max is still 0; it first reads the height
 * into max, then applies the stored 0–1 fraction to it.
 */
package com.telribex.client.widget;

class DeferredProgressUpdate implements Runnable {

    final TouchProgressBar bar;
    final float progress;
    final TouchProgressBar.TouchEvent event;

    DeferredProgressUpdate(TouchProgressBar bar,
                           float progress,
                           TouchProgressBar.TouchEvent event) {
        this.bar = bar;
        this.progress = progress;
        this.event = event;
    }

    @Override
    public void run() {
        bar.updateMax();
        // Example: fraction 0.5 with a height of 400 gives 200.
        bar.updateProgress((int) (this.progress * bar.max), event);
    }
}
