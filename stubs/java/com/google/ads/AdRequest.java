package com.google.ads;

/**
 * Stand-in for the ad SDK's request (no ad network here): it carries nothing.
 */
public class AdRequest {
}
