package uno.xifan.broid.core.api;

/**
 * Supplies the value a component takes for the next id.
 */
public interface IdGeneratorComponentStrategy {

    long next();
}
