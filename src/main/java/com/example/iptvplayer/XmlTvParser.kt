/*
 * Turns an XMLTV guide into lookup maps in a single pass over the pull parser's events. Each
 * channel or programme start tag goes to readChannel or readProgramme. These consume the element's
 * children through forEachChild and readText, so the main loop resumes after that element.
 * Channels are merged by id and programmes are gathered per channel. Only after the stream ends
 * are the name lookups built and each channel's programmes sorted and given stop times by
 * settleProgrammes. Attribute times go through parseTime and parseZone into epoch milliseconds.
 */
package com.example.iptvplayer

import android.util.Xml
import java.io.InputStream
import java.time.DateTimeException
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/**
 * Streams an XMLTV document with a pull parser, so large guides are never held as a DOM.
 */
object XmlTvParser {

    /**
     * Holds the result of one parse: programmes by channel id, display name to channel id, and
     * channel details by id. A programme whose channel id was never declared still gets a list,
     * and a declared channel with no programmes still appears in the other two maps.
     */
    data class EpgResult(
        val programmesByChannelId: Map<String, List<Programme>>,
        val channelIdByName: Map<String, String>,
        val channelInfoById: Map<String, EpgChannelInfo>
    )

    /**
     * Holds one channel's id, its distinct non-empty display names in document order, and the
     * first non-empty icon src, or null.
     */
    data class EpgChannelInfo(
        val id: String,
        val displayNames: List<String>,
        val iconUrl: String?
    )

    /**
     * Gives the length of the last programme on a channel when it has no usable stop time.
     */
    private const val ONE_HOUR_MS = 60 * 60 * 1000L

    // YYYYMMDD, optional hh, mm, ss, then an optional zone such as "+0900", "+09:00" or "Z".
    private val timeRegex = Regex("""^(\d{4})(\d{2})(\d{2})(\d{2})?(\d{2})?(\d{2})?\s*(.*)$""")
    /**
     * Matches a numeric offset with or without a colon, such as "+0900" or "-05:30".
     */
    private val offsetRegex = Regex("""^([+-])(\d{2}):?(\d{2})$""")

    // A programme before its stop time is settled; stop is null when missing or unusable.
    private class PendingProgramme(val title: String, val description: String?, val start: Long, val stop: Long?)

