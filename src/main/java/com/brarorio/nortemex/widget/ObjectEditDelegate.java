package com.brarorio.nortemex.widget;

/**
 * Owner of the object list's "add sticker" result (the board's object editor).
 */
public interface ObjectEditDelegate {
}
