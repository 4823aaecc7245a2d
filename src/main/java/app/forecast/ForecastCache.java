/*
 * Loads forecast pages through a file cache and pulls the day titles out of their button bar. A
 * PageNameDownloadTask calls openCached on a worker thread. openCached either reuses a stored
 * file, refetching it once it is over five minutes old and dropping it after four days, or calls
 * fetchFromNetwork to download the page and store it under a hash key. The page text is then
 * loaded into a hidden WebView whose script hands the joined button labels to
 * PageTitleParser.scriptFinished, which validates them, shifts them if an offline copy is days
 * old, and calls installPager on the callback. The static networkFailed flag, set on network
 * errors, limits later lookups to cached copies.
 */
package app.forecast;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import forecast.viewer.PagerInstaller;

public final class ForecastCache
{
	/**
	 * Points to the most recently constructed cache; the context it holds is the application
	 * context.
	 */
	@SuppressLint("StaticFieldLeak")
	public static ForecastCache instance;
	
	public final Context context;
	/**
	 * In-memory index of cached files, keyed by the eight-hex-digit key from cacheKey, kept in
	 * step with the files on disk by the constructor, openCached and fetchFromNetwork.
	 */
	public final HashMap<String, CacheEntry> entries;
	/**
	 * Once set by a network error or a null download, openCached stops trying the network; nothing
	 * in this class clears it.
	 */
	public static boolean networkFailed;
	public PageTitleParser titleParser;
	/**
	 * scriptFinished rebuilds the URL from this region index to find the cache entry whose age
	 * decides the title shift.
	 */
	public int pageIndex;
	public PageNameDownloadTask downloadTask;
	public PagerInstaller callback;
	/**
	 * True when the first parsed title ends in "row", as Tomorrow does; cleared once an offline
	 * copy is at least a day old.
	 */
	public static boolean firstTitleIsTomorrow;
	
	public ForecastCache(Context context)
	{
		// Keeps the application context, which outlives any activity passed in.
		this.context=context.getApplicationContext();
		instance=this;
		
		//Delete entries older than 4 days.
		entries=new HashMap<>(30);
		// Rebuilds the index from files left by earlier runs; each entry's times come from the
		// file's last-modified time.
		for(final String file : this.context.fileList())
		{
			// Only names of eight characters, the length of a cache key, are treated as cached
			// pages.
			if(file.length()!=8)
				continue;
			final File forecast_file=this.context.getFileStreamPath(file);
			// 4*24*60*60*1000 is 345,600,000 ms, four days, and fits in an int.
			if(System.currentTimeMillis()-forecast_file.lastModified()>4*24*60*60*1000)
				context.deleteFile(file);
			else
				entries.put(file, new CacheEntry(forecast_file.lastModified()));
		}
	}
	
	public static String buildUrl(final int region)
	{
		// Region 0 gives the base address followed by the first region path and "/text".
		return "https://www.mwis.org.uk/"+(region<10?ForecastRegions.regionPaths[region]+"/text":null);
	}
	
	/**
	 * Receives the button labels from the page script through the JavaScript bridge named
	 * androidapp.
	 */
	public final class PageTitleParser
	{
		//Name of each ButtonGroupBar's button from MWIS page source.
		public final ArrayList<String> titles;
		
		//Blank button names, used to fill the days that a stale cached page no longer covers.
		public final ArrayList<String> defaultTitles;
		
		public PageTitleParser()
		{
			titles=new ArrayList<>(3);
			defaultTitles=new ArrayList<>(Arrays.asList("", "", ""));
		}
		
		public void validateTitles()
		{
			// Accepts exactly three titles where the first is Today, Tomorrow or ends in "day" and
			// the other two end in "day"; otherwise all three become "Check Day!". For example
			// "Friday Saturday Sunday" passes, while "Friday Saturday" fails on count.
			if(titles.size()!=3 || !(titles.get(0).equalsIgnoreCase("today")||titles.get(0).equalsIgnoreCase("tomorrow") || titles.get(0).toLowerCase().endsWith("day"))
					|| !titles.get(1).toLowerCase().endsWith("day") || !titles.get(2).toLowerCase().endsWith("day"))
			{
				titles.clear();
				titles.add("Check Day!");
				titles.add("Check Day!");
				titles.add("Check Day!");
			}
		}
		
