/*
 * Keeps a reference to the PWA that builds it and declares no methods.
 */
package ir.syrodor.bifilter.PWA;

public class tseInterface {
    private PWA pwa;

    public tseInterface(PWA parent) {
        pwa = parent;
    }
}
