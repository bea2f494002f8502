/*
 * Computes drop slots and row offsets for a drag-to-reorder list from row tops and bottoms alone,
 * without touching views. A caller maps the dragged row's center to an insertion slot with
 * calculateTargetIndex, then passes that slot to resolveBeforeToken for the anchor token and to
 * calculateDisplacements for how far each row shifts.
 */
package app.pulso.player

/**
 * Pure geometry for the draggable queue. Target selection happens before reordering, and the
 * dragged row's height is passed in rather than read from the displaced rows.
 */
internal object DragOrder {
    data class ItemGeometry(val token: String, val top: Int, val bottom: Int, val height: Int = bottom - top) {
        val midpoint: Float get() = (top + bottom) / 2f
    }

    fun calculateTargetIndex(items: List<ItemGeometry>, draggedIndex: Int, currentCenterY: Float): Int {
        if (items.isEmpty() || draggedIndex !in items.indices) return draggedIndex
        // Slots count gaps in the original order: midpoints 50, 150, 250 with center 160 give slot
        // 2, and a center below every midpoint gives items.size.
        return items.indices.firstOrNull { currentCenterY < items[it].midpoint } ?: items.size
    }

    fun isPositionChanged(draggedIndex: Int, targetIndex: Int): Boolean =
        targetIndex != draggedIndex && targetIndex != draggedIndex + 1

    fun resolveBeforeToken(tokens: List<String>, draggedIndex: Int, targetIndex: Int): String? =
        if (!isPositionChanged(draggedIndex, targetIndex)) tokens.getOrNull(draggedIndex)
        else tokens.getOrNull(targetIndex)

    fun calculateDisplacements(
        items: List<ItemGeometry>,
        draggedIndex: Int,
        targetIndex: Int,
        draggedHeight: Float,
    ): Map<String, Float> {
        if (items.isEmpty() || draggedIndex !in items.indices) return linkedMapOf()
        val changed = isPositionChanged(draggedIndex, targetIndex)
        return items.indices.associate { index ->
            items[index].token to when {
                index == draggedIndex -> 0f
                !changed -> 0f
                // For example, dragging row 1 to slot 4 shifts rows 2 and 3 up by draggedHeight,
                // while dragging it to slot 0 shifts row 0 down.
                targetIndex < draggedIndex && index in targetIndex until draggedIndex -> draggedHeight
                targetIndex > draggedIndex && index in draggedIndex + 1 until targetIndex -> -draggedHeight
                else -> 0f
            }
        }
    }
}
