/*
 * Shows a scrolling feed of tweets in a RecyclerView, loaded page by page in the background
 * through LoadTweetsTask and delivered back through the TwitterTask.Callback methods.
 * Swipe-to-refresh and the refresh menu item call refresh, which asks for tweets newer than the
 * top one. Scrolling to the end of the list calls loadOlder, which asks for tweets below the
 * bottom one. The isLoading flag keeps loads from overlapping: both entry points set it, and the
 * loaded and rate-limit callbacks clear it. Each result also carries cache entries that are merged
 * into resultCache, the map handed to every new task.
 */
package com.mivorio.dev5592.app255971;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import twitter4j.Paging;

public class Twitter14695 extends MivorioActivity implements TwitterTask.Callback
{
	/**
	 * These are static, so all instances share them, and onCreate overwrites them from string
	 * resources. searchString is the query handed to each load task.
	 */
	private static String screenName = "";
	private static String listName = "";
	private static String searchString = "";
	private static MivorioActivity.ThemeChecker reachabilityChecker = new MivorioActivity.ThemeChecker();

	/**
	 * -1 means not yet resolved, so onCreate looks the theme up only once.
	 */
	int themeId = -1;
	/**
	 * Guards refresh, loadOlder and the scroll listener, so a second load cannot start until
	 * onTweetsLoaded or onRateLimitExceeded resets it.
	 */
	boolean isLoading;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	protected TweetAdapter adapter;

	private TwitterTask currentTask;
	/**
	 * Passed to every LoadTweetsTask. onTweetsLoaded only adds keys that are missing, so an entry
	 * already cached is never replaced.
	 */
	private final ConcurrentHashMap<String, String> resultCache = new ConcurrentHashMap<>(20);
	private final int pageSize = 2;
	private String consumerKey = "YOUR_CONSUMER_KEY";
	private String consumerSecret = "YOUR_CONSUMER_SECRET";
	private String accessToken = "";
	private String accessTokenSecret = "";
	private SwipeRefreshLayout swipeRefresh;
	private MenuItem refreshItem;
	private Toast toast = null;
	private boolean destroyed = false;
	private boolean resumed = false;

	/**
	 * Builds a chooser for sharing the tweet at position. It returns null for a negative position,
	 * an empty adapter, an index the adapter rejects, or a tweet without an id, and callers treat
	 * null as nothing to share.
	 */
	private Intent createShareIntent(final int position)
	{
		if(position < 0)
		{
			return(null);
		}

		if(null != adapter)
		{
			if(adapter.getItemCount() == 0)
			{
				return(null);
			}

			final Intent intent = new Intent(Intent.ACTION_SEND);
			Tweet tweet = null;

			try
			{
				tweet = adapter.getTweet(position);
			}
			catch(IndexOutOfBoundsException ex)
			{
			}

			if(null != tweet)
			{
				String shareText = "";
				if(tweet.hasId())
				{
					// For example, user name "Ann", text "Hi" and screen name "ann" give "Ann --
					// Hi (@ann)".
					shareText = tweet.getUserName() + " -- " + tweet.getText() + " (@" + tweet.getScreenName() + ")";
				}

				if(null != shareText && !shareText.equals(""))
				{
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, shareText);
					return(Intent.createChooser(intent, getString(com.mivorio.dev5592.app255971.R.string.share_using)));
				}
			}
		}

