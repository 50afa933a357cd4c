package com.briveno.crm

/**
 * Voice activity detection over 20 ms frames (320 samples at 16 kHz) with their RMS energy
 * (0..1). feed returns true first when the user starts speaking over the assistant, and the frames
 * of a finished utterance second.
 */
internal class NativeVad {
    private val before = ArrayDeque<ShortArray>()
    private val utterance = mutableListOf<ShortArray>()
    private var speaking = false
    private var loud = 0
    private var voiced = 0
    private var quiet = 0

    fun feed(frame: ShortArray, energy: Double, ignoreInput: Boolean): Pair<Boolean, List<ShortArray>?> {
        if (!speaking) {
            // While the assistant talks, input is taken as echo unless it is clearly louder and
            // lasts longer.
            val start = if (ignoreInput) energy >= BARGE_IN_LEVEL else energy >= SPEECH_LEVEL
            loud = if (start) loud + 1 else 0
            before.addLast(frame)
            if (before.size > PRE_ROLL) before.removeFirst()
            if (loud < if (ignoreInput) BARGE_IN_FRAMES else START_FRAMES) return NOTHING
            // The frames just before the start are kept, so the first syllable is not cut off.
            speaking = true
            utterance += before
            before.clear()
            voiced = loud
            quiet = 0
            loud = 0
            return if (ignoreInput) Pair(true, null) else NOTHING
        }
        utterance += frame
        if (energy >= SPEECH_LEVEL) { voiced++; quiet = 0 } else quiet++
        if (quiet < END_FRAMES && utterance.size < MAX_FRAMES) return NOTHING
        // A pause or the length cap ends the utterance; one with too little speech is dropped.
        val frames = utterance.toList().takeIf { voiced >= MIN_VOICED }
        utterance.clear()
        speaking = false
        voiced = 0
        quiet = 0
        return Pair(false, frames)
    }

    private companion object {
        val NOTHING = Pair<Boolean, List<ShortArray>?>(false, null)
        const val SPEECH_LEVEL = 0.02
        const val BARGE_IN_LEVEL = 0.08
        const val START_FRAMES = 3
        const val BARGE_IN_FRAMES = 8
        const val PRE_ROLL = 10
        // 800 ms of quiet ends an utterance; 15 s is the longest one.
        const val END_FRAMES = 40
        const val MAX_FRAMES = 750
        const val MIN_VOICED = 10
    }
}
