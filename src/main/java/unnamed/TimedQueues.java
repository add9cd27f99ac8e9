package unnamed;

/**
 * Base of the analysis sinks that work on frames taken from a queue in time order.
 */
public class TimedQueues<T> {
}
