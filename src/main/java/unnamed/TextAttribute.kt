/*
 * Tags a start-to-end text range as spell-out or locale; the locale kind adds a tag.
 */
package unnamed

// 텍스트 구간의 속성.
open class TextAttribute(@JvmField val start: Int, @JvmField val end: Int, @JvmField val type: Type) {
    enum class Type { SPELL_OUT, LOCALE }
}

class LocaleTextAttribute(start: Int, end: Int, @JvmField val locale: String) : TextAttribute(start, end, Type.LOCALE)
