/*
 * Maps APRS symbol table and code characters to German text labels and emoji for display, and
 * turns a course in degrees into one of eight compass points. Every lookup first picks a map by
 * the table character: a backslash selects the alternate maps, and any other character selects the
 * primary ones. The code is then looked up in that map. label, isDefined and display build on one
 * another, while emoji and glyph read the emoji maps on their own and differ only in their
 * fallback. All maps are immutable and built once when the object is first accessed, so calls need
 * no particular order.
 */
package de.telsalix.jaytrxpoc.data

/**
 * AprsSymbols — read-only Labels und Emojis für die APRS-Symbol-Anzeige.
 * Abgedeckt werden die Primärtabelle ("/") und die Alternativtabelle ("\").
 * Codes ohne Eintrag liefern ein leeres Label.
 */
object AprsSymbols {

    /**
     * FIRST and LAST bound the same printable ASCII range that codes enumerates, 94 characters
     * from 0x21 to 0x7E.
     */
    const val FIRST: Char = '!'
    const val LAST: Char = '~'

    /** Alle Symbol-Codes in druckbarer Reihenfolge ('!' bis '~'). */
    val codes: List<Char> = (0x21..0x7E).map { it.toChar() }

    /**
     * Labels for the primary table, keyed by symbol code. Codes absent here, such as 'D' or 'J',
     * yield an empty label from label and false from isDefined.
     */
    private val primary: Map<Char, String> = mapOf(
        '!' to "Polizeidienststelle",
        '#' to "Digipeater",
        '$' to "Telefon",
        '%' to "DX-Cluster",
        '&' to "HF-Gateway",
        '\'' to "Kleinflugzeug",
        '(' to "Satellitenstation",
        ')' to "Rollstuhl",
        '*' to "Schneemobil",
        '+' to "Rotes Kreuz",
        ',' to "Pfadfinder",
        '-' to "Haus (QTH)",
        '.' to "Unbekannt",
        '/' to "Roter Punkt",
        '0' to "Kreis 0",
        '1' to "Kreis 1",
        '2' to "Kreis 2",
        '3' to "Kreis 3",
        '4' to "Kreis 4",
        '5' to "Kreis 5",
        '6' to "Kreis 6",
        '7' to "Kreis 7",
        '8' to "Kreis 8",
        '9' to "Kreis 9",
        ':' to "Feuer",
        ';' to "Zeltplatz",
        '<' to "Motorrad",
        '=' to "Lokomotive",
        '>' to "Auto",
        '?' to "Dateiserver",
        '@' to "Wirbelsturm",
        'A' to "Sanitätsstation",
        'B' to "Mailbox (BBS)",
        'C' to "Kanu",
        'E' to "Augenkontakt",
        'F' to "Traktor",
        'G' to "Planquadrat",
        'H' to "Hotel",
        'I' to "TCP/IP",
        'K' to "Schule",
        'L' to "PC-Nutzer",
        'M' to "MacAPRS",
        'N' to "NTS-Station",
        'O' to "Ballon",
        'P' to "Polizei",
        'Q' to "Erdbeben",
        'R' to "Wohnmobil",
        'S' to "Raumfähre",
        'T' to "SSTV",
        'U' to "Bus",
        'V' to "ATV",
        'W' to "Wetterdienst",
        'X' to "Hubschrauber",
        'Y' to "Segelboot",
        'Z' to "WinAPRS",
        '[' to "Person",
        '\\' to "Peilstation",
        ']' to "Post",
        '^' to "Großflugzeug",
        '_' to "Wetterstation",
        '`' to "Parabolantenne",
        'a' to "Rettungswagen",
        'b' to "Fahrrad",
        'c' to "Einsatzleitung",
        'd' to "Feuerwache",
        'e' to "Pferd",
        'f' to "Löschfahrzeug",
        'g' to "Segelflugzeug",
        'h' to "Krankenhaus",
        'i' to "Insel (IOTA)",
        'j' to "Jeep",
        'k' to "LKW",
        'l' to "Laptop",
        'm' to "Mic-E-Relais",
        'n' to "Knoten",
        'o' to "Einsatzzentrale",
        'p' to "Hund",
        'q' to "Planquadrat (grau)",
        'r' to "Antenne",
        's' to "Boot",
        't' to "Raststätte",
        'u' to "Sattelzug",
        'v' to "Van",
        'w' to "Wasserstelle",
        'x' to "xAPRS",
        'y' to "Yagi am QTH",
        '|' to "TNC-Umschaltung",
        '~' to "TNC-Umschaltung"
    )

