package uno.xifan.broid.dsl.model;

import lombok.Getter;
import lombok.Setter;

/**
 * One field of an id: what gives its value and how many bits it takes.
 */
@Getter
@Setter
public abstract class ComponentDefinition {

    public enum Type { TIMESTAMP, CONSTANT, SEQUENCE, RANDOM }

    private Type type;
    private String name;
    private Integer bits;
}
