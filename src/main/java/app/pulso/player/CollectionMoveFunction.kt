/*
 * Forwards each chosen id to MainActivity.renderCollectionMove, together with the store, expected
 * ids, entry and activity fixed at construction.
 */
package app.pulso.player

class CollectionMoveFunction(
    private val store: CollectionStore,
    private val expectedIds: List<String>,
    private val entry: LibraryEntry,
    private val activity: MainActivity,
) : (String) -> Unit {

    override fun invoke(id: String) =
        MainActivity.renderCollectionMove(store, expectedIds, entry, activity, id)
}
