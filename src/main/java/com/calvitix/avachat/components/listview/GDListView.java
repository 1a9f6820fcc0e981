package com.calvitix.avachat.components.listview;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calvitix.avachat.avachat.ACController;
import com.calvitix.avachat.components.subclasses.GDError;
import com.calvitix.avachat.components.subclasses.RltListView;
import com.calvitix.avachat.components.subclasses.RltSwipeRefreshLayout;
import com.calvitix.avachat.components.subclasses.RltView;
import com.calvitix.avachat.components.utils.LinearViewUtils;
import com.calvitix.avachat.components.utils.RltViewUtils;
import com.calvitix.avachat.database.database.GDDatabaseObject;
import com.calvitix.avachat.network.ACClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

/*
A component packing together a refreshable, paginated list of data.

This component is composed of 4 elements:

- Swipe-to-refresh and an indicator to reload the list.
- A list-view that holds the data list to be shown
- Load more data once you have reached the bottom of the list.
- Logic and functions to fetch and pack data


Set isForSearch and a keyword to turn this view into a search page
 */
public class GDListView extends RltView {
    private Class cellClass;//Class to support fetching and packing data
    private Class dataClass;

    private ListView listView; //List view
    private CellDataAdapter cellDataAdapter;//Adapter to pack data into cell

    private List dataList;//List of data items to be displayed in list view

    private boolean isLoadingMoreData;//Indicate the progress of load more data feature to prevent repeated request

    private SwipeRefreshLayout refreshView;//The guys showing the reload animation

    public boolean isForSearch;//If set to true, this view performs searches with the keyword
    private String keyword;//Wanted keyword

    private String urlString;

    private ACController controller;

    private String nextUrl;//Next url link to be used for load more data

    private Future operation;//Future to manage the progress of 1 operation




    /*
    GDListView

    @param context : Parent context to hold this view
    @param frame
    @param cellBounds: CGRect of the cell in list view, no paddings included
    @param cellClass : class of the view of a cell in list view. Should implement to hold data, pack data
    @param dataClass : Class of the data object. Should extends from GDDatabaseObject (or similar) to fetch and parse from server
     */
    public GDListView(Context context, int[] frame, int[] cellBounds, Class cellClass, Class dataClass, ACController controller){
        super(context,frame);

        this.controller = controller;

        // initView creates listView, so it must run before the adapter is attached below.
        initView();

        this.cellClass = cellClass;
        this.dataClass = dataClass;

        this.dataList = new ArrayList();
        this.cellDataAdapter = new CellDataAdapter(getContext(),
                cellBounds,
                this.cellClass,
                dataList );
        this.listView.setAdapter(this.cellDataAdapter);
    }

