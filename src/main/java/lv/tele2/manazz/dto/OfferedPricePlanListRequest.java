package lv.tele2.manazz.dto;

/**
 * A null id asks for every offer; otherwise the id is added to the path.
 */
public class OfferedPricePlanListRequest {

    private Integer id;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }
}
