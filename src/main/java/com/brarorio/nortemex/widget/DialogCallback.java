/*
 * Declares no methods, so implementing it adds no behavior.
 */
package com.brarorio.nortemex.widget;

public interface DialogCallback {
}
