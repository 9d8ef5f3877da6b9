/*
 * Computes a repeating sync calendar from a UTC anchor. Syncing begins a delay after the anchor,
 * and each period holds a burst of evenly spaced, fixed-length windows, optionally followed by a
 * cooldown. Configuration validates and derives the timing; activeWindow returns the window that
 * contains a time, and nextStart returns the next window start, which SyncJobService uses to set
 * its job delay.
 */
package org.dralara.app;

public final class SyncPolicy {
  public static final long MINUTE_MILLIS = 60_000L;
  public static final long DAY_MILLIS = 24L * 60L * MINUTE_MILLIS;
  public static final long INITIAL_DELAY_MILLIS = 3L * DAY_MILLIS;
  public static final long DEFAULT_WINDOW_MILLIS = 5L * MINUTE_MILLIS;
  public static final long DEFAULT_START_SPACING_MILLIS = 30L * MINUTE_MILLIS;
  public static final int DEFAULT_WINDOW_COUNT = 6;

  private final Configuration configuration;

  public static SyncPolicy continuous(long anchorMillis) {
    return new SyncPolicy(Configuration.continuous(anchorMillis));
  }

  public SyncPolicy(long anchorMillis) { this(Configuration.standard(anchorMillis)); }
  public SyncPolicy(Configuration configuration) {
    if (configuration == null) throw new IllegalArgumentException("Configuration is required");
    this.configuration = configuration;
  }

  public static final class Configuration {
    public final long commonAnchorMillis, firstSyncMillis, windowDurationMillis;
    public final long windowSpacingMillis, burstDurationMillis, periodMillis;
    /**
     * initialDelayMillis and cooldownMillis are always three days, whatever the constructor
     * arguments.
     */
    public final int windowCount; public final boolean cooldownAfterBurst; public final long initialDelayMillis = INITIAL_DELAY_MILLIS, cooldownMillis = INITIAL_DELAY_MILLIS;

    private Configuration(long commonAnchor, long duration, long spacing, int count, boolean cooldown, boolean continuous) {
      if (commonAnchor < 0L) throw new IllegalArgumentException("Campaign anchor must be a non-negative UTC timestamp");
      // Requiring spacing of at least duration keeps the windows of a burst from overlapping.
      if (duration <= 0L || spacing < duration || count <= 0) {
        throw new IllegalArgumentException("Duration and count must be positive; start spacing cannot overlap windows");
      }
      try {
        // Overflow in these sums is reported as IllegalArgumentException. Standard values give a
        // burst of (6 - 1) * 30 + 5 = 155 minutes and a period of three days plus 155 minutes.
        // Without cooldown the period is a flat three days, so the burst must fit inside it.
        firstSyncMillis = Math.addExact(commonAnchor, continuous ? 0L : INITIAL_DELAY_MILLIS);
        windowSpacingMillis = spacing;
        burstDurationMillis = Math.addExact(Math.multiplyExact(count - 1L, spacing), duration);
        periodMillis = cooldown ? Math.addExact(burstDurationMillis, INITIAL_DELAY_MILLIS) : INITIAL_DELAY_MILLIS;
      } catch (ArithmeticException exception) {
        throw new IllegalArgumentException("Schedule values exceed supported timestamps", exception);
      }
      if (burstDurationMillis > periodMillis) throw new IllegalArgumentException("Burst cannot overlap the following burst");
      commonAnchorMillis = commonAnchor; windowDurationMillis = duration;
      windowCount = count; cooldownAfterBurst = cooldown;
    }

    public Configuration(long commonAnchorMillis,long windowDurationMillis,long windowSpacingMillis,
        int windowCount,boolean cooldownAfterBurst){this(commonAnchorMillis,windowDurationMillis,
        windowSpacingMillis,windowCount,cooldownAfterBurst,false);} 
    public static Configuration continuous(long commonAnchorMillis){
      // Continuous mode uses one three-day window that repeats every three days from the anchor
      // itself, so each window follows the last with no gap.
      return new Configuration(commonAnchorMillis,INITIAL_DELAY_MILLIS,INITIAL_DELAY_MILLIS,1,false,true);
    }

    public static Configuration standard(long commonAnchorMillis){
      return new Configuration(commonAnchorMillis,DEFAULT_WINDOW_MILLIS,DEFAULT_START_SPACING_MILLIS,
          DEFAULT_WINDOW_COUNT,true);
    }
  }

  public static final class Window {
    public final long burstIndex, epochIndex, startMillis, endMillis;
    public final int windowIndex;

    private Window(long burstIndex, int windowIndex, long start, long duration) {
      this.burstIndex = burstIndex;
      // epochIndex holds the same value as burstIndex.
      this.epochIndex = burstIndex;
      this.windowIndex = windowIndex;
      startMillis = start;
      endMillis = Math.addExact(start, duration);
    }
  }

  public Configuration configuration() { return configuration; }

  public long burstIndex(long timeMillis) {
    // Times before the first sync give -1; after that, integer division by the period numbers the
    // bursts from 0.
    if (timeMillis < configuration.firstSyncMillis) return -1L;
    return (timeMillis - configuration.firstSyncMillis) / configuration.periodMillis;
  }

  public long epochIndex(long timeMillis) { return burstIndex(timeMillis); }

  public Window activeWindow(long timeMillis) {
    long burst = burstIndex(timeMillis);
    if (burst < 0L) return null;
    // Example with standard values at 62 minutes after the first sync: offset 62, index 2, window
    // offset 2, which is under 5, so the window runs from minute 60 to 65. At minute 65 the window
    // offset equals the duration and the result is null. An index of 6 or more is also null, so
    // the int cast only ever sees indexes below windowCount.
    long offset = (timeMillis - configuration.firstSyncMillis) % configuration.periodMillis;
    long index = offset / configuration.windowSpacingMillis;
    if (index >= configuration.windowCount) return null;
    long windowOffset = offset % configuration.windowSpacingMillis;
    if (windowOffset >= configuration.windowDurationMillis) return null;
    return new Window(burst, (int) index,
        timeMillis - windowOffset, configuration.windowDurationMillis);
  }

  /** Returns the current burst's next start or the following burst's first start. */
  public long nextStart(long timeMillis) {
    // Example at 62 minutes into a burst: 62 / 30 gives 2 with a remainder, so the next index is 3
    // and the result is minute 90. A time exactly on a start, such as minute 60, returns itself,
    // and an index of 6 or more rolls over to the first start of the next period.
    if (timeMillis <= configuration.firstSyncMillis) return configuration.firstSyncMillis;
    long offset = (timeMillis - configuration.firstSyncMillis) % configuration.periodMillis;
    long nextIndex = offset / configuration.windowSpacingMillis
        + (offset % configuration.windowSpacingMillis == 0L ? 0L : 1L);
    long burstStart = timeMillis - offset;
    return nextIndex < configuration.windowCount
        ? Math.addExact(burstStart, nextIndex * configuration.windowSpacingMillis)
        : Math.addExact(burstStart, configuration.periodMillis);
  }
}
