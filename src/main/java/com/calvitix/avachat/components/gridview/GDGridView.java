/*
 * Shows a two-column, pull-to-refresh grid of records fetched through the controller's client,
 * drawn by a CellDataAdapter built on dataList. refreshData picks one of four client requests from
 * isForSearch and whether urlString is set, and receiveResults replaces the list with that first
 * page and keeps the next-page URL. Stopping a scroll at the end of the list calls loadMoreData,
 * which follows nextUrl and appends the page. On both paths dataSource may rewrite a fetched page,
 * and delegate hears of errors and of completion. The one pending request sits in operation and is
 * cancelled when either path starts another.
 */
package com.calvitix.avachat.components.gridview;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.calvitix.avachat.avachat.ACController;
import com.calvitix.avachat.components.listview.CellDataAdapter;
import com.calvitix.avachat.components.subclasses.GDError;
import com.calvitix.avachat.components.subclasses.RltGridView;
import com.calvitix.avachat.components.subclasses.RltSwipeRefreshLayout;
import com.calvitix.avachat.components.subclasses.RltView;
import com.calvitix.avachat.components.utils.LinearViewUtils;
import com.calvitix.avachat.components.utils.RltViewUtils;
import com.calvitix.avachat.database.database.GDDatabaseObject;
import com.calvitix.avachat.network.ACClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

public class GDGridView extends  RltView
{
    /**
     * Lets the owner replace a fetched page before it is shown; returning null keeps the raw page.
     */
    public interface  GDGridViewDataSource
    {
        List  alterFetchData(GDGridView gridView,List   rawList);
    }
    /**
     * Receives load errors, the whole shown list with the server total after each load, and the
     * item behind a tapped cell.
     */
    public interface GDGridViewDelegate
    {
        void  errorWhenLoadingData(GDGridView gridView,GDError error);
        void  didFinishLoadingData(GDGridView gridView, List datas, long total);
        void   didTapCell(GDGridView gridView, Object  cellData);
    }
    /**
     * Passed to CellDataAdapter at construction; the code only clears and appends it in place and
     * then calls notifyDataSetChanged, never reassigns it.
     */
    public   List    dataList;
    private   CellDataAdapter  cellDataAdapter;
    /**
     * Latest client request; refreshData and loadMoreData cancel it before starting another.
     */
    private   Future operation;
    private   Class   dataClass;
    private   Class   cellClass;
    public    GDGridViewDelegate  delegate;
    public    GDGridViewDataSource  dataSource;
    private   ACController  controller;
    private   RltGridView listView;
    private   SwipeRefreshLayout refreshView;
    /**
     * Next-page URL from the last successful response; loadMoreData does nothing while it is null
     * or empty.
     */
    private   String    nextUrl;
    /**
     * True while an appended page is in flight, so the scroll listener does not start a second
     * one; the page callback and refreshData clear it.
     */
    private   boolean   isLoadingMoreData;
    private   String   keyword;
    /**
     * Makes refreshData use the search requests, which are the only ones that send keyword.
     */
    public    boolean   isForSearch;
    /**
     * First-page URL; when null or empty, refreshData uses the request that takes no URL.
     */
    private   String   urlString;
    /**
     * initView runs before cellClass, dataClass, dataList and the adapter are set; it only builds
     * views and listeners, which read those fields later when they fire.
     */
    public GDGridView(Context context, int[] frame,int[]  cellBounds ,Class  cellClass,Class  dataClass,  ACController controller)
    {
        super(context,frame);
        this.controller=controller;
        this.initView();
        this.cellClass=cellClass;
        this.dataClass=dataClass;

        dataList=new ArrayList();
        cellDataAdapter=new CellDataAdapter(this.getContext(), cellBounds,this.cellClass,dataList);
        listView.setAdapter(cellDataAdapter);
    }
    /**
     * Same as the other constructor, but the adapter also receives cellDelegate.
     */
    public GDGridView(Context context, int[] frame,int[]  cellBounds ,Class  cellClass,Class  dataClass,Object cellDelegate,  ACController controller)
    {
        super(context,frame);
        this.controller=controller;
        this.initView();
        this.cellClass=cellClass;
        this.dataClass=dataClass;

        dataList=new ArrayList();
        cellDataAdapter=new CellDataAdapter(this.getContext(), cellBounds,this.cellClass,dataList,cellDelegate);
        listView.setAdapter(cellDataAdapter);
    }

