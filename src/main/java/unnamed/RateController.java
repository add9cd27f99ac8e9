/*
 * Stamps each tick with the wall clock and keeps at most window stamps, dropping the oldest. Every
 * method is synchronized, so ticks and reads may come from different threads.
 */
package unnamed;

import java.util.LinkedList;

/**
 * Measures how often tick is called, in ticks per second, over the last ticks of a window. Until
 * two ticks are seen it reports the rate given to reset.
 */
public class RateController {
    private final LinkedList<Long> ticks = new LinkedList<>();
    private int window = 2;
    private int initialRate;

    public synchronized void reset(int window, int initialRate) {
        // A window under 2 is raised to 2, the fewest ticks that give a time span.
        this.window = Math.max(2, window);
        this.initialRate = initialRate;
        ticks.clear();
    }

    public synchronized void tick() {
        ticks.add(System.currentTimeMillis());
        while (ticks.size() > window) {
            ticks.removeFirst();
        }
    }

    public synchronized int getRate() {
        long span = ticks.size() < 2 ? 0 : ticks.getLast() - ticks.getFirst();
        if (span <= 0) {
            return initialRate;
        }
        // Counts intervals over the elapsed time: 5 ticks spanning 2000 ms give 4 * 1000 / 2000 =
        // 2 per second.
        return (int) Math.round((ticks.size() - 1) * 1000.0 / span);
    }
}
