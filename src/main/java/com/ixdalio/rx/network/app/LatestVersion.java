package com.ixdalio.rx.network.app;

/**
 * The newest release that sync_config reports.
 */
public class LatestVersion {
}