    public void initView(){
        //Set up refresh view containing list view
        final GDListView owner = this;
        refreshView = new RltSwipeRefreshLayout(getContext(), getBounds());
        refreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                owner.refreshData();
            }
        });//Subscribe to OnRefresh
        addView(refreshView);

        //Set up list view
        listView = new RltListView(getContext(), getBounds());
        listView.setBackgroundColor(Color.TRANSPARENT);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        // Extra 50dp at the bottom; with clipping off, rows scroll through that area instead of
        // stopping above it.
        listView.setPadding(0, 0, 0, RltViewUtils.pxFromDp(50));
        listView.setClipToPadding(false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes dataList directly; this class adds no header rows that would
                // shift it.
                if (owner.delegate != null)
                    owner.delegate.didTapCell(owner, owner.dataList.get(position));
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            private int currentVisibleItemCount;
            private int currentScrollState;
            private int currentFirstVisibleItem;
            private int totalItemCount;

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                this.currentFirstVisibleItem = firstVisibleItem;
                this.currentVisibleItemCount = visibleItemCount;
                this.totalItemCount = totalItemCount;
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                this.currentScrollState = scrollState;
                this.isScrollCompleted();
            }

            private void isScrollCompleted() {
                if (this.currentScrollState == SCROLL_STATE_IDLE) {
                /*** In this way I detect if there's been a scroll
                 * which has completed ***/
                /*** do the work for load more data! ***/
                    if (this.totalItemCount - this.currentVisibleItemCount <= this.currentFirstVisibleItem && !owner.isLoadingMoreData) {
                        owner.loadMoreData();
                    }
                }
            }
        });
        LinearViewUtils.setMatchParent(listView);
        refreshView.addView(listView);
    }


    /*
    Load more data
     */
    public void loadMoreData (){
        // A null or empty nextUrl means no further page, so nothing is requested. Loading is also
        // skipped during a refresh, whose results replace the whole list.
        if (nextUrl != null && nextUrl.length() > 0 && !refreshView.isRefreshing()) {
            isLoadingMoreData = true;
            // Only one request is tracked at a time; any pending refresh or load is cancelled
            // before this one takes its place.
            if (operation != null)
                operation.cancel(true);

            final GDListView owner = this;
            operation = controller.getClient().opForList(dataClass, nextUrl, new ACClient.ListNextUrlErrorBlock() {
                @Override
                public void block(List<GDDatabaseObject> results, String _nextUrl, long total, GDError error) {
                    // Cleared before the error check, so after a failure the next scroll can ask
                    // for the same page again.
                    owner.isLoadingMoreData = false;
                    if (error != null) {
                        if (owner.delegate != null)
                            owner.delegate.errorWhenLoadingData(owner, error);
                    }
                    else {
                        // The cursor advances only on success; after an error nextUrl still points
                        // at the page that failed.
                        owner.nextUrl = _nextUrl;
                        List finalResults = results;

                        if (owner.dataSource != null) {
                            List alterResults = owner.dataSource.alterFetchData(owner, results);
                            if (alterResults != null)
                                finalResults = alterResults;
                        }

                        // Rows are appended, and the delegate then receives the whole list, not
                        // only the new page.
                        owner.dataList.addAll(finalResults);
                        owner.cellDataAdapter.notifyDataSetChanged();//Reload view

                        if (owner.delegate != null)
                            owner.delegate.didFinishLoadingData(owner, owner.dataList, total);
                    }
                }
            });
        }
        else {
            // Clear the flag when nothing was requested, so it never stays set without a request
            // in flight.
            isLoadingMoreData = false;
        }
    }



    /*
    Refresh Data with remove all current data and reload from server
     */
    public void refreshData (){
        // Cancel whatever is in flight and clear the load-more flag, so a cancelled page load
        // cannot keep scrolling from loading again.
        if (operation != null)
            operation.cancel(true);
        isLoadingMoreData = false;

        // Four request kinds: search or plain list, each with or without a relative url. A null or
        // empty urlString counts as unset.
        if (isForSearch){
            if (urlString != null && urlString.length() > 0){
                final GDListView owner = this;
                operation = controller.getClient().opForListSearch(dataClass, urlString, keyword, new ACClient.ListNextUrlErrorBlock() {
                    @Override
                    public void block(List<GDDatabaseObject> results, String nextUrl, long total, GDError error) {
                        owner.receiveResults(results, error, nextUrl, total);
                    }
                });
            }
            else {
                final GDListView owner = this;
                operation = controller.getClient().opForListSearch(dataClass, keyword, new ACClient.ListNextUrlErrorBlock() {
                    @Override
                    public void block(List<GDDatabaseObject> results, String nextUrl, long total, GDError error) {
                        owner.receiveResults(results, error, nextUrl, total);
                    }
                });
            }
        }
        else {
            if (urlString != null && urlString.length() > 0){
                final GDListView owner = this;
                operation = controller.getClient().opForRelativeUrlList(dataClass, urlString, new ACClient.ListNextUrlErrorBlock() {
                    @Override
                    public void block(List<GDDatabaseObject> results, String nextUrl, long total, GDError error) {
                        owner.receiveResults(results, error, nextUrl, total);
                    }
                });
            }
            else {
                final GDListView owner = this;
                operation = controller.getClient().opForList(dataClass, new ACClient.ListNextUrlErrorBlock() {
                    @Override
                    public void block(List<GDDatabaseObject> results, String nextUrl, long total, GDError error) {
                        owner.receiveResults(results, error, nextUrl, total);
                    }
                });
            }
        }
    }


    /*
    Receive from refresh result to populate data into list view
     */
    private void receiveResults(List results, GDError error, String nextUrl, long total){
        // Stop the refresh indicator on both success and error.
        refreshView.setRefreshing(false);
        if (error != null) {
            if (delegate != null)
                delegate.errorWhenLoadingData(GDListView.this, error);
        }
        else {
            // A refresh restarts paging from the cursor of this first page.
            this.nextUrl = nextUrl;

            if (dataSource != null) {
                List alterList = dataSource.alterFetchData(GDListView.this, results);

                if (alterList != null)
                    results = alterList;
            }

            // dataList is changed in place and never reassigned after construction; old rows are
            // dropped before the new ones are added.
            dataList.clear();//Remove old data
            dataList.addAll(results);

            cellDataAdapter.notifyDataSetChanged();//Reload view
            if (delegate != null)
                delegate.didFinishLoadingData(GDListView.this, dataList, total);
        }
    }



    /*
    Same functions of refreshData. If you set the view to use for Search
    This will perform searching instead
     */
    public void setKeyword(String keyword){
        // Each setter starts a new request at once, cancelling any pending one.
        this.keyword = keyword;
        refreshData();
    }



    /*
    Search to relative url
     */
    public void setKeyword(String urlString, String keyword){
        // Both values are set before a single refresh, so only one request is made.
        this.keyword = keyword;
        this.urlString = urlString;
        refreshData();
    }



    /*
    Load from a relative url
     */
    public void setUrlString(String urlString){
        this.urlString = urlString;
        refreshData();
    }




    /*
    Data source for this view
     */
    public GDListViewDataSource dataSource;

    public static interface GDListViewDataSource {
        /*
        Return a list of altered data object
        If return null, this will stick to the original list, with no changes from data source
         */
        List alterFetchData(GDListView listView, List original);
    }



    /*
    Delegate for ListView
     */
    public GDListViewDelegate delegate;//Current ListViewDelegate

    /**
     * Every callback is optional; each call site checks delegate for null first.
     */
    public static interface GDListViewDelegate {

        void didTapCell(GDListView listView, Object dataObject);

        void didFinishLoadingData(GDListView listView, List dataList, long totalRecords);

        void errorWhenLoadingData(GDListView listView, GDError error);




    }
}
