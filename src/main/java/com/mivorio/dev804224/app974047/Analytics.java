package com.mivorio.dev804224.app974047;

/**
 * Stand-in for the analytics service: the app ships without one, so screen views are not sent
 * anywhere.
 */
final class Analytics {
    private Analytics() {
    }

    /**
     * Both arguments are ignored, so calling this has no effect.
     */
    static void logScreenView(String type, String title) {
    }
}
