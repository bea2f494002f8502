/*
 * Fetches song lyrics from the LRCLIB web API, ranks the results against a library track and
 * caches the chosen document as JSON in app storage. search calls request, which calls
 * requestOnce, and turns each result into a LyricCandidate through LyricsTiming. best ranks those
 * candidates with score, which builds on similarity and norm; exact is a separate strict check.
 * save and cached round-trip a LyricDocument through one file per track id, with decode rebuilding
 * it.
 */
package app.pulso.player

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.text.Normalizer
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

object LyricsRepository{
/**
 * mkdirs runs on every call, so the folder exists before any read or write.
 */
private fun folder(c:Context)=File(c.filesDir,"lyrics").apply{mkdirs()}
// Cache file name is the SHA-256 hex of the track id.
fun file(c:Context,id:String)=File(folder(c),MessageDigest.getInstance("SHA-256").digest(id.toByteArray()).joinToString(""){"%02x".format(it)}+".json")
/**
 * Any failure, such as a missing file or malformed JSON, yields null rather than an exception.
 */
fun cached(c:Context,id:String)=runCatching{decode(JSONObject(file(c,id).readText()))}.getOrNull()
// Written to a temporary file first, then renamed over the target.
fun save(c:Context,id:String,doc:LyricDocument){val j=JSONObject().put("source",doc.source).put("plain",doc.plain).put("instrumental",doc.instrumental);val a=JSONArray();doc.lines.forEach{l->a.put(JSONObject().put("text",l.text).put("start",l.start).put("end",l.end).put("words",JSONArray().also{w->l.words.forEach{x->w.put(JSONObject().put("text",x.text).put("start",x.start).put("end",x.end))}}))};val t=file(c,id);val r=File(t.path+".tmp");r.writeText(j.put("lines",a).toString());check(r.renameTo(t))}
/**
 * A missing "lines" array gives an empty list and a missing "words" array gives no words. A JSON
 * null "end" becomes null, and a missing "plain" or "source" becomes an empty string.
 */
private fun decode(o:JSONObject)=LyricDocument(o.optJSONArray("lines")?.let{a->(0 until a.length()).map{i->val j=a.getJSONObject(i);LyricLine(j.getString("text"),j.getLong("start"),if(j.isNull("end"))null else j.getLong("end"),(j.optJSONArray("words")?:JSONArray()).let{w->(0 until w.length()).map{k->val x=w.getJSONObject(k);LyricWord(x.getString("text"),x.getLong("start"),if(x.isNull("end"))null else x.getLong("end"))}})}}.orEmpty(),o.optString("plain"),o.optString("source"),o.optBoolean("instrumental"))
// Drops a leading track number and trailing tags such as "(Official Video)".
fun cleanTitle(title:String)=title.replace(Regex("^\\s*\\d{1,3}\\s*[-–.]\\s*"),"").replace(Regex("(?i)\\s*[|(]\\s*(prod\\.?|video|official|oficial|letra|lyrics|audio).*"),"").trim()
/**
 * "Artist - Song feat. X" becomes "Song". Without " - ", substringAfter falls back to the whole
 * cleaned title.
 */
fun suggestedTitle(e:LibraryEntry)=cleanTitle(e.title).substringAfter(" - ",cleanTitle(e.title)).replace(Regex("(?i)\\s+(ft\\.?|feat\\.?).*"),"").trim()
// Strips accents, lowercases and keeps only letters and digits.
private fun norm(v:String)=Normalizer.normalize(v,Normalizer.Form.NFD).replace(Regex("\\p{M}"),"").lowercase().replace(Regex("[^\\p{L}\\p{N}]"),"")
/**
 * All of these must hold: a positive duration, durations within 2.1 of each other, and title and
 * artist equal after norm.
 */
fun exact(candidate:LyricCandidate,title:String,artist:String,duration:Long)=duration>0&&kotlin.math.abs(candidate.duration-duration)<2.1&&norm(candidate.title)==norm(title)&&norm(candidate.artist)==norm(artist)
// Dice coefficient over character bigrams, with shortcuts for equal or contained strings.
private fun similarity(a:String,b:String):Double{val x=norm(a);val y=norm(b);if(x==y)return 1.0;if(x.isBlank()||y.isBlank())return 0.0;if(x.contains(y)||y.contains(x))return .8;val gx=x.windowed(2).toSet();val gy=y.windowed(2).toSet();return 2.0*gx.intersect(gy).size/(gx.size+gy.size).coerceAtLeast(1)}
private fun score(c:LyricCandidate,title:String,artist:String,duration:Long):Double{
val titleScore=similarity(c.title,title)
val artistScore=similarity(c.artist,artist)
// Each unit of duration gap costs 1/90, so a gap of 9 gives 0.9 and a gap of 90 or more gives 0.
// An unknown duration scores a neutral 0.5.
val durationScore=if(duration>0)(1.0-abs(c.duration-duration)/90.0).coerceIn(0.0,1.0)else .5
val syncKind=when{c.document.wordSynced->1.0;c.document.lines.isNotEmpty()->.7;else->0.0}
// Example: equal titles (1.0), a contained artist (0.8), a gap of 9 (0.9) and line sync (0.7) give
// 0.6+0.16+0.135+0.035=0.93.
return titleScore*.60+artistScore*.20+durationScore*.15+syncKind*.05
}
/**
 * Returns null for an empty list. On equal scores, maxByOrNull keeps the first, so the sort order
 * from search breaks ties.
 */
fun best(choices:List<LyricCandidate>,title:String,artist:String,duration:Long)=choices.maxByOrNull{score(it,title,artist,duration)}
// Up to two attempts; the last I/O error is rethrown.
private fun request(path:String,params:Map<String,String>):String{var last:IOException?=null;repeat(2){try{return requestOnce(path,params)}catch(error:IOException){last=error}}
// Only IOException leads to the second attempt. A non-200 status or an oversized body fails in
// require with an exception that this loop does not catch.
throw last?:IOException("No se pudo consultar LRCLIB.")}
// Responses larger than 2 MiB are rejected.
private fun requestOnce(path:String,params:Map<String,String>):String{val q=params.entries.joinToString("&"){"${URLEncoder.encode(it.key,"UTF-8")}=${URLEncoder.encode(it.value,"UTF-8")}"};val conn=(URL("https://lrclib.net/api/$path?$q").openConnection()as HttpURLConnection).apply{connectTimeout=10000;readTimeout=12000;setRequestProperty("User-Agent","Orbita/0.7 (Android; personal music player)");setRequestProperty("Connection","close")};try{require(conn.responseCode==200){"No se pudo consultar LRCLIB (${conn.responseCode})."};return conn.inputStream.use{i->ByteArrayOutputStream().also{o->val b=ByteArray(8192);while(o.size()<=2_097_152){val n=i.read(b);if(n<0)break;o.write(b,0,n)};require(o.size()<=2_097_152)}.toString("UTF-8")}}finally{conn.disconnect()}}
/**
 * The query is cut to 180 characters and only the first 30 results are read. A literal "null"
 * string counts as absent, and a result that throws while parsing is dropped. YAML timing is
 * preferred over LRC, and plain text and the instrumental flag are copied only in the LRC branch.
 * Results with no lines, no plain text and no instrumental flag are skipped. The stable sort puts
 * word-synced results first, then line-synced, then the rest.
 */
fun search(query:String):List<LyricCandidate>{val array=JSONArray(request("search",mapOf("q" to query.take(180))));return (0 until array.length().coerceAtMost(30)).mapNotNull{i->runCatching{val o=array.getJSONObject(i);val id=o.getLong("id");val origin="LRCLIB · #$id";val timed=o.optString("lyricsfile").takeIf{it.isNotBlank()&&it!="null"}?.let{runCatching{LyricsTiming.yaml(it,origin)}.getOrNull()};val doc=timed?:LyricsTiming.lrc(o.optString("syncedLyrics").takeIf{it!="null"}.orEmpty(),origin).copy(plain=o.optString("plainLyrics").takeIf{it!="null"}.orEmpty(),instrumental=o.optBoolean("instrumental"));if(doc.lines.isNotEmpty()||doc.plain.isNotBlank()||doc.instrumental)LyricCandidate(id,o.optString("trackName"),o.optString("artistName"),o.optDouble("duration"),doc)else null}.getOrNull()}.sortedBy{if(it.document.wordSynced)0 else if(it.document.lines.isNotEmpty())1 else 2}}
}