    /**
     * Labels used whenever the table character is a backslash. The key set differs from the
     * primary map, so a code can have a label in only one table: 'D' is labelled only here and 'q'
     * only in the primary map.
     */
    private val alternate: Map<Char, String> = mapOf(
        '!' to "Notfall",
        '#' to "Digi (grün)",
        '$' to "Bankautomat",
        '&' to "Gateway",
        '\'' to "Unfallstelle",
        '(' to "Wolkig",
        '*' to "Schnee",
        '+' to "Kirche",
        ',' to "Pfadfinderinnen",
        '-' to "Haus (Solar)",
        '.' to "Unbekannt",
        '/' to "Wegpunkt",
        '0' to "Kreis",
        '8' to "802.11-Funknetz",
        ':' to "Gefahrenstelle",
        ';' to "Veranstaltung",
        '<' to "Sturmwarnung",
        '=' to "Bahn",
        '>' to "Auto (alternativ)",
        '@' to "Hurrikan",
        'A' to "Sperrfeld",
        'B' to "Gewitter",
        'C' to "Küstenwache",
        'D' to "Niesel",
        'E' to "Rauch",
        'F' to "Eisregen",
        'G' to "Schneeregen",
        'H' to "Dunst",
        'I' to "Regenschauer",
        'J' to "Blitz",
        'K' to "Amateurfunkstelle",
        'L' to "Leuchtturm",
        'M' to "Mars",
        'N' to "Navigationsboje",
        'O' to "Rakete",
        'P' to "Parkplatz",
        'Q' to "Erdbeben",
        'R' to "Restaurant",
        'S' to "Satellit",
        'T' to "Gewitter (schwer)",
        'U' to "Sonnig",
        'V' to "VORTAC",
        'W' to "Wetterstelle",
        'X' to "Apotheke",
        'Y' to "Segelboot (alt.)",
        'Z' to "Wolkenbruch",
        '[' to "Erkältungswelle",
        '\\' to "Peilung",
        ']' to "Briefkasten",
        '^' to "Flugzeug (alt.)",
        '_' to "Wetterlage",
        '`' to "Regen",
        'a' to "Feueralarm",
        'b' to "Verwehung",
        'c' to "Tiefdruck",
        'd' to "Regenmesser",
        'e' to "Rauch/Smog",
        'f' to "Hochwasser",
        'g' to "Sturmböen",
        'h' to "Laden",
        'i' to "Einsatzpunkt",
        'j' to "Werkstatt",
        'k' to "Kfz-Werkstatt",
        'l' to "Bereich",
        'm' to "Wertmarke",
        'n' to "Dreieck",
        'o' to "Kleiner Kreis",
        'p' to "Nieselregen",
        'r' to "Regenschauer",
        's' to "Sturmflut",
        't' to "Tornado",
        'u' to "LKW (alt.)",
        'v' to "Van (alt.)",
        'w' to "Überschwemmung",
        'x' to "Wirbel",
        'y' to "Wind",
        'z' to "Schaden",
        '{' to "Nebel",
        '|' to "TNC-Umschaltung",
        '~' to "TNC-Umschaltung"
    )

    /**
     * Liefert ein kleines Emoji / Unicode-Glyph als visueller Hinweis für
     * das Symbol. Für Symbole ohne Eintrag wird "📍" geliefert.
     */
    fun emoji(table: Char, code: Char): String {
        // Any table character other than a backslash, including overlay characters, falls through
        // to the primary emoji map. The fallback pin is the same as the primary entry for '/', so
        // a returned pin does not show whether the code had an entry.
        return if (table == '\\') emojiAlternate[code] ?: "📍"
        else emojiPrimary[code] ?: "📍"
    }

    /**
     * Emoji for primary codes. The key set is not the same as that of the primary label map: the
     * digits '0' to '9', for instance, have labels but no emoji here, so emoji returns the pin and
     * glyph returns the digit itself.
     */
    private val emojiPrimary: Map<Char, String> = mapOf(
        '!' to "👮", '#' to "📡", '$' to "☎️", '%' to "📶", '&' to "🌐",
        '\'' to "✈️", '(' to "🛰️", ')' to "♿", '*' to "🛷",
        '+' to "✚", ',' to "⚜️", '-' to "🏠", '.' to "❓",
        '/' to "📍", ':' to "🔥", ';' to "⛺", '<' to "🏍️",
        '=' to "🚂", '>' to "🚗", '?' to "🗄️", '@' to "🌀",
        'A' to "⛑️", 'B' to "📬", 'C' to "🛶", 'E' to "👁️",
        'F' to "🚜", 'H' to "🏨", 'I' to "🖥️", 'K' to "🏫",
        'L' to "👨‍💻", 'M' to "🍎", 'N' to "📨", 'O' to "🎈",
        'P' to "🚓", 'Q' to "🌍", 'R' to "🚐", 'S' to "🚀",
        'T' to "📺", 'U' to "🚌", 'V' to "📹", 'W' to "💧",
        'X' to "🚁", 'Y' to "⛵", 'Z' to "🪟",
        '[' to "🚶", '\\' to "🧭", ']' to "📮",
        '^' to "✈️", '_' to "🌦️", '`' to "📡",
        'a' to "🚑", 'b' to "🚲", 'c' to "🎖️", 'd' to "🧯",
        'e' to "🐎", 'f' to "🚒", 'g' to "🛩️", 'h' to "🏥",
        'i' to "🏝️", 'j' to "🚙", 'k' to "🚚", 'l' to "💻",
        'm' to "🗼", 'n' to "🔗", 'o' to "🏢", 'p' to "🐕",
        'r' to "📻", 's' to "🚢", 't' to "⛽", 'u' to "🚛",
        'v' to "🚐", 'w' to "🚰", 'x' to "❌", 'y' to "📡"
    )

