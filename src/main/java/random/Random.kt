package random

object RandomSeed {
    fun current(): Long = System.nanoTime()
}

object RandomRange {
    /** A number from 0 up to [bound], bound excluded. */
    fun nextInt(seed: Long, bound: Int): Int = kotlin.random.Random(seed).nextInt(bound)
}
