// Stand-in replacement for the NewPipe extractor (not the real library): language, country and
// date values the extractor passes to and reads from the server.
package org.schabi.newpipe.extractor.localization

import java.io.Serializable
import java.time.Instant

class Localization(val languageCode: String, val countryCode: String = "") : Serializable {
    /** "es-AR", "es", or "" when nothing is set. */
    val localizationCode get() = listOf(languageCode, countryCode).filter(String::isNotBlank).joinToString("-")
}

class ContentCountry(val countryCode: String) : Serializable

class DateWrapper(val instant: Instant) : Serializable
