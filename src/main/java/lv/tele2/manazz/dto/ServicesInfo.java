package lv.tele2.manazz.dto;

/**
 * The service list and the billing language, fetched together; either may be null.
 */
public class ServicesInfo {

    /**
     * A plain holder without Jackson names; ServiceService fetches each part with its own call.
     */
    private ServiceList serviceList;
    private BillingLanguage billingLanguage;

    public ServiceList getServiceList() {
        return serviceList;
    }

    public void setServiceList(ServiceList serviceList) {
        this.serviceList = serviceList;
    }

    public BillingLanguage getBillingLanguage() {
        return billingLanguage;
    }

    public void setBillingLanguage(BillingLanguage billingLanguage) {
        this.billingLanguage = billingLanguage;
    }
}
