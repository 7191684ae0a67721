package de.telsalix.jaytrxpoc.audio

/**
 * Die eine, prozessweite RX-Pipeline. Halter melden sich mit einem Kuerzel an ("fm", …):
 * mit dem ersten Halter startet die Pipeline, mit dem letzten stoppt sie.
 * Ein Set statt eines Zaehlers: doppeltes release/acquire desselben Halters zaehlt einmal.
 */
object AudioOut {
    val pipeline = RxPipeline()
    private val holders = HashSet<String>()

    @Synchronized fun acquire(who: String) {
        holders.add(who)
        pipeline.start()    // laeuft sie schon, tut start() nichts
    }

    @Synchronized fun release(who: String) {
        if (holders.remove(who) && holders.isEmpty()) pipeline.stop()
    }
}
