/*
 * A brush's id, name and resource ints, with rotation on by default.
 */
package com.brarorio.nortemex.paint

data class BrushRes(val id: String, val name: Int, val resBrushIcon: Int, val resBrush: Int, var isRotate: Boolean = true)
