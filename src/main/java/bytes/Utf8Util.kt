/*
 * Holds helpers for okio-based UTF-8 and hex handling: a scan that turns a code point index into a
 * UTF-16 offset while rejecting malformed or control input, a raw write of a ByteString's bytes
 * into a Buffer, and hex digit conversion in both directions. The Suppress annotation lets the
 * file reach okio's internal members such as internalArray.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package bytes

import okio.Buffer
import okio.ByteString

/**
 * Returns the number of UTF-16 chars that precede code point [i] of this UTF-8 data, or the total
 * if there are fewer code points. Returns -1 if a malformed sequence or a control character other
 * than \n and \r comes first.
 */
internal fun measureUtf8(bs: ByteArray, i: Int): Int {
    val end = bs.size
    var index = 0

    var charCount = 0
    var codePoints = 0
    while (index < end) {
        val b0 = bs[index].toInt()
        when {
            b0 >= 0 -> {
                // 0xxxxxxx: one byte.
                if (codePoints++ == i) return charCount
                if (isInvalidCodePoint(b0)) return -1
                charCount += if (b0 < 65536) 1 else 2
                index++
            }
            b0 shr 5 == -2 -> {
                // 110xxxxx: two bytes.
                if (end <= index + 1) return if (codePoints == i) charCount else -1
                val b1 = bs[index + 1].toInt()
                if ((b1 and 0xc0) != 0x80) return if (codePoints == i) charCount else -1
                // The sign-extended high bits of both bytes cancel in the xor, leaving the 11
                // payload bits: C3 A9 gives 233, which adds one char.
                val codePoint = (b0 shl 6) xor (b1 xor 0xf80)
                // Values under 128 are overlong encodings. Like every malformed case, this ends
                // the scan and returns charCount only if i has been reached.
                if (codePoint < 128) return if (codePoints == i) charCount else -1
                if (codePoints++ == i) return charCount
                if (isInvalidCodePoint(codePoint)) return -1
                charCount += if (codePoint < 65536) 1 else 2
                index += 2
            }
            b0 shr 4 == -2 -> {
                // 1110xxxx: three bytes.
                if (end <= index + 2) return if (codePoints == i) charCount else -1
                val b1 = bs[index + 1].toInt()
                if ((b1 and 0xc0) != 0x80) return if (codePoints == i) charCount else -1
                val b2 = bs[index + 2].toInt()
                if ((b2 and 0xc0) != 0x80) return if (codePoints == i) charCount else -1
                val codePoint = (b0 shl 12) xor (b2 xor 0xfffe1f80.toInt() xor (b1 shl 6))
                if (codePoint < 2048) return if (codePoints == i) charCount else -1
                // UTF-16 surrogate values are not valid code points on their own and are treated
                // as malformed.
                if (codePoint in 55296 until 57344) return if (codePoints == i) charCount else -1
                if (codePoints++ == i) return charCount
                if (isInvalidCodePoint(codePoint)) return -1
                charCount += if (codePoint < 65536) 1 else 2
                index += 3
            }
            b0 shr 3 == -2 -> {
                // 11110xxx: four bytes.
                if (end <= index + 3) return if (codePoints == i) charCount else -1
                val b1 = bs[index + 1].toInt()
                if ((b1 and 0xc0) != 0x80) return if (codePoints == i) charCount else -1
                val b2 = bs[index + 2].toInt()
                if ((b2 and 0xc0) != 0x80) return if (codePoints == i) charCount else -1
                val b3 = bs[index + 3].toInt()
                if ((b3 and 0xc0) != 0x80) return if (codePoints == i) charCount else -1
                val codePoint = (b0 shl 18) xor (b3 xor 0x381f80 xor (b2 shl 6) xor (b1 shl 12))
                if (codePoint > 1114111) return if (codePoints == i) charCount else -1
                if (codePoint in 55296 until 57344) return if (codePoints == i) charCount else -1
                // Values under 65536 here are overlong, and the 1114111 bound above is the top of
                // Unicode; only the remaining values take 2 chars as a surrogate pair.
                if (codePoint < 65536) return if (codePoints == i) charCount else -1
                if (codePoints++ == i) return charCount
                if (isInvalidCodePoint(codePoint)) return -1
                charCount += if (codePoint < 65536) 1 else 2
                index += 4
            }
            else -> return if (codePoints == i) charCount else -1
        }
    }
    // Reached only when every byte decoded and i was never hit, for example when i is at or beyond
    // the code point count.
    return charCount
}

/** Control characters other than \n and \r, and the replacement character. */
private fun isInvalidCodePoint(codePoint: Int): Boolean {
    // The trailing || binds loosest, so 65533 counts as invalid regardless of the control ranges.
    return codePoint != 10 && codePoint != 13 &&
        (codePoint in 0 until 32 || codePoint in 127 until 160) || codePoint == 65533
}

fun ByteString.writeSegment(buffer: Buffer, offset: Int, byteCount: Int) {
    buffer.write(internalArray(), offset, byteCount)
}

internal fun parseHexDigit(c: Char): Int {
    // For example, 'c' and 'C' both give 12, and HEX_DIGITS[12] maps back to the lowercase form.
    return when (c) {
        in '0'..'9' -> c - '0'
        in 'a'..'f' -> c - 'a' + 10
        in 'A'..'F' -> c - 'A' + 10
        else -> throw IllegalArgumentException("Unexpected hex digit: $c")
    }
}

internal val HEX_DIGITS =
    charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f')
