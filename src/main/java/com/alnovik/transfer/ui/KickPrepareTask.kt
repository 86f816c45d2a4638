/*
 * Brings the selected voice engine to readiness for one chapter, then records it on the service as
 * the live engine and sample. The gen and epoch captured at construction are rechecked around each
 * slow step, together with the service's engine name. A newer request therefore makes this run
 * quit without changing the live fields. Unexpected errors push prepHold eight seconds ahead.
 */
package com.alnovik.transfer.ui

import com.alnovik.transfer.data.MeloVoice
import com.alnovik.transfer.data.VoicePrepStopped
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * Prepares the voice engine for [chapter]: for zipvoice it starts the worker, loads the
 * sample and waits until the worker is ready; otherwise it makes sure Melo is available.
 * Work stops once the generation, the voice epoch or the engine changes.
 */
internal class KickPrepareTask(
    private val engine: String,
    private val service: NovelListenService,
    private val gen: Int,
    private val epoch: Int,
    private val chapter: NovelListen.Request,
) {
    suspend fun run() {
        try {
            if (engine == NovelVoices.ENGINE_ZIP) {
                service.startZipWorker()
                // Starting the worker can take a while, so the request is checked again before any
                // sample is loaded for a run that no longer counts.
                if (service.generation.get() != gen
                    || service.voiceEpoch != epoch
                    || service.engineName != NovelVoices.ENGINE_ZIP
                ) return
                // Load the sample only when it is not already the live one.
                if (!(service.liveSample == service.zipSampleId && service.zipSamples != null)) {
                    service.loadZipSample(chapter)
                }
                service.writeZipPrompt()
                // Poll until the worker is ready, blocked, or this preparation is outdated.
                while (service.generation.get() == gen && service.voiceEpoch == epoch
                    && service.engineName == NovelVoices.ENGINE_ZIP
                ) {
                    if (service.zipWorkerReady() && service.zipSamples != null) {
                        service.liveEngine = NovelVoices.ENGINE_ZIP
                        service.liveSample = service.zipSampleId
                        return
                    }
                    service.noteZipOpeningStale()
                    if (service.zipWorkerBlocked()) return
                    // The worker is checked every 300 ms. Once the guard fails, the loop ends and
                    // the live fields stay unchanged.
                    delay(300)
                }
                return
            }

            // Melo path: getting here means the engine is not zipvoice.
            val flag = File(service.filesDir, "melo-opening")
            // The melo-opening file marks a Melo preparation already in progress, so a second run
            // returns at once instead of preparing in parallel.
            if (flag.exists()) return
            flag.writeText("1")
            try {
                // The progress callback rechecks the generation and throws VoicePrepStopped, which
                // the outer catch ignores without a backoff.
                MeloVoice.ensure(service, { _, _ ->
                    if (service.generation.get() != gen) throw VoicePrepStopped()
                })
                flag.delete()
            } catch (e: Throwable) {
                // The marker is removed on failure as well, so later runs are not locked out, and
                // the error is then rethrown.
                flag.delete()
                throw e
            }
            // Only route to Melo when it is still the live choice.
            if (service.generation.get() != gen
                || service.voiceEpoch != epoch
                || service.engineName == NovelVoices.ENGINE_ZIP
            ) return
            service.liveEngine = NovelVoices.ENGINE_MELO
            // With liveSample at 0L, a later zipvoice run reloads its sample unless zipSampleId is
            // also 0L.
            service.liveSample = 0L
        } catch (_: VoicePrepStopped) {
            // Stopped on purpose: no backoff.
        } catch (_: CancellationException) {
            // Cancelled: no backoff.
        } catch (_: Throwable) {
            // Hold off further preparation for a while.
            service.prepHold = System.currentTimeMillis() + 8_000
        }
    }
}
