// Stand-in for the Cosmic platform's kd.bos.algo.DataType: only what this product's plug-ins call.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public enum DataType {
    StringType, LongType, IntegerType, BigDecimalType, DoubleType, BooleanType, DateType, AnyType;

    /** The type of a value, AnyType for null or other classes. */
    public static DataType of(Object v) {
        if (v instanceof String) return StringType;
        if (v instanceof Long) return LongType;
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) return IntegerType;
        if (v instanceof BigDecimal) return BigDecimalType;
        if (v instanceof Double || v instanceof Float) return DoubleType;
        if (v instanceof Boolean) return BooleanType;
        if (v instanceof Date) return DateType;
        return AnyType;
    }
}
