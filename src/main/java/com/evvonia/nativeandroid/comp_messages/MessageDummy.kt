package com.evvonia.nativeandroid.comp_messages

/**
 * Helper class for providing sample content for user interfaces
 */
object MessageDummy {

    /**
     * A list of sample (dummy) items.
     */
    val ITEMS: MutableList<MessageItem> = ArrayList()

    /**
     * A map of sample (dummy) items, by ID.
     */
    val ITEM_MAP: MutableMap<String, MessageItem> = HashMap()

    private val COUNT = 25

    /**
     * Runs once, on first access to MessageDummy, and fills ITEMS and ITEM_MAP with 25 items whose
     * ids run from "1" to "25".
     */
    init {
        // Add some sample items.
        for (i in 1..COUNT) {//1 to COUNT
            addItem(createDummyItem(i))
        }
    }

    private fun addItem(item: MessageItem) {
        ITEMS.add(item)
        // A repeated id would replace the map entry while the list keeps both items. The ids here
        // are unique because each position is used once.
        ITEM_MAP.put(item.id, item)
    }

    private fun createDummyItem(position: Int): MessageItem {
        return MessageItem(position.toString(), "Item $position", makeDetails(position))
    }

    /**
     * One extra line per position, so 3 gives the header plus 3 detail lines. Zero or a negative
     * position gives the header only.
     */
    private fun makeDetails(position: Int): String {
        val builder = StringBuilder()
        builder.append("Details about Item: ").append(position)
        if(position > 0) {
            for (i in 0 until position) {
                builder.append("\nMore details information here.")
            }
        }
        return builder.toString()
    }

    /**
     * A dummy item representing a piece of content.
     */
    class MessageItem(val id: String, val content: String, val details: String) {
        override fun toString(): String = content
    }
}
