/*
 * Renders one lyric line at a time as a stack of differently sized text blocks, splitting a line
 * into pages when it does not fit the view. Playback time enters through at(), which picks the
 * cue, takes that cue's pages from a per-cue cache (or composes them), chooses a page index,
 * refreshes per-word dimming and invalidates only when something visible changed. onDraw
 * crossfades from the previous page and animates blocks with a style chosen from the cue index.
 * Any change to size, padding, configuration, contrast or the font preferences goes through
 * rebuild(), which empties the cache. In interactive mode, swipes, D-pad keys and accessibility
 * scroll actions browse pages, and a tap reports the cue's start through onSeek.
 */
package app.pulso.player

import android.animation.ValueAnimator
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.Typeface
import android.icu.text.BreakIterator
import android.os.Build
import android.os.Bundle
import android.text.Layout
import android.text.SpannableString
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextPaint
import android.text.style.MetricAffectingSpan
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import java.util.Locale
import kotlin.math.abs

class CinematicLyrics(context: Context) : View(context) {
    private val prefs = Library(context).prefs
    /**
     * Kept as the last applied values so refreshTypography can skip a rebuild when the preferences
     * did not actually change.
     */
    private var fontName = prefs.getString(FontKey, DefaultFont)
    private var sizePreference = prefs.getFloat(SizeKey, DefaultSize)

    private var heavy = font(fontName)
    private val serif = Typeface.create("serif", Typeface.ITALIC)

    private var document = LyricDocument(emptyList())
    private var lines = emptyList<LyricLine>()
    /**
     * -1 means no current line; every lookup into lines is guarded by a cue-in-indices check.
     */
    private var cue = -1
    private var position = 0L
    /**
     * Playback time of the last cue change or jump; both the crossfade and its end are measured
     * from it against TransitionMs.
     */
    private var transitionStart = 0L
    /**
     * Previous page, drawn fading out; at() sets it only when playback steps forward exactly one
     * cue without a jump and animators are enabled.
     */
    private var outgoingPage: Page? = null
    private var currentPage: Page? = null
    private var pages = emptyList<Page>()
    /**
     * Character ranges of the current pages, in the form CodaComposition.readingPage expects.
     */
    private var pageSlices = emptyList<CodaComposition.Slice>()
    /**
     * Timed words of the current cue; stays empty for plain text or when there is no cue, which
     * turns off word-following page changes.
     */
    private var realWordMarks = emptyList<LyricWord>()
    private var pageIndex = 0
    /**
     * Set by navigate; it stops automatic page following and holds the reveal phase at 1 until the
     * next cue change, jump or new document.
     */
    private var manuallyBrowsing = false
    /**
     * Last drawn reveal phase, compared in at() to avoid invalidating when nothing visible
     * changed.
     */
    private var lastPhase = -1f
    private var downX = 0f
    private var downY = 0f
    private var footer = ""

    /**
     * Track length; at() uses it to cut short the current line's end when it falls after the line
     * start and before that end, and ignores it otherwise.
     */
    var playbackDurationMs: Long = 0L

