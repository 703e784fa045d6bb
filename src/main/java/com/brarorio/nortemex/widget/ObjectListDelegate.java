package com.brarorio.nortemex.widget;

/**
 * Board object editor as seen from the touch layer and the object list.
 */
public interface ObjectListDelegate {
}
