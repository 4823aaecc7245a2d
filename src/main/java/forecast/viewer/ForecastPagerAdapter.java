package forecast.viewer;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.forecast.ForecastCache;

/**
 * Holds up to three forecast pages, one per array slot; the slot for position n is cleared when
 * its fragment is removed.
 */
public final class ForecastPagerAdapter extends FragmentPagerAdapter {

    public final ForecastFragment[] fragments;
    public PagerInstaller updater;

    @Override
    public final void destroyItem(ViewGroup container, int position, Object forecastFragment) {
        // The slot is cleared before the transaction is built, so the array stops holding this
        // fragment even if the detach below throws.
        this.fragments[position] = null;
        // The pending transaction detaches the fragment; one owned by a different manager is
        // rejected.
        super.destroyItem(container, position, forecastFragment);
    }

    public ForecastPagerAdapter(FragmentManager manager, PagerInstaller pagerInstaller) {
        super(manager);
        this.fragments = new ForecastFragment[3];
        this.updater = pagerInstaller;
    }

    @Override
    public Fragment getItem(int position) {
        ForecastFragment fragment = new ForecastFragment();
        Bundle arguments = new Bundle();
        arguments.putString("A", ForecastCache.buildUrl(updater.index));
        fragment.setArguments(arguments);
        fragment.updater = updater;
        fragments[position] = fragment;
        return fragment;
    }

    @Override
    public int getCount() {
        return fragments.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The day names parsed from the page; blank until a parse has given one for this page.
        ForecastCache.PageTitleParser parser = updater.cache.titleParser;
        return parser != null && position < parser.titles.size() ? parser.titles.get(position) : "";
    }
}
