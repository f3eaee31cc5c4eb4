package uno.xifan.broid.dsl.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ConstantComponentDefinition extends ComponentDefinition {

    // Exactly one of the two is set: a fixed value, or the name of a strategy bean
    private Long value;
    private String strategy;
}
