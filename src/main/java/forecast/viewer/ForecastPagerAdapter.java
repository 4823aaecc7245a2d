package forecast.viewer;

import androidx.fragment.app.c0_2;
import androidx.fragment.app.g0_2;
import androidx.fragment.app.x_2;
import androidx.fragment.app.y_2;

/**
 * Holds up to three forecast pages, one per array slot; the slot for position n is cleared when
 * its fragment is removed.
 */
public final class ForecastPagerAdapter extends c0_2 {

    public final ForecastFragment[] fragments;
    public PagerInstaller updater;

    @Override
    public final void a(int n, ForecastFragment forecastFragment) {
        // The slot is cleared before the transaction is built, so the array stops holding this
        // fragment even if the check below throws.
        this.fragments[n] = null;
        // One pending transaction is created on first use and reused by later removals.
        if (this.d == null) {
            x_2 fragmentManager = this.b;
            fragmentManager.getClass();
            this.d = new androidx.fragment.app.a_2(fragmentManager);
        }
        androidx.fragment.app.a_2 transaction = this.d;
        transaction.getClass();
        x_2 owner = forecastFragment.u_2;
        // A fragment with no manager may be detached here; one owned by a different manager is
        // rejected.
        if (owner != null && owner != transaction.p) {
            throw new IllegalStateException(android.support.v4.media.a_2.f("Cannot detach Fragment attached to a different FragmentManager. Fragment ").append(forecastFragment.toString()).append(" is already attached to a FragmentManager.").toString());
        }
        transaction.b(new g0_2.a_2(6, forecastFragment));
        if (forecastFragment.equals(e)) {
            e = null;
        }
    }

    public ForecastPagerAdapter(y_2 manager, PagerInstaller pagerInstaller) {
        super(manager);
        this.fragments = new ForecastFragment[3];
        this.updater = pagerInstaller;
    }

}
