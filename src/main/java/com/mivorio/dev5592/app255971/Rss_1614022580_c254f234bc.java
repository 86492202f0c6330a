/*
 * Screen for one RSS feed, built on RSSActivityBase, which fetches and shows the feed; this class
 * only supplies fixed settings. Feed URL, title, theme and parent class names come from resources,
 * layout and decoration values are constants, links open with LinkAction.DETAIL, and the detail
 * screen is RSSClassicContentActivity. A swipe on the SwipeRefreshLayout calls refreshFeed(true),
 * and showProgress and onRefreshComplete switch its spinner on and off.
 */
package com.mivorio.dev5592.app255971;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;

public class Rss_1614022580_c254f234bc extends RSSActivityBase
{
    /* ==(INITIALIZED VALUES)================================================================== */
	private static ItemBindingUtils itemBinder;
	/**
	 * Created lazily and kept in a static field, so every instance of this activity shares one
	 * ItemBindingUtils.
	 */
	@Override
	public ItemBindingUtils getItemBindingUtils() {
        if (itemBinder == null) {
			itemBinder = new ItemBindingUtils();
        }
        return itemBinder;
    }
    
	/**
	 * One checker for every instance; isParentReachable uses it.
	 */
	private static MivorioActivity.ThemeChecker reachabilityChecker = new MivorioActivity.ThemeChecker();

	/**
	 * Links open in the detail screen mode; this is the only setting that differs from the in-app
	 * variant.
	 */
	int linkOpenMode = RSSActivityBase.LinkAction.DETAIL;

    /* ==(PRIVATE VALUES)====================================================================== */
	private SwipeRefreshLayout refreshLayout;
    /**
     * Never changed after construction, so media support and image display are always on.
     */
    private boolean showImages = true;

    /* ==(OVERRIDE VALUES)===================================================================== */
	@Override
	protected final int getLinkOpenMode() {
		return linkOpenMode;
	}

    @Override
	protected final String getFeedUrl() {
		// The URL comes from a string resource, so each build can point the screen at its own
		// feed.
		return getString(R.string.Rss_1614022580_c254f234bc_rss_feed_url);
	}

    @Override
	protected final boolean isMediaSupported() {
		// The same showImages flag drives both media support and the adapter's flag.
		return this.showImages;
	}

	@Override
	protected int getLayoutStyle() {
	    // The layout and decoration values below are fixed constants handed unchanged to
	    // RSSActivityBase; only the landscape maximum span count (5) differs from the portrait one
	    // (4).
	    return 0;
	}

	@Override
	protected int getDecorationType() {
        return 1;
    }

    @Override
    protected float getDecorationSize() {
        return 4;
    }

    @Override
    protected int getLayoutColumns() {
        return 4;
    }

    @Override
    protected int getLayoutMinSpans() {
        return 4;
    }

    @Override
    protected int getLayoutMaxSpansPortrait() {
        return 4;
    }

    @Override
    protected int getLayoutMaxSpansLandscape() {
        return 5;
    }

    @Override
    protected float getLayoutMinSpanSize() {
        return 180;
    }

    @Override
    protected float getLayoutMaxSpanSize() {
        return 0;
    }

    @Override
    protected boolean getLayoutMatchNaturalSpanSize() {
        return true;
    }

    @Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

    @Override
	protected final String getFeedTitle() {
		return getString(R.string.Rss_1614022580_c254f234bc_activity_title);
	}

	@Override
	protected final String getFeedType() {
		return "RSS";
	}

	@Override
	protected RecyclerView.Adapter createAdapter() {
		// The activity is passed in three parameter roles, together with the image flag and a
		// "16:9" aspect string.
		return new FeedAdapter(this, this, this, this.showImages, "16:9");
	}

	/* ==(OVERRIDE METHODS)======================================================================= */
	@Override
	protected final void onRefreshComplete() {
		// refreshLayout is null when onCreate found no swipe_container, so both spinner calls do
		// nothing then.
		if (this.refreshLayout != null)
			this.refreshLayout.setRefreshing(false);
	}

	@Override
	protected final void showProgress() {
		if (this.refreshLayout != null)
			this.refreshLayout.setRefreshing(true);
	}

    /* ==(ACTIVITY LIFECYCLE OVERRIDE METHODS)======================================================= */
	@Override
	protected final int getThemeResourceId() {
		return R.style.ActivityTheme_Rss_1614022580_c254f234bc;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent class names come from the shared activity_000_classes array resource.
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final Class<?> getDetailActivityClass() {
		return RSSClassicContentActivity.class;
	}

	/* ==(UI LIFECYCLE OVERRIDE METHODS)=========================================================== */
	@Override
	protected void setContentView() {
		// rss_main must contain swipe_container for swipe refresh and the progress spinner to
		// work.
		setContentView(R.layout.rss_main);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		 super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected final Intent getUpIntent() {
		// The up intent targets this same activity class.
		return AppUtils.createIntent(this, Rss_1614022580_c254f234bc.class);
	}

	@Override
	protected boolean isParentReachable() {
		// The parent counts as reachable only when the theme matches "material".
		return reachabilityChecker.matchesTheme(this, "material");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// Items are inflated before calling super, so the base class sees the full menu.
		inflater.inflate(R.menu.rss_list_options_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

    /* ==(LIFECYCLE METHODS)=========================================================================== */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Rss_1614022580_c254f234bc_activity_title);
		// Looked up only after super.onCreate, and may stay null, which every later use checks.
		this.refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		if (this.refreshLayout != null) {
			this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
			{
			    @Override
			    public final void onRefresh() {
			    	// The true argument is passed on to the base refresh for a user-started pull.
			    	Rss_1614022580_c254f234bc.this.refreshFeed(true);
			    }
			});
		}
	}
}
