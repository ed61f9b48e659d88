package base;

/**
 * Base of the screen contracts.
 */
public interface BaseView {
}
