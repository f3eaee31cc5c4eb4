/*
 * Marks a component whose value is random bits; it adds no settings.
 */
package uno.xifan.broid.dsl.model;

public class RandomComponentDefinition extends ComponentDefinition {
}
