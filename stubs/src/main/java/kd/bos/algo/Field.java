// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.algo;

public class Field {
    private final String name;
    private final DataType dataType;

    Field(String name, DataType dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    public String getName() {
        return name;
    }

    DataType getDataType() {
        return dataType;
    }

    @Override
    public String toString() {
        return name;
    }
}
