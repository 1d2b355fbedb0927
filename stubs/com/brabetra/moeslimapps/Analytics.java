package com.brabetra.moeslimapps;

/**
 * Stand-in for the analytics service, which is outside this project: events are dropped.
 */
final class Analytics {
    private Analytics() {
    }

    static void logEvent(String category, String action, String label) {
    }
}
