package uno.xifan.broid.distributed.strategy;

import uno.xifan.broid.core.api.IdGeneratorComponentStrategy;
import uno.xifan.broid.distributed.api.CentralServiceClient;

/**
 * Strategies whose values are shared through a CentralServiceClient.
 */
public final class DistributedStrategies {

    private DistributedStrategies() {
    }

    /**
     * Takes the next free node id once, so each application that starts gets its own: 0, 1, 2, ...
     */
    public static IdGeneratorComponentStrategy nodeId(final CentralServiceClient client, final String namespace) {
        return new IdGeneratorComponentStrategy() {
            private Long id;

            @Override
            public synchronized long next() {
                if (id == null) {
                    id = client.incrementBy(namespace + ":node-id", 1) - 1;
                }
                return id;
            }
        };
    }

    /**
     * Reserves block values at a time, so the server is asked once per block rather than once per id.
     */
    public static IdGeneratorComponentStrategy sequence(final CentralServiceClient client, final String namespace
            , final int block) {
        return new IdGeneratorComponentStrategy() {
            private long current;
            private long end;

            @Override
            public synchronized long next() {
                if (current == end) {
                    end = client.incrementBy(namespace + ":sequence", block);
                    current = end - block;
                }
                return current++;
            }
        };
    }
}
