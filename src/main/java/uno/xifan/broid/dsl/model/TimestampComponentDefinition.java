package uno.xifan.broid.dsl.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class TimestampComponentDefinition extends ComponentDefinition {

    // Milliseconds since 1970; null counts as 0
    private Long epoch;
}
