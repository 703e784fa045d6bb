package com.brarorio.nortemex.adapter

/** Lets a brush row's click reach the adapter that made it. */
class AdapterRef(val adapter: BrushSimpleAdapter)
