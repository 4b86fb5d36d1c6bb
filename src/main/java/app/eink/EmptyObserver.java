/*
 * Stateless Observer with no members of its own, exposed as one shared instance.
 */
package app.eink;

public final class EmptyObserver implements Observer {
   public static final EmptyObserver instance = new EmptyObserver();
}
