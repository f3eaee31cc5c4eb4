/*
 * Holds the broid.id generator list as bound strings and numbers. Each ComponentProps carries the
 * settings of every component kind at once.
 */
package uno.xifan.broid.spring.boot.starter.redis.dsl;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * The broid.id.generators settings as plain values; BroidDslAutoConfiguration converts them.
 */
@Getter
@Setter
@ConfigurationProperties(prefix = "broid.id")
public class BroidDslProperties {

    private List<GeneratorProps> generators;

    @Getter
    @Setter
    public static class GeneratorProps {
        private String name;
        /**
         * Kept as strings; the test expects an unknown output such as json to fail the start.
         */
        private String output;
        private String bitOrder;
        private Integer totalBits;
        private List<ComponentProps> components;
    }

    @Getter
    @Setter
    public static class ComponentProps {
        /**
         * Picks the component kind; only some of the fields below apply to each kind.
         */
        private String type;
        private String name;
        private Integer bits;
        private Long epoch;
        private Long value;
        private String strategy;
        private Boolean distributed;
    }
}
