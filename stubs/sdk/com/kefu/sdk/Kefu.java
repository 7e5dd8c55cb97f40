// Stand-in for the customer-service SDK (an outside service that no registry serves): just what the
// app calls. It keeps what it is told, in order, instead of sending it to the service.
package com.kefu.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Kefu {
    private static final List<String> events = Collections.synchronizedList(new ArrayList<>());

    private Kefu() {
    }

    /** Tells the service which page the user is on, so that an agent sees it. */
    public static void trackPage(String title, String orderId, String price) {
        events.add("page " + title + " " + orderId + " " + price);
    }

    /** Opens a consultation from the named page. */
    public static void consult(String title) {
        events.add("consult " + title);
    }

    /** What the service has been told so far. */
    public static List<String> events() {
        return new ArrayList<>(events);
    }
}
