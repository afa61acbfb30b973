// Stand-in for BoomMenu (not served by any registry here): how many pieces a menu has.
package com.nightonke.boommenu;

public final class PiecePlaceEnum {

    private final int pieceNumber;

    PiecePlaceEnum(int pieceNumber) {
        this.pieceNumber = pieceNumber;
    }

    public int pieceNumber() {
        return pieceNumber;
    }
}
