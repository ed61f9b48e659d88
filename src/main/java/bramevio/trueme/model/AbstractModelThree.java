/*
 * Declares an empty abstract base class with no fields or methods.
 */
package bramevio.trueme.model;

public abstract class AbstractModelThree {
}
