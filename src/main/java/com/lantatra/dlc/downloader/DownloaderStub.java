/*
 * Declares an empty final class with no fields or methods.
 */
package com.lantatra.dlc.downloader;

public final class DownloaderStub {
}
