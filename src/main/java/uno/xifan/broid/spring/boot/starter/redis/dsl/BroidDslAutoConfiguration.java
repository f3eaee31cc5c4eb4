/*
 * Turns the broid.id generator settings into IdGenerator bean definitions during registry
 * post-processing. The registrar binds the settings directly from the Environment and converts
 * them into GeneratorDefinition models. It validates them with IdGeneratorDsl, failing startup on
 * any error, then registers one IdGenerator bean per definition. Each bean's supplier builds its
 * generator when the bean is created, resolving named component strategies from the context at
 * that time.
 */
package uno.xifan.broid.spring.boot.starter.redis.dsl;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.GenericApplicationContext;

import uno.xifan.broid.core.api.IdGenerator;
import uno.xifan.broid.core.api.IdGeneratorComponentStrategy;
import uno.xifan.broid.dsl.IdGeneratorDsl;
import uno.xifan.broid.dsl.model.ComponentDefinition;
import uno.xifan.broid.dsl.model.ConstantComponentDefinition;
import uno.xifan.broid.dsl.model.GeneratorDefinition;
import uno.xifan.broid.dsl.model.RandomComponentDefinition;
import uno.xifan.broid.dsl.model.SequenceComponentDefinition;
import uno.xifan.broid.dsl.model.TimestampComponentDefinition;

/**
 * Registers IdGenerator beans from the broid.id generator definitions before any singleton exists.
 */
@Configuration
@EnableConfigurationProperties(BroidDslProperties.class)
@ConditionalOnClass(IdGenerator.class)
public class BroidDslAutoConfiguration {

    /**
     * The method is static so Spring can create the post-processor without instantiating this
     * configuration class early.
     */
    @Bean
    public static BeanDefinitionRegistryPostProcessor broidDslRegistrar(final GenericApplicationContext context) {
        // Runs before any singleton exists, so that application beans can inject the generators.
        // The properties bean is not bound that early, so the settings are bound here.
        return registry -> {
            // With nothing bound under broid.id the result is null, which convert turns into an
            // empty list, so no generators are registered.
            final BroidDslProperties properties = Binder.get(context.getEnvironment())
                    .bind("broid.id", BroidDslProperties.class).orElse(null);
            final List<GeneratorDefinition> defs = convert(properties);
            // All error messages are collected first, so one exception reports every problem in
            // the configuration.
            final List<String> errors = IdGeneratorDsl.validate(defs);
            if (!errors.isEmpty()) {
                throw new IllegalArgumentException("Invalid broid.id configuration: " + errors);
            }
            // Resolves strategies by bean name; unknown names yield null
            final IdGeneratorDsl.StrategyProvider strategyProvider = strategyName -> {
                // Any failure, including a bean of another type or an error while creating it,
                // also yields null here.
                try {
                    return context.getBean(strategyName, IdGeneratorComponentStrategy.class);
                } catch (Exception e) {
                    return null;
                }
            };
            // Each generator is registered under its name as the bean name, and built when its bean is
            // created, as strategy beans such as nodeIdStrategy can be looked up by name only then.
            defs.forEach(d -> context.registerBean(d.getName(), IdGenerator.class,
                    () -> IdGeneratorDsl.build(List.of(d), strategyProvider).get(d.getName())));
        };
    }

    /**
     * Maps bound properties onto DSL model objects without checking them; IdGeneratorDsl.validate
     * performs the checks. Null properties or a null generator list give an empty list.
     */
    private static List<GeneratorDefinition> convert(final BroidDslProperties props) {
        final List<GeneratorDefinition> list = new ArrayList<>();
        if (props == null || props.getGenerators() == null) {
            return list;
        }
        for (final BroidDslProperties.GeneratorProps gp : props.getGenerators()) {
            final GeneratorDefinition d = new GeneratorDefinition();
            d.setName(gp.getName());
            if (gp.getOutput() != null) {
                // Output and bit order are upper-cased and passed to valueOf, so "abc" is looked
                // up as ABC. A name with no matching constant throws IllegalArgumentException
                // here, before validation runs.
                d.setOutput(GeneratorDefinition.OutputType.valueOf(gp.getOutput().toUpperCase(Locale.ROOT)));
            }
            if (gp.getBitOrder() != null) {
                d.setBitOrder(GeneratorDefinition.BitOrderType.valueOf(gp.getBitOrder().toUpperCase(Locale.ROOT)));
            }
            d.setTotalBits(gp.getTotalBits());
            if (gp.getComponents() != null) {
                for (final BroidDslProperties.ComponentProps cp : gp.getComponents()) {
                    // A null type becomes an empty string, which reaches the default branch.
                    // Locale.ROOT makes "timestamp" match TIMESTAMP under any default locale.
                    final String type = cp.getType() == null ? "" : cp.getType().toUpperCase(Locale.ROOT);
                    switch (type) {
                        // Each case copies only the fields its type uses. For example, an epoch
                        // set on a CONSTANT component is dropped.
                        case "TIMESTAMP": {
                            final TimestampComponentDefinition c = new TimestampComponentDefinition();
                            c.setType(ComponentDefinition.Type.TIMESTAMP);
                            c.setName(cp.getName());
                            c.setBits(cp.getBits());
                            c.setEpoch(cp.getEpoch());
                            d.getComponents().add(c);
                            break;
                        }
                        case "CONSTANT": {
                            final ConstantComponentDefinition c = new ConstantComponentDefinition();
                            c.setType(ComponentDefinition.Type.CONSTANT);
                            c.setName(cp.getName());
                            c.setBits(cp.getBits());
                            c.setValue(cp.getValue());
                            c.setStrategy(cp.getStrategy());
                            d.getComponents().add(c);
                            break;
                        }
                        // The distributed flag and the strategy name are copied as given,
                        // including null.
                        case "SEQUENCE": {
                            final SequenceComponentDefinition c = new SequenceComponentDefinition();
                            c.setType(ComponentDefinition.Type.SEQUENCE);
                            c.setName(cp.getName());
                            c.setBits(cp.getBits());
                            c.setDistributed(cp.getDistributed());
                            c.setStrategy(cp.getStrategy());
                            d.getComponents().add(c);
                            break;
                        }
                        // Random components carry only a name and a bit width.
                        case "RANDOM": {
                            final RandomComponentDefinition c = new RandomComponentDefinition();
                            c.setType(ComponentDefinition.Type.RANDOM);
                            c.setName(cp.getName());
                            c.setBits(cp.getBits());
                            d.getComponents().add(c);
                            break;
                        }
                        default:
                            // Unknown or missing component types are skipped
                            break;
                    }
                }
            }
            // The definition is added even when it has no recognised components, leaving that case
            // to validation.
            list.add(d);
        }
        return list;
    }
}