		/**
		 * Called through the JavaScript bridge rather than on the main thread; the labels arrive
		 * joined by single spaces and are split back on each space.
		 */
		@JavascriptInterface
		synchronized public void scriptFinished(final String value)
		{
			titles.clear();
			titles.addAll(Arrays.asList(value.split(" ")));
			for(int i=0; i<titles.size(); ++i)
				titles.set(i, titles.get(i).trim());
			validateTitles();
			//Whether the first title ends with "row" rather than a day name.
			firstTitleIsTomorrow=titles.get(0).toLowerCase().endsWith("row");
			// For an offline copy, the titles are shifted by the whole days between the stored
			// date and today so that the first title lines up with today.
			if(networkFailed)
			{
				final String url=buildUrl(pageIndex);
				final CacheEntry entry=entries.get(cacheKey(url));
				if(entry!=null)
				{
					final Calendar now=Calendar.getInstance();
					now.set(Calendar.HOUR_OF_DAY, 0);
					now.set(Calendar.MINUTE, 0);
					now.set(Calendar.SECOND, 0);
					now.set(Calendar.MILLISECOND, 1);
					final Calendar then=Calendar.getInstance();
					then.setTimeInMillis(entry.storedAt);
					then.set(Calendar.HOUR_OF_DAY, 0);
					then.set(Calendar.MINUTE, 0);
					then.set(Calendar.SECOND, 0);
					then.set(Calendar.MILLISECOND, 1);
					// Both calendars are first moved to the start of their day, so a copy stored
					// yesterday evening and read this morning gives 1.
					final long days=TimeUnit.MILLISECONDS.toDays(now.getTimeInMillis())-TimeUnit.MILLISECONDS.toDays(then.getTimeInMillis());
					if(days!=0)
					{
						// Example: titles Tomorrow, Friday, Saturday become Today, Friday,
						// Saturday; titles Thursday, Friday, Saturday lose Thursday and gain a
						// blank at the end.
						if(days==1)
						{
							if(firstTitleIsTomorrow)
							{
								titles.remove(0);
								titles.add(0, "Today");
							}
							else
							{
								titles.remove(0);
								titles.add(defaultTitles.get(2));
							}
						}
						else if(days==2)
						{
							// Two days: a Tomorrow-first list loses one title and a day-first list
							// loses two, with blanks appended so three titles remain.
							if(firstTitleIsTomorrow)
							{
								titles.remove(0);
								titles.add(defaultTitles.get(2));
							}
							else
							{
								titles.remove(0);
								titles.remove(0);
								titles.add(defaultTitles.get(1));
								titles.add(defaultTitles.get(2));
							}
						}
						else if(days==3)
						{
							// Three days keeps only the last title of a Tomorrow-first list and
							// none of a day-first list.
							if(firstTitleIsTomorrow)
							{
								titles.remove(0);
								titles.remove(0);
								titles.add(defaultTitles.get(1));
								titles.add(defaultTitles.get(2));
							}
							else
							{
								titles.clear();
								titles.addAll(defaultTitles);
							}
						}
						else
						{
							// Four or more days, or a negative count, blanks every title.
							titles.clear();
							titles.addAll(defaultTitles);
						}
					}
					// After any shift the first title is a weekday or blank, so the Tomorrow flag
					// no longer applies.
					if(days>0)
						firstTitleIsTomorrow=false;
				}
			}
			// The pager is installed only when the download task exists and has not been
			// cancelled.
			if(downloadTask!=null)
			{
				if(!downloadTask.isCancelled())
					callback.installPager();
			}
			else
				Log.e("ParsedPageTitles", "InitPageNamesTask is null");
		}
	}
	
