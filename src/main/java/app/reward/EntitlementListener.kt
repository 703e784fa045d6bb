package app.reward

import app.callback.UnaryCallback

/** Entitlement change listener: DispatchTask kind 16 invokes it with the app context. */
typealias EntitlementListener = UnaryCallback
