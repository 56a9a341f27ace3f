package com.xiaomi.gamecenter.sdk.entry;

/** Stand-in for the XiaoMi game-center SDK: one order. */
public class MiBuyInfo {
    private String cpOrderId;
    private String cpUserInfo;
    private String productCode;
    private int count;
    private int amount;

    /**
     * Unlike the SDK class, this stub has setters only, so the values can be read back only
     * through toString.
     */
    public void setCpOrderId(String cpOrderId) { this.cpOrderId = cpOrderId; }
    public void setCpUserInfo(String cpUserInfo) { this.cpUserInfo = cpUserInfo; }
    public void setProductCode(String productCode) { this.productCode = productCode; }
    public void setCount(int count) { this.count = count; }
    public void setAmount(int amount) { this.amount = amount; }

    @Override
    public String toString() {
        return "order " + cpOrderId + " user " + cpUserInfo + " product " + productCode + " x" + count + " amount " + amount;
    }
}
