/*
 * Defines a no-argument callback that runs when a task ends.
 */
package com.allalin.articlelibrary.data.callbacks;

public interface TWXCallback {
    void callback();
}
