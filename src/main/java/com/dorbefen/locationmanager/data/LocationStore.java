/*
 * Declares the operations a backing store must offer for saved location JSON: batched fetching
 * that marks rows, undoing those marks, capped insertion, several kinds of deletion, counting and
 * closing, leaving each implementation to decide how marks and limits are kept.
 */
package com.dorbefen.locationmanager.data;

import org.json.JSONObject;

import java.util.List;

/**
 * Where the service keeps its locations until they are synced.
 */
public interface LocationStore {
    List getAll();
    List fetchAndMark(Integer maxBatchSize);
    LocationRecord fetchFirst();
    boolean markUnprocessed(LocationRecord location);
    boolean markListUnprocessed(List list);
    boolean markAllUnprocessed();
    boolean insert(JSONObject location, int maxRecords);
    void deleteBefore(int days);
    boolean deleteRecord(LocationRecord location);
    void deleteRecords(List list);
    boolean deleteAll();
    int count();
    void close();
}
