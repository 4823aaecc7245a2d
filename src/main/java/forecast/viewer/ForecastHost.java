package forecast.viewer;

/**
 * The screen that a {@link PagerInstaller} installs the forecast pager on.
 */
public interface ForecastHost {
}
