/*
 * Computes record-style hash codes and a record-style string for callers that pass field values in
 * as arguments. Each hash helper folds its arguments from left to right as `h = h * 31 +
 * hash(next)`, using int arithmetic that wraps silently on overflow. `formatRecord` builds a
 * `Name[a=1, b=2]` string from a value array and a semicolon-separated list of names. The helpers
 * share no state and can be called in any order.
 */
package com.bratevo.enhance.v2;

import java.util.Objects;

public final class RecordMethods {
    /**
     * Float.hashCode is the raw bit pattern from floatToIntBits, so 0.0f and -0.0f hash
     * differently while every NaN hashes the same; Objects.hashCode gives 0 for null.
     */
    public static int hashFloatObjects(float f, Object obj, Object obj2) {
        return ((Float.hashCode(f) * 31) + Objects.hashCode(obj)) * 31 + Objects.hashCode(obj2);
    }

    public static int hashIntsFloats(int i, int i2, float f, float f2, float f3, float f4, float f5, float f6, float f7, float f8, float f9, float f10) {
        // Ints enter the fold unchanged, so with only i=1 and i2=2 the first step is 1*31+2 = 33;
        // each later float adds its bit pattern after another multiply by 31.
        return ((((((((((i * 31 + i2) * 31 + Float.hashCode(f)) * 31 + Float.hashCode(f2)) * 31 + Float.hashCode(f3)) * 31 + Float.hashCode(f4)) * 31 + Float.hashCode(f5)) * 31 + Float.hashCode(f6)) * 31 + Float.hashCode(f7)) * 31 + Float.hashCode(f8)) * 31 + Float.hashCode(f9)) * 31 + Float.hashCode(f10);
    }

    public static int hashIntsLongs(int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8, long j, long j2) {
        return ((((((((i * 31 + i2) * 31 + i3) * 31 + i4) * 31 + i5) * 31 + i6) * 31 + i7) * 31 + i8) * 31 + Long.hashCode(j)) * 31 + Long.hashCode(j2);
    }

    public static int hashIntsObject(int i, int i2, int i3, Object obj) {
        return ((i * 31 + i2) * 31 + i3) * 31 + Objects.hashCode(obj);
    }

    public static int hashIntsLong(int i, int i2, long j) {
        // Long.hashCode is (int)(v ^ (v >>> 32)), so small non-negative longs hash to themselves:
        // hashIntsLong(1, 2, 5L) = (1*31+2)*31+5 = 1028.
        return (i * 31 + i2) * 31 + Long.hashCode(j);
    }

    public static int hashIntsObjects(int i, int i2, Object obj, Object obj2) {
        return ((i * 31 + i2) * 31 + Objects.hashCode(obj)) * 31 + Objects.hashCode(obj2);
    }

    public static int hashIntLong(int i, long j) {
        // Worked example: hashIntLong(2, 5L) = 2*31 + 5 = 67.
        return i * 31 + Long.hashCode(j);
    }

    public static int hashIntLongsObject(int i, long j, long j2, Object obj) {
        return ((i * 31 + Long.hashCode(j)) * 31 + Long.hashCode(j2)) * 31 + Objects.hashCode(obj);
    }

    public static int hashIntObject(int i, Object obj) {
        return i * 31 + Objects.hashCode(obj);
    }

    public static int hashIntObjects3(int i, Object obj, Object obj2, Object obj3) {
        return ((i * 31 + Objects.hashCode(obj)) * 31 + Objects.hashCode(obj2)) * 31 + Objects.hashCode(obj3);
    }

    public static int hashIntObjects5(int i, Object obj, Object obj2, Object obj3, Object obj4, Object obj5) {
        return ((((i * 31 + Objects.hashCode(obj)) * 31 + Objects.hashCode(obj2)) * 31 + Objects.hashCode(obj3)) * 31 + Objects.hashCode(obj4)) * 31 + Objects.hashCode(obj5);
    }

    public static int hashLongs(long j, long j2) {
        return Long.hashCode(j) * 31 + Long.hashCode(j2);
    }

    public static int hashLongsObjects(long j, long j2, Object obj, Object obj2, Object obj3, Object obj4) {
        return ((((Long.hashCode(j) * 31 + Long.hashCode(j2)) * 31 + Objects.hashCode(obj)) * 31 + Objects.hashCode(obj2)) * 31 + Objects.hashCode(obj3)) * 31 + Objects.hashCode(obj4);
    }

    public static int hashLongObject(long j, Object obj) {
        return Long.hashCode(j) * 31 + Objects.hashCode(obj);
    }

