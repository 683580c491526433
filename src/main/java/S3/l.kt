// Stand-in for a helper of an optimised build whose algorithm is not known: it returns the value
// it is given unchanged (the backend's guide values carry the 10-character prefix the caller drops).
package S3

@Suppress("ClassName")
object l {
    /**
     * Returns value unchanged; i is not read.
     */
    fun S(i: Int, value: String): String = value
}
