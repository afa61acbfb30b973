/*
 * Click handler for the important-help support dialog's close button; it only dismisses the
 * dialog, reached through its search listener.
 */
package com.elletec.safariwiz.activityViews;

import android.view.View;

class ImportantHelpSupportDialogClose implements View.OnClickListener {
    final ImportantHelpSearchListener parent;

    ImportantHelpSupportDialogClose(ImportantHelpSearchListener parent) {
        this.parent = parent;
    }

    public void onClick(View v) {
        parent.mapActivity.customerSupportDialog.dismiss();
    }
}