    public static int hashObjects2(Object obj, Object obj2) {
        // Two nulls give 0*31+0 = 0, the same as any pair of objects whose hashes are both 0.
        return (Objects.hashCode(obj) * 31) + Objects.hashCode(obj2);
    }

    public static int hashObjects3(Object obj, Object obj2, Object obj3) {
        return (Objects.hashCode(obj) * 31 + Objects.hashCode(obj2)) * 31 + Objects.hashCode(obj3);
    }

    public static int hashObjects6(Object obj, Object obj2, Object obj3, Object obj4, Object obj5, Object obj6) {
        return ((((Objects.hashCode(obj) * 31 + Objects.hashCode(obj2)) * 31 + Objects.hashCode(obj3)) * 31 + Objects.hashCode(obj4)) * 31 + Objects.hashCode(obj5)) * 31 + Objects.hashCode(obj6);
    }

    public static int hashBooleanIntsObjects(boolean z, int i, int i2, Object obj, Object obj2, Object obj3) {
        // A boolean seeds the fold as 1231 for true or 1237 for false, not as 1 or 0.
        return ((((Boolean.hashCode(z) * 31 + i) * 31 + i2) * 31 + Objects.hashCode(obj)) * 31 + Objects.hashCode(obj2)) * 31 + Objects.hashCode(obj3);
    }

    public static int hashBooleanIntObjects(boolean z, int i, Object obj, Object obj2) {
        return ((Boolean.hashCode(z) * 31 + i) * 31 + Objects.hashCode(obj)) * 31 + Objects.hashCode(obj2);
    }

    public static int hashBooleanLongsObjects(boolean z, long j, long j2, Object obj, Object obj2, Object obj3) {
        return ((((Boolean.hashCode(z) * 31 + Long.hashCode(j)) * 31 + Long.hashCode(j2)) * 31 + Objects.hashCode(obj)) * 31 + Objects.hashCode(obj2)) * 31 + Objects.hashCode(obj3);
    }

    public static int hashBooleanLongObject(boolean z, long j, Object obj, Object obj2, Object obj3, Object obj4) {
        return ((((Boolean.hashCode(z) * 31 + Long.hashCode(j)) * 31 + Objects.hashCode(obj)) * 31 + Objects.hashCode(obj2)) * 31 + Objects.hashCode(obj3)) * 31 + Objects.hashCode(obj4);
    }

    public static int hashBooleanObject(boolean z, Object obj) {
        return (Boolean.hashCode(z) * 31) + Objects.hashCode(obj);
    }

    public static int hashBooleanObjects4(boolean z, Object obj, Object obj2, Object obj3, Object obj4) {
        return (((Boolean.hashCode(z) * 31 + Objects.hashCode(obj)) * 31 + Objects.hashCode(obj2)) * 31 + Objects.hashCode(obj3)) * 31 + Objects.hashCode(obj4);
    }

    public static int hashBooleansIntLongObject(boolean z, boolean z2, int i, long j, Object obj) {
        return (((Boolean.hashCode(z) * 31 + Boolean.hashCode(z2)) * 31 + i) * 31 + Long.hashCode(j)) * 31 + Objects.hashCode(obj);
    }

    public static int hashBooleans(boolean z, boolean z2, boolean z3) {
        // Trace for (true, false, true): 1231*31+1237 = 39398, then 39398*31+1231 = 1222569.
        return (Boolean.hashCode(z) * 31 + Boolean.hashCode(z2)) * 31 + Boolean.hashCode(z3);
    }

    /**
     * Names are matched to values by position, so values must hold at least as many elements as
     * there are names, or an ArrayIndexOutOfBoundsException follows. For example, values {1, "a"}
     * with recordClass Point and names "x;y" gives "Point[x=1, y=a]".
     */
    public static String formatRecord(Object[] values, Class<?> recordClass, String names) {
        String[] fields;
        // An empty name list is handled separately because "".split(";") returns one empty string,
        // which would print "Name[=value]" instead of "Name[]".
        if (names.length() == 0) {
            fields = new String[0];
        } else {
            fields = names.split(";");
        }
        StringBuilder sb = new StringBuilder(recordClass.getSimpleName());
        sb.append("[");
        for (int i = 0; i < fields.length; i++) {
            sb.append(fields[i]);
            sb.append("=");
            // StringBuilder.append(Object) prints null values as "null".
            sb.append(values[i]);
            // The separator goes only between entries, never after the last.
            if (i != fields.length - 1) {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }
}
