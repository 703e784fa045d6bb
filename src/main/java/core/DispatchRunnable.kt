package core

/** The multi-kind dispatcher under the name BatchEffectTask uses (kind 8: random-style progress). */
typealias DispatchRunnable = app.core.DispatchTask
