// Stand-in for the vivo union SDK's order result (a billing service that can't be had here). Not
// part of the built jar.
package com.vivo.unionsdk.open;

public class OrderResultInfo {
    private final String mTransNo;

    public OrderResultInfo(String transNo) {
        mTransNo = transNo;
    }

    public String getTransNo() {
        return mTransNo;
    }

    @Override
    public String toString() {
        return "OrderResultInfo{transNo=" + mTransNo + "}";
    }
}