    private val footerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFBBBDB8.toInt()
        textAlign = Paint.Align.CENTER
    }

    // Composed pages per cue, evicting the least recently used entries.
    private val cache = object : LinkedHashMap<Int, List<Page>>(16, .75f, true) {
        // The map is access ordered, so getOrPut in selectPages refreshes a cue's recency; an
        // insert that raises the size to 13 drops the eldest, keeping at most 12 cues.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Int, List<Page>>?) = size > 12
    }

    /**
     * The shadow is set on each block's paint at composition time, so a real change must recompose
     * every page.
     */
    var shadowContrast = false
        set(value) {
            if (field != value) {
                field = value
                rebuild()
            }
        }

    /**
     * Read on each access, so values follow density or font-scale changes after a configuration
     * change.
     */
    private val sp get() = resources.displayMetrics.scaledDensity
    private val dp get() = resources.displayMetrics.density

    init {
        isFocusable = true
        isClickable = true
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    /**
     * The default family name is mapped to the condensed family; any other name is passed through
     * unchanged, always in bold.
     */
    private fun font(name: String?) =
        Typeface.create(if (name == "sans-serif-black") "sans-serif-condensed" else name, Typeface.BOLD)

    /**
     * A null key arrives when the preferences are cleared, so it is treated like a font or size
     * change.
     */
    private val preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == null || key == FontKey || key == SizeKey) refreshTypography()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        prefs.registerOnSharedPreferenceChangeListener(preferenceListener)
        // The listener is off while detached, so changes made during that time are picked up here.
        refreshTypography()
    }

    override fun onDetachedFromWindow() {
        prefs.unregisterOnSharedPreferenceChangeListener(preferenceListener)
        super.onDetachedFromWindow()
    }

    private fun refreshTypography() {
        val name = prefs.getString(FontKey, DefaultFont)
        val size = prefs.getFloat(SizeKey, DefaultSize)
        if (name == fontName && size == sizePreference) return
        fontName = name
        sizePreference = size
        heavy = font(name)
        rebuild()
    }

    /**
     * The identity check means an equal but distinct document instance still resets and rebuilds.
     */
    fun setDocument(doc: LyricDocument) {
        if (document === doc) return
        document = doc
        // Plain mode applies when the document has no timed lines but has non-blank text; the
        // whole text becomes one line at time 0, and cue stays 0.
        plain = doc.lines.isEmpty() && doc.plain.isNotBlank()
        lines = if (plain) listOf(LyricLine(doc.plain, 0L)) else doc.lines
        // The cue is taken from the current position, so a document set during playback opens on
        // the line being played.
        cue = if (plain) 0 else CodaComposition.cueAt(lines, position)
        pageIndex = 0
        manuallyBrowsing = false
        rebuild()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        rebuild()
    }

    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        super.setPadding(left, top, right, bottom)
        // Before the first layout onSizeChanged will rebuild anyway, so padding changes only
        // recompose once the view has a size.
        if (width > 0 && height > 0) rebuild()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        rebuild()
    }

    /**
     * Dropping outgoingPage avoids crossfading from a page built for old metrics, and clearing the
     * cache is needed because every page depends on size, typography and contrast.
     */
    private fun rebuild() {
        outgoingPage = null
        cache.clear()
        selectPages()
        invalidate()
    }

    private fun selectPages() {
        realWordMarks = if (cue in lines.indices && !plain) CodaComposition.realWords(document, lines[cue]) else emptyList()
        // No pages while the view is unmeasured, because composition needs the real width and
        // height.
        pages = if (cue in lines.indices && width > 0 && height > 0) {
            cache.getOrPut(cue) { compose(cue) }
        } else {
            emptyList()
        }
        pageSlices = pages.map { CodaComposition.Slice(it.start, it.end) }
        // Keeps the index in range for the new page count: with 3 pages an index of 5 becomes 2,
        // and with no pages it becomes 0.
        pageIndex = pageIndex.coerceIn(0, (pages.size - 1).coerceAtLeast(0))
        showPage()
    }

    private fun showPage() {
        currentPage = pages.getOrNull(pageIndex)
        footer = when {
            pages.size > 1 && interactive -> "${pageIndex + 1} / ${pages.size} · DESLIZÁ"
            // Non-interactive plain text always shows its page counter, at least "1 / 1" even with
            // no pages.
            !interactive && plain -> "TEXTO SIN SINCRONIZAR · ${pageIndex + 1} / ${pages.size.coerceAtLeast(1)}"
            else -> ""
        }

        val contentWidth = (width - paddingLeft - paddingRight).coerceAtLeast(1).toFloat()
        // Uses the same footer band formula as compose and onDraw, at most 32sp or 18% of the
        // inner height.
        val footerHeight = minOf(32f * sp, (height - paddingTop - paddingBottom).coerceAtLeast(1) * .18f)
        footerPaint.textSize = minOf(11f * sp, footerHeight * .45f)
        val footerWidth = footerPaint.measureText(footer)
        // Shrinks the text proportionally when it overflows: a 250px footer in 200px of content is
        // scaled by 0.8.
        if (footerWidth > contentWidth) footerPaint.textSize *= contentWidth / footerWidth

        // Spoken text is only the current page's slice of the line, with page and seek hints added
        // when they apply.
        contentDescription = currentPage?.let {
            val text = lines[cue].text.substring(it.start, it.end)
            val pageDescription = if (pages.size > 1 && interactive) ". Página ${pageIndex + 1} de ${pages.size}. Deslizá para leer" else ""
            val seekDescription = if (plain || !interactive) "" else ". Tocar para ir a esta línea"
            "Coda Lírica. $text$pageDescription$seekDescription"
        } ?: if (interactive) "Coda Lírica. Pausa vocal" else ""

        updateWordInk()
        // Resets the phase baseline so the next at() compares against what this call draws.
        lastPhase = phase(position)
        invalidate()
    }

    fun at(time: Long) {
        // Interactive plain text does not depend on time, and a hidden or unfocused view skips
        // work; position is not updated in these cases.
        if ((plain && interactive) || !isShown || !hasWindowFocus()) return
        val previousPosition = position
        position = time
        val nextCue = if (plain) 0 else CodaComposition.cueAt(lines, time)
        // A jump is any backward move or a step over one second; for example 5000 to 6200 ms
        // counts as a jump and suppresses the crossfade.
        val jumped = time < previousPosition || time - previousPosition > 1_000L
        if (nextCue != cue || jumped) {
            // Only a smooth step to the very next cue keeps the old page for a crossfade; jumps
            // and skips cut directly.
            outgoingPage = if (!jumped && nextCue == cue + 1 && ValueAnimator.areAnimatorsEnabled()) currentPage else null
            transitionStart = time
            cue = nextCue
            pageIndex = 0
            manuallyBrowsing = false
            selectPages()
        }

        // Word following picks the last page starting at or before the current word offset: pages
        // starting at 0, 40 and 85 with offset 50 give page 1.
        if (!manuallyBrowsing && realWordMarks.isNotEmpty() && pages.size > 1) {
            val offset = CodaComposition.wordOffsetAt(realWordMarks, time)
            val target = pages.indexOfLast { it.start <= offset }.coerceAtLeast(0)
            if (target != pageIndex) {
                pageIndex = target
                showPage()
            }
        } else if (!interactive && pages.size > 1 && cue in lines.indices) {
            val line = lines[cue]
            // The line ends at the earliest of its own end, the next line's start and the track's end.
            var end = line.end ?: lines.getOrNull(cue + 1)?.start
            val next = lines.getOrNull(cue + 1)?.start
            if (next != null && (end == null || next < end)) end = next
            // For a line starting at 10000 ms that would end at 20000 ms, a 15000 ms track
            // duration makes 15000 the end.
            if (playbackDurationMs > line.start && (end == null || playbackDurationMs < end)) end = playbackDurationMs
            val target = CodaComposition.readingPage(
                pageSlices,
                time,
                if (plain) 0L else line.start,
                if (plain) null else end,
            )
            if (target != pageIndex) {
                pageIndex = target
                showPage()
            }
        }

        val wordsChanged = updateWordInk()
        val currentPhase = phase(time)
        // Captured before outgoingPage is cleared, so the tick that ends the crossfade still
        // requests a frame without the old page.
        val animated = outgoingPage != null
        if (time - transitionStart >= TransitionMs) outgoingPage = null
        if (wordsChanged || lastPhase != currentPhase || animated) {
            lastPhase = currentPhase
            invalidate()
        }
    }

    /**
     * Phase 1 means fully revealed; plain text, no cue and manual browsing always show the page
     * complete.
     */
    private fun phase(time: Long): Float = when {
        plain || cue !in lines.indices || manuallyBrowsing -> 1f
        else -> CodaComposition.phase(
            lines[cue],
            lines.getOrNull(cue + 1)?.start,
            time,
            !ValueAnimator.areAnimatorsEnabled(),
        )
    }

    /**
     * A word stays pending while playback is before its start time; only spans of the current page
     * are updated, and the result tells at() whether a redraw is needed.
     */
    private fun updateWordInk(): Boolean {
        var changed = false
        currentPage?.blocks?.forEach { block ->
            block.inks.forEach { ink ->
                val pending = position < ink.start
                if (ink.span.pending != pending) {
                    ink.span.pending = pending
                    changed = true
                }
            }
        }
        return changed
    }

    private fun compose(index: Int): List<Page> {
        val text = lines[index].text
        // An empty line yields no pages, which onDraw shows as nothing and the description reports
        // as a vocal pause.
        if (text.isEmpty()) return emptyList()
        val viewportWidth = (width - paddingLeft - paddingRight).coerceAtLeast(1).toFloat()
        val viewportHeight = (height - paddingTop - paddingBottom).coerceAtLeast(1).toFloat()
        // The footer band is reserved only when a footer can be shown, matching the condition used
        // in onDraw.
        val reserved = if (interactive || plain) minOf(32f * sp, viewportHeight * .18f) else 0f
        // Room for the block slide animation, at most 10dp or 5% of the shorter side, kept free
        // above and below.
        val motion = minOf(10f * dp, minOf(viewportWidth, viewportHeight) * .05f)
        val contentHeight = (viewportHeight - reserved - 2f * motion).coerceAtLeast(.01f)
        // The size preference is clamped to 0.5–2; at scaled density 2 and preference 1 the base
        // size is 60px.
        val baseSize = (30f * sp * sizePreference.coerceIn(.5f, 2f)).coerceAtLeast(1f)
        // The side margin follows text size but stays between 12dp and 18% of the width; with
        // density 2 and base 60px it is max(24, 27) = 27px.
        val margin = minOf(maxOf(12f * dp, baseSize * .45f), viewportWidth * .18f)
        val layoutWidth = (viewportWidth - 2f * margin).toInt().coerceAtLeast(1)
        // Collects every grapheme boundary after 0, ending at the text length, so paginate can
        // only cut between whole user-perceived characters.
        val iterator = BreakIterator.getCharacterInstance(Locale.ROOT).apply { setText(text) }
        val graphemes = ArrayList<Int>()
        var mark = iterator.next()
        while (mark != BreakIterator.DONE) {
            graphemes += mark
            mark = iterator.next()
        }
        val realWords = CodaComposition.realWords(document, lines[index])
        // A slice is accepted only when its page fits without shrinking.
        val slices = CodaComposition.paginate(text, graphemes) { start, end ->
            buildPage(text, layoutWidth, realWords, viewportWidth, contentHeight, motion, baseSize, start, end).fit >= .999f
        }
        // Accepted slices are built once more to keep their pages; the pages built while testing
        // fit are discarded.
        return slices.map { buildPage(text, layoutWidth, realWords, viewportWidth, contentHeight, motion, baseSize, it.start, it.end) }
    }

    /**
     * Lays out each level from CodaComposition.montageLevels as its own StaticLayout, stacks them
     * by visible ink height, and derives the scale and horizontal centre that make the page fit.
     */
    private fun buildPage(
        text: String,
        layoutWidth: Int,
        realWords: List<LyricWord>,
        viewportWidth: Float,
        contentHeight: Float,
        motion: Float,
        baseSize: Float,
        pageStart: Int,
        pageEnd: Int,
    ): Page {
        val levels = CodaComposition.montageLevels(text, pageStart, pageEnd)
        val laidOut = ArrayList<Block>(3)
        var y = 0f
        var visualBottom = 0f
        val spacing = 2f * dp
        for ((order, level) in levels.withIndex()) {
            // Roles: with three levels the first is a small intro (0.62x); with two or more the
            // last is the anchor (1.15x); other levels are set large at 2.15x.
            val intro = levels.size == 3 && order == 0
            val anchor = levels.size > 1 && order == levels.lastIndex
            val raw = text.substring(level.start, level.end)
            val condensed = raw.trim { it.isWhitespace() }
            // The middle of three levels, or a lone single word, is set in the serif face.
            val story = (levels.size == 3 && order == 1) || (levels.size == 1 && condensed.none { it.isWhitespace() })
            val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                typeface = if (story) serif else heavy
                textSize = baseSize * when {
                    intro -> .62f
                    anchor -> 1.15f
                    else -> 2.15f
                }
                color = when {
                    story -> 0xFFFFF4E5.toInt()
                    anchor -> 0xFFE6B18B.toInt()
                    else -> 0xFFD1D4CF.toInt()
                }
                if (anchor) letterSpacing = .025f
                if (shadowContrast) setShadowLayer(4f * dp, 0f, 2f * dp, 0xEE000000.toInt())
            }
            // Non-serif levels are uppercased, which can change the text length, so span offsets
            // go through displayIndex.
            val display = if (story) raw else raw.uppercase(Locale.ROOT)
            val spanned = SpannableString(display)
            // The serif level is limited to one line below, so it is shrunk to 96% of the layout
            // width: a natural width of 1000px in 800px scales by 0.768.
            if (story) {
                val bounds = Rect()
                textPaint.getTextBounds(display, 0, display.length, bounds)
                val naturalWidth = maxOf(textPaint.measureText(display), bounds.right.toFloat()) - minOf(0f, bounds.left.toFloat())
                if (naturalWidth > 0f) textPaint.textSize *= minOf(1f, layoutWidth * .96f / naturalWidth)
            }
            val spans = ArrayList<WordInk>()
            var wordOffset = 0
            // Words are assumed to lie back to back from offset 0; each is clipped to this level,
            // so a word at 3–8 on a level spanning 5–11 marks local range 0–3.
            realWords.forEach { word ->
                val start = maxOf(wordOffset, level.start)
                val end = minOf(wordOffset + word.text.length, level.end)
                if (end > start) {
                    val span = InkSpan()
                    spanned.setSpan(
                        span,
                        displayIndex(story, raw, start - level.start),
                        displayIndex(story, raw, end - level.start),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                    )
                    spans += WordInk(word.start, span)
                }
                wordOffset += word.text.length
            }
            val builder = StaticLayout.Builder.obtain(spanned, 0, spanned.length, textPaint, layoutWidth)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setIncludePad(false)
                .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE)
                .setLineSpacing(-textPaint.fontMetrics.descent * .45f, .94f)
            if (story) builder.setMaxLines(1)
            if (Build.VERSION.SDK_INT >= 29) builder.setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY)
            if (Build.VERSION.SDK_INT >= 28) builder.setUseLineSpacingFromFallbacks(true)
            val built = builder.build()
            // The gradient needs the laid-out baseline, so it is applied after building; it spans
            // the ink from top to bottom, at least 1px tall.
            if (story) {
                val baseline = built.getLineBaseline(0).toFloat()
                val entire = Rect()
                textPaint.getTextBounds(display, 0, display.length, entire)
                val gradientTop = baseline + entire.top
                val gradientBottom = maxOf(gradientTop + 1f, baseline + entire.bottom)
                textPaint.shader = LinearGradient(
                    0f,
                    gradientTop,
                    0f,
                    gradientBottom,
                    intArrayOf(0xFFFFF7ED.toInt(), 0xFFFFF1DF.toInt(), 0xFFFFD2A0.toInt(), 0xFFFFAD68.toInt()),
                    floatArrayOf(0f, .5f, .78f, 1f),
                    Shader.TileMode.CLAMP,
                )
            }
            // Measure the real ink extent run by run, honouring metric-affecting spans.
            val boundRect = Rect()
            var left = Float.POSITIVE_INFINITY
            var right = Float.NEGATIVE_INFINITY
            var top = Float.POSITIVE_INFINITY
            var bottom = Float.NEGATIVE_INFINITY
            // A fresh copy reset for each run keeps one run's span changes from affecting the next
            // measurement.
            val measured = TextPaint(textPaint)
            for (lineIndex in 0 until built.lineCount) {
                val baseline = built.getLineBaseline(lineIndex).toFloat()
                val lineStart = built.getLineStart(lineIndex)
                val lineEnd = built.getLineEnd(lineIndex)
                var cursor = lineStart
                while (cursor < lineEnd) {
                    val runEnd = spanned.nextSpanTransition(cursor, lineEnd, MetricAffectingSpan::class.java)
                    measured.set(textPaint)
                    for (affect in spanned.getSpans(cursor, runEnd, MetricAffectingSpan::class.java)) affect.updateMeasureState(measured)
                    measured.getTextBounds(spanned.toString(), cursor, runEnd, boundRect)
                    val runLeft = built.getPrimaryHorizontal(cursor) + boundRect.left
                    val runRight = built.getPrimaryHorizontal(cursor) + boundRect.right
                    left = minOf(left, runLeft)
                    right = maxOf(right, runRight)
                    top = minOf(top, baseline + boundRect.top)
                    bottom = maxOf(bottom, baseline + boundRect.bottom)
                    cursor = runEnd
                }
            }
            // With no measured runs the ink is assumed to fill the layout width.
            if (left.isInfinite()) {
                left = 0f
                right = layoutWidth.toFloat()
            }
            if (top.isInfinite()) bottom = built.height.toFloat()
            // Stacking uses the height of a capital H, or an x for the serif level, rather than
            // font ascent, so levels sit on their visible ink.
            textPaint.getTextBounds("H", 0, 1, boundRect)
            if (story) textPaint.getTextBounds("x", 0, 1, boundRect)
            val firstInk = boundRect.top.toFloat()
            // Block height is that reference glyph height plus the baseline distance from the
            // first to the last line.
            val actualHeight = maxOf(1f, boundRect.height().toFloat()) +
                built.getLineBaseline(built.lineCount - 1) - built.getLineBaseline(0)
            val xOffset = (viewportWidth - layoutWidth) / 2f
            // firstInk is negative (above the baseline), so this offset puts the top of the
            // reference glyph of the first line at y.
            val yOffset = y - firstInk - built.getLineBaseline(0)
            laidOut += Block(built, textPaint, spans, xOffset, yOffset, left + xOffset, right + xOffset)
            // Descenders can reach below the stacked height, so the deepest measured ink is
            // tracked separately.
            visualBottom = maxOf(visualBottom, yOffset + bottom)
            y += actualHeight + spacing
        }
        // Height before scaling, the larger of the stacked height and the deepest ink.
        val modelHeight = maxOf(y - spacing, visualBottom).coerceAtLeast(1f)
        // For example a 500px model in 400px of content gives 0.8; a page counts as fitting in
        // compose only when fit is about 1.
        val heightFit = minOf(1f, contentHeight / modelHeight)
        var pageLeft = Float.POSITIVE_INFINITY
        var pageRight = Float.NEGATIVE_INFINITY
        for (block in laidOut) {
            pageLeft = minOf(pageLeft, block.inkLeft)
            pageRight = maxOf(pageRight, block.inkRight)
        }
        // Can exceed 1 for narrow ink, so the smaller of the two factors is used as the page
        // scale.
        val widthFit = (viewportWidth - 2f * motion) / (pageRight - pageLeft).coerceAtLeast(1f)
        // Center is the midpoint of the ink, so onDraw centres the visible text rather than the
        // layout box.
        return Page(pageStart, pageEnd, laidOut, modelHeight, minOf(heightFit, widthFit), (pageLeft + pageRight) / 2f)
    }

    // Maps an offset in the original text to the displayed (possibly uppercased) text.
    private fun displayIndex(story: Boolean, raw: String, index: Int): Int =
        if (story) index else raw.substring(0, index).uppercase(Locale.ROOT).length

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val page = currentPage ?: return
        val viewportHeight = (height - paddingTop - paddingBottom).coerceAtLeast(1).toFloat()
        val footerHeight = if (interactive || plain) minOf(32f * sp, viewportHeight * .18f) else 0f
        val viewportWidth = (width - paddingLeft - paddingRight).coerceAtLeast(1).toFloat()
        val motion = minOf(10f * dp, minOf(viewportWidth, viewportHeight) * .05f)
        val contentHeight = viewportHeight - footerHeight
        // Vertically centres the scaled page in the area above the footer.
        var top = paddingTop + (contentHeight - page.height * page.fit) / 2f

        val reveal = phase(position)
        // Plain text always uses style 4, which has no motion; timed lines rotate through eight
        // styles by cue number.
        val style = if (plain) 4 else cue % 8
        // Crossfade progress from 0 to 1 over TransitionMs since the cue change.
        val incoming = if (outgoingPage == null) 1f else ((position - transitionStart).toFloat() / TransitionMs).coerceIn(0f, 1f)
        // Without a crossfade, a timed line fades in during its first TransitionMs after its
        // start.
        val alpha = when {
            outgoingPage != null -> incoming
            plain || manuallyBrowsing -> 1f
            cue !in lines.indices || !ValueAnimator.areAnimatorsEnabled() -> 1f
            else -> ((position - lines[cue].start).toFloat() / TransitionMs).coerceIn(0f, 1f)
        }

        outgoingPage?.let { departing ->
            canvas.save()
            // The departing page keeps its own scale and centre so it fades in place instead of
            // jumping to the new layout.
            val departingTop = paddingTop + (contentHeight - departing.height * departing.fit) / 2f
            canvas.translate(paddingLeft + viewportWidth / 2f, departingTop)
            canvas.scale(departing.fit, departing.fit)
            canvas.translate(-departing.center, 0f)
            departing.blocks.forEach { block ->
                block.paint.alpha = ((1f - incoming) * 255f).toInt()
                canvas.save()
                canvas.translate(block.x, block.y)
                drawBlock(canvas, block)
                canvas.restore()
            }
            canvas.restore()
        }

        canvas.save()
        canvas.translate(paddingLeft + viewportWidth / 2f, top)
        canvas.scale(page.fit, page.fit)
        canvas.translate(-page.center, 0f)
        page.blocks.forEachIndexed { index, block ->
            val amount = when (style) {
                // Styles 1 and 7 stagger blocks by index; with reveal 0.5 in style 7, block 1 gets
                // 1.6·0.5 − 0.3 = 0.5.
                1 -> (1.4f * reveal - index * .18f).coerceIn(0f, 1f)
                4 -> 1f
                7 -> (1.6f * reveal - index * .30f).coerceIn(0f, 1f)
                else -> reveal
            }
            // Quadratic ease-out: 0.5 becomes 0.75, so in style 7 block 1 is still 0.25 of the
            // motion distance below its resting place.
            val eased = 1f - (1f - amount) * (1f - amount)
            // Block alpha goes on the shared paint; InkSpan then scales from this alpha for
            // pending words.
            block.paint.alpha = (255f * alpha).toInt()
            // Style 3 slides blocks in from the right, styles 0 and 7 rise from below, and other
            // styles only fade.
            val dx = if (style == 3) (1f - eased) * motion else 0f
            val dy = when (style) {
                0, 7 -> (1f - eased) * motion
                else -> 0f
            }
            canvas.save()
            canvas.translate(block.x + dx, block.y + dy)
            drawBlock(canvas, block)
            canvas.restore()
        }
        canvas.restore()

        if (footer.isNotEmpty()) {
            // The footer baseline sits 35% of the footer band above the bottom padding.
            canvas.drawText(
                footer,
                paddingLeft + viewportWidth / 2f,
                height - paddingBottom - .35f * footerHeight,
                footerPaint,
            )
        }
    }

    private fun drawBlock(canvas: Canvas, block: Block) {
        block.layout.draw(canvas)
    }

    /**
     * Returns false at either end, so keys and accessibility actions that cannot move fall through
     * to the default handling.
     */
    private fun navigate(delta: Int): Boolean {
        if (!interactive) return false
        val next = (pageIndex + delta).coerceIn(0, (pages.size - 1).coerceAtLeast(0))
        if (next == pageIndex) return false
        manuallyBrowsing = true
        pageIndex = next
        showPage()
        // Announces the page change to accessibility services.
        sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SCROLLED)
        return true
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!interactive) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downY = event.y
                downX = event.x
                return true
            }
            MotionEvent.ACTION_UP -> {
                val dy = downY - event.y
                // A vertical move over 35dp turns the page, upward going forward; a shorter move
                // counts as a tap only if the horizontal drift is also under 35dp.
                if (abs(dy) > 35f * dp) {
                    navigate(if (dy > 0f) 1 else -1)
                } else if (abs(event.x - downX) < 35f * dp) {
                    performClick()
                }
                return true
            }
            MotionEvent.ACTION_CANCEL -> return true
        }
        // Every event is consumed while interactive, so the view keeps receiving the rest of the
        // gesture.
        return true
    }

    override fun performClick(): Boolean {
        // The superclass call runs click listeners and accessibility events before the seek; plain
        // text has no line time to seek to.
        super.performClick()
        if (!interactive) return false
        if (!plain && cue in lines.indices) onSeek?.invoke(lines[cue].start)
        return true
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean = if (!interactive) {
        super.onKeyDown(keyCode, event)
    } else when (keyCode) {
        // Up keys go to the previous page and down keys to the next.
        KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_PAGE_UP -> navigate(-1)
        KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_PAGE_DOWN -> navigate(1)
        else -> super.onKeyDown(keyCode, event)
    }

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        // Reported with the TextView class name, scrollable only when there are several pages, and
        // offering each scroll direction only if a page exists that way.
        info.className = "android.widget.TextView"
        info.isScrollable = interactive && pages.size > 1
        if (interactive && pageIndex < pages.lastIndex) info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD)
        if (interactive && pageIndex > 0) info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD)
        if (interactive && !plain && cue in lines.indices) {
            info.addAction(AccessibilityNodeInfo.AccessibilityAction(AccessibilityNodeInfo.ACTION_CLICK, "Ir al comienzo de esta línea"))
        }
    }

    /**
     * Maps accessibility scroll actions to the same paging used for touch and keys.
     */
    override fun performAccessibilityAction(action: Int, args: Bundle?): Boolean = if (!interactive) {
        super.performAccessibilityAction(action, args)
    } else when (action) {
        AccessibilityNodeInfo.ACTION_SCROLL_FORWARD -> navigate(1)
        AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD -> navigate(-1)
        else -> super.performAccessibilityAction(action, args)
    }

    /**
     * Marks one timed word; the face and color stay null where it is created here, so only the
     * pending dimming applies.
     */
    private class InkSpan(
        private val face: Typeface? = null,
        private val color: Int? = null,
    ) : MetricAffectingSpan() {
        var pending = false
        override fun updateMeasureState(p: TextPaint) { face?.let { p.typeface = it } }
        override fun updateDrawState(p: TextPaint) {
            updateMeasureState(p)
            val base = p.alpha
            color?.let { p.color = it }
            // A pending word draws at 48% of the block's alpha, so 255 becomes 122.
            p.alpha = (base * if (pending) .48f else 1f).toInt()
        }
    }

    /**
     * x and y translate the layout inside a page; inkLeft and inkRight are ink edges already
     * shifted by the horizontal centring offset.
     */
    private data class Block(
        val layout: StaticLayout,
        val paint: TextPaint,
        val inks: List<WordInk>,
        val x: Float,
        val y: Float,
        val inkLeft: Float,
        val inkRight: Float,
    )

    /**
     * start and end are offsets into the line text, height is the unscaled model height, fit the
     * draw scale and center the ink midpoint.
     */
    private data class Page(
        val start: Int,
        val end: Int,
        val blocks: List<Block>,
        val height: Float,
        val fit: Float,
        val center: Float,
    )

    /**
     * start is the word's playback time, compared with position to set the span's pending flag.
     */
    private data class WordInk(val start: Long, val span: InkSpan)

    var onSeek: ((Long) -> Unit)? = null
    /**
     * Also controls focus and clickability, so a non-interactive view ignores touch, paging keys
     * and clicks.
     */
    var interactive = true
        set(value) {
            field = value
            isFocusable = value
            isClickable = value
        }
    /**
     * True when the document carries only untimed text, set by setDocument.
     */
    private var plain = false

    companion object {
        /**
         * font() replaces this default family with the condensed one.
         */
        private const val DefaultFont = "sans-serif-black"
        private const val SizeKey = "lyricSize"
        private const val FontKey = "lyricFont"
        private const val DefaultSize = 1.0f
        /**
         * Length of both the cue crossfade and the fade-in at a line's start.
         */
        private const val TransitionMs = 120L
    }
}
