package uno.xifan.broid.dsl.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * One id generator: its components, how they are packed and what type its ids have.
 */
@Getter
@Setter
public class GeneratorDefinition {

    public enum OutputType { LONG, STRING }

    public enum BitOrderType { MSB_FIRST, LSB_FIRST }

    private String name;
    private OutputType output;
    private BitOrderType bitOrder;
    private Integer totalBits;
    private final List<ComponentDefinition> components = new ArrayList<>();
}
