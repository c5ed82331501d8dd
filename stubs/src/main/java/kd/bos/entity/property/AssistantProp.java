// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.entity.property;

public class AssistantProp extends BasedataProp {
    private final String asstTypeId;

    public AssistantProp(String name, String baseEntityId, String asstTypeId) {
        super(name, baseEntityId);
        this.asstTypeId = asstTypeId;
    }

    public String getAsstTypeId() {
        return asstTypeId;
    }
}
