// Stand-in for com.gtis.common.Page of an outside library that no registry here serves:
// one page of items and the total count of the query.
package com.gtis.common;

import java.util.List;

public class Page<T> {
    private final List<T> items;
    private final int total;

    public Page(List<T> items, int total) {
        this.items = items;
        this.total = total;
    }

    public List<T> getItems() {
        return items;
    }

    public int getTotal() {
        return total;
    }
}
