/*
 * Implements Kotlin's EnumEntries as a read-only list over an array of enum constants. contains,
 * indexOf and lastIndexOf use an element's ordinal to check one slot and compare by identity, with
 * no scan, and get checks bounds. Each constant is expected to sit at the index equal to its
 * ordinal.
 */
package enums;

import kotlin.collections.AbstractList;
import kotlin.enums.EnumEntries;

import java.io.Serializable;

public final class EnumValueList extends AbstractList implements EnumEntries, Serializable {
    /**
     * Must be in ordinal order, as values() returns them, or the ordinal lookups below miss.
     */
    public final Enum[] values;

    public EnumValueList(Enum[] values) {
        super();
        this.values = values;
    }

    @Override
    public final int getSize() {
        return values.length;
    }

    @Override
    public final boolean contains(Object element) {
        if (element instanceof Enum) {
            Enum entry = (Enum) element;
            int ordinal = entry.ordinal();
            // Only an entry stored at its own ordinal belongs to this list
            return (ordinal >= 0 && ordinal < values.length ? values[ordinal] : null) == entry;
        }
        return false;
    }

    @Override
    public final Object get(int index) {
        Enum[] enumArr = values;
        int length = enumArr.length;
        if (index >= 0 && index < length) {
            return enumArr[index];
        }
        // An out-of-range index is reported with the index and size.
        if (true) throw new IndexOutOfBoundsException("index: " + index + ", size: " + length);
        return null;
    }

    @Override
    public final int indexOf(Object element) {
        // A null or non-enum argument returns -1, because instanceof is false for both.
        if (!(element instanceof Enum)) {
            return -1;
        }
        Enum entry = (Enum) element;
        int ordinal = entry.ordinal();
        if ((ordinal >= 0 && ordinal < values.length ? values[ordinal] : null) == entry) {
            return ordinal;
        }
        return -1;
    }

    /**
     * A constant has one ordinal, so the last index equals the first. An entry with ordinal 2
     * stored at values[2] gives 2 here and in indexOf.
     */
    @Override
    public final int lastIndexOf(Object element) {
        if (!(element instanceof Enum)) {
            return -1;
        }
        Enum entry = (Enum) element;
        int ordinal = entry.ordinal();
        if ((ordinal >= 0 && ordinal < values.length ? values[ordinal] : null) == entry) {
            return ordinal;
        }
        return -1;
    }
}
