package unnamed

// 텍스트 구간의 속성. 종류는 읽기 방식(spell-out)이 로케일보다 앞선다.
open class TextAttribute(@JvmField val start: Int, @JvmField val end: Int, @JvmField val type: Type) {
    enum class Type { SPELL_OUT, LOCALE }
}

class LocaleTextAttribute(start: Int, end: Int, @JvmField val locale: String) : TextAttribute(start, end, Type.LOCALE)
