package lut

/**
 * The colour curves of the filter list. Each curve has four tables of 256 entries: red, green and blue (each
 * channel through its own table) and value (then applied to all three). They are made by one rule per channel:
 * a channel moves 30% of the way to the curve's tint, and value sets contrast (percent) and brightness.
 */
class LutFiller {

    open class Curve(private val tint: Int, private val contrast: Int, private val light: Int) {
        fun valueTable() = IntArray(256) { (128 + (it - 128) * contrast / 100 + light).coerceIn(0, 255) }
        fun redTable() = toward(tint shr 16 and 255)
        fun greenTable() = toward(tint shr 8 and 255)
        fun blueTable() = toward(tint and 255)
        private fun toward(c: Int) = IntArray(256) { it + (c - it) * 3 / 10 }
    }

    object Peach : Curve(0xFFB08A, 100, 5)
    object Peanuts : Curve(0xC89B60, 100, 0)
    object Lemon : Curve(0xFFF040, 100, 5)
    object Carolina : Curve(0x7BAFD4, 100, 0)
    object Aqua : Curve(0x00E0E0, 100, 0)
    object ColdCity : Curve(0x7890B0, 110, -5)
    object Chili : Curve(0xD02010, 110, 0)
    object Sunset : Curve(0xFF8040, 100, 0)
    object Columbine : Curve(0xA070C0, 100, 0)
    object Rose : Curve(0xFF6090, 100, 0)
    object Sand : Curve(0xD8C08A, 95, 5)
    object ButterCream : Curve(0xF8E6B0, 95, 10)
    object Carnation : Curve(0xFFA0C0, 100, 5)
    object VintageO : Curve(0xC08040, 90, 0)
    object Ruby : Curve(0xE0115F, 105, 0)
    object Skyblue : Curve(0x87CEEB, 100, 5)
    object Forest : Curve(0x2E8B40, 105, -5)
    object Evening : Curve(0x4B3C8C, 105, -10)
    object Lilac : Curve(0xC8A2C8, 100, 5)
    object BB : Curve(0xF0D0C0, 95, 10)
    object Pure : Curve(0xFFFFFF, 100, 5)
    object Beige : Curve(0xF0E8D0, 95, 5)
    object Raspberry : Curve(0xD0205A, 105, 0)
    object Honey : Curve(0xE8A830, 100, 0)
    object Vintage : Curve(0xA08060, 85, 0)
    object Brighten : Curve(0xFFFFFF, 105, 25)
    object Lomo : Curve(0x607050, 130, -15)
    object Retro : Curve(0xD0A070, 110, -5)
    object Yellowpink : Curve(0xFFC0A0, 100, 5)
    object Vivid : Curve(0xFF6040, 135, 0)
    object Vivid2 : Curve(0x4060FF, 135, 0)
    object Summer : Curve(0xFFD060, 110, 5)
    object Daylily : Curve(0xFF9020, 100, 0)
    object BubbleGum : Curve(0xFFAACC, 100, 5)
    object Plum : Curve(0x8E4585, 100, -5)
    object Mustard : Curve(0xD0A820, 100, 0)
    object Lake : Curve(0x3C7DA0, 105, 0)
    object Autumnflower : Curve(0xC05030, 100, 0)
    object Dayflower : Curve(0x3050E0, 100, 0)
    object Deepsea : Curve(0x104060, 110, -10)

    companion object {
        @JvmField
        val instance = LutFiller()

        /** The curves above are numbered 1 to lastIndex() in their order; 0 is none. */
        @JvmStatic
        fun lastIndex() = 40
    }
}