	/**
	 * Runs openCached on a background thread, then hands the page to a hidden WebView on the main
	 * thread.
	 */
	public final class PageNameDownloadTask extends AsyncTask<Integer, Void, InputStream>
	{
		public WebView webView;
		
		public final class PageFinishedClient extends WebViewClient
		{
			/**
			 * Runs a script in the loaded page that joins the trimmed text of every ButtonGroupBar
			 * button with spaces and passes it to scriptFinished.
			 */
			@Override
			public void onPageFinished(final WebView view, final String url)
			{
				//Make java call the function scriptFinished() when the webpage finishes loading
				view.loadUrl("javascript:" +
						"text = Array.from(document.querySelectorAll('.ButtonGroupBar button'), b => b.textContent.trim()).join(' ');" +
						"androidapp.scriptFinished(text);");
			}
		}
		
		@Override
		public void onPreExecute()
		{
			// Built in onPreExecute, which runs on the main thread as WebView requires; the parser
			// is registered before any page loads so the script can reach it.
			webView=new WebView(context);
			webView.setVisibility(View.INVISIBLE);
			webView.getSettings().setJavaScriptEnabled(true);
			titleParser=new PageTitleParser();
			webView.addJavascriptInterface(titleParser, "androidapp");
			webView.setWebViewClient(new PageFinishedClient());
			webView.setWebChromeClient(new WebChromeClient() {
				@Override
				public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
					// On a script error scriptFinished is still called, with an empty string that
					// fails validation, so the flow still reaches installPager.
					if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
						new PageTitleParser().scriptFinished("");
						Log.e("PageNameDownloadTask", consoleMessage.message());
						return true;
					}
					return false;
				}
			});
		}
		
		@Override
		public InputStream doInBackground(Integer... region)
		{
			// Only region[0] is used.
			final String url=buildUrl(region[0]);
			return openCached(url);
		}
		
		@Override
		public void onPostExecute(InputStream inputStream)
		{
			// A null stream means no cached copy and no download, so the WebView is released and
			// the pager installed with networkFailed set.
			if(inputStream!=null)
			{
				final StringBuilder forecastBuilder=new StringBuilder(1024);
				try
				{
					final BufferedReader reader=new BufferedReader(new InputStreamReader(inputStream));
					String line;
					// readLine drops line breaks, so the page is joined into one line before
					// loading.
					while((line=reader.readLine())!=null)
						forecastBuilder.append(line);
					inputStream.close();
				}
				catch(IOException ignore) {}
				final String webHTML=forecastBuilder.toString();
				// Loading the page triggers onPageFinished, which runs the title script.
				webView.loadData(webHTML, "text/html", "UTF-8");
			}
			else
			{
				if(webView!=null)
				{
					webView.destroy();
					webView=null;
				}
				else
					Log.e("PageNameDownloadTask", "webview null in onPostExecute()");
				networkFailed=true;
				callback.installPager();
			}
		}
		
		@Override
		public void onCancelled()
		{
			// scriptFinished checks isCancelled, so a late script result does not install the
			// pager after this.
			if(webView!=null)
			{
				webView.destroy();
				webView=null;
			}
			else
				Log.e("PageNameDownloadTask", "webview null in onCancelled()");
		}
	}
	
	public final class CacheEntry
	{
		/**
		 * storedAt is when the copy was written; checkedAt is compared against the five-minute
		 * refresh limit.
		 */
		public final long storedAt;
		public long checkedAt;
		public CacheEntry(String url)
		{
			//The key is computed but not kept.
			cacheKey(url);
			storedAt=checkedAt=System.currentTimeMillis();
		}
		public CacheEntry(long lastModified)
		{
			storedAt=checkedAt=lastModified;
		}
	}
	
	public static String cacheKey(final String url)
	{
		// The URL's hash as eight uppercase hex digits, zero-padded: hash 255 gives "000000FF",
		// and a negative hash prints in two's-complement form, so every key has eight characters.
		return String.format(Locale.US, "%08X", url.hashCode());
	}
	
	/**
	 * Returns a stream on the cached page, refreshed from the network when the entry is over five
	 * minutes old and the network has not failed; returns null when nothing usable is left.
	 */
	public final FileInputStream openCached(final String url)
	{
		final String key=cacheKey(url);
		FileInputStream fileStream=null;
		try
		{
			final CacheEntry entry=entries.get(key);
			if(entry==null)
			{
				if(!networkFailed)
				{
					//There is no cached copy
					//Get from network
					fileStream=fetchFromNetwork(key, url);
				}
			}
			else
			{
				// 5*60*1000 is 300,000 ms; a younger entry is read straight from its file.
				if(System.currentTimeMillis()-entry.checkedAt>5*60*1000)
				{
					//There is a cached copy but it is more than 5 minutes old
					//Get it from network if possible; delete it if it's also more than 4 days old.
					if(!networkFailed)
					{
						fileStream=fetchFromNetwork(key, url);
						if(fileStream!=null)
							return fileStream;
						//Handle the timeout or no network error
						if(System.currentTimeMillis()-entry.storedAt>4*24*60*60*1000)
						{
							//Cached file is older than 4 days
							//Delete it from cache
							context.deleteFile(key);
							//Remove it from memory Map
							entries.remove(key);
							return fileStream;
						}
					}
					else if(System.currentTimeMillis()-entry.storedAt>4*24*60*60*1000)
					{
						//We're on the offline version of the forecasts, and the cached copy
						//is older than 4 days
						//Delete it from cache
						context.deleteFile(key);
						//Remove it from memory Map
						entries.remove(key);
						return fileStream;
					}
				}
				//Use the cached copy
				fileStream=context.openFileInput(key);
			}
		}
		catch(FileNotFoundException e)
		{
			//This shouldn't happen, entries and stored files are fetched and deleted together.
			Log.e("getForecastUrlStream", "" + e);
			//Remove it from memory Map
			entries.remove(key);
		}
		catch(Exception e)
		{
			Log.e("getForecastUrlStream", "" + e);
		}
		return fileStream;
	}
	
	/**
	 * Reads the whole page into memory before opening the cache file, so a failed download leaves
	 * any earlier copy untouched; on success the entry is replaced and a new stream on the file is
	 * returned.
	 */
	public final FileInputStream fetchFromNetwork(final String key, final String forecastUrlString)
	{
		BufferedInputStream input=null;
		FileOutputStream output=null;
		try
		{
			try
			{
				//Open a connection to that URL.
				final URL forecastUrl;
				forecastUrl=new URL(forecastUrlString);
				final URLConnection connection=forecastUrl.openConnection();
				// Ten seconds to connect and thirty per read; a timeout counts as a network
				// failure.
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(30000);
				
				//Capture the content
				input=new BufferedInputStream(connection.getInputStream());
				//Here's where we actually download it all, before the cached copy is touched
				final ByteArrayOutputStream page=new ByteArrayOutputStream();
				byte[] data=new byte[1600];
				int count;
				while((count=input.read(data, 0, data.length))!=-1)
					page.write(data, 0, count);
				//Creates the file (or truncates it) and opens it for output.
				output=context.openFileOutput(key, Context.MODE_PRIVATE);
				page.writeTo(output);
				entries.put(key, new CacheEntry(forecastUrlString));
				
				return context.openFileInput(key);
			}
			finally
			{
				// Both streams are closed before the returned stream is used or an exception
				// reaches the handlers below.
				if(input!=null)
					input.close();
				if(output!=null)
					output.close();
			}
		}
		catch(final MalformedURLException|FileNotFoundException e)
		{
			// These two are logged without setting networkFailed, unlike the other I/O errors
			// below.
			Log.e("getFromNetwork", "" + e);
		}
		catch(final SocketTimeoutException  e)
		{
			Log.e("getFromNetwork", "" + e);
			networkFailed = true;
		}
		catch(final IOException e)
		{
			Log.e("getFromNetwork", "" + e);
			networkFailed=true;
		}
		return null;
	}
}