		return(null);
	}

	/**
	 * Starts a new task for each call, with the same credentials and shared cache. The sort flag
	 * goes to the task and comes back in onTweetsLoaded, where it picks prepend or append.
	 */
	private void loadTweets(final Paging paging, final boolean sort)
	{
		currentTask = new LoadTweetsTask(resultCache, this, consumerKey, consumerSecret, accessToken, accessTokenSecret, paging, sort);
		currentTask.execute(searchString);
	}

	/**
	 * Turns on both indicators. The menu item may still be null before onCreateOptionsMenu has
	 * run.
	 */
	private void showRefreshing()
	{
		if(null != swipeRefresh)
		{
			swipeRefresh.setRefreshing(true);
		}

		if(null != refreshItem)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	/**
	 * Besides stopping both indicators, this cancels any task held in currentTask, clears it and
	 * ends its load, so onPause also stops tracked work.
	 */
	private void hideRefreshing()
	{
		if(null != swipeRefresh)
		{
			swipeRefresh.setRefreshing(false);
		}

		if(null != refreshItem)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		if(null != currentTask)
		{
			currentTask.cancel(true);
			currentTask = null;
			// A cancelled task calls no callback, so its load ends here.
			isLoading = false;
		}
	}

	/**
	 * Asks for tweets strictly older than the bottom one. For example, if the last tweet has id
	 * 1000, max id becomes 999, so that tweet is not fetched again. It returns null when the list
	 * is empty or the last tweet has no id.
	 */
	private Paging createOlderPaging()
	{
		if(null != adapter)
		{
			final int last = adapter.getItemCount() - 1;

			if(last >= 0)
			{
				try
				{
					if(last < adapter.getItemCount())
					{
						final Tweet oldest = adapter.getTweet(last);
						if(null != oldest && oldest.hasId())
						{
							final Paging older = new Paging();
							older.setMaxId(oldest.getId() - 1);
							return(older);
						}
					}
				}
				catch(ArrayIndexOutOfBoundsException ex)
				{
					// Nothing special here. Act as though wasn't called.
					ex.printStackTrace();
				}
			}
		}

		return(null);
	}

	/**
	 * Never returns null. With an empty list or a newest tweet that has no id, the paging is left
	 * without a since id. Otherwise the since id is the top tweet's id, and onTweetsLoaded drops
	 * that tweet if it comes back.
	 */
	private Paging createNewerPaging()
	{
		// Create a new paging object.
		final Paging newer = new Paging();
		if(null != adapter)
		{
			try
			{
				if(adapter.getItemCount() > 0)
				{
					// Find the newest one we have and say get stuff from then.
					final Tweet newest = adapter.getTweet(0);
					if(null != newest && newest.hasId())
					{
						newer.setSinceId(newest.getId());
					}
				}
			}
			catch(ArrayIndexOutOfBoundsException ex)
			{
				// Nothing special here. Act as though wasn't called.
				ex.printStackTrace();
			}
		}
		return(newer);
	}

	/**
	 * Marks the load as started before the task exists, so a second swipe or menu tap in the
	 * meantime does nothing.
	 */
	final void refresh()
	{
		if(!isLoading)
		{
			isLoading = true;
			showRefreshing();
			loadTweets(createNewerPaging(), true);
		}
	}

	/**
	 * Called from the scroll listener and once from onCreate. sort is false, so results are
	 * appended at the bottom.
	 */
	final void loadOlder()
	{
		if(!isLoading)
		{
			isLoading = true;
			showRefreshing();
			loadTweets(createOlderPaging(), false);
		}
	}

	@Override
	public final String getRetryTime()
	{
		String retryTime = "";
		// The retry time lives in private preferences, so it survives restarts. An empty string
		// means none was stored.
		final SharedPreferences prefs = getSharedPreferences("TWITTER_PREFS", Context.MODE_PRIVATE);
		if(null != prefs)
		{
			retryTime = prefs.getString("RETRY_TIME", "");
		}
		return(retryTime);
	}

	@Override
	public final void setRetryTime(final String retryTime)
	{
		if(null != retryTime)
		{
			final SharedPreferences prefs = getSharedPreferences("TWITTER_PREFS", Context.MODE_PRIVATE);
			if(null != prefs)
			{
				final SharedPreferences.Editor editor = prefs.edit();
				if(null != editor)
				{
					editor.putString("RETRY_TIME", retryTime);
					// commit writes synchronously, so a later getRetryTime already sees the new
					// value.
					editor.commit();
				}
			}
		}
	}

	@Override
	public final void onRateLimitExceeded(final Date resetTime)
	{
		// This assumes resetTime is not null.
		final long now = System.currentTimeMillis();
		final long delta = resetTime.getTime() - now;

		String rateLimitMessage;
		if(delta != 0)
		{
			// Whole minutes, truncated and clamped to at least 1. For example, 150000 ms gives 2,
			// while 30000 ms or a reset time already past gives 1. The clock-time message is used
			// only when delta is exactly 0.
			long minutes = delta / (60 * 1000);
			if(minutes <= 0)
			{
				minutes = 1;
			}
			rateLimitMessage = getString(com.mivorio.dev5592.app255971.R.string.twitter_rate_limit_exceeded_minutes, minutes);
		}
		else
		{
			final SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss aa");
			sdf.setTimeZone(TimeZone.getDefault());
			rateLimitMessage = getString(com.mivorio.dev5592.app255971.R.string.twitter_rate_limit_exceeded_time, sdf.format(resetTime));
		}
		final Toast toast = Toast.makeText(this, rateLimitMessage, Toast.LENGTH_LONG);
		if(null != toast)
		{
			toast.show();
		}

		// The load ends here without results, so the indicators stop and isLoading is cleared to
		// allow a retry.
		hideRefreshing();
		isLoading = false;
	}

	@Override
	public final void onTweetsLoaded(final List<Tweet> tweets, final HashMap<String, String> cacheData, final boolean sort, final Paging paging)
	{
		// Newer tweets go on top in their order, iterating from the end;
		// an older page is appended at the end.
		if(null != adapter)
		{
			if(null != tweets)
			{
				if(sort)
				{
					// Walking backwards while inserting at 0 keeps the batch's order. For example,
					// A,B,C prepends C, then B, then A, which leaves A,B,C on top.
					final ListIterator<Tweet> iterator = tweets.listIterator(tweets.size());
					while(iterator.hasPrevious())
					{
						final Tweet tweet = iterator.previous();
						if(null != tweet && tweet.hasId())
						{
							// Skip the tweet the paging started from.
							if(null != paging && tweet.getId() != paging.getSinceId())
							{
								adapter.tweets.add(0, tweet);
								adapter.notifyItemInserted(0);
							}
						}
					}
				}
				else
				{
					for(final Tweet tweet : tweets)
					{
						// An older page is appended at the end.
						adapter.tweets.add(tweet);
						// The tweet was just appended, so its index is the new count minus one.
						adapter.notifyItemInserted(adapter.getItemCount() - 1);
					}
				}
			}
		}

		if(null != cacheData)
		{
			for(Map.Entry<String, String> entry : cacheData.entrySet())
			{
				// A key already cached keeps its value, and only new keys are added.
				final String cachedValue = resultCache.get(entry.getKey());
				if(null == cachedValue)
				{
					resultCache.put(entry.getKey(), entry.getValue());
				}
			}
		}

		// isLoading is cleared last, after the indicators stop, so a scroll event can start the
		// next load only once this one is fully finished.
		currentTask = null;
		hideRefreshing();
		isLoading = false;
	}

	@Override
	public final void showError(final String error)
	{
		final Toast toast = Toast.makeText(this, error, Toast.LENGTH_LONG);
		if(null != toast)
		{
			toast.show();
		}

		// The load ends here without results, as on a rate limit, so a retry can start.
		hideRefreshing();
		isLoading = false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return(getString(com.mivorio.dev5592.app255971.R.string.Twitter14695_activity_title));
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return("Twitter");
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return(false);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return(getResources().getStringArray(com.mivorio.dev5592.app255971.R.array.activity_000_classes));
	}

	@Override
	protected boolean isDetailActivity()
	{
		return(false);
	}

	@Override
	protected boolean isParentReachable()
	{
		return(reachabilityChecker.matchesTheme(this, "material"));
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return(true);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		// The context menu carries the adapter position in the group id, and both actions act on
		// that row.
		final int position = item.getGroupId();
		switch(item.getItemId())
		{
		case com.mivorio.dev5592.app255971.R.id.follow_user:
			adapter.followUser(this, position, 1);
			return(true);
		case com.mivorio.dev5592.app255971.R.id.share:
			if(position < 0)
			{
				return(super.onContextItemSelected(item));
			}
			else
			{
				final Intent intent = createShareIntent(position);
				if(null != intent)
				{
					try
					{
						startActivity(intent);
					}
					catch(ActivityNotFoundException ex)
					{
						// No activity installed to handle a share action. Ignore.
					}
				}
			}
			return(true);
		}
		return(super.onContextItemSelected(item));
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(com.mivorio.dev5592.app255971.R.string.Twitter14695_activity_title);

		swipeRefresh = (SwipeRefreshLayout)findViewById(com.mivorio.dev5592.app255971.R.id.swipe_container);

		// themeId survives only while this instance lives, so the lookup runs at most once per
		// instance.
		if(themeId == -1)
		{
			themeId = AppUtils.getThemeId(this);
		}

		recyclerView = (RecyclerView)findViewById(com.mivorio.dev5592.app255971.R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		final Resources appResources = getApplicationContext().getResources();
		if(null != appResources)
		{
			screenName = appResources.getString(com.mivorio.dev5592.app255971.R.string.Twitter14695_screen_name);
			listName = appResources.getString(com.mivorio.dev5592.app255971.R.string.Twitter14695_list_name);
			searchString = appResources.getString(com.mivorio.dev5592.app255971.R.string.Twitter14695_search_string);
		}

		adapter = new TweetAdapter(this, new ArrayList<Tweet>());
		recyclerView.setAdapter(adapter);
		recyclerView.addOnScrollListener(
				new RecyclerView.OnScrollListener()
		{
			@Override
			public final void onScrolled(RecyclerView recyclerView, int dx, int dy)
			{
				super.onScrolled(recyclerView, dx, dy);

				int visibleItemCount = layoutManager.getChildCount();
				int totalItemCount = layoutManager.getItemCount();
				int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();

				// This fires when the last item is on screen. For example, with 5 visible rows
				// starting at position 15 out of 20, 15 + 5 >= 20 and an older page is requested.
				// isLoading stops repeated scroll events from starting more loads.
				if(!isLoading && (visibleItemCount + pastVisibleItems) >= totalItemCount)
				{
					// Load more
					loadOlder();
				}
			}
		});

		if(swipeRefresh != null)
		{
			swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
			{
				@Override
				public final void onRefresh()
				{
					refresh();
				}
			});
		}

		// The first load runs on an empty list, so createOlderPaging returns null and the task
		// gets no paging limit.
		loadOlder();

		LinearLayout adLayout = (LinearLayout)findViewById(com.mivorio.dev5592.app255971.R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.BANNER, false);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		getMenuInflater().inflate(com.mivorio.dev5592.app255971.R.menu.twitter_list_options_menu, menu);
		refreshItem = menu.findItem(com.mivorio.dev5592.app255971.R.id.refresh);
		// The load started in onCreate may have begun before this menu existed, when refreshItem
		// was still null. The indicator is shown again now that the item can be reached.
		if(isLoading)
		{
			showRefreshing();
		}
		return(super.onCreateOptionsMenu(menu));
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout)findViewById(com.mivorio.dev5592.app255971.R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.BANNER, false);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean returnFlag = false;
		switch(item.getItemId())
		{
		case com.mivorio.dev5592.app255971.R.id.refresh:
			refresh();
			returnFlag = true;
			break;
		default:
			returnFlag = super.onOptionsItemSelected(item);
			break;
		}
		return(returnFlag);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Leaving the screen stops the indicators and cancels any tracked task.
		hideRefreshing();
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		return(super.onPrepareOptionsMenu(menu));
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	protected void setContentView()
	{
		setContentView(com.mivorio.dev5592.app255971.R.layout.twitter_main);
	}
}
