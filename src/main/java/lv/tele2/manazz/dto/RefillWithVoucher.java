package lv.tele2.manazz.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

public class RefillWithVoucher {

    @JsonProperty(required = true, value = "VoucherCode")
    private String voucherCode;

    public String getVoucherCode() {
        return voucherCode;
    }

    public void setVoucherCode(String voucherCode) {
        this.voucherCode = voucherCode;
    }
}
