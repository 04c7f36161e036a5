package vinno.sportinspect.utils.vivachek

/**
 * One stored reading: value in unit, time in milliseconds, type 0 or 1 as the record marks it.
 */
data class GlucoseEntity(val value: Float, val unit: String, val time: Long, val type: Int)
