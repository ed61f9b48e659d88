/*
 * Public mutable flag that starts false until a caller marks a callback completed.
 */
package bramevio.trueme.model.listeners;

public class R2CallbackLifeChecker {
    public boolean bCallbackCompleted = false;
}
