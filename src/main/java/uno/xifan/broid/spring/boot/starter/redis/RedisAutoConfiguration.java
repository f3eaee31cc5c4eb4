/*
 * Builds a Redis-backed CentralServiceClient and two ID component strategies on top of it. The
 * client library is chosen by broid.redis.client: Jedis when the property is absent or "jedis",
 * otherwise "lettuce" or "redisson". Each client bean applies only when no other
 * CentralServiceClient bean exists and its library class is on the classpath. Host defaults to
 * localhost and port to 6379 when unset. The nodeIdStrategy and sequenceStrategy beans take
 * whichever client was registered and share a namespace that defaults to "broid".
 */
package uno.xifan.broid.spring.boot.starter.redis;

import io.lettuce.core.RedisClient;
import io.lettuce.core.RedisURI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import uno.xifan.broid.core.api.IdGeneratorComponentStrategy;
import uno.xifan.broid.distributed.api.CentralServiceClient;
import uno.xifan.broid.distributed.redis.jedis.JedisCentralServiceClient;
import uno.xifan.broid.distributed.redis.lettuce.LettuceCentralServiceClient;
import uno.xifan.broid.distributed.redis.redisson.RedissonCentralServiceClient;
import uno.xifan.broid.distributed.strategy.DistributedStrategies;

@Configuration
@EnableConfigurationProperties(BroidRedisProperties.class)
public class RedisAutoConfiguration {

    private final BroidRedisProperties properties;

    public RedisAutoConfiguration(final BroidRedisProperties properties) {
        this.properties = properties;
    }

    /**
     * matchIfMissing makes this the client when broid.redis.client is unset. Any reflective
     * failure, such as a missing constructor or a pool that cannot be built, is wrapped in
     * IllegalStateException and aborts context startup.
     */
    @Bean
    @ConditionalOnMissingBean(CentralServiceClient.class)
    @ConditionalOnProperty(prefix = "broid.redis", name = "client", havingValue = "jedis", matchIfMissing = true)
    @ConditionalOnClass(name = "redis.clients.jedis.JedisPool")
    public CentralServiceClient jedisCentralServiceClient() {
        try {
            final String host = properties.getHost() != null ? properties.getHost() : "localhost";
            // A port of zero or below counts as unset, so -1 becomes 6379.
            final int port = properties.getPort() > 0 ? properties.getPort() : 6379;
            // Jedis is loaded reflectively so it stays an optional dependency
            final Class<?> poolClass = Class.forName("redis.clients.jedis.JedisPool");
            // Uses the JedisPool(String, int) constructor, so only host and port reach the pool.
            final Object pool = poolClass.getConstructor(String.class, int.class).newInstance(host, port);
            return JedisCentralServiceClient.class.getConstructor(poolClass).newInstance(pool);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to init JedisCentralServiceClient", e);
        }
    }

    /**
     * One connection is opened eagerly when the bean is created, and the client wraps its
     * synchronous command API.
     */
    @Bean
    @ConditionalOnMissingBean(CentralServiceClient.class)
    @ConditionalOnProperty(prefix = "broid.redis", name = "client", havingValue = "lettuce")
    @ConditionalOnClass(RedisClient.class)
    public CentralServiceClient lettuceCentralServiceClient() {
        final String host = properties.getHost() != null ? properties.getHost() : "localhost";
        final int port = properties.getPort() > 0 ? properties.getPort() : RedisURI.DEFAULT_REDIS_PORT;
        final RedisClient client = RedisClient.create("redis://" + host + ":" + port);
        return new LettuceCentralServiceClient(client.connect().sync()) {
            // Inferred as the bean's destroy method: the connection and threads end with the context
            public void close() {
                client.shutdown();
            }
        };
    }

    /**
     * The parameter is typed as Object so this class loads without Redisson on the classpath. It
     * is optional so that a missing redissonClient bean yields the explicit message below rather
     * than an unsatisfied-dependency error.
     */
    @Bean
    @ConditionalOnMissingBean(CentralServiceClient.class)
    @ConditionalOnProperty(prefix = "broid.redis", name = "client", havingValue = "redisson")
    @ConditionalOnClass(name = "org.redisson.api.RedissonClient")
    public CentralServiceClient redissonCentralServiceClient(@Autowired(required = false) @Qualifier("redissonClient") final Object redissonClient) {
        if (redissonClient == null) {
            throw new IllegalStateException("Redisson client bean not found. Please provide a RedissonClient bean named 'redissonClient'.");
        }
        try {
            // Redisson is loaded reflectively so it stays an optional dependency
            final Class<?> rc = Class.forName("org.redisson.api.RedissonClient");
            return RedissonCentralServiceClient.class.getConstructor(rc).newInstance(redissonClient);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to init RedissonCentralServiceClient", e);
        }
    }

    /**
     * The condition is on the bean name, so an application bean called nodeIdStrategy replaces
     * this one. DSL components refer to strategies by these bean names.
     */
    @Bean
    @ConditionalOnMissingBean(name = "nodeIdStrategy")
    public IdGeneratorComponentStrategy nodeIdStrategy(final CentralServiceClient client) {
        final String ns = properties.getNamespace() != null ? properties.getNamespace() : "broid";
        return DistributedStrategies.nodeId(client, ns);
    }

    @Bean
    @ConditionalOnMissingBean(name = "sequenceStrategy")
    public IdGeneratorComponentStrategy sequenceStrategy(final CentralServiceClient client) {
        final String ns = properties.getNamespace() != null ? properties.getNamespace() : "broid";
        // The block size is fixed at 1024 and cannot be set through properties.
        final int block = 1024;
        return DistributedStrategies.sequence(client, ns, block);
    }
}
