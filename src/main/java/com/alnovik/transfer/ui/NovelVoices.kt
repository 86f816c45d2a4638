/*
 * Stores read-aloud settings in a private SharedPreferences file, and each getter pairs with a
 * setter on the same key. The "id" key holds the voice value shared with NovelVoicePicker; it
 * defaults to MELO. Values are normalised on the way in or out: the engine collapses to two
 * values, and speed is clamped when saved and snapped when read. `picked` and `userChose` both
 * count a saved "sys:" id as a choice, and `markPicked` sets the flags for both. The reading
 * position comes from a separate preferences file.
 */
package com.alnovik.transfer.ui

import android.content.Context
import kotlin.math.abs

/**
 * Reader read-aloud settings: voice id, engine, Zip Voice sample, voice label
 * and speed. Persists the last choice so the reading window and the
 * change-voice dialog agree.
 */
object NovelVoices {
    /**
     * Every key here lives in this file except those read by `savedChar`.
     */
    private const val FILE = "gx_novel_voice"
    const val MELO = "melo"
    const val SYSTEM_DEFAULT = "sys:default"
    // Read-aloud engines.
    const val ENGINE_MELO = "melo"
    const val ENGINE_ZIP = "zipvoice"
    const val ENGINE_EDGE = "edge"

    fun saved(context: Context): String =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString("id", MELO) ?: MELO

    /** Saved character offset for the given chapter, or 0 if the last position belongs elsewhere. */
    fun savedChar(context: Context, bookId: String, chapterId: String): Int {
        val p = context.getSharedPreferences("gx_novel_listen", Context.MODE_PRIVATE)
        // Both book and chapter must match; otherwise the stored offset belongs to another chapter
        // and 0 is returned.
        if (p.getString("book", "") == bookId && p.getString("chapter", "") == chapterId) {
            // A negative stored offset is clamped to 0.
            return p.getInt("charStart", 0).coerceAtLeast(0)
        }
        return 0
    }

    fun save(context: Context, id: String) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString("id", id).apply()
    }

    /**
     * Any stored value other than ENGINE_ZIP, ENGINE_EDGE included, reads as ENGINE_MELO.
     */
    fun engine(context: Context): String =
        if (context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
                .getString("engine", ENGINE_MELO) == ENGINE_ZIP) ENGINE_ZIP else ENGINE_MELO
    /**
     * The setter applies the same two-way normalisation, so ENGINE_EDGE is stored as "melo".
     */
    fun saveEngine(context: Context, engine: String) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
            .putString("engine", if (engine == ENGINE_ZIP) ENGINE_ZIP else ENGINE_MELO).apply()
    }
    /** id of the sample clip used for Zip Voice (0 = none). */
    fun zipSample(context: Context): Long =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getLong("zipSample", 0L)
    fun saveZipSample(context: Context, id: Long) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putLong("zipSample", id).apply()
    }
    /** True once a voice was picked explicitly, or a system voice is saved. */
    fun picked(context: Context): Boolean {
        val p = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        // Reads the "picked" flag; `userChose` checks the separate "choice" key instead.
        if (p.getBoolean("picked", false)) return true
        return (p.getString("id", MELO) ?: MELO).startsWith("sys:")
    }
    /** True once the user made the choice, or a system voice is saved. */
    fun userChose(context: Context): Boolean {
        val p = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        if (p.getString("choice", "") == "user") return true
        return (p.getString("id", MELO) ?: MELO).startsWith("sys:")
    }
    /**
     * Sets both the "picked" and "choice" markers in one edit, so `picked` and `userChose` agree
     * afterwards.
     */
    fun markPicked(context: Context) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putBoolean("picked", true)
            .putString("choice", "user").apply()
    }

    /** Display label of the last-picked voice; empty until one is saved. */
    fun voiceLabel(context: Context): String =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString("label", "") ?: ""
    fun saveLabel(context: Context, label: String) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString("label", label).apply()
    }

    /** Saved speed, snapped to the nearest supported step. */
    fun speed(context: Context): Float {
        val f = context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getFloat("speed", 1.0f)
        // Returns the step nearest the stored value. For example, 1.3 is 0.1 from 1.2 and 0.2 from
        // 1.5, so it reads as 1.2.
        return floatArrayOf(1.0f, 1.2f, 1.5f, 1.8f, 2.0f, 3.0f, 4.0f, 5.0f).minBy { abs(it - f) }
    }
    fun saveSpeed(context: Context, speed: Float) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
            .putFloat("speed", speed.coerceIn(1.0f, 5.0f)).commit()
    }
}