    /**
     * Emoji for the alternate table, read by both emoji and glyph. 'l' and 'q' have no entry, so
     * those two methods use their fallbacks for them.
     */
    private val emojiAlternate: Map<Char, String> = mapOf(
        '!' to "🚨", '#' to "📡", '$' to "🏧", '&' to "🌐",
        '\'' to "💥", '(' to "☁️", '*' to "❄️", '+' to "⛪",
        ',' to "⚜️", '-' to "🏡", '.' to "❓", '/' to "📍",
        '8' to "📶", ':' to "⚠️", ';' to "🎪", '<' to "🌪️",
        '=' to "🚆", '>' to "🚗", '@' to "🌀", 'A' to "🚧",
        'B' to "⛈️", 'C' to "⚓", 'D' to "🌧️", 'E' to "💨",
        'F' to "🧊", 'G' to "🌨️", 'H' to "🌫️", 'I' to "🌦️",
        'J' to "⚡", 'K' to "📻", 'L' to "🗼", 'M' to "🔴",
        'N' to "🛟", 'O' to "🚀", 'P' to "🅿️", 'Q' to "🌍",
        'R' to "🍽️", 'S' to "🛰️", 'T' to "⛈️", 'U' to "☀️",
        'V' to "📡", 'W' to "🌡️", 'X' to "💊", 'Y' to "⛵",
        'Z' to "🌧️", '[' to "🤒", '\\' to "🧭", ']' to "📮",
        '^' to "✈️", '_' to "🌦️", '`' to "🌧️",
        'a' to "🔥", 'b' to "🌬️", 'c' to "🔽", 'd' to "🌧️",
        'e' to "💨", 'f' to "🌊", 'g' to "💨", 'h' to "🏪",
        'i' to "📍", 'j' to "🔧", 'k' to "🔩",
        'm' to "🎫", 'n' to "🔺", 'o' to "⭕", 'p' to "🌧️",
        'r' to "🌦️", 's' to "🌊", 't' to "🌪️", 'u' to "🚚",
        'v' to "🚐", 'w' to "🌊", 'x' to "🌀", 'y' to "💨",
        'z' to "🧨", '{' to "🌫️"
    )

    /** Bevorzugtes Glyph: Emoji falls vorhanden, sonst der rohe ASCII-Code. */
    fun glyph(table: Char, code: Char): String =
        (if (table == '\\') emojiAlternate else emojiPrimary)[code] ?: code.toString()

    /** Liefert die Beschreibung für die angegebene Tabelle/Code-Kombination. */
    fun label(table: Char, code: Char): String {
        // This is the same backslash test that emoji and glyph use, so for a given pair the label
        // and the emoji always come from the same table.
        val map = if (table == '\\') alternate else primary
        // orEmpty turns a missing key into an empty string. No map value is empty, so an empty
        // result means exactly that the code has no entry, which isDefined and display rely on.
        return map[code].orEmpty()
    }

    /** True wenn für den Eintrag eine Beschreibung existiert. */
    fun isDefined(table: Char, code: Char): Boolean = label(table, code).isNotEmpty()

    /**
     * Convenience fürs UI: liefert Tabelle + Code und, sofern bekannt, die Beschreibung.
     * Format für unbekannte Symbole: nur Tabelle + Code.
     */
    fun display(table: Char, code: Char): String {
        // The label decides both whether text is appended and what it is. Example: display('/',
        // '>') gives "/>  Auto" with two spaces before the label, while display('/', 'D') gives
        // just "/D".
        val lbl = label(table, code)
        return if (lbl.isEmpty()) "$table$code"
        else "$table$code  $lbl"
    }

    /** Richtungssymbol für APRS-Kurs (0–359°). */
    fun compass(bearing: Int): String {
        // Eight German point names run clockwise from north, each covering a 45-degree sector; O
        // stands for east.
        val dirs = arrayOf("N", "NO", "O", "SO", "S", "SW", "W", "NW")
        // Adding 22 centres each sector on its direction before integer division. Traces: 22 gives
        // 44/45 = 0 (N), 23 gives 1 (NO), and 350 gives 372/45 = 8. Bearings of 360 or more wrap
        // first, so 405 becomes 45 and yields NO. The formula assumes a non-negative bearing.
        val idx = ((bearing % 360) + 22) / 45
        // The extra modulo maps index 8, which bearings from 338 to 359 degrees reach, back to N;
        // for example, 338 + 22 = 360 and 360/45 = 8.
        return dirs[idx % 8]
    }

}
