// Stand-in for BoomMenu (not served by any registry here): a piece's image, text and listener.
package com.nightonke.boommenu.BoomButtons;

public final class TextOutsideCircleButton {

    private TextOutsideCircleButton() {
    }

    public static class Builder {
        private OnBMClickListener listener;
        private int normalImageRes;
        private String normalText;

        public Builder listener(OnBMClickListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder normalImageRes(int normalImageRes) {
            this.normalImageRes = normalImageRes;
            return this;
        }

        public Builder normalText(String normalText) {
            this.normalText = normalText;
            return this;
        }

        // Read by BoomMenuButton when it shows its pieces.
        public OnBMClickListener getListener() {
            return listener;
        }

        public int getNormalImageRes() {
            return normalImageRes;
        }

        public String getNormalText() {
            return normalText;
        }
    }
}
