/*
 * Callback type with one run method that takes nothing and returns nothing.
 */
package ir.syrodor.bifilter.PWA;

public interface onLoadCompleted {
    void run();
}
