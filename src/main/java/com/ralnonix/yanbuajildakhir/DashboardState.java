/*
 * Two static fields that any screen in the process may read and write.
 */
package com.ralnonix.yanbuajildakhir;

/**
 * Dashboard state shared between screens; a dashboard resets it once it has navigated.
 */
public class DashboardState {
    static boolean transitionEnabled;
    static int itemIndex;
}
