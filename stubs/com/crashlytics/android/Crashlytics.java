package com.crashlytics.android;

/**
 * Stand-in for the Crashlytics crash reporting kit, which no registry serves. It takes the call
 * and reports nothing.
 */
public class Crashlytics {
}
