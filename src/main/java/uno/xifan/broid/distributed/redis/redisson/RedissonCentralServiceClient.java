package uno.xifan.broid.distributed.redis.redisson;

import org.redisson.api.RedissonClient;

import uno.xifan.broid.distributed.api.CentralServiceClient;

public class RedissonCentralServiceClient implements CentralServiceClient {

    private final RedissonClient client;

    public RedissonCentralServiceClient(final RedissonClient client) {
        this.client = client;
    }

    @Override
    public long incrementBy(final String key, final long delta) {
        // An atomic long is kept as a plain Redis integer, the same one the other clients use
        return client.getAtomicLong(key).addAndGet(delta);
    }
}
