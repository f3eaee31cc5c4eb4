/*
 * Starts a Spring Boot application, prints two ids from every IdGenerator bean, then closes the
 * context. A Redisson client pointed at a local Redis is added only when broid.redis.client is
 * redisson.
 */
package uno.xifan.broid.example;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;

import uno.xifan.broid.core.api.IdGenerator;

/**
 * The host's part: prints two ids of each generator in application.yml.
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(final String[] args) {
        // Closing the context stops a Redisson client, which would keep the JVM alive
        try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, args)) {
            // getBeansOfType maps bean name to bean, so each printed line starts with the
            // generator's bean name.
            context.getBeansOfType(IdGenerator.class).forEach((name, generator) ->
                    System.out.println(name + ": " + generator.next() + " " + generator.next()));
        }
    }

    /**
     * shutdown runs when the context closes, which the try block in main ensures.
     */
    @Bean(destroyMethod = "shutdown")
    @ConditionalOnProperty(prefix = "broid.redis", name = "client", havingValue = "redisson")
    public RedissonClient redissonClient() {
        final Config config = new Config();
        config.useSingleServer().setAddress("redis://localhost:6379");
        return Redisson.create(config);
    }
}
