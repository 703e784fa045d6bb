package com.brarorio.nortemex.home

import com.brarorio.nortemex.processor.EffectProgressListener

// The batch jobs and their dispatchers name the screens' progress callbacks after the screen
// that makes them; all of them are the same two-method EffectProgressListener.
typealias ExecuteRandomApplyCallback = EffectProgressListener
typealias StyleWorkshopRandomApplyCallback = EffectProgressListener
typealias MotionStudioGenerateCallback = EffectProgressListener
