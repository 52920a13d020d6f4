/*
 * One service entry as exchanged in JSON: an id, two texts for display and two state flags, each
 * field mapped by Jackson to the capitalized name in its annotation.
 */
package lv.tele2.manazz.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One service of the subscriber; only an editable one may be switched on or off.
 */
public class ServiceItem {

    @JsonProperty("ServiceId")
    private int serviceId;
    @JsonProperty("Name")
    private String name;
    @JsonProperty("Description")
    private String description;
    /**
     * A primitive boolean, so a response without IsActive leaves it false; the same holds for
     * IsEditable below.
     */
    @JsonProperty("IsActive")
    private boolean isActive;
    @JsonProperty("IsEditable")
    private boolean isEditable;

    public int getServiceId() {
        return serviceId;
    }

    public void setServiceId(int serviceId) {
        this.serviceId = serviceId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The getter keeps the Is prefix so its property name matches the field isActive and the JSON
     * name IsActive applies to it.
     */
    public boolean getIsActive() {
        return isActive;
    }

    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
    }

    public boolean getIsEditable() {
        return isEditable;
    }

    public void setIsEditable(boolean isEditable) {
        this.isEditable = isEditable;
    }
}