    /**
     * Nests the grid inside the swipe-refresh layout so a pull calls refreshData; nothing is
     * fetched here, so the grid stays empty until refreshData or one of the setters runs.
     */
    public  void    initView()
    {

        final GDGridView   gridView=this;
        refreshView=new RltSwipeRefreshLayout(getContext(), getBounds());
        refreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                gridView.refreshData();
            }
        });
        this.addView(refreshView);

        listView=new RltGridView(getContext(),getBounds());
        listView.setNumColumns(2);

        listView.setBackgroundColor(Color.TRANSPARENT);
        listView.setCacheColorHint(Color.TRANSPARENT);
        // A 50dp bottom padding with clipping off lets the last row scroll up past the bottom
        // edge.
        listView.setPadding(0, 0, 0, RltViewUtils.pxFromDp(50));
        listView.setClipToPadding(false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,long id)
            {
                if(gridView.delegate!=null)
                {
                    // position indexes dataList directly, which relies on the adapter showing that
                    // same list in the same order.
                    gridView.delegate.didTapCell(gridView,gridView.dataList.get(position));
                }

            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener()
        {

            // Cached from the latest onScroll so the end-of-list check can run when the scroll
            // state changes.
            private    int currentScrollState;
            private    int currentFirstVisibleItem;
            private    int currentVisibleItemCount;
            private    int totalItemCount;
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount)
            {

                this.currentFirstVisibleItem = firstVisibleItem;
                this.currentVisibleItemCount = visibleItemCount;
                this.totalItemCount = totalItemCount;

            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {

                this.currentScrollState = scrollState;
                this.isScrollCompleted();
            }

            private void isScrollCompleted()
            {
                // Load the next page once scrolling stops at the end of the list
                if (this.currentScrollState == SCROLL_STATE_IDLE)
                {

                    // Example: 20 items, 6 visible, first visible 14 gives 20 - 6 = 14 <= 14, so
                    // the last item is on screen.
                    boolean  reachedEnd=(totalItemCount - currentVisibleItemCount) <= currentFirstVisibleItem;
                    if(reachedEnd&&!gridView.isLoadingMoreData)
                    {
                        gridView.loadMoreData();
                    }
                }

            }


        });
        LinearViewUtils.setMatchParent(listView);
        refreshView.addView(listView);
    }
    public void loadMoreData()
    {
        // Paging is skipped during a pull-to-refresh or when no next page is known; in both cases
        // the flag is just cleared.
        if (this.nextUrl != null && this.nextUrl.length() > 0 && !this.refreshView.isRefreshing()) {
            this.isLoadingMoreData = true;
            if (this.operation != null) {
                this.operation.cancel(true);
            }

            final   GDGridView   gridView   = this;

            this.operation = controller.getClient().opForList(
                    this.dataClass, this.nextUrl, new ACClient.ListNextUrlErrorBlock() {
                        @Override
                        public void block(List<GDDatabaseObject> results, String nextUrl, long total, GDError err) {
                            // Cleared before the error check so a failed page can be retried by
                            // scrolling to the end again.
                            gridView.isLoadingMoreData = false;
                            if (err != null) {
                                if (gridView.delegate != null) {
                                    gridView.delegate.errorWhenLoadingData(gridView,err);
                                }
                            } else {

                                // Storing the server's nextUrl moves paging forward; a null or
                                // empty value ends it.
                                gridView.nextUrl = nextUrl;
                                List  orginDataList=results;
                                if(gridView.dataSource!=null)
                                {
                                    List list=gridView.dataSource.alterFetchData(gridView,results);
                                    if(list!=null)
                                    {
                                        orginDataList=list;
                                    }
                                }

                                // Appends, unlike receiveResults, which replaces the list.
                                gridView.dataList.addAll(orginDataList);
                                gridView.cellDataAdapter.notifyDataSetChanged();
                                if(gridView.delegate != null)
                                {
                                    gridView.delegate.didFinishLoadingData(gridView,gridView.dataList,total);
                                }

                            }
                        }
                    });
        }
        else
        {
            this.isLoadingMoreData=false;

        }

    }
    /**
     * Redraws the cells from dataList without fetching, for when the owner has edited the list or
     * its items.
     */
    public  void   reloadData()
    {
        this.cellDataAdapter.notifyDataSetChanged();
    }
    /**
     * Search with a URL calls opForListSearch with URL and keyword, search without one calls it
     * with keyword only, otherwise opForRelativeUrlList or plain opForList; every branch ends in
     * receiveResults.
     */
    public void refreshData() {
        if (this.operation != null) {
            this.operation.cancel(true);
        }
        // Cleared here because an append cancelled just above might never reach its callback, the
        // only other place the flag is cleared.
        this.isLoadingMoreData = false;
        if(this.isForSearch)
        {
            if(this.urlString!=null&&this.urlString.length()>0)
            {
                final   GDGridView   gridView   = this;
                this.operation = controller.getClient().opForListSearch(
                        this.dataClass, this.urlString,this.keyword,new ACClient.ListNextUrlErrorBlock() {
                            @Override
                            public void block(List<GDDatabaseObject> results , String nextUrl, long total, GDError err) {
                                gridView.receiveResults(results,err,nextUrl,total);
                            }
                        });
            }
            else
            {
                final   GDGridView   gridView   = this;
                this.operation = controller.getClient().opForListSearch(
                        this.dataClass, this.keyword,new ACClient.ListNextUrlErrorBlock() {
                            @Override
                            public void block(List<GDDatabaseObject> results, String nextUrl, long total, GDError err) {

                                gridView.receiveResults(results,err,nextUrl,total);
                            }
                        });
            }
        }
        else
        {
            if(this.urlString!=null&&this.urlString.length()>0)
            {
                final   GDGridView   gridView   = this;
                this.operation = controller.getClient().opForRelativeUrlList(
                        this.dataClass, this.urlString, new ACClient.ListNextUrlErrorBlock() {
                            @Override
                            public void block(List<GDDatabaseObject> results, String nextUrl, long total, GDError err) {
                                gridView.receiveResults(results,err,nextUrl,total);
                            }
                        });
            }
            else
            {
                final   GDGridView   gridView   = this;
                this.operation =  controller.getClient().opForList(
                        this.dataClass, new ACClient.ListNextUrlErrorBlock() {
                            @Override
                            public void block(List<GDDatabaseObject> results, String nextUrl, long total, GDError err) {
                                gridView.receiveResults(results,err,nextUrl,total);
                            }
                        });
            }

        }


    }
    /**
     * Stops the refresh spinner on success and failure alike; on failure the list and nextUrl are
     * left unchanged.
     */
    private  void   receiveResults(List  results,GDError err,String  nextUrl,long  total)
    {
        this.refreshView.setRefreshing(false);

        if (err != null) {
            if (this.delegate != null) {
                this.delegate.errorWhenLoadingData(this,err);
            }
        } else {
            this.nextUrl = nextUrl;
            List  orginDataList=results;
            if(this.dataSource!=null)
            {
                List   list=this.dataSource.alterFetchData(this,results);
                if(list!=null)
                {
                    orginDataList=list;
                }
            }
            // Clear and addAll keep the same list instance the adapter was built on.
            this.dataList.clear();
            this.dataList.addAll(orginDataList);
            this.cellDataAdapter.notifyDataSetChanged();
            if(this.delegate!=null)
            {
                this.delegate.didFinishLoadingData(this,this.dataList,total);

            }
        }
    }
    /**
     * Each setter stores its values and calls refreshData at once; keyword only matters when
     * isForSearch is true, so set that flag before calling this.
     */
    public  void  setKeyword(String  keyword)
    {
        this.keyword=keyword;
        this.refreshData();

    }
    /**
     * Sets both values before the single refreshData call, so one request uses both.
     */
    public  void  setKeyword(String  urlString,String  keyword)
    {
        this.keyword=keyword;
        this.urlString=urlString;
        this.refreshData();
    }
    /**
     * Triggers a refresh even when the URL is unchanged.
     */
    public  void   setUrlString(String  urlString)
    {
        this.urlString=urlString;
        this.refreshData();
    }
}
