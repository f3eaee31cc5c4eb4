/*
 * Backs the shared counter with a Redis INCRBY, sending each call over a connection borrowed from
 * a Jedis pool for just that call.
 */
package uno.xifan.broid.distributed.redis.jedis;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

import uno.xifan.broid.distributed.api.CentralServiceClient;

public class JedisCentralServiceClient implements CentralServiceClient {

    private final JedisPool pool;

    public JedisCentralServiceClient(final JedisPool pool) {
        this.pool = pool;
    }

    @Override
    public long incrementBy(final String key, final long delta) {
        // Closing the connection hands it back to the pool
        try (Jedis jedis = pool.getResource()) {
            // INCRBY starts a missing key at 0, so the first call with delta 1 returns 1.
            return jedis.incrBy(key, delta);
        }
    }
}
