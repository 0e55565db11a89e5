/*
 * Keeps a reference to the PWA that builds it and declares no methods.
 */
package ir.syrodor.bifilter.PWA;

public class trackerInterface {
    private PWA pwa;

    public trackerInterface(PWA parent) {
        pwa = parent;
    }
}
