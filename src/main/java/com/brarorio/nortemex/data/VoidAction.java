/*
 * Callback that takes no arguments and returns nothing, usable as a lambda target.
 */
package com.brarorio.nortemex.data;

public interface VoidAction {
    void perform();
}
