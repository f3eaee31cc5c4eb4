package uno.xifan.broid.dsl.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SequenceComponentDefinition extends ComponentDefinition {

    // A distributed sequence takes its values from the strategy bean
    private Boolean distributed;
    private String strategy;
}
