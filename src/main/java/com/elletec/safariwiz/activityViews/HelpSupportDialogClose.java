/*
 * Click handler for the customer-support dialog's close button; it only dismisses the dialog,
 * reached through the search listener it keeps.
 */
package com.elletec.safariwiz.activityViews;

import android.view.View;

class HelpSupportDialogClose implements View.OnClickListener {
    final HelpSearchListener parent;

    HelpSupportDialogClose(HelpSearchListener parent) {
        this.parent = parent;
    }

    public void onClick(View v) {
        parent.mapActivity.customerSupportDialog.dismiss();
    }
}
