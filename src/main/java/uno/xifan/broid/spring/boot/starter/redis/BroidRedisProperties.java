/*
 * Binds broid.redis.host, port and namespace; port stays 0 when it is not set.
 */
package uno.xifan.broid.spring.boot.starter.redis;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Getter
@Setter
@ConfigurationProperties(prefix = "broid.redis")
public class BroidRedisProperties {

    private String host;
    private int port;
    private String namespace;
}
