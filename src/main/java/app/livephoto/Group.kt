package app.livephoto

/**
 * data class: 只为结构化承载数据
 */

data class Group(val name: String, val items: List<Any?>)
