// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.algo;

import java.util.function.Function;

public final class DataType {
    public static final DataType StringType = new DataType("String", Row::toStr);
    public static final DataType LongType = new DataType("Long", Row::toLong);
    public static final DataType IntegerType = new DataType("Integer", Row::toInteger);
    public static final DataType BigDecimalType = new DataType("BigDecimal", Row::toBigDecimal);
    public static final DataType BooleanType = new DataType("Boolean", Row::toBoolean);
    public static final DataType TimestampType = new DataType("Timestamp", v -> v);

    private final String name;
    private final Function<Object, Object> converter;

    private DataType(String name, Function<Object, Object> converter) {
        this.name = name;
        this.converter = converter;
    }

    Object convert(Object value) {
        return value == null ? null : converter.apply(value);
    }

    @Override
    public String toString() {
        return name;
    }
}
