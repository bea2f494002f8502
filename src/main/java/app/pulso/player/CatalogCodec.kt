/*
 * Converts catalogue track lists to and from JSON text: write() emits one object per track, and
 * read() rebuilds them, passing each stored title through TrackTitle.clean with that entry's
 * artist.
 */
package app.pulso.player

import org.json.JSONArray
import org.json.JSONObject

/**
 * Persistence format for the catalogue: a plain JSON array of track objects.
 * A malformed document reads as an empty list.
 */
internal object CatalogCodec {
  fun read(raw: String): List<CatalogTrack> = runCatching {
    // Any entry missing url, title or artist throws, so the whole read falls back to the default;
    // numeric and boolean fields read as 0 or false when absent.
    val array = JSONArray(raw)
    (0 until array.length()).map { i ->
      val json = array.getJSONObject(i)
      // The title is re-cleaned on load.
      val storedTitle = json.getString("title")
      val artist = json.getString("artist")
      CatalogTrack(
        url = json.getString("url"),
        title = TrackTitle.clean(storedTitle, artist),
        artist = json.getString("artist"),
        duration = json.optLong("duration"),
        views = json.optLong("views"),
        verified = json.optBoolean("verified"),
        uploadedAt = json.optLong("uploadedAt"),
        rawTitle = json.optString("rawTitle"),
        musicCatalog = json.optBoolean("musicCatalog"),
        channelUrl = json.optString("channelUrl"),
      )
    }
  }.getOrDefault(emptyList())

  /**
   * Stores the already-cleaned title, so a round trip cleans it once more on read.
   */
  fun write(tracks: List<CatalogTrack>): String = JSONArray().also { array ->
    for (track in tracks) array.put(JSONObject()
      .put("url", track.url)
      .put("title", track.title)
      .put("artist", track.artist)
      .put("duration", track.duration)
      .put("views", track.views)
      .put("verified", track.verified)
      .put("uploadedAt", track.uploadedAt)
      .put("rawTitle", track.rawTitle)
      .put("musicCatalog", track.musicCatalog)
      .put("channelUrl", track.channelUrl))
  }.toString()
}
