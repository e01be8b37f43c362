/*
 * Empty final class that declares no fields or methods.
 */
package com.lantatra.dlc.service;

public final class ServiceMarker {
}
