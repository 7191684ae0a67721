/*
 * Encodes 160-sample PCM frames into AMBE packets and decodes them back using the MD-380 firmware,
 * and delivers results through the onEncoded and onDecoded callbacks rather than as return values.
 * open() checks that the plugin and firmware are present, then either starts a helper child
 * process (when the process is not 64-bit) or loads the files in-process through JNI. encodeAsync
 * and decodeAsync then go to whichever backend open() set up. The helper exchanges a command byte
 * plus fixed-size little-endian payloads over its stdin and stdout. close() stops the helper or
 * frees the native state.
 */
package de.telsalix.jaytrxpoc.vocoder

import android.content.Context
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.jvm.JvmStatic

/**
 * Vocoder über die MD-380-Firmware. [rate] wählt FEC (AMBE2450, 9 B/Paket)
 * oder Roh (2450-Raw, 7 B/Paket).
 *
 * Läuft der Prozess nicht als 64-Bit-Prozess, geht der eigentliche Aufruf über
 * einen ausführbaren Kindprozess im nativeLibraryDir (libmd380host.so,
 * Kommando-Pipe); sonst direkt über die libjaytrxvocoder.
 */
class Md380FwVocoder(
    private val ctx: Context,
    initialRate: AmbeRate = AmbeRate.AMBE2450_FEC,
) : PipelineVocoder {
    override var rate: AmbeRate = initialRate
    override val name: String get() = "MD-380-Firmware (${Md380Firmware.abi()})"
    override var onEncoded: (ByteArray) -> Unit = {}
    override var onDecoded: (ShortArray) -> Unit = {}

    private var helper: Helper? = null
    /**
     * Fixed once at construction: a 32-bit process goes through the helper, and a 64-bit one calls
     * the native library directly.
     */
    private val useHelper = !android.os.Process.is64Bit()
    /**
     * Every rate except AMBE2450_RAW selects the 9-byte FEC format.
     */
    private val fec get() = rate != AmbeRate.AMBE2450_RAW

    override fun open() {
        if (!Md380Firmware.pluginInstalled(ctx))
            error("Plugin fehlt (${Md380Firmware.pluginName()})")
        if (!Md380Firmware.firmwareReady(ctx))
            error("MD-380-Firmware fehlt (MENU → Vocoder)")
        val plugin = Md380Firmware.pluginFile(ctx).absolutePath
        val fw = Md380Firmware.fwFile(ctx).absolutePath
        val core = Md380Firmware.coreFile(ctx).absolutePath
        if (useHelper) {
            helper = Helper(ctx, plugin, fw, core)
        } else if (!nativeLoad(plugin, fw, core)) {
            error(nativeStatus())
        }
    }

    override fun encodeAsync(pcm160: ShortArray) {
        // Packet size follows the rate at the moment of each call, so changing rate between frames
        // switches formats at once.
        val n = if (fec) 9 else 7
        // Without a helper, a zeroed buffer of n bytes is handed to nativeEncode to fill.
        onEncoded(helper?.encode(fec, pcm160, n) ?: ByteArray(n).also { nativeEncode(fec, pcm160, it) })
    }

    override fun decodeAsync(ambe: ByteArray) {
        // Decoding yields 160 samples, matching the frame size the encoder takes.
        onDecoded(helper?.decode(fec, ambe) ?: ShortArray(160).also { nativeDecode(fec, ambe, it) })
    }

    override fun beginSession() {}

    override fun close() {
        helper?.close(); helper = null
        // Native state is freed only on the in-process path; on the helper path, only the child
        // process is stopped.
        if (!useHelper) nativeFree()
    }

    /** Hilfsprozess mit Kommando-Pipe: 'd'+9 (FEC) bzw. 'r'+7 (roh) → 160×int16 LE;
     *  'e' (FEC) bzw. 'f' (roh) + 320 Byte PCM → n Byte AMBE.
     *  Erstes Antwortbyte 1 = bereit. Aufrufe serialisiert. */
    private class Helper(ctx: Context, plugin: String, fw: String, core: String) {
        private val proc: Process
        private val out: OutputStream
        private val inp: InputStream
        private val pcmBuf = ByteArray(320)

        init {
            val exe = File(ctx.applicationInfo.nativeLibraryDir, "libmd380host.so")
            if (!exe.exists()) error("Helfer fehlt (${exe.name})")
            proc = ProcessBuilder(exe.absolutePath, plugin, fw, core).start()
            out = proc.outputStream
            inp = proc.inputStream
            // The first byte from the child is the readiness handshake; a failed read counts as -1
            // and so as a failed start.
            val resp = try { inp.read() } catch (_: Exception) { -1 }
            if (resp != 1) {
                // The child's stderr text becomes the error message, falling back to a generic
                // text when it is empty.
                val err = try { proc.errorStream.readBytes().decodeToString().trim() } catch (_: Exception) { "" }
                try { proc.destroy() } catch (_: Exception) {}
                error(err.ifBlank { "Helfer startet nicht" })
            }
        }

        @Synchronized
        fun encode(fec: Boolean, pcm: ShortArray, n: Int): ByteArray {
            // 160 shorts fill the 320 bytes exactly, in the little-endian order the helper reads.
            val bb = ByteBuffer.allocate(320).order(ByteOrder.LITTLE_ENDIAN)
            bb.asShortBuffer().put(pcm)
            out.write(if (fec) 'e'.code else 'f'.code)
            out.write(bb.array()); out.flush()
            val ambe = ByteArray(n); readFully(ambe); return ambe
        }

        @Synchronized
        fun decode(fec: Boolean, ambe: ByteArray): ShortArray {
            val n = if (fec) 9 else 7
            out.write(if (fec) 'd'.code else 'r'.code)
            // Longer packets are truncated and shorter ones zero-padded, so the helper always
            // receives exactly n bytes; for example, a 7-byte packet in FEC mode gets 2 zero
            // bytes.
            out.write(ambe, 0, ambe.size.coerceAtMost(n))
            if (ambe.size < n) out.write(ByteArray(n - ambe.size))
            out.flush()
            // pcmBuf is shared between calls, and the synchronization on this method keeps those
            // calls from overlapping.
            readFully(pcmBuf)
            val pcm = ShortArray(160)
            ByteBuffer.wrap(pcmBuf).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm)
            return pcm
        }

        private fun readFully(buf: ByteArray) {
            var off = 0
            while (off < buf.size) {
                // A result of -1 or 0 means the child's output has ended, so the call fails
                // instead of looping forever.
                val n = inp.read(buf, off, buf.size - off)
                if (n <= 0) error("Vocoder-Helfer beendet")
                off += n
            }
        }

        @Synchronized
        fun close() {
            // Errors are swallowed so that destroy still runs after a failed close.
            try { out.close() } catch (_: Exception) {}
            try { proc.destroy() } catch (_: Exception) {}
        }
    }

    companion object {
        init {
            // This runs when the companion is first used, so both libraries load even on the
            // helper path, and status() depends on them.
            System.loadLibrary("c++_shared")
            System.loadLibrary("jaytrxvocoder")
        }

        fun status(): String = nativeStatus()
        @JvmStatic private external fun nativeLoad(libPath: String, fwPath: String, sramPath: String): Boolean
        @JvmStatic private external fun nativeEncode(fec: Boolean, pcm: ShortArray, ambe: ByteArray)
        @JvmStatic private external fun nativeDecode(fec: Boolean, ambe: ByteArray, pcm: ShortArray)
        @JvmStatic private external fun nativeStatus(): String
        @JvmStatic private external fun nativeFree()
    }
}
