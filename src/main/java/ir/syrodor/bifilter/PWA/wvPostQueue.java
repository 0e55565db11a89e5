package ir.syrodor.bifilter.PWA;

import java.util.concurrent.ConcurrentLinkedQueue;

// JavaScript calls queued by the page's threads and drained on the UI thread
public class wvPostQueue extends ConcurrentLinkedQueue<String> {
}
