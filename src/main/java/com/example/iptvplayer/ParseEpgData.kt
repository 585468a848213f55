/*
 * Hands the EPG stream to XmlTvParser.parse and returns its result unchanged.
 */
package com.example.iptvplayer

import java.io.InputStream

internal suspend fun parseEpgData(inputStream: InputStream): XmlTvParser.EpgResult {
    return XmlTvParser.parse(inputStream)
}
