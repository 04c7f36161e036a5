package vinno.sportinspect.utils.vivachek

/**
 * A meter error code (E1…E10) and its text.
 */
data class MeasureErrorInfo(val code: String, val message: String)
