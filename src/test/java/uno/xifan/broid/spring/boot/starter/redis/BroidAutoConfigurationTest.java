/*
 * Starts the auto-configuration against Redis and checks four things: which CentralServiceClient
 * is chosen, that node ids and sequence blocks are shared between two contexts, how the example
 * settings pack ids, and that bad settings stop the start. A fresh namespace per run makes the
 * counters start from zero. The expected numbers depend on the order of calls within each test,
 * because the counters stay in Redis between contexts.
 */
package uno.xifan.broid.spring.boot.starter.redis;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.redisson.api.RedissonClient;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.ConfigDataApplicationContextInitializer;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.ConfigurableApplicationContext;

import uno.xifan.broid.core.api.IdGenerator;
import uno.xifan.broid.core.api.IdGeneratorComponentStrategy;
import uno.xifan.broid.distributed.api.CentralServiceClient;
import uno.xifan.broid.distributed.redis.jedis.JedisCentralServiceClient;
import uno.xifan.broid.distributed.redis.lettuce.LettuceCentralServiceClient;
import uno.xifan.broid.distributed.redis.redisson.RedissonCentralServiceClient;
import uno.xifan.broid.example.ExampleApplication;
import uno.xifan.broid.spring.boot.starter.redis.dsl.BroidDslAutoConfiguration;

class BroidAutoConfigurationTest {

    /**
     * Property prefixes for the first generator and its first component.
     */
    private static final String G = "broid.id.generators[0].";
    private static final String C = G + "components[0].";

