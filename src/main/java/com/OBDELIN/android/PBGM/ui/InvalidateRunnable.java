/*
 * Redraws a given ChartView when run; invalidateLater posts it to the main thread.
 */
package com.OBDELIN.android.PBGM.ui;

class InvalidateRunnable implements Runnable {
    final ChartView chartView;

    InvalidateRunnable(ChartView chartView) {
        this.chartView = chartView;
    }

    @Override
    public void run() {
        this.chartView.invalidate();
    }
}
