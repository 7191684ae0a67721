/*
 * Round-trips a position through Aprs.positionBody and AprsParser, and checks messages, acks and
 * lines that are rejected.
 */
package de.telsalix.jaytrxpoc.net

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AprsParserTest {
    @Test fun positionBuiltByAprsIsReadBackByTheParser() {
        val body = Aprs.positionBody(49.0517, -8.5458, '/', '>', "mobil", courseDeg = 0, speedKmh = 50.0)
        val p = AprsParser.parse("DL1ABC-9>APRS,TCPIP*:$body") as AprsParser.Packet.Position
        assertEquals("DL1ABC-9", p.call)
        // The tolerance allows for the precision lost when the position is written into the body.
        assertEquals(49.0517, p.lat, 0.0002)
        assertEquals(-8.5458, p.lon, 0.0002)
        assertEquals('>', p.symCode)
        // Course 0 comes back as 360 and 50 km/h as 026 in the course/speed field at the head of
        // the comment.
        assertTrue(p.comment, p.comment.startsWith("360/026"))
    }

    @Test fun messagesAcksAndBrokenLines() {
        val m = AprsParser.parse("DL1ABC>APRS::DL2XYZ   :hallo {a}b{12") as AprsParser.Packet.Message
        // Only the last brace starts the message number, so earlier braces stay in the text.
        assertEquals("DL2XYZ", m.to); assertEquals("hallo {a}b", m.text); assertEquals("12", m.msgNo)
        val ack = AprsParser.parse("DL2XYZ>APRS::DL1ABC   :ACK12") as AprsParser.Packet.Message
        assertTrue(ack.isAck); assertEquals("12", ack.msgNo)
        // Without an addressee padded to nine characters the line is not a message, and parse
        // returns null.
        assertNull(AprsParser.parse("DL1ABC>APRS::DL2XYZ:kurz"))
        assertNull(AprsParser.parse("kein paket"))
    }
}
