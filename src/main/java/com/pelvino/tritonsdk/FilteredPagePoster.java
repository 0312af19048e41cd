/*
 * Runs on MocaImpl.handler's thread and passes a FilteredPageThread's loaded list to the listener,
 * along with that thread's request parameters so the caller can match the page to its query.
 */
package com.pelvino.tritonsdk;

import java.util.List;

public class FilteredPagePoster implements Runnable {
    public final FilteredPageThread impl;
    public final List list;

    public FilteredPagePoster(FilteredPageThread impl, List list)
    {
        this.impl = impl;
        this.list = list;
    }

    @Override
    public void run()
    {
        impl.impl.listener.onPaginationData(impl.username, impl.offset, impl.limit, impl.type, impl.keyword, list);
    }
}
