/*
 * Fixed lists of forecast regions, where each index into regionPaths names the same region in
 * regionNames; buildUrl turns an index below ten into a page address.
 */
package app.forecast;

import java.util.Arrays;
import java.util.List;

public final class ForecastRegions
{
	public static final String[] regionPaths = {
			"forecasts/scottish/the-northwest-highlands",
			"forecasts/scottish/west-highlands",
			"forecasts/scottish/cairngorms-np-and-monadhliath",
			"forecasts/scottish/southeastern-highlands",
			"forecasts/scottish/southern-uplands",
			"forecasts/english-and-welsh/lake-district",
			"forecasts/english-and-welsh/yorkshire-dales-and-north-pennines",
			"forecasts/english-and-welsh/peak-district",
			"forecasts/english-and-welsh/snowdonia-national-park",
			"forecasts/english-and-welsh/brecon-beacons"};
	public static final List<String> regionNames = Arrays.asList("Northwest Highlands", "West Highlands",
			"Cairngorms National Park", "Southeastern Highlands", "Southern Uplands", "Lake District",
			"Yorkshire Dales & N.Pennines", "Peak District", "Snowdonia National Park", "Brecon Beacons");
	/**
	 * Headings for the two groups of regions; going by their paths, the first five regions are
	 * Scottish and the last five English or Welsh.
	 */
	public static final String[] sectionNames = {"Scottish Forecasts",
			"English/Welsh Forecasts"};
}
