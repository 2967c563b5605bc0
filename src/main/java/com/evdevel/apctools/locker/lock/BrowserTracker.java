package com.evdevel.apctools.locker.lock;

/**
 * Follows the pages open in the supported browsers: records the time per site (StatsCollector),
 * asks WebsiteCategoryRequester for their categories and applies the browser policy.
 */
// SKELETON(issue 13): read the address bar of the supported browsers (accessibility), record usage, request
// categories and lock blocked sites.
public class BrowserTracker {

    // SKELETON(issue 13): the browsers it can follow, matched as parts of the recorded browser keys.
    public static final String[] SUPPORTED_BROWSERS = {};
}
