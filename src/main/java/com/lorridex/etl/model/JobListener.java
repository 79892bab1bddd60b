/*
 * Callback through which job services are announced as added or removed, each with a name.
 */
package com.lorridex.etl.model;

public interface JobListener {
    void jobAdded(Object job, String name);
    void jobRemoved(Object job, String name);
}
