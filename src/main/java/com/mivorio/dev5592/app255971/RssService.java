/*
 * Fetches one feed per intent, parses it into a ChannelWriter and tells the rest of the app when
 * feed work starts and finishes. onHandleIntent reads the extras, broadcasts FEED_STARTING, bumps
 * the static activeFeedCount, stores a refresh timestamp, downloads the URL and parses it with
 * rules picked from a peek at the first bytes; the Flickr branch always uses RSS rules. It then
 * ends the writer's update, may delete the channel's older items, and broadcasts FEED_PROCESSED
 * once the counter is back to zero. Errors turn into toasts posted through the Handler made in
 * onCreate. onDestroy asks a parser that is still running to stop.
 */
package com.mivorio.dev5592.app255971;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.rss.parser.FeedParseException;
import com.rss.parser.FeedParser;
import com.rss.parser.rules.ElementRule;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.lang.ref.WeakReference;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

public class RssService extends IntentService
{
	/* ==(INITIALIZED VALUES)====================================================================== */
	private static FeedParser<ChannelWriter> parser;
	/**
	 * Incremented after FEED_STARTING and decremented after endUpdate; FEED_PROCESSED is only
	 * broadcast when it comes back to zero.
	 */
	private static int activeFeedCount;
	/**
	 * Stays -1 until an intent with extras supplies CHANNEL_ID.
	 */
	private long channelId = -1L;
	private String url = "";
	private WeakReference<Handler> handlerRef = null;
	/** Holds the handler that handlerRef refers to, so that a collection does not drop the toasts. */
	private Handler handler;
	private ChannelWriter writer = null;
	private FeedParserRegistry registry = new FeedParserRegistry();

	/**
	 * Toasts are never shown directly from the worker thread; they are posted to the handler and
	 * silently dropped if the reference is null or cleared.
	 */
	private void showToast(String message) {
		if (handlerRef != null) {
			Handler handler = handlerRef.get();
			if (handler != null)
				handler.post(new ToastRunnable(message));
		}
	}

	/* ==(CONSTRUCTORS)=============================================================================*/
	public RssService() {
		// IntentService uses this name for its worker thread, which runs onHandleIntent for one
		// intent at a time.
		super("RssService");
	}

