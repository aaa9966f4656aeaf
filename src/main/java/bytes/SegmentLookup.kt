/*
 * Finds which okio segment holds a byte offset, using a plain binary search over the segment
 * directory.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_RECEIVER_TYPE")

package bytes

import okio.SegmentedByteString

fun IntArray.binarySearchInts(value: Int, fromIndex: Int, toIndex: Int): Int {
    var lower = fromIndex
    var upper = toIndex - 1

    while (lower <= upper) {
        val mid = (lower + upper) ushr 1
        value.let { i ->
            when {
                this[mid] < i -> lower = mid + 1
                this[mid] > i -> upper = mid - 1
                else -> return mid
            }
        }
    }

    return -(lower + 1)
}

fun SegmentedByteString.segmentIndexOf(offset: Int): Int {
    // Searching for offset+1 finds the first entry above offset. With entries [3, 7, 10], offset 2
    // hits index 0, and offset 3 misses with inv giving 1.
    val i = directory.binarySearchInts(offset + 1, 0, segments.size)
    return if (i >= 0) i else i.inv()
}
