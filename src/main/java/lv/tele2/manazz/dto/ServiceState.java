/*
 * Pairs a service id with a Boolean state, both marked required. Both are boxed, so an unset value
 * is null rather than 0 or false.
 */
package lv.tele2.manazz.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ServiceState {

    @JsonProperty(required = true, value = "ServiceId")
    private Integer serviceId;
    @JsonProperty(required = true, value = "ServiceState")
    private Boolean serviceState;

    public Integer getServiceId() {
        return serviceId;
    }

    public void setServiceId(Integer serviceId) {
        this.serviceId = serviceId;
    }

    public Boolean getServiceState() {
        return serviceState;
    }

    public void setServiceState(Boolean serviceState) {
        this.serviceState = serviceState;
    }

}