	/* ==(OVERRIDE METHODS)======================================================================== */
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// The Handler binds to the thread that runs onCreate, the main thread, so ToastRunnable
		// posted from the worker runs there.
		handler = new Handler();
		handlerRef = new WeakReference<Handler>(handler);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Clearing keepParsing lets a parse still running on the worker thread stop early when the
		// service is destroyed.
		if (parser != null) {
			parser.keepParsing = false;
			parser = null;
		}
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle bundle = intent.getExtras();
		// Reset so an intent without extras does not leave the previous URL in place; getString
		// below can still set it to null, which the Pinterest check allows for.
		this.url = "";
		if (bundle != null) {
			// set class local variables
			this.channelId = bundle.getLong("CHANNEL_ID");
			this.url = bundle.getString("URL");
			boolean mediaSupported = bundle.getBoolean("MEDIA_SUPPORT");
			boolean isFlickr = bundle.getBoolean("FLICKR_ACTIVITY", false);

			Intent feedUpdateIntent = new Intent();
			feedUpdateIntent.setAction("com.mivorio.dev5592.app255971.intent.action.FEED_STARTING");
			feedUpdateIntent.addCategory(Intent.CATEGORY_DEFAULT);
			feedUpdateIntent.putExtra("URL", this.url);
			feedUpdateIntent.putExtra("STARTING", true);
			sendBroadcast(feedUpdateIntent);
			// Counted after the start broadcast and before any network work, so every started feed
			// is matched by the decrement further down.
			activeFeedCount += 1;

			String refreshDate = DateUtil.currentTimestamp();
			
			// The timestamp is keyed by the channel id as text, so channel 42 is stored under
			// "42"; the same value is later the cut-off for deleting old items.
			SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev5592.app255971.RssRefreshDates", Context.MODE_PRIVATE);
			if (sharedPrefs != null) {
				SharedPreferences.Editor editor = sharedPrefs.edit();
				if (editor != null) {
					editor.putString(String.valueOf(this.channelId), refreshDate);
					editor.commit();
				}
			}

			// Set only after parse returns normally, so any caught error leaves it false and the
			// deletion step is skipped.
			boolean fetchSucceeded = false;
			if (!isFlickr) {
				// FEED USE INTERNET CONNECTION
				this.writer = new ChannelWriter(getContentResolver(), this.channelId, mediaSupported, this.url != null && !this.url.equals("") && this.url.contains("www.pinterest.com"));
				// Paired with endUpdate after both branches; caught errors fall through to that
				// call.
				this.writer.beginUpdate();

				// The user agent is set both as a system property and as a client parameter.
				System.setProperty("httpclient.useragent", "Mozilla/5.0 (com.mivorio.dev5592.app255971)");
				HttpClient client = new DefaultHttpClient();
				HttpParams params = client.getParams();
				try {
					HttpGet request = new HttpGet(this.url);
					// The socket timeout is in milliseconds, so a read that stalls for 10 seconds
					// fails with an IOException.
					params.setParameter("http.socket.timeout", 10000);
					params.setParameter("http.useragent", "Mozilla/5.0 (com.mivorio.dev5592.app255971)");
					HttpClientParams.setRedirecting(params, true);
					HttpResponse response = client.execute(request);
					InputStream urlStream = response.getEntity().getContent();
					Header contentEncoding = response.getFirstHeader("Content-Encoding");
					if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
						urlStream = new GZIPInputStream(urlStream);

					PushbackInputStream pushbackStream = null;
					try {
							// The pushback buffer is 1024 bytes, the same as the peek buffer, so a
							// full peek can be pushed back in one unread.
							pushbackStream = new PushbackInputStream(new SkippingInputStream(urlStream), 1024);
							// peek at the start of the document to detect the feed format
							byte[] buf = new byte[1024];
							// One read may return fewer than 1024 bytes, or -1 on an empty body;
							// the unfilled tail of buf stays zero.
							int bytesRead = pushbackStream.read(buf);
							// All 1024 bytes are decoded, so only markers that arrived in the
							// first read are seen.
							String data = new String(buf);

							// The three flags are independent, so a document containing more than
							// one marker gets every matching rule set.
							boolean isRdf = data.contains("<rdf:RDF");
							boolean isAtom = data.contains("<feed");
							boolean isRss2 = data.contains("<rss");
							// Only the bytes actually read are pushed back, so the parser sees the
							// document from its first byte; with -1 nothing is unread.
							if (bytesRead > 0)
								pushbackStream.unread(buf, 0, bytesRead);

							// unknown format: try both RSS and Atom
							if (!isRdf && !isAtom && !isRss2) {
								isRss2 = true;
								isAtom = true;
							}
							Object factory = FeedParser.factory;

							ArrayList<ElementRule> rules = new ArrayList<ElementRule>();
							
							if (isRdf) {
								this.registry.addRules(rules, new FeedParserRegistry.RdfHandler(), mediaSupported, true);
								this.registry.addRules(rules, new FeedParserRegistry.RdfMediaHandler(), mediaSupported, true);
							}
							if (isRss2) {
								this.registry.addRules(rules, new FeedParserRegistry.RssHandler(mediaSupported), mediaSupported, true);
							}
							if (isAtom) {
								this.registry.addRules(rules, new FeedParserRegistry.AtomHandler(), mediaSupported, true);
							}

							ElementRule[] ruleArray = new ElementRule[rules.size()];
							rules.toArray(ruleArray);
							// The new parser is stored in the static field before parsing, so
							// onDestroy can stop it while parse is running.
							parser = new FeedParser<ChannelWriter>(ruleArray);
							parser.parse(pushbackStream, this.writer);
							fetchSucceeded = true;
					} catch (FeedParseException e) {
						// A parse failure shows a fixed message; every other exception shows its
						// own message.
						showToast(getString(R.string.error_parsing_xml));
						e.getMessage();
					} catch (Exception e2) {
						showToast(e2.getMessage());
						
					} finally {
						if (pushbackStream != null) {
							// Both streams are closed even after a failure; an IOException from
							// closing reaches the outer IOException catch.
							pushbackStream.close();
						}
						urlStream.close();
					}
				} catch (UnknownHostException e) {
					 // This catch must come before IOException because UnknownHostException is a
					 // subclass; reversed, the code would not compile.
					 showToast(getString(R.string.unable_to_resolve_host));
				} catch (IOException e) {
					 showToast(e.getMessage());
				} catch (IllegalArgumentException e) {
					 showToast(e.getMessage());
				} catch (IllegalStateException e) {
					 // An IllegalStateException is shown as an invalid URL message rather than its
					 // own text.
					 showToast(getString(R.string.invalid_url_unable_to_process_data));
				}
			} else {
				// FLICKR FEED USE INTERNET CONNECTION
				this.writer = new ChannelWriter(getContentResolver(), this.channelId, true, false);
				// The Flickr writer always has media on and the Pinterest flag off, whatever the
				// extras say.
				this.writer.beginUpdate();

				System.setProperty("httpclient.useragent", "com.mivorio.dev5592.app255971");
				HttpClient client = new DefaultHttpClient();
				HttpParams params = client.getParams();
				try {
					HttpGet request = new HttpGet(this.url);
					params.setParameter("http.socket.timeout", 10000);
					// Unlike the other branch, redirects are not followed here.
					HttpClientParams.setRedirecting(params, false);
					HttpResponse response = client.execute(request);
					InputStream urlStream = response.getEntity().getContent();
					Header contentEncoding = response.getFirstHeader("Content-Encoding");
					if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
						urlStream = new GZIPInputStream(urlStream);

					PushbackInputStream pushbackStream = null;
					try {
							// No SkippingInputStream and no peek here, so the pushback buffer is
							// never used.
							pushbackStream = new PushbackInputStream(urlStream, 1024);
							
							Object factory = FeedParser.factory;

							ArrayList<ElementRule> rules = new ArrayList<ElementRule>();
							// Only RSS rules with media support are added, and the fourth argument
							// is false instead of true.
							this.registry.addRules(rules, new FeedParserRegistry.RssHandler(true), true, false);

							ElementRule[] ruleArray = new ElementRule[rules.size()];
							rules.toArray(ruleArray);
							parser = new FeedParser<ChannelWriter>(ruleArray);
							parser.parse(pushbackStream, this.writer);
							fetchSucceeded = true;
					} catch (FeedParseException e) {
						showToast(getString(R.string.error_parsing_xml));
					} catch (Exception e2) {
						showToast(e2.getMessage());
						
					} finally {
						if (pushbackStream != null)
							pushbackStream.close();
						urlStream.close();
					}
				} catch (UnknownHostException e) {
					 showToast(getString(R.string.unable_to_resolve_host));
				} catch (IOException e) {
					 showToast(e.getMessage());
				} catch (IllegalArgumentException e) {
					 showToast(e.getMessage());
				} catch (IllegalStateException e) {
					 showToast(getString(R.string.invalid_url_unable_to_process_data));
				}
			}
			
			// Runs after either branch once the fetch has finished or failed with one of the
			// caught exceptions.
			this.writer.endUpdate();
			activeFeedCount -= 1;
			
			boolean removeOldItems = bundle.getBoolean("REMOVE_ITEMS_NOT_IN_FEED", false);
			// Items older than refreshDate are deleted only after a successful fetch, so a failed
			// fetch keeps the stored items of the channel.
			if (removeOldItems && fetchSucceeded) {
				ContentResolver resolver = getContentResolver();
				// The two arguments fill the placeholders in order: channel id, then the refresh
				// timestamp stored earlier in this call.
				String[] selectionArgs = new String[] { String.valueOf(this.channelId), refreshDate };
				resolver.delete(FeedContract.ItemColumns.CONTENT_URI, 
						"channel_id= ? AND last_update < ?",
						selectionArgs);
			}

			// With another feed still counted, no FEED_PROCESSED is sent for this URL.
			if (activeFeedCount == 0) {
				feedUpdateIntent = new Intent();
				feedUpdateIntent.setAction("com.mivorio.dev5592.app255971.intent.action.FEED_PROCESSED");
				feedUpdateIntent.addCategory(Intent.CATEGORY_DEFAULT);
				feedUpdateIntent.putExtra("URL", this.url);
				feedUpdateIntent.putExtra("STARTING", false);
				sendBroadcast(feedUpdateIntent);
			}

			// Cleared so a later onDestroy does not touch a parser that has already finished.
			if (parser != null)
				parser = null;
		}
	}

	/* ==(CLASS DEFINITION)======================================================================== */
	final class ToastRunnable implements Runnable 
	{
		/**
		 * Set once in the constructor and shown by run on the handler's thread.
		 */
		String message;

		/* ==(CONSTRUCTOR)============================================================= */
		public ToastRunnable(String msg) {
			message = msg;
		}

		/* ==(METHODS)================================================================= */
		@Override
		public final void run() {
			// Uses the service as the Context, so it depends on the service instance that posted
			// it.
			Toast.makeText(RssService.this, message, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Skips bytes even when the wrapped stream's skip() makes no progress,
	 * by reading a single byte instead until the end of the stream.
	 */
	static final class SkippingInputStream extends FilterInputStream 
	{
		/* ==(CONSTRUCTOR)============================================================= */
		public SkippingInputStream(InputStream in) {
			super(in);
		}

		/* ==(METHODS)================================================================= */
		@Override
		public final long skip(long toSkip) throws IOException {
			// A toSkip of zero or less returns 0 without touching the stream.
			long n = 0L;
			while (n < toSkip) {
				// Asks only for what is still left, so n never goes past toSkip.
				long skipped = in.skip(toSkip - n);
				if (skipped == 0L) {
					// The stream is stalled, so one byte is read instead: on end of stream the
					// loop ends with the count so far, otherwise it counts as one skipped byte.
					if (read() < 0)
						break;
					skipped = 1L;
				}
				n += skipped;
			}
			// For example, toSkip 3 with in.skip returning 0, then 2, reads one byte and skips
			// two, returning 3.
			return n;
		}
	}
}
