/*
 * Links a picker's selection to one range field: the picker reports a mg/dL value, and this
 * forwards it to updateRange together with the stored view id.
 */
package com.OBDELIN.android.PBGM.settings;

class GlucoseRangeCallback implements GlucoseValuePicker.ValueCallback {

        final GlucoseRangePage owner;
        final int viewId;

        GlucoseRangeCallback(GlucoseRangePage owner, int viewId) {
            this.owner = owner;
            this.viewId = viewId;
        }

        @Override
        public void onValueSelected(int newValue) {
            owner.updateRange(viewId, newValue);
        }

    }
