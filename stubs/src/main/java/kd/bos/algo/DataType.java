/*
 * Stand-in for the platform's DataSet field types: the types a row value can have.
 */
package kd.bos.algo;

import java.sql.Types;

public enum DataType {
    LongType, IntegerType, BigDecimalType, StringType, DateType, BooleanType, AnyType;

    /** The type of a column with the given JDBC type. */
    public static DataType fromSqlType(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT:
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return LongType;
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
            case Types.REAL:
                return BigDecimalType;
            case Types.VARCHAR:
            case Types.CHAR:
            case Types.CLOB:
                return StringType;
            case Types.DATE:
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return DateType;
            case Types.BOOLEAN:
            case Types.BIT:
                return BooleanType;
            default:
                return AnyType;
        }
    }
}
