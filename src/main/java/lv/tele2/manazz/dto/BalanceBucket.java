/*
 * Jackson bean for one balance bucket, with each field read from its Bucket* JSON property. The
 * fields are package-private, so classes in this package can read them without the getters.
 */
package lv.tele2.manazz.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;
import java.util.Date;

public class BalanceBucket {

    @JsonProperty("BucketName")
    String bucketName;

    /**
     * BigDecimal keeps the decimal balance exact, unlike the Float amounts in other responses.
     */
    @JsonProperty("BucketBalance")
    BigDecimal bucketBalance;

    @JsonProperty("BucketType")
    String bucketType;

    /**
     * No custom deserializer is set here, unlike GetSummaryInfo, so Jackson's default date
     * handling applies.
     */
    @JsonProperty("BucketExpirationDate")
    Date bucketExpirationDate;

    @JsonProperty("BucketDescription")
    String bucketDescription;

    @JsonProperty("BucketLegalText")
    String bucketLegalText;

    /**
     * Primitive int, so a missing BucketPriority reads as 0 and cannot be told apart from a real
     * 0.
     */
    @JsonProperty("BucketPriority")
    int bucketPriority;

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public BigDecimal getBucketBalance() {
        return bucketBalance;
    }

    public void setBucketBalance(BigDecimal bucketBalance) {
        this.bucketBalance = bucketBalance;
    }

    public String getBucketType() {
        return bucketType;
    }

    public void setBucketType(String bucketType) {
        this.bucketType = bucketType;
    }

    public Date getBucketExpirationDate() {
        return bucketExpirationDate;
    }

    public void setBucketExpirationDate(Date bucketExpirationDate) {
        this.bucketExpirationDate = bucketExpirationDate;
    }

    public String getBucketDescription() {
        return bucketDescription;
    }

    public void setBucketDescription(String bucketDescription) {
        this.bucketDescription = bucketDescription;
    }

    public String getBucketLegalText() {
        return bucketLegalText;
    }

    public void setBucketLegalText(String bucketLegalText) {
        this.bucketLegalText = bucketLegalText;
    }

    public int getBucketPriority() {
        return bucketPriority;
    }

    public void setBucketPriority(int bucketPriority) {
        this.bucketPriority = bucketPriority;
    }
}
