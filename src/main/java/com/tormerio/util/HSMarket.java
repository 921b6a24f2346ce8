/*
 * Opens app-store or web pages for an app, using a market table that initialize loads. initialize
 * reads the map for mCongiFileName and takes its "Data" entry. It picks the default market name
 * ("google" when none is given) and caches that market's package, app URL and web URL in static
 * fields. It also keeps the whole "markets" map for lookups by other names. checkMarket and
 * getDownloadAppUrl query this table, and downloadMarket and rateMarket start an ACTION_VIEW
 * intent on HSContext.activity.
 */
package com.tormerio.util;

import static com.tormerio.util.HSLog.TAG;

import android.content.Intent;
import android.net.Uri;

import com.tormerio.tips.PersistantDataManager;

import java.util.HashMap;
import java.util.Map;


public class HSMarket {

	private static final String DEFAULT = "default";
	private static final String MARKETS = "markets";
	private static final String PACKAGE_NAME = "apppackage";
	private static final String APP_URL = "appurl";
	private static final String WEB_URL = "weburl";
	
	private static String market;
	private static String packageName;
	private static String appUrl;
	private static String webUrl;
	/**
	 * Maps a market name to a map with the apppackage, appurl and weburl keys; initialize replaces
	 * it as a whole.
	 */
	private static Map marketsdata = new HashMap();

	//pListFile
	public  static String mCongiFileName;
	
	/**
	 * check whether specify market exists <br> 
	 * we require the specify market should exist and market url and search url both exists.
	 * @param marketName specify market
	 */
	public static boolean checkMarket(String marketName)
	{
		boolean ret = false;
		
		if (null != marketName)
		{
			marketName.trim();
			
			String pkgName = getMarketPackageName(marketName);
			HSLog.d(TAG, "market name is " + marketName + ",market package is " + pkgName);
			
			// Passes only when the market's package is known, that package is installed, and the
			// market has an app URL; a null name gives false.
			if ((null != pkgName ) && isMarketExisted(pkgName))
			{
				if (null != getMarketAppUrl(marketName) )
				{
					ret = true;
				}
			}
		}
		return ret;
	}
	
	/**
	 * download specify app from market
	 * @param market from market and app address
	 * @param fileUrl
	 */
	public static void downloadMarket(String market, String fileUrl) {
		gotoMarket(market, fileUrl);
	}
	
	public static String getDownloadAppUrl(String marketName)
	{
		marketName.trim();
		return getMarketAppUrl(marketName);
	}
	
	public static String getMarket()
	{
		return market;
	}
	
	private static String getMarketAppUrl(String marketName)
	{
		String retappurl = null;
		
		Map values = null;
		
		// The default market matches case-insensitively and uses the cached URL; other names must
		// match a marketsdata key exactly. market must already be set by initialize.
		if (market.equalsIgnoreCase(marketName))
		{
			retappurl = appUrl;
		}
		else
		{
			values = (Map) marketsdata.get(marketName);
			if (null != values)
			{
				retappurl = (String)  values.get(APP_URL);
			}
		}
		
		return retappurl;
	}
	
	private static String getMarketPackageName(String marketName)
	{
		String retmarketname = null;
		Map values = null;

		HSLog.d(TAG, "market name(default) is " + market);
		HSLog.d(TAG, "market name(input) is " + marketName);
		HSLog.d(TAG, "market package name is " + packageName);
		HSLog.d(TAG, "app online(market) address is " + appUrl);
		HSLog.d(TAG, "app online(web) address is " + webUrl);
		
		if (market.equalsIgnoreCase(marketName))
		{
			HSLog.d("ihscommonlibrary", "default market equeals the input market");
			retmarketname = packageName;
		}
		else
		{
			values = (Map) marketsdata.get(marketName);
			if (null != values)
			{
				retmarketname = (String)  values.get(PACKAGE_NAME);
			}
		}
		
		return retmarketname;
	}
	
	private static void gotoMarket(String strMarket, String appAddress) 
	{
		// The target is the prefix followed directly by the address, so the prefix must end with
		// whatever separator the address needs; a null prefix becomes the text "null".
		StringBuilder sb = new StringBuilder(String.valueOf(strMarket));
		sb.append(appAddress);
		
		String marketAdress = sb.toString();
		
		HSLog.d(TAG, "market address is:" + marketAdress);
		
		Intent i = new Intent(Intent.ACTION_VIEW);
		
		i.setData(Uri.parse(marketAdress));
		
		HSContext.activity.startActivity(i);
	}
	
	private static void gotoWeb(String strMarket, String appAddress) {
		
		StringBuilder sb = new StringBuilder(String.valueOf(strMarket));
		sb.append(appAddress);
		
		String marketAdress = sb.toString();
		
		Uri uri = Uri.parse(marketAdress);
		
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		
		HSContext.activity.startActivity(it);
	}
	
	/**
	 * initialize market data<br>
	 * we should call this function before use market functions
	 */
	 public static void initialize()
	{
		Map dicts;
		
		dicts = HSPlistFile.readDataFromFileWithAssets(mCongiFileName);
		 
		if (null != dicts) 
		{
			HSLog.d(TAG, dicts.toString());

			try 
			{
				Map values = null;
				
				values = (Map) dicts.get("Data");
					
				Object defaultMarket = values.get(DEFAULT);
				
				// With no default, "google" must be a key in markets; otherwise the lookup below
				// throws, the exception is only printed, and the cached fields stay unset.
				if (null == defaultMarket)
				{
					market = "google";
				}
				else
				{
					market = (String) values.get(DEFAULT);

					market.trim();
				}
				
				marketsdata = (Map) values.get(MARKETS);
				
				values = (Map) marketsdata.get(market);
				
				packageName = (String) values.get(PACKAGE_NAME);
				appUrl = (String) values.get(APP_URL);
				webUrl = (String) values.get(WEB_URL);

				HSLog.d(TAG, "market package name is "
						+ packageName);
				HSLog.d(TAG, "app online(market) address is " + appUrl);
				HSLog.d(TAG, "app online(web) address is "
						+ webUrl);
			
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				
			}
		}
		else
		{
			// A null map is the only failure initialize throws to its caller; problems inside the
			// data are printed instead.
			throw new IllegalStateException(PersistantDataManager.HSMarketWarning);
		}
	}

	private static boolean isMarketExisted(String appName) {
		
		return HSContext.isAppInstalled(appName);
	}
	
	 /**
	  * rate app from market of specify app name and corresponding websites
	  */
	 public static void rateMarket()
	 {
		 // Opens appUrl plus this app's package name when the default market's package is
		 // installed; otherwise opens webUrl plus the same name.
		 if (isMarketExisted(packageName))
			{
				gotoMarket(appUrl, HSContext.context.getPackageName());
			}
			else
			{
				gotoWeb(webUrl, HSContext.context.getPackageName());
			}
	 }

}
