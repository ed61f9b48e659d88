/*
 * Empty abstract Runnable base that declares no members of its own.
 */
package app.context;

abstract class BaseTaskRunnable implements Runnable {
}
