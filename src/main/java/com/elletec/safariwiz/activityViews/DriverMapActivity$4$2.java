package com.elletec.safariwiz.activityViews;

import android.view.View;

class DriverMapActivity$4$2 implements View.OnClickListener {
    final DriverMapActivity$4 parent;

    DriverMapActivity$4$2(DriverMapActivity$4 parent) {
        this.parent = parent;
    }

    /**
     * Only closes the support dialog. No search state is changed.
     */
    public void onClick(View v) {
        parent.mapActivity.customerSupportDialog.dismiss();
    }
}
