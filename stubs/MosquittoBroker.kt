// Starts Debian's mosquitto (the MQTT broker that stands in for the LiveServers brokers) on
// 127.0.0.1 with a small config: anonymous clients, no persistence. The tcp entry of LiveServers
// (svx.greenwave.org.ua, port 1883, fixed in the code) reaches it through stubs/hosts. The port is
// fixed, so a broker of another build on this machine is waited out first.
package de.telsalix.jaytrxpoc.stubs

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket

class MosquittoBroker(val port: Int = 1883) : AutoCloseable {
    private val conf = File.createTempFile("mosquitto", ".conf").apply {
        writeText("listener $port 127.0.0.1\nallow_anonymous true\npersistence false\n")
        deleteOnExit()
    }
    private lateinit var proc: Process

    init {
        val until = System.currentTimeMillis() + 60_000
        do {
            while (runCatching { ServerSocket(port, 1, InetAddress.getByName("127.0.0.1")).close() }.isFailure) {
                check(System.currentTimeMillis() < until) { "port $port stays busy" }
                Thread.sleep(100)
            }
            proc = ProcessBuilder("mosquitto", "-c", conf.path).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
            // ready once the port accepts connections and our broker still runs
            while (proc.isAlive && runCatching { Socket("127.0.0.1", port).close() }.isFailure) Thread.sleep(50)
            Thread.sleep(100)
        } while (!proc.isAlive)
    }

    override fun close() { proc.destroy(); proc.waitFor() }
}