    /**
     * Reads the stream to its end. The stream is never closed here, so the caller still owns it.
     */
    fun parse(inputStream: InputStream): EpgResult {
        val parser = Xml.newPullParser()
        // With namespaces off, tag names are compared exactly as written, prefixes included.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        // A null encoding lets the parser read it from the XML declaration.
        parser.setInput(inputStream, null)

        // Keyed by channel id. Insertion order follows the document, and that order later decides
        // which channel keeps a shared display name.
        val channels = LinkedHashMap<String, EpgChannelInfo>()
        // Programmes stay raw until the whole document is read, because a missing stop is filled
        // from later starts on the same channel.
        val pendingByChannel = HashMap<String, MutableList<PendingProgramme>>()

        try {
            var event = parser.eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    when (parser.name) {
                        "channel" -> readChannel(parser)?.let { info ->
                            // A repeated channel id merges its names and keeps the first icon.
                            val existing = channels[info.id]
                            // For example, two entries for one id with names [A] and [A, A2] end
                            // as [A, A2].
                            channels[info.id] = if (existing == null) info else existing.copy(
                                displayNames = (existing.displayNames + info.displayNames).distinct(),
                                iconUrl = existing.iconUrl ?: info.iconUrl
                            )
                        }
                        "programme" -> readProgramme(parser)?.let { (channelId, programme) ->
                            pendingByChannel.getOrPut(channelId) { mutableListOf() }.add(programme)
                        }
                    }
                }
                // readChannel and readProgramme leave the parser on their element's end tag, so
                // this next() moves past it.
                event = parser.next()
            }
        } catch (e: XmlPullParserException) {
            // Malformed XML ends parsing; whatever was read before the error is kept.
        }

        val channelIdByName = HashMap<String, String>()
        channels.values.forEach { info ->
            // The first channel declaring a name keeps it.
            info.displayNames.forEach { name -> channelIdByName.putIfAbsent(name, info.id) }
        }

        // Each channel is settled on its own, so a missing stop only ever borrows a start from the
        // same channel.
        val programmesByChannelId = pendingByChannel.mapValues { (_, pending) -> settleProgrammes(pending) }

        return EpgResult(programmesByChannelId, channelIdByName, channels)
    }

    // Calls onChild with the name of each direct child element of the current start tag.
    private inline fun forEachChild(parser: XmlPullParser, onChild: (String) -> Unit) {
        // The parent start tag's depth. Its children sit at depth + 1, and the parent's own end
        // tag is reported at this same depth.
        val depth = parser.depth
        while (true) {
            val event = parser.next()
            // A truncated document ends the loop instead of looping forever.
            if (event == XmlPullParser.END_DOCUMENT) break
            if (event == XmlPullParser.END_TAG && parser.depth == depth) break
            // Text, deeper descendants and child end tags are skipped. If onChild reads a child
            // through readText, the loop resumes after that child's end tag.
            if (event != XmlPullParser.START_TAG || parser.depth != depth + 1) continue
            onChild(parser.name)
        }
    }

    private fun readChannel(parser: XmlPullParser): EpgChannelInfo? {
        val id = parser.getAttributeValue(null, "id")?.trim()
        val names = mutableListOf<String>()
        var iconUrl: String? = null

        // Children are read before the id check, so the parser always moves past the whole channel
        // element, even one that is dropped.
        forEachChild(parser) { name ->
            when (name) {
                "display-name" -> readText(parser).takeIf { it.isNotEmpty() }?.let { names.add(it) }
                "icon" -> if (iconUrl == null) {
                    iconUrl = parser.getAttributeValue(null, "src")?.trim()?.takeIf { it.isNotEmpty() }
                }
            }
        }

        // A missing or blank id drops the channel, along with the names and icon just read.
        if (id.isNullOrEmpty()) return null
        return EpgChannelInfo(id, names.distinct(), iconUrl)
    }

    private fun readProgramme(parser: XmlPullParser): Pair<String, PendingProgramme>? {
        val channelId = parser.getAttributeValue(null, "channel")?.trim()
        val start = parseTime(parser.getAttributeValue(null, "start"))
        val stop = parseTime(parser.getAttributeValue(null, "stop"))
        var title: String? = null
        var description: String? = null

        forEachChild(parser) { name ->
            // With several languages the first non-blank entry wins.
            when (name) {
                "title" -> if (title == null) title = readText(parser).takeIf { it.isNotEmpty() }
                "desc" -> if (description == null) description = readText(parser).takeIf { it.isNotEmpty() }
            }
        }

        // A programme without a channel, a readable start or a non-empty title is dropped; a
        // missing description is allowed.
        if (channelId.isNullOrEmpty() || start == null || title == null) return null
        // A stop that is not after the start is treated like a missing one.
        val validStop = stop?.takeIf { it > start }
        return channelId to PendingProgramme(title, description, start, validStop)
    }

    /**
     * Sorts by start and fills each missing stop with the next later start on the channel, or
     * start + 1 hour for the last one.
     */
    private fun settleProgrammes(pending: List<PendingProgramme>): List<Programme> {
        // sortedBy is stable, so programmes with equal starts keep their document order.
        val sorted = pending.sortedBy { it.start }
        return sorted.mapIndexed { index, p ->
            val stop = p.stop ?: run {
                var next: Long? = null
                // Scans forward for the first strictly later start, skipping equal starts so a
                // stop never equals its own start. For example, starts 0, 0 and 3_600_000 with no
                // stops give the first two a stop of 3_600_000 and the last one 7_200_000.
                for (i in index + 1 until sorted.size) {
                    if (sorted[i].start > p.start) {
                        next = sorted[i].start
                        break
                    }
                }
                next ?: (p.start + ONE_HOUR_MS)
            }
            Programme(p.title, p.description, p.start, stop)
        }
    }

    // Collects the text of the current element, including nested text, up to its end tag.
    private fun readText(parser: XmlPullParser): String {
        val depth = parser.depth
        val builder = StringBuilder()
        while (true) {
            when (parser.next()) {
                XmlPullParser.TEXT -> builder.append(parser.text)
                // Only the end tag at the starting depth ends the read. End tags of nested
                // elements are passed over, so their text is kept.
                XmlPullParser.END_TAG -> if (parser.depth == depth) break
                XmlPullParser.END_DOCUMENT -> break
            }
        }
        return builder.toString().trim()
    }

    /**
     * Reads an XMLTV time such as "20240101120000 +0900" into epoch ms. Without a zone the device
     * default time zone is used. Returns null when the value can't be read.
     */
    private fun parseTime(value: String?): Long? {
        // Needs at least eight leading digits. Whatever follows them, after optional spaces, lands
        // in group 7 as the zone text.
        val match = value?.trim()?.let { timeRegex.matchEntire(it) } ?: return null
        val g = match.groupValues
        return try {
            // A missing hour, minute or second counts as zero. An out-of-range field such as month
            // 13 throws DateTimeException, which is turned into null below.
            val dateTime = LocalDateTime.of(
                g[1].toInt(), g[2].toInt(), g[3].toInt(),
                g[4].ifEmpty { "0" }.toInt(), g[5].ifEmpty { "0" }.toInt(), g[6].ifEmpty { "0" }.toInt()
            )
            // The zone text is trimmed because group 7 can keep trailing spaces. parseZone is
            // called inside this try, so its errors also end as null.
            dateTime.atZone(parseZone(g[7].trim())).toInstant().toEpochMilli()
        } catch (e: DateTimeException) {
            null
        }
    }

    private fun parseZone(zone: String): ZoneId {
        if (zone.isEmpty()) return ZoneId.systemDefault()
        offsetRegex.matchEntire(zone)?.let { m ->
            val sign = if (m.groupValues[1] == "-") -1 else 1
            // Both parts take the sign, so "-05:30" becomes hours -5 and minutes -30. Values that
            // ZoneOffset rejects throw DateTimeException, which parseTime turns into null.
            return ZoneOffset.ofHoursMinutes(sign * m.groupValues[2].toInt(), sign * m.groupValues[3].toInt())
        }
        // Checked only after the numeric pattern; lower-case "z" is accepted as well.
        if (zone.equals("Z", ignoreCase = true)) return ZoneOffset.UTC
        // Named zones like "UTC" or "Asia/Seoul"; anything unknown falls back to the default.
        return try {
            ZoneId.of(zone)
        } catch (e: DateTimeException) {
            ZoneId.systemDefault()
        }
    }
}
