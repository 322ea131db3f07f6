/*
 * Value holder for audio capture and encode settings, compared field by field.
 */
package app.camera.pipeline

data class AudioSettings(
    val audioSource: Int,
    val captureSampleRate: Int,
    val encodeSampleRate: Int,
    val channelCount: Int,
    val audioFormat: Int,
)
