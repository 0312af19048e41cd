package com.pelvino.tritonsdk;

import java.util.List;

/*
 * Delivers a loaded message page to the listener on the main handler.
 * */
public class PageResultPoster implements Runnable {
    public final MessagePageLoadThread impl;
    public final List imsinfo;

    public PageResultPoster(MessagePageLoadThread impl, List imsinfo)
    {
        this.impl = impl;
        this.imsinfo = imsinfo;
    }

    @Override
    public void run()
    {
        // Runs on the handler's thread, after the loader thread has built the list; the list is
        // handed over as built, possibly empty.
        impl.impl.listener.onPaginationData(impl.username, impl.startIndex, impl.pageSize, impl.listType, impl.filter, imsinfo);
        // Called after the listener, with -1, only once the page is delivered.
        MocaImpl.hashLong(impl.impl, -1L);
    }
}
