/*
 * The storage every plugin keeps its records in: rows of text fields by namespace and key.
 */
package net.beltaza.daily.lib.storage;

import java.util.Map;

/**
 * Rows of fields, grouped in namespaces. Writes may be kept in memory until {@link #flush()}.
 */
public interface Storage {

    /** The fields of one row, empty when there is none. */
    Map<String, String> read(String namespace, String key);

    void write(String namespace, String key, Map<String, String> fields);

    void delete(String namespace, String key);

    /** Every row of the namespace, key to fields. */
    Map<String, Map<String, String>> readAll(String namespace);

    /** Writes what is kept in memory to its place. */
    void flush();

    void close();
}
