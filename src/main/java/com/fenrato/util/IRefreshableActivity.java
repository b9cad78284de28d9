/*
 * Lets code ask an activity to reload its web view.
 */
package com.fenrato.util;

/**
 * Indicates that an activity implements RefreshWebView method
 *
 */
public interface IRefreshableActivity {
	public void RefreshWebView();
}
