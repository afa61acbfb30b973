// Stand-in for BoomMenu (not served by any registry here): called with the chosen piece's index.
package com.nightonke.boommenu.BoomButtons;

public interface OnBMClickListener {
    void onBoomButtonClick(int index);
}
