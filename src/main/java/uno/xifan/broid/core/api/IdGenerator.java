package uno.xifan.broid.core.api;

/**
 * Gives a new id on each call.
 */
public interface IdGenerator<T> {

    T next();
}
