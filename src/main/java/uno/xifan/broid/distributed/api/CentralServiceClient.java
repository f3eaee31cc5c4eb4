package uno.xifan.broid.distributed.api;

/**
 * A counter shared by every application that uses the same server.
 */
public interface CentralServiceClient {

    /**
     * Atomically adds delta to the integer at key (a missing key counts as 0) and returns the new value.
     */
    long incrementBy(String key, long delta);
}