    // Each run keeps to Redis keys of its own
    private final String namespace = "test-" + UUID.randomUUID();

    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(RedisAutoConfiguration.class, BroidDslAutoConfiguration.class))
            .withPropertyValues("broid.redis.namespace=" + namespace);

    /**
     * Takes one value from the named strategy bean, which advances that strategy.
     */
    private static long next(final ConfigurableApplicationContext context, final String strategy) {
        return context.getBean(strategy, IdGeneratorComponentStrategy.class).next();
    }

    /**
     * All three clients add 1 to the same key, so the expected totals 1, 2 and 3 show they share
     * one integer.
     */
    private void assertClient(final ApplicationContextRunner chosen, final Class<?> type, final long total) {
        chosen.run(context -> assertThat(context.getBean(CentralServiceClient.class)).isInstanceOf(type)
                .satisfies(client -> assertThat(client.incrementBy(namespace + ":shared", 1)).isEqualTo(total)));
    }

    @Test
    void theClientIsTheOneChosenAndAllShareOneInteger() {
        assertClient(runner, JedisCentralServiceClient.class, 1);
        assertClient(runner.withPropertyValues("broid.redis.client=lettuce"), LettuceCentralServiceClient.class, 2);
        final ApplicationContextRunner redisson = runner.withPropertyValues("broid.redis.client=redisson");
        assertClient(redisson.withBean("redissonClient", RedissonClient.class, () -> new ExampleApplication()
                .redissonClient(), bean -> bean.setDestroyMethodName("shutdown")), RedissonCentralServiceClient.class, 3);
        // Choosing redisson without a RedissonClient bean fails the start with this message.
        redisson.run(context -> assertThat(context).getFailure().rootCause()
                .hasMessageContaining("Please provide a RedissonClient bean named 'redissonClient'"));
        // The application's own client replaces all three
        final CentralServiceClient own = (key, delta) -> 42;
        runner.withBean(CentralServiceClient.class, () -> own)
                .run(context -> assertThat(next(context, "nodeIdStrategy")).isEqualTo(41));
    }

    @Test
    void nodeIdsDifferAndSequencesTakeBlocks() {
        // Nested runs keep two contexts open at once, like two applications on one Redis.
        runner.run(first -> runner.run(second -> {
            // The first context takes node 0 and the second takes node 1; each keeps its own id on
            // later calls.
            assertThat(List.of(next(first, "nodeIdStrategy"), next(second, "nodeIdStrategy")
                    , next(first, "nodeIdStrategy"), next(second, "nodeIdStrategy"))).containsExactly(0L, 1L, 0L, 1L);
            // The first context reserves 0..1023, the second reserves the next block from 1024,
            // and the first then continues with 2.
            assertThat(List.of(next(first, "sequenceStrategy"), next(first, "sequenceStrategy")
                    , next(second, "sequenceStrategy"), next(first, "sequenceStrategy"))).containsExactly(0L, 1L, 1024L, 2L);
        }));
    }

    // An application bean that is handed a generator when it is created
    record User(IdGenerator<?> orderId) {
    }

    @Test
    void theExampleSettingsGiveGeneratorsPackedByBitOrder() {
        // Milliseconds since the same epoch as the orderId timestamp, taken before the id is made
        // so it bounds the time from below.
        final long start = System.currentTimeMillis() - 1767225600000L;
        // application.yml: orderId is time 41, node 10 and sequence 12 bits; ticketId, lowest first and as a
        // String, a distributed sequence 20, region 4 (value 3) and noise 16 bits
        runner.withInitializer(new ConfigDataApplicationContextInitializer()).withBean(User.class).run(context -> {
            final IdGenerator<?> order = context.getBean(User.class).orderId();
            final long id = (Long) order.next();
            // Shifting by 22 (10 node bits plus 12 sequence bits) leaves the time component.
            assertThat(id >> 22).isBetween(start, System.currentTimeMillis() - 1767225600000L);
            // Masks 1023 and 4095 pick the 10 node bits and 12 sequence bits; the generator's own
            // sequence gives 0 and then 1.
            assertThat(List.of((id >> 12) & 1023, id & 4095, (Long) order.next() & 4095))
                    .containsExactly(next(context, "nodeIdStrategy"), 0L, 1L);
            final IdGenerator<?> ticket = context.getBean("ticketId", IdGenerator.class);
            // ticketId returns Strings, so its ids are parsed back to longs.
            final long first = Long.parseLong((String) ticket.next());
            final long second = Long.parseLong((String) ticket.next());
            // The generator and this call share the strategy bean, so the two ids took the two
            // values just before this one.
            final long sequence = next(context, "sequenceStrategy");
            // With lowest first, the sequence fills bits 0..19, the region bits 20..23 and the
            // noise bits 24..39, so nothing lies above bit 40.
            assertThat(List.of(first & 0xFFFFF, second & 0xFFFFF, (first >> 20) & 15, first >> 40))
                    .containsExactly(sequence - 2, sequence - 1, 3L, 0L);
        });
    }

    @Test
    void badSettingsFailTheStart() {
        // A constant that names a strategy no bean provides fails the start with build's message.
        runner.withPropertyValues(G + "name=node", C + "type=constant", C + "bits=10", C + "strategy=nope")
                .run(context -> assertThat(context).getFailure().rootCause().hasMessageContaining("'nope' for generator node"));
        // An output other than LONG or STRING fails the start, and the message is expected to name
        // JSON.
        runner.withPropertyValues(G + "output=json")
                .run(context -> assertThat(context).getFailure().hasMessageContaining("JSON"));
        // invalid.yml breaks each rule once: every error comes in one message
        runner.withInitializer(new ConfigDataApplicationContextInitializer())
                .withPropertyValues("spring.config.name=invalid").run(context -> assertThat(context).getFailure()
                        .hasMessage("Invalid broid.id configuration: [generators[0]: no name, a: totalBits not in 1..64"
                                + ", a: duplicate name, a: no components, b: 80 bits exceed 64"
                                + ", c.components[0]: bits not set or below 1, c.components[1]: value does not fit 4 bits"
                                + ", d.components[0]: needs one of value and strategy"
                                + ", d.components[1]: distributed without strategy]"));
    }
}
