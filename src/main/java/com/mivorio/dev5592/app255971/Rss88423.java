/*
 * Shows one RSS feed as a swipe-to-refresh list by overriding RSSActivityBase hooks with
 * constants. The feed URL and title are read from string resources, and a FeedAdapter renders
 * items with images and a 16:9 ratio. Links open in LinkAction.DETAIL mode, with
 * RSSClassicContentActivity as the detail screen. After super.onCreate the swipe container is
 * looked up once, so its pull calls refreshFeed(true), and showProgress and onRefreshComplete set
 * its spinner.
 */
package com.mivorio.dev5592.app255971;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;

public class Rss88423 extends RSSActivityBase {


    /**
     * One static checker shared by all instances; isParentReachable is its only user.
     */
    private static MivorioActivity.ThemeChecker reachabilityChecker = new MivorioActivity.ThemeChecker();

    @Override
    protected final String getFeedUrl(){
        return getString(R.string.Rss88423_rss_feed_url);
    }

    @Override
    protected final boolean isMediaSupported(){return showImages;}

    /**
     * Captured by value in createAdapter, so a later change affects isMediaSupported but not an
     * adapter already built.
     */
    private boolean showImages = true;

    @Override
    protected RecyclerView.Adapter createAdapter(){
        return new FeedAdapter(this, this, this, showImages, "16:9");
    }

    @Override
    protected final String getFeedType() {return "RSS";}

    @Override
    protected final String getFeedTitle(){return getString(R.string.Rss88423_activity_title);}

    /**
     * Assigned in onCreate after super.onCreate; before then, or if the layout lacks
     * swipe_container, it is null.
     */
    private SwipeRefreshLayout swipeRefresh;

    @Override
    protected final void onRefreshComplete(){
        // The null check makes both progress hooks no-ops whenever no swipe view was found,
        // instead of throwing.
        if (null != swipeRefresh)
            swipeRefresh.setRefreshing(false);
    }

    @Override
    protected final void showProgress(){
        if (null != swipeRefresh) {
            swipeRefresh.setRefreshing(true);
        }
    }

    @Override
    protected final int getLinkOpenMode(){return linkOpenMode;}
    /**
     * Not final and package-visible, so other classes in this package may change it;
     * getLinkOpenMode returns whatever value it holds at call time.
     */
    int linkOpenMode = LinkAction.DETAIL;

    @Override
    protected float getDecorationSize(){return 4;}
    @Override
    protected int getDecorationType(){return 1;}

    @Override protected boolean getHandleCustomWindowColor(){
        return false;
    }

    /**
     * Created lazily on the first getItemBindingUtils call and then reused by every instance of
     * this class while the process lives.
     */
    private static ItemBindingUtils itemBindingUtils;

    @Override
    public ItemBindingUtils getItemBindingUtils() {
        if (null == itemBindingUtils){
            itemBindingUtils = new ItemBindingUtils();
        }
        return itemBindingUtils;
    }

    @Override
    protected int getLayoutColumns() {return 4;}

    @Override
    protected boolean getLayoutMatchNaturalSpanSize() {return true;}

    @Override
    protected float getLayoutMaxSpanSize() {return 0f;}

    @Override
    protected int getLayoutMaxSpansLandscape() {return 5;}

    @Override
    protected int getLayoutMaxSpansPortrait() {return 4;}

    @Override
    protected float getLayoutMinSpanSize() {return 180;}

    @Override
    protected int getLayoutMinSpans() {return 4;}

    @Override
    protected int getLayoutStyle() {return 0;}

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final Class<?> getDetailActivityClass(){return RSSClassicContentActivity.class;}

    @Override
    protected final Intent getUpIntent(){
        return AppUtils.createIntent(this, Rss88423.class);

    }

    @Override
    protected boolean isParentReachable(){
        // Returns true only when this activity's theme matches "material".
        return reachabilityChecker.matchesTheme(this, "material");
    }

    @Override
    protected final int getThemeResourceId(){return R.style.ActivityTheme_Rss88423;}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Rss88423_activity_title);
		// Looked up after super.onCreate; findViewById yields null when no view has this id, which
		// the check below handles.
		swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        if (null != swipeRefresh){
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public final void onRefresh() {
                    // Each pull reloads the feed, and the spinner is cleared only when
                    // onRefreshComplete runs.
                    refreshFeed(true);
                }
            });
        }
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // Create a menu inflater object and inflate the menu layout
        MenuInflater menuInflater= getMenuInflater();
        // Inflated before super so that the base class sees these items; super's result decides
        // what this method returns.
        menuInflater.inflate(R.menu.rss_list_options_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // always call the superclass to restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        // always call the superclass method first
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView() {
        // Use the RSS list layout
        setContentView(R.layout.rss_main);
    }
}
