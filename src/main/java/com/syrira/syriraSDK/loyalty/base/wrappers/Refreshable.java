package com.syrira.syriraSDK.loyalty.base.wrappers;

/**
 * Implemented by things that can reload their content on demand.
 */
public interface Refreshable {
  void refresh();
}
