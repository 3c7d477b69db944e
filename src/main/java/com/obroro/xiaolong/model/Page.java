/*
 * Paging counters for a list response: the current page index, the total pages, the total items
 * and the page size.
 */
package com.obroro.xiaolong.model;

public class Page {
    public int pageIndex;
    public int totalPage;
    public int totalCount;
    public int pageSize;

    public int getPageIndex() {
        return pageIndex;
    }

    public int getTotalPage() {
        return totalPage;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getPageSize() {
        return pageSize;
    }
}
