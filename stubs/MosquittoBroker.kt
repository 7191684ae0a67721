// Starts Debian's mosquitto (the MQTT broker that stands in for the LiveServers brokers) on
// 127.0.0.1 with a small config: anonymous clients, no persistence. The tcp entry of LiveServers
// (svx.greenwave.org.ua, port 1883, fixed in the code) reaches it through stubs/hosts.
package de.telsalix.jaytrxpoc.stubs

import java.io.File
import java.net.Socket

class MosquittoBroker(val port: Int = 1883) : AutoCloseable {
    private val conf = File.createTempFile("mosquitto", ".conf").apply {
        writeText("listener $port 127.0.0.1\nallow_anonymous true\npersistence false\n")
        deleteOnExit()
    }
    private val proc = ProcessBuilder("mosquitto", "-c", conf.path).redirectErrorStream(true)
        .redirectOutput(ProcessBuilder.Redirect.DISCARD).start()

    init {
        // ready once the port accepts connections
        val until = System.currentTimeMillis() + 5_000
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(proc.isAlive && System.currentTimeMillis() < until) { "mosquitto did not start on $port" }
            Thread.sleep(50)
        }
    }

    override fun close() { proc.destroy(); proc.waitFor() }
}
