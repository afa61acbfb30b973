package com.elletec.safariwiz.activityViews;

import android.view.View;

class DriverMapActivity$5$2 implements View.OnClickListener {
    final DriverMapActivity$5 parent;

    DriverMapActivity$5$2(DriverMapActivity$5 parent) {
        this.parent = parent;
    }

    /**
     * Only closes the support dialog. No search state is changed.
     */
    public void onClick(View v) {
        parent.mapActivity.customerSupportDialog.dismiss();
    }
}
