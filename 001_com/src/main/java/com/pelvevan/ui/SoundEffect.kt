/*
 * Pairs each sound effect with its audio file name and its length in milliseconds; for example,
 * ERROR lasts 140 ms.
 */
package com.pelvevan.ui

enum class SoundEffect(val fileName: String, val lengthMs: Int) {
    ERROR("bounce44.wav", 140)
}
