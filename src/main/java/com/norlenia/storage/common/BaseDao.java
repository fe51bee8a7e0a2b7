package com.norlenia.storage.common;

import java.util.Collection;

/**
 * BaseDao data access object.
 *
 * @param <T> stored object type
 * @param <V> type of the key used to fetch a single object
 */
public interface BaseDao<T, V> {
    /**
     * Each type fragment starts with a space so it can follow a column name directly; COMMA_SEP
     * separates column definitions in CREATE TABLE strings.
     */
    String TEXT_TYPE = " TEXT";
    String INTEGER_TYPE = " INTEGER";
    String COMMA_SEP = ",";
    String BLOB_TYPE = " BLOB";

    /**
     * Insert.
     *
     * @param objectToAdd object
     */
    void insert(T objectToAdd);

    /**
     * Create table sql.
     */
    String getCreateTableSQL();

    /**
     * Edit save object data.
     *
     * @param objectToEdit object
     */
    void edit(T objectToEdit);

    /**
     * Fetch data.
     */
    T fetch();

    /**
     * Fetch all save Objects.
     *
     * @return Collection of T object
     */
    Collection<T> fetchAll();


    /**
     * Fetch data based on input condition
     */
    T fetch(V objectToFetch);

    /**
     * Delete save object.
     *
     * @param objectToDelete object
     */
    void delete(T objectToDelete);
}
